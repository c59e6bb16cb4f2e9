/*
 * Stand-in for vivo's push SDK (not served by any registry): push is supported on vivo devices;
 * turning it on needs initialize first and gives a registration id made for this process.
 */
package com.vivo.push;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class PushClient {
    /** The state of turnOnPush before initialize. */
    public static final int NOT_INITIALIZED = 1002;

    private static PushClient instance;

    private boolean initialized;
    private String regId;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize() {
        initialized = true;
    }

    public synchronized void turnOnPush(IPushActionListener listener) {
        if (!initialized) {
            listener.onStateChanged(NOT_INITIALIZED);
            return;
        }
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        listener.onStateChanged(0);
    }

    /** null until push was turned on. */
    public String getRegId() {
        return regId;
    }
}
