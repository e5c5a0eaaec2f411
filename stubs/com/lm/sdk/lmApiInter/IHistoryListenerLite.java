/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): READ_HISTORY's answer, one record at a time, then the end.
 */
package com.lm.sdk.lmApiInter;

import com.lm.sdk.mode.HistoryDataBean;

public interface IHistoryListenerLite {
    void historyData(HistoryDataBean record);

    void historyEnd();
}
