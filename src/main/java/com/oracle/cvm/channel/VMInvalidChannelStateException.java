/*
 * Checked exception whose message names the channel id and both states, e.g. Unable to transition
 * channel 3 from "created" to "closed".
 */
package com.oracle.cvm.channel;

public class VMInvalidChannelStateException extends VMChannelException {

    private static final long serialVersionUID = -850059001450528298L;

    public VMInvalidChannelStateException(int mid, VMChannelState currentState, VMChannelState requestedState) {
        super("Unable to transition channel "
                + mid + " from \""
                + currentState + "\" to \""
                + requestedState + "\"");
    }
}
