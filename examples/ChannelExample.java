/*
 * Starts the CVM on a debug port, sets up the channel manager with handlers for channels the CVM
 * creates or deletes and for messages on channel 0, then opens channel 1. Each argument is sent as
 * bytes, and the listener releases a semaphore for every reply it prints. The main thread waits up
 * to five seconds for as many replies as sends succeeded, then deletes the channel and terminates
 * the manager.
 */
import com.oracle.cvm.channel.VM;
import com.oracle.cvm.channel.VMChannel;
import com.oracle.cvm.channel.VMChannelManager;
import com.oracle.cvm.channel.VMChannelManagerFactory;
import com.oracle.cvm.channel.VMControlHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Plays the calling app's part: starts the CVM, opens channel 1 with it,
 * sends each command-line argument on it and prints what comes back.
 */
public class ChannelExample {

    public static void main(String[] args) throws Exception {
        VM.runOnDebugPort(0, "app.Main");

        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        manager.init(new VMControlHandler() {
            public void channelCreated(VMChannel channel) {
                System.out.println("created by the CVM: " + channel);
            }

            public void channelDeleted(VMChannel channel) {
                System.out.println("deleted by the CVM: " + channel);
            }
        }, msg -> System.out.println("on channel 0: " + msg));

        VMChannel channel = manager.getChannel(1);
        Semaphore received = new Semaphore(0);
        channel.startListening(msg -> {
            System.out.println("received: " + new String(msg.getBody().getData()));
            received.release();
        });

        // Only sends that return normally are counted, so a refused argument does not make the
        // wait below expect a reply.
        int sent = 0;
        for (String arg : args) {
            try {
                channel.sendMessage(arg.getBytes());
                System.out.println("sent: " + arg);
                sent++;
            } catch (NullPointerException e) {
                System.out.println("refused \"" + arg + "\": " + e.getMessage());
            }
        }
        // The result is ignored: if fewer replies arrive, the program carries on after five
        // seconds anyway.
        received.tryAcquire(sent, 5, TimeUnit.SECONDS);

        manager.deleteChannel(channel);
        manager.terminate();
        // Listener threads stay blocked in their native read.
        System.exit(0);
    }
}
