/*
 * Stand-in for Tencent's X5 browser core (TBS), a renderer: the served SDK contacts its maker's
 * server at every start. There is no X5 core here, so initialisation reports that the system
 * WebView is used.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    /** Nothing is downloaded here. */
    public static void setDownloadWithoutWifi(boolean enabled) {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        // Calls back synchronously, unlike TBS.
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }
}
