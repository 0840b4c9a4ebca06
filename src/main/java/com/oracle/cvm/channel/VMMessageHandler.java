/*
 * Callback a listening channel's thread calls for each data message.
 */
package com.oracle.cvm.channel;

public interface VMMessageHandler {

    public void handle(VMMessage msg);
}
