/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): answers to the name, collection-period and reset commands.
 */
package com.lm.sdk.lmApiInter;

public interface ISystemControlListenerLite {
    void setCollection(boolean success);

    void getCollection(int seconds);

    void setBlueToolName(boolean success);

    void readBlueToolName(int length, String name);

    void setSerialNum(boolean success);

    void getSerialNum(String sn);

    void reset();
}
