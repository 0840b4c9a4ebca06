package com.oracle.cvm.channel;

/**
 * This is where user code lays down handlers required for maintenance of the
 * VMChannel's.
 */
public interface VMControlHandler {

    /**
     * Called on channel 0's listener thread, and only for a channel newly added by a create
     * request.
     */
    public void channelCreated(VMChannel channel);

    public void channelDeleted(VMChannel channel);
}
