/*
 * Extends HqUserBase with the HqDevice returned on login, which is null until setDevice is called.
 */
package com.talrara.heqia.base;

public final class HqLoginResult extends HqUserBase {
    private HqDevice Device;

    public final HqDevice getDevice() {
        return this.Device;
    }

    public final void setDevice(HqDevice hqDevice) {
        this.Device = hqDevice;
    }
}
