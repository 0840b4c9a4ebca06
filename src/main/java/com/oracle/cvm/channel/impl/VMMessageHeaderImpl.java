package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMMessageHeader;

/**
 * Header of a message.
 *
 */
public class VMMessageHeaderImpl implements VMMessageHeader {
    /**
     * All four values are fixed at construction, so a header never changes once built.
     */
    private final int type;
    private final int priority;
    private final int channelID;
    private final int messageID;

    public VMMessageHeaderImpl(int type, int priority, int channelID, int messageID) {
        this.type = type;

        this.priority = priority;
        this.channelID = channelID;
        this.messageID = messageID;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the channel ID this message belong
     *
     * <p>Channel ID can later be used by the runtime to display messages
     * associated with particular channel
     *
     * @return A channel ID that the message belongs to.
     */
    public int getChannelID() {
        return channelID;
    }

    /**
     * Returns the priority.
     *
     * <p>Priority can be defined/interpreted
     * by the particular producer/consumer and the specific meaning is
     * left to the applications to attach.
     *
     * @return A priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the message ID.
     *
     * @return messageID of the message.
     */
    public int getMessageID() {
        return messageID;
    }

    /**
     * Lines are indented and end in newlines so the output nests inside VMMessageImpl.toString. A
     * type of 0x22 prints as "Create-Channel[0x22]" followed by priority, channel ID and message
     * ID.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("    header:\n");
        sb.append("        type: ").append(
                VMChannelUtils.getTypeString(type)
        ).append(
                "[").append(
                        VMChannelUtils.twoDigitsHexString(type)
        ).append("]").append("\n");
        sb.append("        priority: ").append(getPriority()).append("\n");
        sb.append("        channelID: ").append(getChannelID()).append("\n");
        sb.append("        messageID: ").append(getMessageID()).append("\n");

        return sb.toString();
    }
}
