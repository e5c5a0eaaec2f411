/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): heart-rate measurement callbacks.
 */
package com.lm.sdk.lmApiInter;

import java.util.List;

public interface IHeartListenerLite {
    void resultData(int heartRate, int hrv, int stress, int temperature);

    void error(int code, String message);

    void rriData(int value, int count, String text);

    void progress(int progress);

    void waveformData(int flag, int progress, String text, List<?> data);

    void success();

    void stopHeart();
}
