/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): recognises a ring in
 * a scan record by its local-name AD structure (type 0x09 complete or 0x08 shortened).
 */
package com.lm.sdk;

import android.bluetooth.BluetoothDevice;

import com.lm.sdk.mode.BleDeviceInfo;

import java.nio.charset.StandardCharsets;

public class LogicalApi {

    /** The ring's name and address from its scan record, or null when the record names no ring. */
    public static BleDeviceInfo getBleDeviceInfoWhenBleScan(BluetoothDevice device, int rssi, byte[] scanRecord, boolean log) {
        if (device == null || scanRecord == null) return null;
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length) break;
            int type = scanRecord[pos + 1] & 0xFF;
            if (type == 0x09 || type == 0x08) {
                String name = new String(scanRecord, pos + 2, length - 1, StandardCharsets.UTF_8);
                return new BleDeviceInfo(name, device.getAddress(), rssi);
            }
            pos += length + 1;
        }
        return null;
    }
}
