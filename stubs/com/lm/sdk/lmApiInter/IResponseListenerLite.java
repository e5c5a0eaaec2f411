/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): connection callbacks of addWLSCmdListener.
 */
package com.lm.sdk.lmApiInter;

public interface IResponseListenerLite {
    void lmBleConnecting(int flag);

    void lmBleConnectionSucceeded(int flag);

    void lmBleConnectionFailed(int flag);

    void timeOut(String addr);

    void saveData(String address);
}
