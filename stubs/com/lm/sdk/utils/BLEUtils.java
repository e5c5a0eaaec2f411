/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): scanning,
 * connecting and the link flags, against the SimulatedRing.
 */
package com.lm.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lm.sdk.SimulatedRing;
import com.lm.sdk.lmApiInter.IResponseListenerLite;

public class BLEUtils {
    private static final long SCAN_INTERVAL_MS = 1000;

    /** Reports the ring through the callback every second while it is in range, until stopLeScan. */
    public static void startLeScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        SimulatedRing.ring.scanCallback = callback;
        scanTick(SimulatedRing.ring, callback);
    }

    private static void scanTick(SimulatedRing r, BluetoothAdapter.LeScanCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (r.scanCallback != callback) return;
            if (r.device != null && r.inRange) {
                callback.onLeScan(r.device, r.rssi, r.advertisement);
            }
            scanTick(r, callback);
        }, SCAN_INTERVAL_MS);
    }

    public static void stopLeScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        if (SimulatedRing.ring.scanCallback == callback) {
            SimulatedRing.ring.scanCallback = null;
        }
    }

    /**
     * Reports connecting, then success (flag 7) and the ring's connect report when the device is the
     * ring in range, or failure for any other device; a ring out of range gives no answer at all.
     */
    public static void connectLockByBLE(Context context, BluetoothDevice device) {
        SimulatedRing r = SimulatedRing.ring;
        if (r.isRing(device) && !r.inRange) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            IResponseListenerLite listener = r.responseListener;
            if (listener == null) return;
            listener.lmBleConnecting(1);
            if (!r.isRing(device)) {
                listener.lmBleConnectionFailed(0);
                return;
            }
            r.connected = true;
            listener.lmBleConnectionSucceeded(7);
            if (r.bindListener != null) r.bindListener.appConnect(r.bean());
        }, r.answerDelayMs);
    }

    /** Drops the link and reports it as a connection failure. */
    public static void disconnectBLE(Context context) {
        SimulatedRing r = SimulatedRing.ring;
        r.connected = false;
        r.run = null;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (r.responseListener != null) r.responseListener.lmBleConnectionFailed(0);
        }, r.answerDelayMs);
    }

    public static void setGetToken(boolean token) {
        SimulatedRing.ring.token = token;
    }

    public static boolean isGetToken() {
        return SimulatedRing.ring.token;
    }

    public static void setConnecting(boolean connecting) {
        SimulatedRing.ring.connecting = connecting;
    }
}
