package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessage;

/**
 * This is the base interface for all the various message queue implementations
 * Also, it consists of some constants with queue names.
 *
 */
public interface VMMessageQueue {
    // Following are some well known pipe names. Note, that these queue names
    // will be used on both: native and Java sides. So different
    // implementations should honor pipe names having various OS
    // namespaces in mind. It is responsibility of the implementation to
    // make the names unique and accessible from the different address spaces,
    // which is not a problem at all, as this is how IPC works.
    int JAVA_PIPE = 0x11;
    /**
     * These IDs go through VMMessageQueueFactory.getQueue to the implementation's int constructor.
     * Both values are shared with the native side and must keep the same numbers there.
     */
    int NATIVE_PIPE = 0x22;

    /**
     * Sends a message
     *
     * <p>Messages go directly to the queue
     *
     * @param message VMMessage object associated with and belongs to the
     * particular channel. It is assumed that message is well formed and
     * needed to be sent into the pipe including demultiplexing channel ID.
     */
    void sendMessage(VMMessage message);

    /**
     * Reads a message.
     *
     * return A message read from the pipe.
     */
    public VMMessage readMessage(boolean shouldwait);

    /**
     * Closes the queue
     */
    public void close();

    /**
     * Get number of messages on this queue.
     * @return Number of messages on this queue
     */
    public int size();

    /**
     * Clear the queue.  This method must be called only when it's certain that
     * no thread is listening on the queue, because the native-side implementing
     * method can, and does get the shared mutex.
     */
    public void clear();

}
