package com.oracle.cvm.channel.impl;

/**
 * Yes-No multithread-safe
 *
 * <p>This class has been written for internal use inside VMMessageChannel
 * package. It is part of inter-channel communication, especially related
 * to messages flow control. This is not a general purpose utility class.
 */

public final class YesNo {
    /**
     * Reads and writes go through the instance monitor, so one flag can be set and checked from
     * different threads.
     */
    private boolean value;
    public YesNo(boolean v) {
        value = v;
    }

    public synchronized boolean isYes() {
        return value;
    }

    public synchronized boolean isNo() {
        return !value;
    }

    public synchronized void setTo(boolean v) {
        value = v;
    }

    public String toString() {
        return value ? "Yes" : "No";
    }
}
