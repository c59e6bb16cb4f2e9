/*
 * Stand-in for the HMS agent (Huawei Mobile Services, not served by any registry). connect needs
 * init first; getToken needs a connection and sends a token made for this process as the intent
 * HW_PUSH_TOKEH, getPushState sends HW_PUSH_STATUS, both through HuaweiPushRevicer.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.content.Intent;

import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hmsagent.HuaweiPushRevicer;

import java.util.UUID;

public class HMSAgent {
    /** The result code of a call made before init or connect. */
    public static final int NOT_CONNECTED = -1005;

    private static Activity activity;
    private static boolean connected;
    private static String token;

    public static boolean init(Activity activity) {
        HMSAgent.activity = activity;
        return true;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        connected = HMSAgent.activity != null;
        handler.onConnect(connected ? 0 : NOT_CONNECTED);
    }

    /** There is no newer HMS here. */
    public static void checkUpdate(Activity activity, CheckUpdateHandler handler) {
        handler.onResult(connected ? 0 : NOT_CONNECTED);
    }

    public static class Push {
        public static synchronized void getToken(GetTokenHandler handler) {
            if (!connected) {
                handler.onResult(NOT_CONNECTED);
                return;
            }
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
            }
            handler.onResult(0);
            HuaweiPushRevicer.deliver(new Intent("HW_PUSH_TOKEH").putExtra("token", token));
        }

        /** Push is on once a token was given. */
        public static synchronized void getPushState(GetPushStateHandler handler) {
            if (!connected) {
                handler.onResult(NOT_CONNECTED);
                return;
            }
            handler.onResult(0);
            Intent state = new Intent("HW_PUSH_STATUS").putExtra("status", token != null);
            HuaweiPushRevicer.deliver(state);
        }
    }
}
