/*
 * Holds a message payload by reference, with no copy, and prints it for debugging as a length line
 * followed by each byte as two hex digits.
 */
package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessageBody;

/**
 * Body of a message.
 *
 * <p>Control messages carry no payload: their data is null.
 */
public class VMMessageBodyImpl implements VMMessageBody {
    private final byte[] data;

    public VMMessageBodyImpl(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        // Null data, as in control messages, counts as length 0, so the data line prints empty.
        return (data == null) ? 0 : data.length;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("    body:\n");
        sb.append("        length: ").append(getLength()).append("\n");
        sb.append("        data:");
        for (int i = 0; i < getLength(); i++) {
            // The mask turns a negative byte such as -1 into 255 before formatting.
            sb.append(" ").append(VMChannelUtils.twoDigitsHexString(data[i] & 0xFF));
        }
        sb.append("\n");

        return sb.toString();
    }
}
