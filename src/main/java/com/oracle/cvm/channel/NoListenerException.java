/*
 * Checked exception raised when sending on a channel that is not able to send; constructors only
 * forward to VMChannelException.
 */
package com.oracle.cvm.channel;

public class NoListenerException extends VMChannelException {

    public NoListenerException(Throwable cause) {
        super(cause);
    }

    public NoListenerException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoListenerException(String message) {
        super(message);
    }

    public NoListenerException() {
    }
}
