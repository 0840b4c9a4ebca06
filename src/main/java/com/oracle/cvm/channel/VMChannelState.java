/*
 * Fixed set of named channel states compared by identity, since the private constructor leaves the
 * six constants as the only instances.
 */
package com.oracle.cvm.channel;

public class VMChannelState {

    private final String name;

    public static final VMChannelState UNINITIALIZED = new VMChannelState("uninitialized");
    public static final VMChannelState INITIALIZED = new VMChannelState("initialized");
    public static final VMChannelState CREATING = new VMChannelState("creating");
    public static final VMChannelState CREATED = new VMChannelState("created");
    public static final VMChannelState DELETING = new VMChannelState("deleting");
    public static final VMChannelState CLOSED = new VMChannelState("closed");

    private VMChannelState(String s) {
        name = s;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Derived from the name's hash, not from declaration order.
     */
    public int getValue() {
        return name.hashCode();
    }
}
