/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): temperature measurement callbacks (values in 0.01 °C).
 */
package com.lm.sdk.lmApiInter;

public interface ITempListenerLite {
    void error(int code);

    void resultData(int value);

    void testing(int value);
}
