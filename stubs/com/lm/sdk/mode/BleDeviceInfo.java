/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): what a scan record tells of a recognised ring.
 */
package com.lm.sdk.mode;

public class BleDeviceInfo {
    public final String name;
    public final String address;
    public final int rssi;

    public BleDeviceInfo(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }
}
