/*
 * Checks VMMessageImpl's toString layout. The header shows the type's name and hex code, then
 * priority, channelID and messageID. The body shows its length and each byte as 0x with two hex
 * digits. The four-argument constructor makes a Plain message, while the five-argument one takes
 * the type first. A null body prints length 0 and an empty data line.
 */
package com.oracle.cvm.channel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VMMessageImplTest {

    @Test
    void plainMessagePrintsHeaderAndBody() {
        // The byte 0xff must print as 0xff and not as a sign-extended negative value.
        VMMessageImpl message = new VMMessageImpl(3, 5, 7, new byte[] {1, 2, (byte) 0xff});

        assertEquals("VMMessage [\n"
                + "    header:\n"
                + "        type: Plain[0x00]\n"
                + "        priority: 3\n"
                + "        channelID: 5\n"
                + "        messageID: 7\n"
                + "    body:\n"
                + "        length: 3\n"
                + "        data: 0x01 0x02 0xff\n"
                + "]", message.toString());
    }

    @Test
    void controlMessagePrintsWithoutData() {
        // A control message with null data still prints a body, with length 0.
        VMMessageImpl message = new VMMessageImpl(VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL, 1, 4, 9, null);

        assertEquals("VMMessage [\n"
                + "    header:\n"
                + "        type: Create-Channel[0x22]\n"
                + "        priority: 1\n"
                + "        channelID: 4\n"
                + "        messageID: 9\n"
                + "    body:\n"
                + "        length: 0\n"
                + "        data:\n"
                + "]", message.toString());
    }
}
