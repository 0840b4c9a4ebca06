package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMChannel;
import com.oracle.cvm.channel.VMChannelException;
import com.oracle.cvm.channel.VMChannelManager;
import com.oracle.cvm.channel.VMChannelState;
import com.oracle.cvm.channel.VMControlHandler;
import com.oracle.cvm.channel.VMMessageHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * <p>The Base class for a VMManager.
 * <p>It provides the implementation of methods for channel creation, deletion,
 * init, etc.
 *
 */
public abstract class VMChannelManagerBase implements VMChannelManager {

    /**
     * Static, so every manager instance shares it. It serializes channel-table and state changes
     * around create, delete and terminate.
     */
    static final Object GOVERNOR       = new Object();
    /**
     * Create and delete confirmations are awaited in up to this many timed waits. Each wait lasts
     * (current millis mod 500) + maxTimeout, so with maxTimeout 100 one wait is 100 to 599 ms and
     * four waits are at most about 2.4 s.
     */
    private static final int CREATE_WAIT_TIMES = 4;
    private static final int DELETE_WAIT_TIMES = 4;
    private static final int CHANNEL0_DELETE_TIMEOUT  = 500; //ms

    static Logger logger = Logger.getLogger(VMChannelManagerBase.class.getName());

    /**
     * The channels table
     * The hahtable contains Channel objects.
     * KEY - Integer VALUE - VMChannel
     */
    private final Hashtable channels   = new Hashtable();

    /**
     * The Control Channel Object
     * The Control channel can be accessed singular
     */
    private VMChannelImpl controlChannel = null;

    /**
     * Guards creationDone and creatingChannelID. Only one pending create is tracked at a time, and
     * a confirmation for any other ID is ignored.
     */
    private final Object createLock = new Object();
    public boolean creationDone = false;
    private int creatingChannelID; // whose confirmation sets creationDone

    /**
     * Same rule as createLock, applied to deletions.
     */
    private final Object deleteLock = new Object();
    public boolean deletionDone = false;
    private int deletingChannelID; // whose confirmation sets deletionDone

    private long maxTimeout ;

    /**
     * Initialize VMChannel manager.
     *
     * <p><b>Description of basic functionality</b>
     * <p>This interface is bound with the native/VM side.
     * It provides basic functionality to create and manage channels.
     * The first channel to be created is the control channel that is used
     * in all substantial operations with other channels.
     *
     * <p>init() is actually used to init the native side of the communication
     * when it starts with the first Java thread in the first Java VM. The
     * other threads may get their's references to the demultiplexed channels
     * via #getChannel using the predefined control channel.
     * <p>The VMChannelManager does not provide any synchronization or threads
     * pooling functionality. It is up to user how to organize these two things.
     *
     * <p><b>Messages and channels</b>
     * <p>The messages are always associated with channels and clients that
     * received messages should demultiplex and distribute incoming or locally
     * produced outgoing messages on their own via VMMessageHandler.
     *
     * <p><b>Priorities for messages</b>
     * <p>The Channel/message is identified by an integer priority. No especial
     * meaning is defined and therefore the purpose of the priorities can be
     * as simple or complex as required.
     *
     * <p>Example
     *
     * <pre>
     * // Suppose we have two integers sent as the channel priority
     * // In the first Java VM.
     * channel_0 = manager.init(handler);
     * boolean success = channel_0.send(messageBody, 1234);
     * if(success)
     *     printStatusOnTheConsole("Number 1234 was successfully sent");
     * success = channel_0.send(messageBody, 4567);
     * if(success)
     *     printStatusOnTheConsole("Number 4567 was successfully sent");
     *
     * // in the second Java VM
     * channel_0 = manager.init();
     * while(true) {
     *     VMMessage = userReadMessage(channel_0, Long.MAX_VALUE, false);
     *     if( VMMessage.getMessageBody().getPriority() == 4567))
     *         printStatusOnTheConsole("Higher priority message 4567 arrived ");
     *     else if(VMMessage.getMessageBody().getPriority() == 1234)
     *         printStatusOnTheConsole("Lower priority message 1234 arrived ");
     * }
     * </pre>
     *
     * @param controlHandler The VMControlHandler that will receive control
     * messages. The messages are always delivered to the VM that has an
     * extended callHandler interface.
     * @param messageHandler  Callback handler for the message processing.
     * This handler is used by the channel manager when the Java side starts
     * listening for incoming messages and wants user specific handling.The
     * same callback handler is responsible for forwarding messages big amounts
     * of messages from native side to Java heap as such channels are usually
     * read byte by byte producing VMMessages, which after reassembling are
     * given to that handler.
     * @return The reference to the channel-0.
     */
    public synchronized VMChannel init(VMControlHandler controlHandler,
                                       VMMessageHandler messageHandler)
    throws VMChannelException {
        return init(controlHandler, messageHandler, 100); // by default 100 ms.
    }

    public synchronized VMChannel init(VMControlHandler controlHandler,
                                       VMMessageHandler messageHandler,
                                       long maxTimeout)
    throws VMChannelException {
        if(controlHandler == null) {
            throw new NullPointerException(
                 "VMChannelManager.init() - controlHandler is null");
        }

        if(messageHandler == null) {
            throw new NullPointerException(
                 "VMChannelManager.init() - messageHandler is null");
        }

        // maxTimeout is expected to be non-negative, since Object.wait rejects a negative timeout.
        // It is replaced on every call, even when channel 0 already exists.
        this.maxTimeout = maxTimeout;

        // Only the first call creates channel 0 and installs the handlers. Later calls return the
        // same channel and ignore the handlers passed in.
        if (controlChannel == null) {
            // Channel 0 is the control channel.
            controlChannel =
               (VMChannelImpl) createAndAddToTable(0);
            controlChannel.setControlHandler(controlHandler);
            controlChannel.startListening(messageHandler);
        }

        return controlChannel;
   }

    /**
     * Get the channel that is able to send/receive to/from the remote VM.
     *
     * <p><b>Synchronicity of Command</b>
     * <p>Since both (ends of the line) Java/native side calls should contain
     * both message to the other side and also some action to do in that very
     * command, the calls such as send/receive/ or others are naturally
     * asynchronous.
     *
     * <p>The invocation of such messages from the Java side results in sending
     * commands or messages (the terms are used interchangeable). These
     * messages invoke actions and plain messages as well.
     * These messages where processed on the native side where the processing
     * function is called on the first level of execution. The results of that
     * processing should send messages back to the Java side. Although native
     * side can "nest" the calls, i.e. turn them into synchronous calls, that
     * behavior may not always be a desirable one.
     *
     *         +--------- source
     *         |
     *         |
     *         |                       +--- remote : 1 level execution
     *         V                       |
     *   1:  sendCommand(stuff)--------+
     *         |
     *         V
     *      +----+
     *      | do |
     *      | th |
     *      +----+
     *
     *         or in case of nested calls on the remote side
     *
     *         +--------- source
     *         |
     *         |
     *         V                       +--- remote : 3 level execution
     *         |                       |         +--- confirmation command
     *         |                       |         |
     *         1: sendCommand(stuff)---+         |
     *         |      V                       2: sendConfirm(result)-->+
     *         |   +----+                        remote: 2 level exec  |
     *         |   | do |                                              |
     *         |   | th |<---------------------------------------------+
     *         |   +----+
     *
     * <p>That nested call from the native site may be another command
     * or even may include or imitate recursion, which is a ground for
     * disastrous results such as deadlocks. That's why the command should be
     * initiated from the Java site and the results should be delivered
     * asynchronously by another command if needed.
     *
     * <p>If for some reason the command has to block, no possibility of running
     * recursive command from the native side should be provided. Basically,
     * VMChannel should support only a single path of a nesting - one level
     * of execution of calls stacking. If any deeper level of execution is
     * needed, it should do via asynchronous commands.
     *
     * <p>
     * The messages are always associated with channels and clients that
     * received messages should demultiplex and distribute incoming or locally
     * produced outgoing messages on their own.
     *
     * @param channelID Identifier for a channel.
     *
     * @return An object of type VMChannel to be used for send/receive
     * operations.
     *
     * @exception VMChannelException is thrown if channel cannot be gotten.
     */
    public synchronized VMChannel getChannel(int channelID)
    throws VMChannelException {
        // init() must run first, and channel 0 is reachable only through init().
        if (controlChannel == null) {
            throw new VMChannelException("VMChannelManager was not initialized.");
        }
        if (channelID == 0) {
            throw new VMChannelException("Channel-0 cannot be accessed using getChannel()");
        }

        VMChannelImpl channel = null;

        // An existing channel is returned at once, whatever its state.
        synchronized (GOVERNOR) {
            channel = (VMChannelImpl) lookupChannel(channelID);

            if (channel != null) { // Channel already exists.
                return channel;
            } else { // Create and instruct the other end to create the channel.
                channel = (VMChannelImpl) createAndAddToTable(channelID);
                channel.setState(VMChannelState.CREATING);
                synchronized (createLock) {
                    // The flag is reset and the ID recorded before the request goes out, so a
                    // confirmation that arrives right after the send is still matched.
                    creationDone = false;
                    creatingChannelID = channelID;
                }
                controlChannel.issueControlMessage(
                        VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL,
                        channelID);
            }
        }

        // The wait happens outside GOVERNOR. createConfirmReceived takes only createLock, so it
        // can set the flag while this thread still holds the manager monitor.
        synchronized (createLock) {
            for (int i = 0; i < CREATE_WAIT_TIMES && !creationDone; i++) {
                // An interrupt ends the current wait early and uses up one attempt. The loop stops
                // as soon as creationDone is set.
                try {

                       createLock.wait(System.currentTimeMillis()
                               % CHANNEL0_DELETE_TIMEOUT
                               + maxTimeout);

                } catch (InterruptedException ex) {
                    //Ignore
                }
            }
        }

        synchronized (GOVERNOR) {
            // On timeout the channel is dropped only if it is still CREATING. If its state has
            // moved on, it is returned as it is.
            if (!creationDone) { // Confirmation not received.
                // If confirmation did not come and channel still CREATING
                // then delete channel.
                if (channel.getState() == VMChannelState.CREATING) {
                    removeFromTable(channel);
                    deleteChannelImpl(channelID);
                    throw new VMChannelException("getChannel(" + channelID
                            +") did not receive confirmation within time out "
                            + "period.");
                }
            } else { // Confirmation received
                if (channel.getState() == VMChannelState.CREATING) {
                    channel.setState(VMChannelState.CREATED);
                }
            }
        }

        creationDone = false;
        return channel;
    }

    /**
     * This is not synchronized on the manager. getChannel holds that monitor while it waits, so
     * the confirmation must be delivered without it.
     */
    public void createConfirmReceived(int channelID) {
        synchronized (createLock) {
            if (channelID == creatingChannelID) {
                creationDone = true;
                createLock.notifyAll();
            }
        }
    }

    public synchronized void deleteChannel(VMChannel channel)
    throws VMChannelException {
        deleteChannel(channel, false);
    }

    /**
     * Delete the VM channel.
     *
     * @param channel The VMChannel object associated with channel needed to be
     * deleted.
     */
    public synchronized void deleteChannel(VMChannel channel,
                                           boolean fromTerminate)
    throws VMChannelException {
        int waitTimes = DELETE_WAIT_TIMES;
        long waitDelay = CHANNEL0_DELETE_TIMEOUT;
        int channelID = channel.getID();

        if (controlChannel == null) {
            throw new VMChannelException("VMChannelManager was not initialized.");
        }

        synchronized (GOVERNOR) {
            // Channel 0 may be deleted only from terminate, and only while it is the last channel
            // in the table.
            if (channelID == 0) {
                if (!fromTerminate) {
                    throw new VMChannelException("Unable to delete control channel at this time");
                }
                if (getChannelsCount() > 1) {
                    throw new VMChannelException("Unable to delete controlchannel, because other channels still exists.");
                }
            }

            // Before deleting change the state of the channel to DELETING
            // and stop listening
            if (channelID != 0) {
                // Data channels stop listening before the delete request goes out. Channel 0 keeps
                // listening, because the request is issued through it.
                channel.stopListening(false);
            }
            ((VMChannelImpl) channel).setState(VMChannelState.DELETING);
            synchronized (deleteLock) {
                deletionDone = false;
                deletingChannelID = channelID;
            }
            controlChannel.issueControlMessage(
                    VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL,
                    channelID);
        }

        // Channel 0 at termination gets a single 500 ms wait. Other channels get up to four waits
        // of (millis mod 500) + maxTimeout.
        if (channelID == 0 && fromTerminate) {
            waitTimes = 1;
            waitDelay = CHANNEL0_DELETE_TIMEOUT;
        } else {
            waitTimes = DELETE_WAIT_TIMES;

            waitDelay = System.currentTimeMillis()
                      % CHANNEL0_DELETE_TIMEOUT + maxTimeout;
        }

        synchronized (deleteLock) {
            // An interrupt only ends one wait early and counts as an attempt.
            for (int i = 0; i < waitTimes && !deletionDone; i++) {
                try {
                    deleteLock.wait(waitDelay);
                } catch (InterruptedException ex) {
                    //Ignore
                }
            }
        }

        synchronized (GOVERNOR) {
            if (!deletionDone) { // Confirmation not received.
                // Without a confirmation, a data channel stays in the table in DELETING state and
                // the call throws. Channel 0 is removed regardless.
                if (channelID != 0) {
                    throw new VMChannelException("deleteChannel(" + channelID
                                                 +
                                                 ") did not receive confirmation within time out period.");
                }
            }

            // This point is reached after a confirmation, or for channel 0 after its timeout.
            removeFromTable(channel);
            deleteChannelImpl(channelID);
        }

        deletionDone = false;
    }

    public void deleteConfirmReceived(int channelID) {
        synchronized (deleteLock) {
            if (channelID == deletingChannelID) {
                deletionDone = true;
                deleteLock.notifyAll();
            }
        }
    }

    /**
     * Data channels go first, because deleteChannel refuses channel 0 while others remain.
     * Failures are logged and the loop goes on. If any data channel is left behind, deleting
     * channel 0 also fails and controlChannel stays set.
     */
    public synchronized void terminate() {
        logger.info("Terminating VMChannels " + channels);

        Enumeration keys = null;
        Integer     idObject = null;
        VMChannel   channel = null;

        // Delete all channels
        synchronized (GOVERNOR) {
            keys = channels.keys();
            while (keys.hasMoreElements()) {
                idObject = (Integer)keys.nextElement();
                if (idObject.intValue() == 0) {
                    continue;
                }
                channel = (VMChannel)channels.get(idObject);

                logger.info("Terminate - deleting " + channel);
                try {
                    // Java monitors are reentrant, so this nested synchronized call can take the
                    // manager monitor and GOVERNOR again. The wait inside it needs only deleteLock
                    // to be released by deleteConfirmReceived.
                    deleteChannel(channel, true);
                } catch(VMChannelException ex) {
                    logger.log(Level.SEVERE, "Error occured while deleting " + channel + " for termination", ex);
                }
            }

            // Delete Control Channel
            logger.info("About to delete control channel. Existing channels are " + channels);
            logger.info("Terminate - deleting " + controlChannel);
            try {
                deleteChannel(controlChannel, true);
                // This is cleared only on success, which lets a later init() create a fresh
                // channel 0.
                controlChannel = null;
            } catch (VMChannelException ex) {
                logger.log(Level.SEVERE, "Error occured while deleting Channel-0 for termination", ex);
            }
        }
    }

    public abstract void createChannelImpl(int channelID);
    /**
     * Called after the channel has left the table, both on delete and on a create that timed out.
     */
    public abstract void deleteChannelImpl(int channelID);

    /**
     * Requires init(). controlChannel is null before it and after a successful terminate.
     */
    public void issueControlMessage(int messageType, int channelID) {
        controlChannel.issueControlMessage(messageType, channelID);
    }

    public boolean channelExists(int channelID) {
        synchronized (channels) {
            return (channels.get(new Integer(channelID)) != null);
        }
    }

    public VMChannel createAndAddToTable(int idToCreate) throws VMChannelException {
       VMChannel newChannel = null;

       // Lookup and insert happen under one lock, so concurrent callers for the same ID get the
       // same instance.
       synchronized (channels) {
           newChannel = lookupChannel(idToCreate);
           if (newChannel == null) {
                newChannel = new VMChannelImpl(idToCreate);
                channels.put(new Integer(newChannel.getID()), newChannel);
           }
       }

       return newChannel;
    }

    public void removeFromTable(VMChannel ch) {
        synchronized (channels) {
            channels.remove(new Integer(ch.getID()));
        }
    }

    public int getChannelsCount() {
        synchronized (channels) {
            return channels.size();
        }
    }

    public VMChannel lookupChannel(int idToLookup) {
        synchronized (channels) {
            return (VMChannel)channels.get(new Integer(idToLookup));
        }
    }
}
