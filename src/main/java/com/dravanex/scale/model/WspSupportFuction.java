/*
 * Plain capability record with one boolean per scale function. It has three int constants for
 * pairing modes and no parcel support. A new instance reports every function as false, so each
 * flag reads true only after its setter has been called. The class reads no device data itself:
 * whatever parses the device information has to call the setters.
 */
package com.dravanex.scale.model;

/**
 * The functions a Wi-Fi scale reports it supports (read from its device information).
 */
public class WspSupportFuction {

    /** Wi-Fi pairing modes: the default sends no mode byte, China sends 1, Japan sends 2. */
    public static final int ROUTER_MODE_DEFAULT = 0;
    /**
     * The China mode is the value 1, which is also the byte sent for it.
     */
    public static final int ROUTER_MODE_CHINA = 1;
    /**
     * The Japan mode is the value 2, which is also the byte sent for it.
     */
    public static final int ROUTER_MODE_JAPAN = 2;

    /**
     * Every flag starts false, and nothing in this class sets it except its own setter.
     */
    private boolean supportBleTransfer;
    private boolean supportCloseHeartRate;
    private boolean supportDisSwitch;
    private boolean supportHideWeight;
    private boolean supportJapanRouter;
    private boolean supportMeasureFatControl;
    private boolean supportReset;
    /**
     * Used as the name stands, with the same getter and setter pattern as the other flags.
     */
    private boolean supportST;

    public WspSupportFuction() {
    }

    public boolean isSupportBleTransfer() {
        return supportBleTransfer;
    }

    public void setSupportBleTransfer(boolean supportBleTransfer) {
        this.supportBleTransfer = supportBleTransfer;
    }

    public boolean isSupportCloseHeartRate() {
        return supportCloseHeartRate;
    }

    public void setSupportCloseHeartRate(boolean supportCloseHeartRate) {
        this.supportCloseHeartRate = supportCloseHeartRate;
    }

    public boolean isSupportDisSwitch() {
        return supportDisSwitch;
    }

    public void setSupportDisSwitch(boolean supportDisSwitch) {
        this.supportDisSwitch = supportDisSwitch;
    }

    public boolean isSupportHideWeight() {
        return supportHideWeight;
    }

    public void setSupportHideWeight(boolean supportHideWeight) {
        this.supportHideWeight = supportHideWeight;
    }

    public boolean isSupportJapanRouter() {
        return supportJapanRouter;
    }

    public void setSupportJapanRouter(boolean supportJapanRouter) {
        this.supportJapanRouter = supportJapanRouter;
    }

    public boolean isSupportMeasureFatControl() {
        return supportMeasureFatControl;
    }

    public void setSupportMeasureFatControl(boolean supportMeasureFatControl) {
        this.supportMeasureFatControl = supportMeasureFatControl;
    }

    public boolean isSupportReset() {
        return supportReset;
    }

    public void setSupportReset(boolean supportReset) {
        this.supportReset = supportReset;
    }

    public boolean isSupportST() {
        return supportST;
    }

    public void setSupportST(boolean supportST) {
        this.supportST = supportST;
    }

    /**
     * Lists all eight flags in declaration order, so one string shows the whole capability set.
     */
    @Override
    public String toString() {
        return "WspSupportFuction{" +
                "supportBleTransfer=" + supportBleTransfer +
                ", supportCloseHeartRate=" + supportCloseHeartRate +
                ", supportDisSwitch=" + supportDisSwitch +
                ", supportHideWeight=" + supportHideWeight +
                ", supportJapanRouter=" + supportJapanRouter +
                ", supportMeasureFatControl=" + supportMeasureFatControl +
                ", supportReset=" + supportReset +
                ", supportST=" + supportST +
                "}";
    }
}
