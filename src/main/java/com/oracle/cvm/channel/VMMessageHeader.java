/*
 * Read access to a message's type, channel, priority and id numbers.
 */
package com.oracle.cvm.channel;

public interface VMMessageHeader {

    int getType();

    int getChannelID();

    int getPriority();

    int getMessageID();
}
