package com.oracle.cvm.channel;

public interface VMMessage {

    /**
     * Control messages are processed only by channel 0's listener and are never passed to a
     * message handler.
     */
    public boolean isControlMessage();

    /**
     * @return the Message Header for this message.
     */
    public VMMessageHeader getHeader();

    /**
     * @return the Message Body for this message.
     */
    public VMMessageBody getBody();
}
