/*
 * Read access to a message's payload bytes and their length.
 */
package com.oracle.cvm.channel;

public interface VMMessageBody {

    public byte[] getData();

    public int getLength();
}
