/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): blood-oxygen measurement callbacks.
 */
package com.lm.sdk.lmApiInter;

import java.util.List;

public interface IBloodOxygenListenerLite {
    void resultData(int heartRate, int q2, int temperature);

    void error(int code, String message);

    void progress(int progress);

    void waveformData(int flag, int progress, String text, List<?> data);

    void success();

    void stopQ2();
}
