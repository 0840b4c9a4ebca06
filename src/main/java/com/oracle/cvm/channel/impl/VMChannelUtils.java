package com.oracle.cvm.channel.impl;

// Utility class
public class VMChannelUtils {

    public static String twoDigitsHexString(int ch) {
        String hexString = Integer.toHexString(ch);
        return ( ch  <= 0x0F ? "0x0" : "0x") + hexString;
    }

    public static String getTypeString(int messageType) {
        switch (messageType) {
            case 0:
                return "Plain";
            case 0x11:
                return "VM-Init-Done";
            case 0x22:
                return "Create-Channel";
            case 0x33:
                return "Create-Channel-Conf";
            case 0x44:
                return "Start-Listening";
            case 0x55:
                return "Start-Listening-Conf";
            case 0x66:
                return "Stop-Listening";
            case 0x77:
                return "Stop-Listening-Conf";
            case 0x88:
                return "Delete-Channel";
            case 0x99:
                return "Delete-Channel-Conf";
        }

        return "Unknown";
    }

}
