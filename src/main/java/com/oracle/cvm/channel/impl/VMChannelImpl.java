package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.ChannelNotAvailableException;
import com.oracle.cvm.channel.NoListenerException;
import com.oracle.cvm.channel.VMChannel;
import com.oracle.cvm.channel.VMChannelException;
import com.oracle.cvm.channel.VMChannelManagerFactory;
import com.oracle.cvm.channel.VMChannelState;
import com.oracle.cvm.channel.VMControlHandler;
import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.VMMessageHandler;

import java.util.logging.Logger;

/**
 * One multiplexed channel over a VMMessageQueue. Channel 0 carries the control messages for all
 * channels. It starts CREATED and able to send. Other channels start INITIALIZED and cannot send
 * until the other side starts listening. The Runnable part is the listener loop started by
 * startListening.
 */
public class VMChannelImpl implements VMChannel, Runnable {

    private static Logger logger;

    private static VMChannelManagerBase channelManager = null;

    private static String vmName = null;

    static {
        try {
            // The cast requires the configured manager to extend VMChannelManagerBase.
            channelManager = (VMChannelManagerBase) VMChannelManagerFactory.getChannelManager();
        } catch (VMChannelException ex) {
        }
        vmName = System.getProperty("java.vm.name");
    }

    public static final int DEFAULT_PRIORITY = 0;

    /*
     * Identifier used for multiplexing. Channel 0 handles the control
     * messages.
     */
    protected final int channelID;

    /*
     * Messages created on this channel are numbered starting from 1.
     */
    protected int messageID = 1;

    /*
     * The queue associated with this channel.
     */
    protected VMMessageQueue queue = null;

    /*
     * The state of this VMChannel. Channel 0 starts CREATED, others
     * INITIALIZED.
     */
    private VMChannelState state = null;

    /*
     * Handler for data messages and handler notified of channels created or
     * deleted by the other side.
     */
    protected volatile VMMessageHandler messageHandler = null;
    protected VMControlHandler controlHandler = null;

    /*
     * Is it waiting for a message and/or listening for it?
     */
    private boolean waitingForMessage = false;
    private boolean listening = false;

    /*
     * Deferred mode of stop listening means that the listener consumes all
     * messages still queued before listening ends.
     */
    private boolean deferredMode = false;

    /*
     * The thread delivering messages to the handler while listening.
     */
    private Thread thisThread = null;

    private YesNo ableToSend = new YesNo(false);

    private final Object handlerLock = new Object();

    public VMChannelImpl(int id) throws VMChannelException {
        this.channelID = id;
        // Channel 0 is created ready to send.
        this.state = ((id == 0)
                ? VMChannelState.CREATED : VMChannelState.INITIALIZED);
        // Only channel 0 may send before any start-listening exchange has happened.
        this.ableToSend.setTo(id == 0);

        try {
            // The queue is obtained before the native channel is created, so a queue failure
            // creates no native handle.
            queue = VMMessageQueueFactory.getQueue(id);
        } catch (VMChannelException ve) {
            throw ve;	// nothing more to do here.
        }

        // Create the channelID here post-queue creation.
        channelManager.createChannelImpl(this.channelID);
    }

    @Override
    public int getID() {
        return channelID;
    }

    @Override
    public boolean isAbleToSendMessage() {
        return ableToSend.isYes();
    }

    @Override
    public void sendMessage(byte[] payload) throws NoListenerException {
        // Empty arrays are rejected with NullPointerException, the same as null.
        if (payload == null || payload.length <= 0) {
            throw new NullPointerException("Message Data is null/empty");
        }

        // Note that the payload message is wrapped into a internal message.
        this.sendMessage(newMessage(DEFAULT_PRIORITY, payload));
    }

    @Override
    public void sendMessage(VMMessage m) throws NoListenerException {
        // The flag is set by startListening or by a start-listening message from the other side.
        // It is cleared by stopListening or by a stop-listening message.
        if (ableToSend.isNo()) {
            throw new NoListenerException(this + " is not able-to-send");
        }

        queue.sendMessage(m);
    }

    @Override
    public VMMessage newMessage(int priority, byte[] buf, int offset, int length) {
        if (buf == null || buf.length <= 0) {
            throw new NullPointerException("Message Data is null/empty");
        }

        // A slice is copied into a new array, while a full-array request shares buf with the
        // message. Example: offset 2, length 3 of a 10-byte buf copies bytes 2 to 4. An
        // out-of-range offset or length throws from the copy.
        if (offset != 0 || length != buf.length) {
            byte[] buf1 = buf;
            buf = new byte[length];
            System.arraycopy(buf1, offset, buf, 0, length);
        }

        return new VMMessageImpl(priority, channelID, getNextMessageID(), buf);
    }

    @Override
    public VMMessage newMessage(int priority, byte[] payload) {
        if (payload == null || payload.length <= 0) {
            throw new NullPointerException("Message Data is null/empty");
        }

        return this.newMessage(priority, payload, 0, payload.length);
    }

    @Override
    public VMMessage readMessage() {
        return queue.readMessage(true);
    }

    @Override
    public VMMessage peekMessage() {
        return queue.readMessage(false);
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public VMChannelState getState() {
        return state;
    }

    // It's an internal method that should not be exposed externally.
    public void setState(VMChannelState vcs) {
        // No transition checks are made, so callers must keep the state in line with the control
        // protocol.
        this.state = vcs;
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public String toString() {
        return "[" + vmName + " Channel-" + channelID + ", State=" + state + ", ableToSend=" + ableToSend + "] - ";
    }

    /**
     * Synchronized so that concurrent senders never get the same id. Data and control messages
     * share this counter.
     */
    protected final synchronized int getNextMessageID() {
        return messageID++;
    }

    /*
     * Starts a thread of its own that delivers incoming messages to the given
     * message handler.
     */
    @Override
    public synchronized void startListening(VMMessageHandler m) throws ChannelNotAvailableException {
        // A second call while listening is ignored, even if it passes a different handler.
        if (listening) {
            // Already started listening, so return.
            return;
        } else if (m == null) {
            throw new NullPointerException("MessageHandler is null");
        } else if (state != VMChannelState.CREATED) {
            throw new ChannelNotAvailableException(this
                    + "is about to be closed (or) not ready to listen");
        }

        // Taken so the handler cannot be replaced while the listener thread is delivering a
        // message.
        synchronized (handlerLock) {
            this.messageHandler = m;
        }

        this.ableToSend.setTo(true);
        // The flags are set before the thread starts, so its loop sees listening as true and
        // deferred mode as off.
        listening = true;
        deferredMode = false;
        thisThread = new Thread(this);
        thisThread.start();

        // Tell the other side that this channel is listening.
        if (getID() != 0) {
            // Channel 0 sends no start-listening notice about itself.
            channelManager.issueControlMessage(VMMessageTypes.CONTROL_MESSAGE_START_LISTENING, channelID);
        }
    }

    /*
     * Stopping of listening means the client does not intend to process further
     * incoming messages received on this channel; sending is disabled as well.
     */
    @Override
    public synchronized void stopListening(boolean deferred) throws ChannelNotAvailableException {
        // Any other state, including INITIALIZED, may stop listening.
        if (state == VMChannelState.DELETING || state == VMChannelState.CLOSED) {
            throw new ChannelNotAvailableException(this + "is being deleted or closed already.");
        }

        ableToSend.setTo(false);

        // A deferred stop leaves listening true, so run() drains the queue and ends itself once
        // the queue is empty.
        if (deferred) {
            deferredMode = true;
        } else {
            listening = false;
            deferredMode = false;
        }

        // Tell the other side that this channel stopped listening.
        if (channelID != 0) {
            channelManager.issueControlMessage(VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING, channelID);
        }

        // Wake the listener thread if it is blocked on a read.
        if (waitingForMessage) {
            thisThread.interrupt();
            waitingForMessage = false;
        }
    }

    // Handler notified when the other side creates or deletes a channel.
    public void setControlHandler(VMControlHandler controlHandler) {
        this.controlHandler = controlHandler;
    }

    // Control messages carry no payload.
    public VMMessage newControlMessage(int type, int channelID) {
        // The channelID argument names the channel the control message is about, and receivers
        // read it from the header. The message id still comes from this channel's counter.
        return new VMMessageImpl(type, 1,
                channelID, getNextMessageID(), null);
    }

    /**
     * NoListenerException is discarded, so callers get no sign that the message was not queued.
     */
    public void issueControlMessage(int type, int channelID) {
        try {
            this.sendMessage(newControlMessage(type, channelID));
        } catch (VMChannelException ne) {
        }
    }

    /*
     * Delivers incoming messages to the message handler while listening.
     * Control messages are only processed on channel 0.
     */
    @Override
    public void run() {
        VMMessage message = null;

        while (listening) {
            waitingForMessage = true;

            // In deferred mode the loop ends once the queue is empty instead of blocking for more
            // messages.
            if (deferredMode && size() <= 0) {
                listening = false;
                waitingForMessage = false;
                // no point stalling on readMessage() which is most likely to
                // block, therefore break.
                break;
            }

            message = readMessage();
            waitingForMessage = false;

            // Control messages bypass the listening check and the handler; channels other than 0
            // drop them.
            if (message.isControlMessage()) {
                if (getID() == 0) {
                    processControlMessage(message);
                }
                continue;
            }

            /*
             * Listening may have stopped while blocked on the read.
             */
            if (!listening) {
                // A message read after a non-deferred stop is dropped, not delivered.
                break;
            }

            /*
             * Now we're processing the message by notifying the concerned
             * handler. We must ensure that the handler is in fact not null.
             */
            synchronized (handlerLock) {
                if (messageHandler != null) {
                    messageHandler.handle(message);
                }
            }
        }

        // Now that we've completed our turn, clear the messages remaining
        // in the queue.
        this.clear();
        // Reset so that the thread of a finished loop is no longer referenced.
        thisThread = null;
    }

    private void processControlMessage(VMMessage msg) {
        // Unknown control types are ignored.
        switch (msg.getHeader().getType()) {
            case VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL:
                processCreateChannelMessage(msg);
                break;

            case VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL:
                processDeleteChannelMessage(msg);
                break;

            case VMMessageTypes.CONTROL_MESSAGE_START_LISTENING:
                processStartListeningMessage(msg);
                break;

            case VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING:
                processStopListeningMessage(msg);
                break;

            case VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL_CONF:
                processCreateChannelConfMessage(msg);
                break;

            case VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL_CONF:
                processDeleteChannelConfMessage(msg);
                break;

            case VMMessageTypes.CONTROL_MESSAGE_START_LISTENING_CONF:
                processStartListeningConfMessage(msg);
                break;

            case VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING_CONF:
                processStopListeningConfMessage(msg);
                break;
        }
    }

    private void processCreateChannelMessage(VMMessage msg) {
        VMChannel vmc = null;
        int idToCreate = msg.getHeader().getChannelID();
        boolean justGotCreated = false;

        // The lookup and the add happen as one step under GOVERNOR.
        synchronized (VMChannelManagerBase.GOVERNOR) {
            try {
                // An existing channel is reused; only a newly added one leads to channelCreated.
                if ((vmc = channelManager.lookupChannel(idToCreate)) == null) {
                    vmc = channelManager.createAndAddToTable(idToCreate);

                    justGotCreated = true;
                }
            } catch (VMChannelException ve) {
                return;	// not created, so not confirmed.
            }

            // A CREATED channel stays as it is. DELETING and CLOSED channels are not moved back to
            // CREATED.
            if (vmc.getState() == VMChannelState.INITIALIZED
                    || vmc.getState() == VMChannelState.CREATING) {
                ((VMChannelImpl) vmc).setState(VMChannelState.CREATED);
            }

            channelManager.createConfirmReceived(idToCreate);
        }

        // Send out an acceptance of that channel-creation request.
        channelManager.issueControlMessage(VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL_CONF, idToCreate);

        // The handler runs outside GOVERNOR, after the confirmation has been issued.
        if (justGotCreated && controlHandler != null) {
            controlHandler.channelCreated(vmc);
        }
    }

    private void processCreateChannelConfMessage(VMMessage msg) {
        try {
            channelManager.createConfirmReceived(msg.getHeader().getChannelID());
        } catch (Exception e) {
        }
    }

    private void processStartListeningMessage(VMMessage msg) {
        try {
            VMChannel vc = null;
            // Unknown ids are ignored and not confirmed.
            if ((vc = channelManager.lookupChannel(msg.getHeader().getChannelID())) != null) {
                // A start notice for a closing channel throws into the catch below, so the channel
                // is neither enabled for sending nor confirmed.
                if (vc.getState() == VMChannelState.DELETING
                        || vc.getState() == VMChannelState.CLOSED) {
                    throw new VMChannelException((this
                            + "received CONTROL_MESSAGE_START_LISTENING for inconsistent state channel ")
                            + vc);
                }

                ((VMChannelImpl) vc).ableToSend.setTo(true);

                channelManager.issueControlMessage(VMMessageTypes.CONTROL_MESSAGE_START_LISTENING_CONF, vc.getID());
            }
        } catch (Exception e) {
        }
    }

    private void processStartListeningConfMessage(VMMessage msg) {
        // Nothing to do on this confirmation.
    }

    private void processStopListeningMessage(VMMessage msg) {
        VMChannel vc = null;
        // Only sending is disabled here; the local listener keeps running.
        if ((vc = channelManager.lookupChannel(msg.getHeader().getChannelID())) != null) {
            ((VMChannelImpl) vc).ableToSend.setTo(false);

            channelManager.issueControlMessage(VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING_CONF, vc.getID());
        }
    }

    private void processStopListeningConfMessage(VMMessage msg) {
        VMChannelImpl vc = null;
        if ((vc = (VMChannelImpl) channelManager.lookupChannel(msg.getHeader().getChannelID())) != null) {
            // After a deferred stop the queue is kept so the listener can still drain it.
            if (!vc.deferredMode) {
                vc.clear();
            }
        }
    }

    private void processDeleteChannelMessage(VMMessage msg) {
        VMChannel vmc = null;
        boolean justGotDeleted = false;
        int cid = msg.getHeader().getChannelID();

        synchronized (VMChannelManagerBase.GOVERNOR) {
            vmc = channelManager.lookupChannel(cid);

            if (vmc != null) {
                try {
                    // The stop is not deferred, so the listener ends without draining. Exceptions,
                    // such as for a channel already closing, are ignored.
                    vmc.stopListening(false);
                } catch (Exception e) {
                }
                // Removed from the table before it is marked CLOSED, both under GOVERNOR.
                channelManager.removeFromTable(vmc);
                ((VMChannelImpl) vmc).setState(VMChannelState.CLOSED);
                justGotDeleted = true;
            }

            // Called even when the id is not in the table.
            channelManager.deleteConfirmReceived(cid);
        }

        // No delete confirmation is sent for channel 0.
        if (cid != 0) {
            channelManager.issueControlMessage(VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL_CONF, cid);
        }

        if (justGotDeleted && controlHandler != null) {
            controlHandler.channelDeleted(vmc);
        }
    }

    private void processDeleteChannelConfMessage(VMMessage msg) {
        channelManager.deleteConfirmReceived(msg.getHeader().getChannelID());
    }
}
