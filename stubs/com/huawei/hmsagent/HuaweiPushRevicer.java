/*
 * Stand-in for the HMS agent's push receiver (Huawei Mobile Services, not served by any registry):
 * hands the intents of the push service to the listener, later on the main thread, as a broadcast
 * would arrive.
 */
package com.huawei.hmsagent;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class HuaweiPushRevicer {
    private static volatile HWPushCallback listener;

    public static void setHwPushListener(HWPushCallback callback) {
        listener = callback;
    }

    /** Delivers the intent to the listener set when it arrives; dropped when there is none. */
    public static void deliver(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HWPushCallback callback = listener;
                if (callback != null) {
                    callback.onReceive(intent);
                }
            }
        });
    }

    public interface HWPushCallback {
        void onReceive(Intent intent);
    }
}
