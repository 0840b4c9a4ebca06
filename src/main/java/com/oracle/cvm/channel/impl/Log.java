/*
 * Constant logging switch, set to false, inherited by implementing classes.
 */
package com.oracle.cvm.channel.impl;

public interface Log {

    boolean ENABLED = false;
}
