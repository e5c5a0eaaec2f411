/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): the command entry
 * points that the module calls, answered by the SimulatedRing from its state.
 */
package com.lm.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.lm.sdk.lmApiInter.IBatteryListenerLite;
import com.lm.sdk.lmApiInter.IBindConnectRefreshListenerLite;
import com.lm.sdk.lmApiInter.IBloodOxygenListenerLite;
import com.lm.sdk.lmApiInter.IHeartListenerLite;
import com.lm.sdk.lmApiInter.IHistoryListenerLite;
import com.lm.sdk.lmApiInter.IResponseListenerLite;
import com.lm.sdk.lmApiInter.ISystemControlListenerLite;
import com.lm.sdk.lmApiInter.ITempListenerLite;
import com.lm.sdk.lmApiInter.IVersionListenerLite;
import com.lm.sdk.mode.HistoryDataBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LmAPILite {
    private static Context context;
    private static boolean debug;

    private static SimulatedRing ring() {
        return SimulatedRing.ring;
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void addWLSCmdListener(Context context, IResponseListenerLite listener) {
        ring().responseListener = listener;
    }

    public static void removeWLSCmdListener(Context context) {
        ring().responseListener = null;
    }

    public static void SET_BIND_CONNECT_REFRESH_LISTENER(IBindConnectRefreshListenerLite listener) {
        ring().bindListener = listener;
    }

    /** Opens the phone's Bluetooth settings screen from the given activity. */
    public static void OPEN(Activity activity, Class<?> from) {
        activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static void GET_BATTERY(int type, IBatteryListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> listener.battery(0, r.battery));
    }

    /** true asks for the software version, false for the hardware version. */
    public static void GET_VERSION(boolean software, IVersionListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> listener.version(software ? r.softwareVersion : "", software ? "" : r.hardwareVersion));
    }

    public static void APP_CONNECT(long time, IBindConnectRefreshListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> listener.appConnect(r.bean()));
    }

    public static void Get_BlueTooth_Name(ISystemControlListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> listener.readBlueToolName(r.name.getBytes(StandardCharsets.UTF_8).length, r.name));
    }

    public static void Set_BlueTooth_Name(String name, ISystemControlListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> {
            r.name = name;
            listener.setBlueToolName(true);
        });
    }

    public static void GET_COLLECTION(ISystemControlListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> listener.getCollection(r.collectionPeriod));
    }

    /** The ring confirms a new period through getCollection. */
    public static void SET_COLLECTION(int seconds, ISystemControlListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> {
            r.collectionPeriod = seconds;
            listener.getCollection(seconds);
        });
    }

    public static void RESET(ISystemControlListenerLite listener) {
        SimulatedRing r = ring();
        r.answer(() -> {
            r.name = r.factoryName;
            r.collectionPeriod = r.factoryCollectionPeriod;
            r.findRing = false;
            r.beeper = false;
            r.blueLed = false;
            r.history.clear();
            listener.reset();
        });
    }

    /** The ring restarts, which drops the link. */
    public static void SET_DEVICE_RESTART() {
        SimulatedRing r = ring();
        r.answer(() -> {
            r.connected = false;
            r.run = null;
            if (r.responseListener != null) r.responseListener.lmBleConnectionFailed(0);
        });
    }

    public static void START_FIND_RING() {
        SimulatedRing r = ring();
        r.answer(() -> r.findRing = true);
    }

    public static void STOP_FIND_RING() {
        SimulatedRing r = ring();
        r.answer(() -> r.findRing = false);
    }

    public static void SET_BIP(boolean on) {
        SimulatedRing r = ring();
        r.answer(() -> r.beeper = on);
    }

    public static void SET_BLUE_LED(boolean on) {
        SimulatedRing r = ring();
        r.answer(() -> r.blueLed = on);
    }

    public static void SET_LED_MODE(int mode) {
        SimulatedRing r = ring();
        r.answer(() -> r.ledMode = mode);
    }

    /** Heart rate, RRI as whitespace-separated intervals and the waveform as a list of numbers. */
    public static void MEASURE_BP(IHeartListenerLite listener) {
        heart(listener, null);
    }

    /** Heart rate, RRI as rri: lines and the waveform as key:value lines and String[] rows. */
    public static void GET_HEART_ROTA(int type, int seconds, IHeartListenerLite listener) {
        heart(listener, new String[]{"green", "accX", "accY", "accZ"});
    }

    public static void STOP_BP() {
        SimulatedRing r = ring();
        IHeartListenerLite running = r.stop(IHeartListenerLite.class);
        if (running != null) r.answer(running::stopHeart);
    }

    public static void STOP_HEART(IHeartListenerLite listener) {
        SimulatedRing r = ring();
        r.stop(IHeartListenerLite.class);
        r.answer(listener::stopHeart);
    }

    public static void MEASURE_SPO2(IBloodOxygenListenerLite listener) {
        bloodOxygen(listener, null);
    }

    public static void GET_HEART_Q2_WITH_TIME(byte type, byte seconds, IBloodOxygenListenerLite listener) {
        bloodOxygen(listener, new String[]{"red", "ied", "accX", "accY", "accZ"});
    }

    public static void STOP_SPO2() {
        SimulatedRing r = ring();
        IBloodOxygenListenerLite running = r.stop(IBloodOxygenListenerLite.class);
        if (running != null) r.answer(running::stopQ2);
    }

    public static void STOP_Q2(IBloodOxygenListenerLite listener) {
        SimulatedRing r = ring();
        r.stop(IBloodOxygenListenerLite.class);
        r.answer(listener::stopQ2);
    }

    public static void MEASURE_TEMPERATURE(ITempListenerLite listener) {
        READ_TEMP(listener);
    }

    /** testing readings tick by tick, then resultData when the ring gives a final reading. */
    public static void READ_TEMP(ITempListenerLite listener) {
        SimulatedRing r = ring();
        r.run = null;
        if (r.charging || !r.worn) {
            r.answer(() -> listener.error(r.charging ? 4 : 2));
            return;
        }
        r.measure(listener, tick -> listener.testing(r.temperature), () -> {
            if (r.temperatureFinalReading) listener.resultData(r.temperature);
        });
    }

    public static void STOP_TEMPERATURE() {
        ring().stop(ITempListenerLite.class);
    }

    /** Sends each record newer than startTime (epoch seconds), then the end. */
    public static void READ_HISTORY(int type, long startTime, IHistoryListenerLite listener) {
        SimulatedRing r = ring();
        List<HistoryDataBean> records = new ArrayList<>();
        for (HistoryDataBean record : r.history) {
            if (record.time > startTime) records.add(record);
        }
        for (int i = 0; i < records.size(); i++) {
            HistoryDataBean record = records.get(i);
            r.answer(() -> listener.historyData(record), r.answerDelayMs * (i + 1));
        }
        r.answer(listener::historyEnd, r.answerDelayMs * (records.size() + 1));
    }

    private static void heart(IHeartListenerLite listener, String[] keys) {
        SimulatedRing r = ring();
        if (refuses(r, listener::error)) return;
        r.measure(listener, tick -> {
            listener.progress(tick * 100 / r.measureTicks);
            sendWaveform(r, tick, keys, (flag, progress, text, data) -> listener.waveformData(flag, progress, text, data));
            if (r.rri.length > 0) {
                StringBuilder text = new StringBuilder();
                for (int interval : r.rri) {
                    text.append(keys != null ? "rri:" + interval + "\n" : interval + " ");
                }
                listener.rriData(tick, r.rri.length, text.toString());
            }
        }, () -> {
            listener.resultData(r.heartRate, r.hrv, r.stress, r.temperature);
            listener.success();
        });
    }

    private static void bloodOxygen(IBloodOxygenListenerLite listener, String[] keys) {
        SimulatedRing r = ring();
        if (refuses(r, listener::error)) return;
        r.measure(listener, tick -> {
            listener.progress(tick * 100 / r.measureTicks);
            sendWaveform(r, tick, keys, (flag, progress, text, data) -> listener.waveformData(flag, progress, text, data));
        }, () -> {
            listener.resultData(r.heartRate, r.bloodOxygen, r.temperature);
            listener.success();
        });
    }

    private interface ErrorSink {
        void error(int code, String message);
    }

    /**
     * Ends any run; a charging ring answers error 2 and one not worn error 0, and no run starts.
     */
    private static boolean refuses(SimulatedRing r, ErrorSink sink) {
        r.run = null;
        if (!r.charging && r.worn) return false;
        r.answer(() -> sink.error(r.charging ? 2 : 0, r.charging ? "charging" : "not worn"));
        return true;
    }

    private interface WaveformSink {
        void send(int flag, int progress, String text, List<?> data);
    }

    /**
     * The waveform of one tick: without keys the first column as numbers with the progress; with
     * keys (the line form) key:value lines and String[] rows with the row count.
     */
    private static void sendWaveform(SimulatedRing r, int tick, String[] keys, WaveformSink sink) {
        if (r.waveform.length == 0) return;
        if (keys == null) {
            List<Integer> samples = new ArrayList<>();
            for (int[] row : r.waveform) samples.add(row[0]);
            sink.send(tick, tick * 100 / r.measureTicks, null, samples);
            return;
        }
        StringBuilder text = new StringBuilder();
        List<String[]> rows = new ArrayList<>();
        for (int[] row : r.waveform) {
            String[] fields = new String[row.length];
            for (int i = 0; i < row.length; i++) {
                fields[i] = String.valueOf(row[i]);
                if (i < keys.length) text.append(keys[i]).append(':').append(row[i]).append(i + 1 < keys.length ? ";" : "\n");
            }
            rows.add(fields);
        }
        sink.send(tick, rows.size(), text.toString(), rows);
    }
}
