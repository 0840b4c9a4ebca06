/*
 * Checked exception thrown when a channel cannot start or stop listening in its current state;
 * constructors only forward to VMChannelException.
 */
package com.oracle.cvm.channel;

public class ChannelNotAvailableException extends VMChannelException {

    public ChannelNotAvailableException() {
        super();
    }

    public ChannelNotAvailableException(String msg) {
        super(msg);
    }

    public ChannelNotAvailableException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ChannelNotAvailableException(Throwable cause) {
        super(cause);
    }

}
