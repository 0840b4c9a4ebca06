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
import java.util.concurrent.LinkedBlockingQueue;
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
    static final BlockingQueue<VMMessage> onChannel0 = new LinkedBlockingQueue<>();
    static final BlockingQueue<VMChannel> created = new LinkedBlockingQueue<>();
    static final BlockingQueue<VMChannel> deleted = new LinkedBlockingQueue<>();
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
        channel0 = manager.init(control, onChannel0::add);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static VMMessage next(BlockingQueue<VMMessage> queue) throws InterruptedException {
        VMMessage message = queue.poll(5, TimeUnit.SECONDS);
        assertTrue(message != null, "no message came");
        return message;
    }

    @Test
    void initListensOnChannel0() throws Exception {
        assertEquals(VMChannelState.CREATED, channel0.getState());

        channel0.sendMessage("ping".getBytes());
        assertArrayEquals("ping".getBytes(), next(onChannel0).getBody().getData());

        assertThrows(NullPointerException.class, () -> manager.init(null, onChannel0::add));
        assertThrows(NullPointerException.class, () -> manager.init(control, null));
    }

    @Test
    void getChannelCreatesItWithTheOtherVM() throws Exception {
        VMChannel channel = manager.getChannel(1);

        assertEquals(VMChannelState.CREATED, channel.getState());
        assertTrue(manager.channelExists(1));
        assertSame(channel, manager.getChannel(1));
        assertThrows(VMChannelException.class, () -> manager.getChannel(0));
    }

    @Test
    void listenerReceivesWhatIsSent() throws Exception {
        VMChannel channel = manager.getChannel(2);
        BlockingQueue<VMMessage> received = new LinkedBlockingQueue<>();
        channel.startListening(received::add);

        channel.sendMessage("abc".getBytes());
        assertArrayEquals("abc".getBytes(), next(received).getBody().getData());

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
        await(channel::isAbleToSendMessage);

        channel.sendMessage("one".getBytes());
        channel.sendMessage("two".getBytes());
        await(() -> channel.size() == 2);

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
    void otherVMCreatesAndDeletesAChannel() throws Exception {
        int id = 10;

        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_CREATE_CHANNEL, id);
        VMChannel channel = created.poll(5, TimeUnit.SECONDS);
        assertEquals(id, channel.getID());
        assertTrue(manager.channelExists(id));
        assertFalse(channel.isAbleToSendMessage());

        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_START_LISTENING, id);
        await(channel::isAbleToSendMessage);
        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_STOP_LISTENING, id);
        await(() -> !channel.isAbleToSendMessage());

        fromOtherVM(VMMessageTypes.CONTROL_MESSAGE_DELETE_CHANNEL, id);
        assertSame(channel, deleted.poll(5, TimeUnit.SECONDS));
        assertFalse(manager.channelExists(id));
    }

    private static void fromOtherVM(int type, int channelID) {
        VMChannelJNI.addMessageToChannel(0, VMMessageQueue.NATIVE_PIPE, new VMMessageImpl(type, 1, channelID, 1, null));
    }

    @Test
    void deleteChannelRemovesIt() throws Exception {
        manager.deleteChannel(manager.getChannel(5));
        assertFalse(manager.channelExists(5));

        assertThrows(VMChannelException.class, () -> manager.deleteChannel(channel0));
    }
}
