/*
 * Loads a VMMessageQueue implementation by reflection and opens it on a pipe ID such as JAVA_PIPE
 * or NATIVE_PIPE. A system property can name the class directly; otherwise the name is built from
 * the OS and VM names.
 */
package com.oracle.cvm.channel.impl;

import com.oracle.cvm.channel.VMChannelException;

import java.lang.reflect.Constructor;

public class VMMessageQueueFactory {

    public static synchronized VMMessageQueue getQueue(int pipeID)
        throws VMChannelException {

        // When this property is set, os.name and java.vm.name are not read at all.
        String implClassName = System.getProperty(
            "oracle.cvm.channel.messagequeue.impl"
        );

        Class implClass = null;

        VMMessageQueue queue = null;

        if (implClassName == null) {
            String platform = System.getProperty("os.name");
            String vmName = System.getProperty("java.vm.name");
            if (platform == null) {
                throw new VMChannelException("os.name property is not available");
            } else if (vmName == null) {
                throw new VMChannelException("java.vm.name property is not available");
            }

            // Spaces and dots become underscores, so os.name "Linux" with java.vm.name "Sample VM
            // 1.0" yields com.oracle.cvm.channel.Linux_Sample_VM_1_0.VMMessageQueueImpl.
            platform = platform.replace(' ', '_');
            platform = platform.replace('.', '_');

            vmName = vmName.replace(' ', '_');
            vmName = vmName.replace('.', '_');

            implClassName = "com.oracle.cvm.channel."
                            + platform
                            + "_"
                            + vmName
                            + ".VMMessageQueueImpl";
        }

        try {
            implClass = Class.forName(implClassName);
        } catch(ClassNotFoundException e) {
            // The exception message holds only the class name that could not be loaded.
            throw new VMChannelException(implClassName);
        }

        try {
            // The class needs a public constructor taking one int, which receives the pipe ID; any
            // lookup or construction failure is wrapped in VMChannelException.
            Constructor con = implClass.getConstructor(new Class[] { int.class });
            queue = (VMMessageQueue) con.newInstance(new Object[] {
                new Integer(pipeID)
            });
        } catch(Exception ex) {
            throw new VMChannelException(ex);
        }

        return queue;
    }
}
