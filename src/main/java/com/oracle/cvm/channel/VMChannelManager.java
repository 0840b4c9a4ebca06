package com.oracle.cvm.channel;

/**
 * Creates, looks up and deletes channels. VMChannelManagerFactory hands every caller the same
 * shared instance. Implementations need a public no-argument constructor because the factory
 * creates them by reflection.
 */
public interface VMChannelManager {

    /**
     * Called by an application wanting to participate in communicating with
     * another VM.
     *
     * @param controlMessageHandler the handler for channel creation and
     * deletion.
     * @param messageHandler the handler for data messages on this channel.
     * @return the newly created VMChannel.
     *
     * @exception VMChannelException if there was an error in creating the
     * VMChannel
     */
    VMChannel init(VMControlHandler controlMessageHandler, VMMessageHandler messageHandler) throws VMChannelException;

    /**
     * Called by an application wanting to participate in communicating with
     * another VM, waiting up to the given time.
     *
     * @param controlMessageHandler the handler for channel creation and
     * deletion.
     * @param messageHandler the handler for data messages on this channel.
     * @param maxTimeout the time the caller is willing to wait.
     * @return the newly created VMChannel.
     *
     * @exception VMChannelException if there was an error in creating the
     * VMChannel
     */
    VMChannel init(VMControlHandler controlMessageHandler, VMMessageHandler messageHandler, long maxTimeout)
            throws VMChannelException;

    /**
     * test whether the specified channel exists
     *
     * @param mid The id of the channel whose existence needs to be tested
     * @return whether that channel exists or not
     */
    boolean channelExists(int mid);

    /**
     * Get an existing VMChannel.
     *
     * @param mid The id of the channel
     * @return The VMChannel
     */
    VMChannel getChannel(int mid) throws VMChannelException;

    /**
     * Deletes the given channel.
     *
     * @param channel The instance of the VMChannel to delete.
     *
     * @exception VMChannelException if there's a problem during closing
     */
    void deleteChannel(VMChannel channel) throws VMChannelException;

    /**
     * Disposal.
     */
    void terminate();
}
