/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): the answer to GET_VERSION.
 */
package com.lm.sdk.lmApiInter;

public interface IVersionListenerLite {
    void version(String software, String hardware);
}
