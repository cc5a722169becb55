/*
 * Lists device check outcomes, which HqDevice.getStatus maps to by ordinal position.
 */
package com.talrara.heqia.base;

public enum HqDeviceStatus {
    Success,
    NewDevice,
    NeedCheck,
    InChecking,
    DeviceInUse,
    Forbidden,
    NotAllowed,
    Error
}
