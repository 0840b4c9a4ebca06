/*
 * Checks that terminate removes the channel manager's channels and ends the CVM thread. The test
 * starts the CVM with test.Main, checks that getChannel fails before init, initializes the manager
 * with handlers that do nothing, creates channels 1 and 2, then terminates and checks that
 * channels 0, 1 and 2 are gone and that the CVM thread ends.
 */
package com.oracle.cvm.channel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TerminateTest {

    @Test
    void terminateDeletesEveryChannelAndEndsTheCVM() throws Exception {
        VM.runOnDebugPort(0, "test.Main");
        // The CVM runs as a thread of type VM, so it is found among the live threads and can be
        // joined later; get() fails the test if no such thread runs.
        Thread cvm = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof VM).findFirst().get();
        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        // Before init, the manager refuses channel requests with VMChannelException.
        assertThrows(VMChannelException.class, () -> manager.getChannel(1));

        manager.init(new VMControlHandler() {
            public void channelCreated(VMChannel channel) {
            }

            public void channelDeleted(VMChannel channel) {
            }
        }, message -> { });
        manager.getChannel(1);
        manager.getChannel(2);

        manager.terminate();
        assertFalse(manager.channelExists(1));
        assertFalse(manager.channelExists(2));
        assertFalse(manager.channelExists(0));
        // join waits at most 5000 ms, so the isAlive check fails if terminate has not ended the
        // thread by then.
        cvm.join(5000);
        assertFalse(cvm.isAlive());
    }
}
