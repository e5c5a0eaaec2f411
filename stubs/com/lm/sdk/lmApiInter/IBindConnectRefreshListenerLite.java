/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): the ring's bind, connect and refresh reports.
 */
package com.lm.sdk.lmApiInter;

import com.lm.sdk.mode.SystemControlLiteBean;

public interface IBindConnectRefreshListenerLite {
    void appBind(SystemControlLiteBean bean);

    void appConnect(SystemControlLiteBean bean);

    void appRefresh(SystemControlLiteBean bean);
}
