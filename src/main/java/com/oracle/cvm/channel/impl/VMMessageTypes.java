/*
 * Type codes carried in every message header, which must agree with the native side. Zero marks a
 * plain message, and VMMessageImpl treats every other value as control.
 */
package com.oracle.cvm.channel.impl;

public interface VMMessageTypes {

    //Messages Types, should match
    // - native VMMessageType enum in VMMessageQueue.h
    // - native constants in VMMessageQueue.h

    public int PLAIN_MESSAGE                        =  0x00;
    public int CONTROL_MESSAGE_VM_INIT_DONE         =  0x11;
    /**
     * Each request code is followed by its confirmation, e.g. 0x22 with 0x33.
     */
    public int CONTROL_MESSAGE_CREATE_CHANNEL       =  0x22;
    public int CONTROL_MESSAGE_CREATE_CHANNEL_CONF  =  0x33;
    public int CONTROL_MESSAGE_START_LISTENING      =  0x44;
    public int CONTROL_MESSAGE_START_LISTENING_CONF =  0x55;
    public int CONTROL_MESSAGE_STOP_LISTENING       =  0x66;
    public int CONTROL_MESSAGE_STOP_LISTENING_CONF  =  0x77;
    public int CONTROL_MESSAGE_DELETE_CHANNEL       =  0x88;
    public int CONTROL_MESSAGE_DELETE_CHANNEL_CONF  =  0x99;

}
