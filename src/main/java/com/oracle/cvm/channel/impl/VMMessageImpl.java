/*
 * Pairs a header, which holds type, priority, channel ID and message ID, with a body built from
 * the byte array. Plain messages use the four-argument constructor, while control messages pass
 * their type explicitly.
 */
package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.VMMessageBody;
import com.oracle.cvm.channel.VMMessageHeader;

public class VMMessageImpl implements VMMessage {
    private final VMMessageHeaderImpl header;
    private final VMMessageBodyImpl body;

    public VMMessageImpl(int type, int priority, int channelID, int messageID,
                       byte[] data) {
        header = new VMMessageHeaderImpl(type, priority, channelID, messageID);
        body = new VMMessageBodyImpl(data);
    }

    public VMMessageImpl(int priority, int channelID, int messageID,
                         byte[] data) {
        // Fixes the type at PLAIN_MESSAGE, so isControlMessage is false for messages built this
        // way.
        this(VMMessageTypes.PLAIN_MESSAGE, priority, channelID, messageID, data);
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("VMMessage [\n");
        sb.append(header);
        sb.append(body);
        sb.append("]");

        return sb.toString();
    }

   public VMMessageBody getBody() {
       return body;
   }

   public VMMessageHeader getHeader() {
       return header;
   }

   public boolean isControlMessage() {
       // Any type other than 0x00 counts as control, including codes that VMChannelUtils prints as
       // "Unknown".
       return header.getType() != VMMessageTypes.PLAIN_MESSAGE;
   }

  // Only for testing
    public static void main(String [] arg) {
        // Prints a plain message whose priority, channel ID and message ID are all 10.
        System.out.println(new VMMessageImpl(10, 10, 10, new byte[] {1,2}));
    }
}
