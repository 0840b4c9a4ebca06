/*
 * Turns message-type codes into text for logging: a hex form padded to two digits and a readable
 * name for each code in VMMessageTypes. VMMessageHeaderImpl.toString prints both side by side on
 * its type line.
 */
package com.oracle.cvm.channel.impl;

// Utility class
public class VMChannelUtils {

    public static String twoDigitsHexString(int ch) {
        String hexString = Integer.toHexString(ch);
        // Values up to 0x0F get one extra zero, so 5 gives "0x05" and 0x22 gives "0x22"; larger
        // values are not cut down, so 0x123 gives "0x123".
        return ( ch  <= 0x0F ? "0x0" : "0x") + hexString;
    }

    public static String getTypeString(int messageType) {
        switch (messageType) {
            case VMMessageTypes.PLAIN_MESSAGE:
                return "Plain";
            case VMMessageTypes.CONTROL_MESSAGE_VM_INIT_DONE:
                return "VM-Init-Done";
            case VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL:
                return "Create-Channel";
            case VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL_CONF:
                return "Create-Channel-Conf";
            case VMMessageTypes.CONTROL_MESSAGE_START_LISTENING:
                return "Start-Listening";
            case VMMessageTypes.CONTROL_MESSAGE_START_LISTENING_CONF:
                return "Start-Listening-Conf";
            case VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING:
                return "Stop-Listening";
            case VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING_CONF:
                return "Stop-Listening-Conf";
            case VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL:
                return "Delete-Channel";
            case VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL_CONF:
                return "Delete-Channel-Conf";
        }

        // Codes outside the ten known constants give "Unknown" instead of an exception, so
        // printing a header works for any type value.
        return "Unknown";
    }

}
