/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): whether the link
 * holds its token.
 */
package com.lm.sdk;

public class BLEService {
    public static boolean isGetToken() {
        return SimulatedRing.ring.token;
    }
}
