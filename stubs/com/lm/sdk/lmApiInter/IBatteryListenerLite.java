/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): battery answers (status 0 is a queried reading).
 */
package com.lm.sdk.lmApiInter;

public interface IBatteryListenerLite {
    void battery(int status, int level);

    void battery_push(int status, int level);
}
