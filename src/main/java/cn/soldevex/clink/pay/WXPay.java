/*
 * Starts a WeChat Pay request from a JSON order: the keys appId, random, packageName, mchId,
 * prePayId, timestamp and sign are copied into a PayReq, the app id is registered, and the request
 * is sent.
 */
package cn.soldevex.clink.pay;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;


public class WXPay {

    public static String APP_ID = "";

    public static void pay(String orderInfo, Activity ac) {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(ac, null);
        // A missing key or malformed JSON throws before registerApp, so nothing is sent and no
        // toast appears.
        try {
            PayReq request = new PayReq();
            JSONObject json = new JSONObject(orderInfo);

            // Kept in the public static APP_ID as well as on the request, so the last registered
            // id stays readable after the call.
            APP_ID = json.getString("appId");
            request.appId = json.getString("appId");
            request.nonceStr = json.getString("random");
            request.packageValue = json.getString("packageName");
            request.partnerId = json.getString("mchId");
            request.prepayId = json.getString("prePayId");
            request.timeStamp = json.getString("timestamp");
            request.sign = json.getString("sign");

            msgApi.registerApp(APP_ID);
            msgApi.sendReq(request);
            Toast.makeText(ac, "正在启动微信客户端", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

}
