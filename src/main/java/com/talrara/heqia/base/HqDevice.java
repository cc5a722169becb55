/*
 * Holds a device's identifiers, model, OS data and token, together with an int check result from
 * which its status is read.
 */
package com.talrara.heqia.base;

public final class HqDevice {
    /**
     * CheckResult keeps the int default 0 until setCheckResult is called. So a new device reports
     * Success from getStatus, while the constructor stores NewDevice in Status.
     */
    private int CheckResult;
    private String IMEI;
    private String IMSI;
    private String Model;
    private String OSName;
    private int OSType;
    private String Token;
    private HqDeviceStatus Status;

    protected final int getCheckResult() {
        return this.CheckResult;
    }

    public final String getIMEI() {
        return this.IMEI;
    }

    public final String getIMSI() {
        return this.IMSI;
    }

    public final String getModel() {
        return this.Model;
    }

    public final String getOSName() {
        return this.OSName;
    }

    public final int getOSType() {
        return this.OSType;
    }

    // The status is derived from the check result ordinal, not from the stored Status field.
    public final HqDeviceStatus getStatus() {
        // values() is indexed by ordinal: CheckResult 0 gives Success, 1 gives NewDevice and 7
        // gives Error. Any value outside 0 to 7 throws ArrayIndexOutOfBoundsException, and
        // reordering HqDeviceStatus changes which status each number maps to.
        return HqDeviceStatus.values()[this.CheckResult];
    }

    public final String getToken() {
        return this.Token;
    }

    protected final void setCheckResult(int i) {
        this.CheckResult = i;
    }

    public final void setIMEI(String str) {
        this.IMEI = str;
    }

    public final void setIMSI(String str) {
        this.IMSI = str;
    }

    public final void setModel(String str) {
        this.Model = str;
    }

    public final void setOSName(String str) {
        this.OSName = str;
    }

    public final void setOSType(int i) {
        this.OSType = i;
    }

    public final void setStatus(HqDeviceStatus hqDeviceStatus) {
        this.Status = hqDeviceStatus;
    }

    public final void setToken(String str) {
        this.Token = str;
    }

    public HqDevice() {
        this.IMEI = "";
        this.IMSI = "";
        this.Model = "";
        this.OSName = "";
        this.Token = "";
        this.Status = HqDeviceStatus.NewDevice;
    }
}
