/*
 * Base checked exception of the channel package; the other channel exceptions extend it, and its
 * constructors only pass message and cause to Exception.
 */
package com.oracle.cvm.channel;

public class VMChannelException extends Exception {

    private static final long serialVersionUID = -7537501811814690521L;

    public VMChannelException(Throwable cause) {
        super(cause);
    }

    public VMChannelException(String message, Throwable cause) {
        super(message, cause);
    }

    public VMChannelException(String message) {
        super(message);
    }

    public VMChannelException() {
    }
}
