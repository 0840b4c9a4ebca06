/*
 * Creates the process-wide VMChannelManager once and caches it in a static field; the synchronized
 * method keeps concurrent first calls from making two instances. The class name comes from the
 * oracle.cvm.channel.manager.impl property, or else is built from os.name and java.vm.name. Load
 * or instantiation failures surface as VMChannelException.
 */
package com.oracle.cvm.channel;

import java.util.logging.Logger;

public class VMChannelManagerFactory {

    private static Logger logger;

    static VMChannelManager channelManager = null;

    public static synchronized VMChannelManager getChannelManager() throws VMChannelException {

        // A failed attempt leaves the cache null, so the next call tries again.
        if (channelManager != null) {
            return channelManager;
        }

        String mgrClassName = System.getProperty("oracle.cvm.channel.manager.impl");
        Class mgrClass = null;
        if (mgrClassName == null) {
            String osName = System.getProperty("os.name");
            String vmName = System.getProperty("java.vm.name");

            if (osName == null) {
                throw new VMChannelException("os.name property is not available");
            }

            if (vmName == null) {
                throw new VMChannelException("java.vm.name property is not available");
            }

            // Replace all spaces with _
            osName = osName.replace(' ', '_');
            // Replace all occurrences of . with _
            osName = osName.replace('.', '_');

            // Example: os.name Linux and java.vm.name Dalvik give
            // com.oracle.cvm.channel.Linux_Dalvik.VMChannelManagerImpl; any space or dot becomes
            // an underscore.
            vmName = vmName.replace(' ', '_');
            vmName = vmName.replace('.', '_');
            // The implementation lives in a package named after the OS and VM
            mgrClassName = "com.oracle.cvm.channel." + osName + "_" + vmName + ".VMChannelManagerImpl";
        }

        // Load the class
        try {
            mgrClass = Class.forName(mgrClassName);
        } catch (ClassNotFoundException e) {
            throw new VMChannelException(e.getMessage());
        }

        try {
            // The class needs an accessible no-argument constructor and must implement
            // VMChannelManager; otherwise the failure, including a ClassCastException, is wrapped.
            channelManager = (VMChannelManager) mgrClass.newInstance();
        } catch (Exception ex) {
            throw new VMChannelException(ex);
        }
        return channelManager;
    }
}
