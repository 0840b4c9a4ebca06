/*
 * Checks that VMChannelManagerFactory and VMMessageQueueFactory pick their implementation classes
 * from two system properties. Each test first clones the system properties and afterwards puts the
 * copy back. The factory's cached manager is cleared on both sides, so a manager built in one test
 * is never handed to the next. One test names the Linux_Dalvik classes and checks the resulting
 * types and the caching. The other checks that a missing or unknown class name ends in
 * VMChannelException.
 */
package com.oracle.cvm.channel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.cvm.channel.Linux_Dalvik.VMChannelManagerImpl;
import com.oracle.cvm.channel.Linux_Dalvik.VMMessageQueueImpl;
import com.oracle.cvm.channel.impl.VMMessageQueueFactory;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VMChannelManagerFactoryTest {

    private static final String MANAGER = "oracle.cvm.channel.manager.impl";
    private static final String QUEUE = "oracle.cvm.channel.messagequeue.impl";

    private Properties saved;

    @BeforeEach
    void save() {
        // A clone is taken because the tests set and clear properties; restore installs this copy
        // again as a whole.
        saved = (Properties) System.getProperties().clone();
        // getChannelManager returns this field once it is set, so it is cleared to make the next
        // call build the manager from the properties.
        VMChannelManagerFactory.channelManager = null;
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
        VMChannelManagerFactory.channelManager = null;
    }

    @Test
    void propertiesPickTheLinuxDalvikClasses() throws VMChannelException {
        System.setProperty(MANAGER, VMChannelManagerImpl.class.getName());
        System.setProperty(QUEUE, VMMessageQueueImpl.class.getName());

        VMChannelManager manager = VMChannelManagerFactory.getChannelManager();
        assertInstanceOf(VMChannelManagerImpl.class, manager);
        // A second call returns the same instance, because the first call stored it in
        // channelManager.
        assertSame(manager, VMChannelManagerFactory.getChannelManager());
        assertInstanceOf(VMMessageQueueImpl.class, VMMessageQueueFactory.getQueue(3));
    }

    @Test
    void noPropertyOrUnknownClassEndsInException() {
        // Without the properties, OpenJDK's os.name and java.vm.name name no class here.
        System.clearProperty(MANAGER);
        System.clearProperty(QUEUE);
        assertThrows(VMChannelException.class, VMChannelManagerFactory::getChannelManager);
        assertThrows(VMChannelException.class, () -> VMMessageQueueFactory.getQueue(3));

        // Names that cannot be loaded must also surface as VMChannelException and not as a
        // class-loading error.
        System.setProperty(MANAGER, "com.oracle.cvm.channel.NoSuchManager");
        System.setProperty(QUEUE, "com.oracle.cvm.channel.NoSuchQueue");
        assertThrows(VMChannelException.class, VMChannelManagerFactory::getChannelManager);
        assertThrows(VMChannelException.class, () -> VMMessageQueueFactory.getQueue(3));
    }
}
