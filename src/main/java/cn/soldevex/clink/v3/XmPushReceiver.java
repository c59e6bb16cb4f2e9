/*
 * Turns a Xiaomi push registration result into a JSON string and posts it as a Message to
 * CLApplication's handler. Result code 0 means success, and the first command argument becomes the
 * token; any other code yields errinfo as the reason followed by the code in brackets. Device
 * manufacturer, brand and model go into the built JSON. If building it throws, a minimal failure
 * JSON carrying the exception text is sent instead.
 */
package cn.soldevex.clink.v3;

import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;

/**
 * The Xiaomi push receiver declared in the manifest. It sends the register result JSON, in the
 * form of the other channels, through CLApplication's handler to MainActivity.onPushReceive.
 */
public class XmPushReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String resp;
        try {
            JSONObject jresp = new JSONObject();
            jresp.put("success", message.getResultCode() == 0 ? "ok" : "no");
            jresp.put("channel", "XM");
            jresp.put("manufacturer", Build.MANUFACTURER);
            jresp.put("brand", Build.BRAND);
            jresp.put("model", Build.MODEL);
            if (message.getResultCode() == 0) {
                jresp.put("token", message.getCommandArguments().get(0));
            } else {
                jresp.put("errinfo", message.getReason() + "[" + message.getResultCode() + "]");
            }
            resp = jresp.toString();
        } catch (Exception e) {
            resp = "{\"success\":\"no\", \"errinfo\":\"" + e.toString() + "\"}";
        }
        // Message.obtain takes a pooled message; only obj is set, so the handler tells this
        // message apart by its payload alone.
        Message msg = Message.obtain();
        msg.obj = resp;
        CLApplication.getHandler().sendMessage(msg);
    }
}
