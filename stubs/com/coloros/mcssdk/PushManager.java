/*
 * Stand-in for OPPO's push SDK (not served by any registry): push is supported on OPPO devices;
 * registration with an empty app key or secret is refused, otherwise it gives a registration id
 * made for this process.
 */
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.coloros.mcssdk.callback.PushAdapter;

import java.util.UUID;

public class PushManager {
    /** The code of a registration refused for its app key or secret. */
    public static final int INVALID_APP = 14;

    private static PushManager instance;

    private String registerID;

    private PushManager() {
    }

    public static boolean isSupportPush(Context context) {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void register(Context context, String appKey, String appSecret,
            PushAdapter callback) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(INVALID_APP, "empty appKey or appSecret");
            return;
        }
        if (registerID == null) {
            registerID = UUID.randomUUID().toString().replace("-", "");
        }
        // Answered at once on the caller's thread; OPPO's SDK answers later.
        callback.onRegister(0, registerID);
    }
}
