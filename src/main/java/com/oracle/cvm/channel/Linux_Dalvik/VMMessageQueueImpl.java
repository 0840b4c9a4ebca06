package com.oracle.cvm.channel.Linux_Dalvik;

import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.impl.VMMessageImpl;
import com.oracle.cvm.channel.impl.VMMessageQueue;
import com.sun.util.logging.Logger;

public class VMMessageQueueImpl implements VMMessageQueue {

    private static Logger logger = Logger.getLogger(VMMessageQueueImpl.class.getName());

    private int id;

    public VMMessageQueueImpl(final int id) {
        super();
        this.id = id;
    }

    public void close() {

    }

    // Outgoing messages go to queue kind 17, incoming ones are read from 34.
    @Override
    public void sendMessage(VMMessage m) {
        VMChannelJNI.addMessageToChannel(id, 17, (VMMessageImpl) m);
    }

    /*
     * If block is true, this is a read operation that removes the message and
     * blocks until one is available. If block is false this is a peek
     * operation.
     */
    @Override
    public VMMessage readMessage(boolean block) {
        if (block) {
            return VMChannelJNI.removeMessageFromChannel(id, 34);
        } else {
            return VMChannelJNI.peekMessageFromChannel(id, 34);
        }
    }

    @Override
    public void clear() {
        VMChannelJNI.clearChannel(id, 34);
    }

    @Override
    public int size() {
        return VMChannelJNI.sizeOfChannel(id, 34);
    }
}
