/*
 * Stand-in for Xiaomi's push SDK (not served by any registry): the result of a registration goes
 * to the app's own PushMessageReceiver as a broadcast. Registration with an empty app id or key is
 * refused; otherwise it gives a registration id made for this process.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    /** The result code of a registration refused for its app id or key. */
    public static final int INVALID_APP = 70000001;

    static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private static String regId;

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra(MiPushCommandMessage.COMMAND, COMMAND_REGISTER);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra(MiPushCommandMessage.RESULT_CODE, INVALID_APP)
                    .putExtra(MiPushCommandMessage.REASON, "empty appId or appKey");
        } else {
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
            }
            intent.putExtra(MiPushCommandMessage.RESULT_CODE, 0)
                    .putExtra(MiPushCommandMessage.ARGUMENTS, new String[] {regId});
        }
        context.sendBroadcast(intent);
    }
}
