/*
 * Exercises channels end to end, with the CVM running in this JVM as the other VM. All tests share
 * one manager, set up once, and each test uses channel IDs that no other test uses. Channel 0's
 * listener queues every message it gets. When the body is "hold", the listener then blocks on
 * letGo, which keeps it from handling anything that arrives after that message. hold, nextHold and
 * letAllGo send and release these holds, so tests can make replies from the other VM arrive late.
 * The fromOtherVM helpers put messages straight into a channel's native pipe, as if the other VM
 * had sent them.
 */
package com.oracle.cvm.channel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cvm.channel.Linux_Dalvik.VMChannelJNI;
import com.oracle.cvm.channel.impl.VMMessageImpl;
import com.oracle.cvm.channel.impl.VMMessageQueue;
import com.oracle.cvm.channel.impl.VMMessageTypes;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Channels with the CVM stand-in as the other VM, which echoes what is sent
 * on a channel it created.
 */
class VMChannelTest {

    static VMChannelManager manager;
    static VMChannel channel0;
    /**
     * Every message that channel 0's listener receives is added here in order, holds included, so
     * tests can wait for them.
     */
    static final BlockingQueue<VMMessage> onChannel0 = new LinkedBlockingQueue<>();
    // Each "hold" sent on channel 0 keeps its listener in the handler until let go.
    static final Semaphore letGo = new Semaphore(0);
    /**
     * Counts holds that have been sent but not yet released. Only the test thread changes it.
     */
    static int holds = 0;
    static final BlockingQueue<VMChannel> created = new LinkedBlockingQueue<>();
    static final BlockingQueue<VMChannel> deleted = new LinkedBlockingQueue<>();
    /**
     * Records the channels that the other VM creates or deletes, so tests can poll for the handler
     * calls.
     */
    static final VMControlHandler control = new VMControlHandler() {
        public void channelCreated(VMChannel channel) {
            created.add(channel);
        }

        public void channelDeleted(VMChannel channel) {
            deleted.add(channel);
        }
    };

    @BeforeAll
    static void init() throws VMChannelException {
        VM.runOnDebugPort(0, "test.Main");
        manager = VMChannelManagerFactory.getChannelManager();
        // The listener queues the message before it blocks, so a test that sees "hold" in
        // onChannel0 knows the listener is now stuck there.
        channel0 = manager.init(control, message -> {
            onChannel0.add(message);
            if (new String(message.getBody().getData()).equals("hold")) {
                letGo.acquireUninterruptibly();
            }
        });
    }

    /**
     * The echo of "hold" reaches channel 0's listener and blocks it. The count lets letAllGo
     * release every outstanding hold at once.
     */
    static void hold() throws Exception {
        channel0.sendMessage("hold".getBytes());
        holds++;
    }

    // Channel 0's listener handles what came before the next hold, and stays there.
    static void nextHold() throws Exception {
        // With holds A and B sent, the listener is blocked on A. One permit frees it, it handles
        // the messages queued behind A, then it blocks on B, and next returns B.
        letGo.release();
        holds--;
        next(onChannel0);
    }

    // Lets every hold go, and takes them in, up to a last message.
    static void letAllGo() throws Exception {
        // Permits for holds not yet reached let those holds pass without blocking. The messages
        // are then drained up to "done", so nothing left over reaches a later test.
        letGo.release(holds);
        holds = 0;
        channel0.sendMessage("done".getBytes());
        while (!new String(next(onChannel0).getBody().getData()).equals("done")) {
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 times at 10 ms, about 5 seconds, and then asserts, so a condition that
        // stays false fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static VMMessage next(BlockingQueue<VMMessage> queue) throws InterruptedException {
        // poll returns null after 5 seconds without a message, which fails the test with a clear
        // message.
        VMMessage message = queue.poll(5, TimeUnit.SECONDS);
        assertTrue(message != null, "no message came");
        return message;
    }

    @Test
    void initListensOnChannel0() throws Exception {
        assertEquals(VMChannelState.CREATED, channel0.getState());

        // The other VM echoes the message, so it comes back to channel 0's listener.
        channel0.sendMessage("ping".getBytes());
        assertArrayEquals("ping".getBytes(), next(onChannel0).getBody().getData());

        // init rejects a null control handler or a null listener with NullPointerException.
        assertThrows(NullPointerException.class, () -> manager.init(null, onChannel0::add));
        assertThrows(NullPointerException.class, () -> manager.init(control, null));
    }

    @Test
    void getChannelCreatesItWithTheOtherVM() throws Exception {
        VMChannel channel = manager.getChannel(1);

        assertEquals(VMChannelState.CREATED, channel.getState());
        assertTrue(manager.channelExists(1));
        // A second request for an existing ID returns the same object and creates nothing new.
        assertSame(channel, manager.getChannel(1));
        // Channel 0 belongs to init and cannot be obtained through getChannel.
        assertThrows(VMChannelException.class, () -> manager.getChannel(0));
    }

    @Test
    void lateConfirmationsConfirmNoOtherChannel() throws Exception {
        VMChannel first = manager.getChannel(17);
        VMChannel second = manager.getChannel(19);
        VMChannel third = manager.getChannel(22);
        try {
            // next waits until the hold has arrived, so the listener is blocked before the
            // requests below are made.
            hold();
            next(onChannel0);
            // While the listener is held, the reply for 18 is not handled, so the request times
            // out with VMChannelException.
            assertThrows(VMChannelException.class, () -> manager.getChannel(18));
            assertThrows(VMChannelException.class, () -> manager.deleteChannel(first));
            // The confirmations for 18 and 17 come in before the next asks.
            hold();
            // holds is now 2. Releasing one lets the late replies for 18 and 17 through, and the
            // listener then stops at the second hold. Channel 20 must not be confirmed by those
            // replies.
            nextHold();
            assertThrows(VMChannelException.class, () -> manager.getChannel(20));
            hold();
            assertThrows(VMChannelException.class, () -> manager.deleteChannel(second));
            // Those for 20 and 19 come in while the next ones wait.
            timesOutWhileALateOneComesIn(() -> manager.getChannel(21), () -> manager.channelExists(21));
            timesOutWhileALateOneComesIn(() -> {
                manager.deleteChannel(third);
                return null;
            }, () -> third.getState() == VMChannelState.DELETING);
        } finally {
            // Runs even after a failed assertion, so later tests never find channel 0's listener
            // blocked.
            letAllGo();
        }
    }

    /**
     * The call runs in its own thread, and the test waits until the call is seen waiting for its
     * reply. One hold is then released, so earlier late replies are handled during that wait, yet
     * the call must still time out. FutureTask wraps the VMChannelException in an
     * ExecutionException.
     */
    static void timesOutWhileALateOneComesIn(Callable<?> call, BooleanSupplier waiting) throws Exception {
        hold();
        FutureTask<?> task = new FutureTask<>(call);
        new Thread(task).start();
        // The hold is released only after the request is pending; otherwise the late replies would
        // arrive before the request and test nothing.
        await(waiting);
        nextHold();
        ExecutionException e = assertThrows(ExecutionException.class, task::get);
        assertTrue(e.getCause() instanceof VMChannelException);
    }

    @Test
    void listenerReceivesWhatIsSent() throws Exception {
        VMChannel channel = manager.getChannel(2);
        BlockingQueue<VMMessage> received = new LinkedBlockingQueue<>();
        channel.startListening(received::add);

        channel.sendMessage("abc".getBytes());
        assertArrayEquals("abc".getBytes(), next(received).getBody().getData());

        // Offset 1 and length 2 over "wxyz" give the bytes x and y. The priority 7 and the
        // channel's ID 2 travel in the header.
        channel.sendMessage(channel.newMessage(7, "wxyz".getBytes(), 1, 2));
        VMMessage slice = next(received);
        assertArrayEquals("xy".getBytes(), slice.getBody().getData());
        assertEquals(7, slice.getHeader().getPriority());
        assertEquals(2, slice.getHeader().getChannelID());

        assertThrows(NullPointerException.class, () -> channel.sendMessage(new byte[0]));
    }

    @Test
    void readPeekSizeAndClearByHand() throws Exception {
        VMChannel channel = manager.getChannel(3);
        // Sending waits until the other VM listens on the new channel.
        await(channel::isAbleToSendMessage);

        channel.sendMessage("one".getBytes());
        channel.sendMessage("two".getBytes());
        // No listener is started on channel 3, so the echoes stay queued and size counts them.
        await(() -> channel.size() == 2);

        // peek leaves the message queued, while read removes it. After clear, peek returns null.
        assertArrayEquals("one".getBytes(), channel.peekMessage().getBody().getData());
        assertEquals(2, channel.size());
        assertArrayEquals("one".getBytes(), channel.readMessage().getBody().getData());
        assertEquals(1, channel.size());
        channel.clear();
        assertEquals(0, channel.size());
        assertNull(channel.peekMessage());
    }

    @Test
    void stopListeningStopsSending() throws Exception {
        VMChannel channel = manager.getChannel(4);
        await(channel::isAbleToSendMessage);
        channel.startListening(message -> { });

        channel.stopListening(false);
        assertThrows(NoListenerException.class, () -> channel.sendMessage("late".getBytes()));
    }

    @Test
    void deferredStopDrainsTheQueueThenStopsAgain() throws Exception {
        VMChannel channel = manager.getChannel(6);
        await(channel::isAbleToSendMessage);
        BlockingQueue<Thread> listener = new LinkedBlockingQueue<>();
        channel.startListening(message -> listener.add(Thread.currentThread()));
        // The listener records the thread it runs on, so the test can later check that this thread
        // ends.
        fromOtherVM(6, "first");
        Thread thread = listener.poll(5, TimeUnit.SECONDS);

        // With true, the stop is deferred: the listener thread handles the next message, "last",
        // and then ends within the join's 5 seconds.
        channel.stopListening(true);
        fromOtherVM(6, "last");
        thread.join(5000);
        assertFalse(thread.isAlive());
        // A second stop, made after the deferred one has finished, must not throw.
        channel.stopListening(false);
    }

    @Test
    void otherVMCreatesAndDeletesAChannel() throws Exception {
        int id = 10;

        // A create request from the other VM makes the manager build the channel and pass it to
        // the control handler.
        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL, id);
        VMChannel channel = created.poll(5, TimeUnit.SECONDS);
        assertEquals(id, channel.getID());
        assertTrue(manager.channelExists(id));
        // The channel cannot send until the other VM says it is listening.
        assertFalse(channel.isAbleToSendMessage());

        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_START_LISTENING, id);
        await(channel::isAbleToSendMessage);
        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING, id);
        await(() -> !channel.isAbleToSendMessage());

        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL, id);
        assertSame(channel, deleted.poll(5, TimeUnit.SECONDS));
        assertFalse(manager.channelExists(id));
    }

    @Test
    void bothVMsDeleteAChannelAtOnce() throws Exception {
        VMChannel channel = manager.getChannel(16);
        FutureTask<?> deleting = new FutureTask<>(() -> {
            manager.deleteChannel(channel);
            return null;
        });
        try {
            // With the listener held, the other VM's delete for 16 waits in channel 0's pipe,
            // while this side's own delete starts and reaches DELETING. The two deletes therefore
            // overlap once the holds are let go.
            hold();
            next(onChannel0);
            fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL, 16);
            new Thread(deleting).start();
            await(() -> channel.getState() == VMChannelState.DELETING);
        } finally {
            letAllGo();
        }

        // After both deletes, the handler reports the channel, the channel is CLOSED, and the
        // manager no longer knows it.
        assertSame(channel, deleted.poll(5, TimeUnit.SECONDS));
        assertEquals(VMChannelState.CLOSED, channel.getState());
        assertFalse(manager.channelExists(16));
        // get rethrows anything that the local delete threw, wrapped in an ExecutionException.
        deleting.get();
    }

    /**
     * Control messages travel on channel 0. The constructor arguments are type, priority 1, the
     * target channel ID, message ID 1 and no body.
     */
    private static void fromOtherVM(int type, int channelID) {
        VMChannelJNI.addMessageToChannel(0, VMMessageQueue.NATIVE_PIPE, new VMMessageImpl(type, 1, channelID, 1, null));
    }

    private static void fromOtherVM(int channelID, String payload) {
        // A plain message on the given channel, with priority 1 and message ID 1.
        VMChannelJNI.addMessageToChannel(channelID, VMMessageQueue.NATIVE_PIPE, new VMMessageImpl(1, channelID, 1, payload.getBytes()));
    }

    @Test
    void deleteChannelRemovesIt() throws Exception {
        manager.deleteChannel(manager.getChannel(5));
        assertFalse(manager.channelExists(5));

        // Channel 0 cannot be deleted through deleteChannel.
        assertThrows(VMChannelException.class, () -> manager.deleteChannel(channel0));
    }
}
