/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): the one simulated
 * ring that the SDK stand-in talks to, and the link state the SDK keeps. The example and the tests
 * set the ring's state; every answer is posted on the main looper after answerDelayMs, and a ring
 * that is not connected or out of range answers nothing.
 */
package com.lm.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.lm.sdk.lmApiInter.IBindConnectRefreshListenerLite;
import com.lm.sdk.lmApiInter.IResponseListenerLite;
import com.lm.sdk.mode.HistoryDataBean;
import com.lm.sdk.mode.SystemControlLiteBean;

import java.util.ArrayList;
import java.util.List;

public final class SimulatedRing {
    /** The ring in use; reset() replaces it with a new one. */
    public static SimulatedRing ring = new SimulatedRing();

    public static void reset() {
        ring = new SimulatedRing();
    }

    // The ring as the host sets it.
    public BluetoothDevice device;
    public byte[] advertisement = new byte[0];
    public int rssi = -60;
    public boolean inRange = true;
    public int battery;
    public boolean charging;
    public String softwareVersion = "";
    public String hardwareVersion = "";
    public String name = "";
    public int collectionPeriod;
    /** What RESET restores. */
    public String factoryName = "";
    public int factoryCollectionPeriod;
    /** Capability flags; battery, charging and period are filled in from the fields above. */
    public final SystemControlLiteBean capabilities = new SystemControlLiteBean();
    public boolean worn = true;
    public int heartRate;
    public int hrv;
    public int stress;
    public int bloodOxygen;
    /** In 0.01 °C. */
    public int temperature;
    /** Whether a temperature run ends with a final reading; without one only testing readings come. */
    public boolean temperatureFinalReading = true;
    /** RRI intervals in ms, sent during heart-rate runs. */
    public int[] rri = new int[0];
    /** Waveform rows sent during runs: green, accX, accY, accZ (blood oxygen: red, ired, accX, accY, accZ). */
    public int[][] waveform = new int[0][];
    public final List<HistoryDataBean> history = new ArrayList<>();
    public long answerDelayMs = 100;
    public int measureTicks = 5;
    public long tickMs = 1000;

    // Feedback state that the find-ring commands change.
    public boolean findRing;
    public boolean beeper;
    public boolean blueLed;
    public int ledMode = -1;

    // Link state kept by the SDK.
    public boolean connected;
    public boolean token;
    public boolean connecting;
    public IResponseListenerLite responseListener;
    public IBindConnectRefreshListenerLite bindListener;
    public BluetoothAdapter.LeScanCallback scanCallback;
    /** The measurement that runs and its listener; a new one or a stop replaces it. */
    public Object run;
    Object runListener;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean answers() {
        return connected && inRange;
    }

    /** Posts an answer of the ring, delivered only if the ring can still answer then. */
    void answer(Runnable answer) {
        answer(answer, answerDelayMs);
    }

    void answer(Runnable answer, long delayMs) {
        handler.postDelayed(() -> {
            if (answers()) {
                answer.run();
            }
        }, delayMs);
    }

    /** Ends the run if its listener is of the given kind, and gives that listener (else null). */
    <T> T stop(Class<T> kind) {
        if (run == null || !kind.isInstance(runListener)) return null;
        run = null;
        return kind.cast(runListener);
    }

    public boolean isRing(BluetoothDevice other) {
        return device != null && other != null && device.getAddress().equalsIgnoreCase(other.getAddress());
    }

    public SystemControlLiteBean bean() {
        SystemControlLiteBean bean = capabilities.copy();
        bean.battery = battery;
        bean.chargingStatus = charging ? 1 : 0;
        bean.collectionInterval = collectionPeriod;
        return bean;
    }

    /**
     * Runs a measurement tick by tick: tick(i) for i = 1..measureTicks, then finish, unless a stop or
     * another run replaces it or the ring stops answering.
     */
    void measure(Object listener, java.util.function.IntConsumer tick, Runnable finish) {
        Object token = new Object();
        run = token;
        runListener = listener;
        for (int i = 1; i <= measureTicks; i++) {
            final int n = i;
            answer(() -> {
                if (run == token) tick.accept(n);
            }, answerDelayMs + tickMs * i);
        }
        answer(() -> {
            if (run == token) {
                run = null;
                finish.run();
            }
        }, answerDelayMs + tickMs * measureTicks + 1);
    }
}
