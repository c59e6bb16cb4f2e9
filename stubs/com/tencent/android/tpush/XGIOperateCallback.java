/*
 * Stand-in for the callback of Tencent's XG push SDK (not served by any registry).
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    /** data is the device token for a registration. */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
