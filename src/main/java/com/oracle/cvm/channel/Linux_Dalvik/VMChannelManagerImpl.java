/*
 * Channel manager whose create and delete hooks pass the channel id straight to the native
 * VMChannelJNI calls; the factory loads it reflectively.
 */
package com.oracle.cvm.channel.Linux_Dalvik;

import com.oracle.cvm.channel.impl.VMChannelManagerBase;

public class VMChannelManagerImpl extends VMChannelManagerBase {

    public VMChannelManagerImpl() {
    }

    @Override
    public void createChannelImpl(int mid) {
        VMChannelJNI.createChannel(mid);
    }

    @Override
    public void deleteChannelImpl(int mid) {
        VMChannelJNI.deleteChannel(mid);
    }
}
