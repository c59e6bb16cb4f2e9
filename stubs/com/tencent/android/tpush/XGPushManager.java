/*
 * Stand-in for Tencent's XG push SDK (not served by any registry): registration needs no app keys
 * here and always succeeds with a device token made for this process.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {
    private static String token;

    /** Answers the same token to every registration of this process. */
    public static synchronized void registerPush(Context context, XGIOperateCallback callback) {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(token, 0);
    }
}
