/*
 * Starts the native CVM on its own thread, after loading the native libraries when the class
 * initializes. runOnDebugPort builds a command line, optionally with JDWP debug options, and hands
 * it to a new VM thread whose run method calls the native launcher. getProxyForURL asks the
 * default ProxySelector for a URL's first proxy and returns it as host:port, or null when there is
 * none or anything fails.
 */
package com.oracle.cvm.channel;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class VM extends Thread {

    static {
        // The libraries load once, at class initialization, so launchCVM and redirectStdOutErr can
        // link before any caller reaches them.
        System.loadLibrary("cvm");
        System.loadLibrary("vmchannel");
        System.loadLibrary("vmchannel_dalvik");
    }

    private String libPath;
    private String[] args;

    private VM(String arguments[]) {
        this.args = arguments;
    }

    /**
     * Launching of a VM instance in a background thread.
     */
    public void run() {
        launchCVM(args);
    }

    /**
     * Static method to create a java instance in background.
     */
    private static void startJavaInBackground(String[] args) {
        VM m = new VM(args);
        m.start();
    }

    /**
     * Starts CVM in a background thread, registering the JDWP Agent to listen
     * to the supplied port.
     */
    public static void runOnDebugPort(Integer port, String... args) {
        List<String> argList = new ArrayList<String>();
        argList.add("cvm");
        // A null port throws NullPointerException on unboxing; zero or negative starts without
        // debugging. Example: port 8000 gives cvm, -Xdebug,
        // -agentlib:jdwp=server=y,suspend=y,transport=dt_socket,address=8000, then the caller's
        // arguments.
        if (port > 0) {
            argList.add("-Xdebug");
            argList.add("-agentlib:jdwp=server=y,suspend=y,transport="
                    + "dt_socket,address=" + port);
        }
        for (String a : args) {
            argList.add(a);
        }

        String[] allArgs = new String[argList.size()];
        argList.toArray(allArgs);

        startJavaInBackground(allArgs);
    }

    /**
     * Launches a VM instance with the given command line arguments.
     */
    private static native int launchCVM(String args[]);

    /**
     * Redirects stdout and stderr to the given path.
     */
    public static native void redirectStdOutErr(String socketPath);

    private static String getProxyForURL(String target) {
        URI uri = null;
        String host;
        int port;

        try {
            ProxySelector selector = ProxySelector.getDefault();
            uri = new URI(target);

            List<Proxy> l = selector.select(uri);
            // Only the selector's first proxy is used; NO_PROXY means a direct connection,
            // reported as null.
            Proxy proxy = l.get(0);
            if (proxy.equals(Proxy.NO_PROXY)) {
                System.out.println("VM.getProxyForURL(): No proxy found");
                return null;
            }
            SocketAddress addr = proxy.address();
            // A non-inet address makes this cast throw, which the catch below turns into a null
            // result.
            InetSocketAddress inet = (InetSocketAddress) addr;
            host = inet.getHostName();
            port = inet.getPort();

            if (host == null) {
                System.out.println("VM.getProxyForURL(): No proxy found");
                return null;
            }

            System.out.println("VM.getProxyForURL(): host=" + host
                    + " port=" + port);
            return host + ":" + port;

        } catch (Exception e) {
            System.out.println("VM.getProxyForURL(): exception(ignored): "
                    + e.toString());
            return null;
        }
    }
}
