/*
 * Starts WeChat login or opens a WeChat mini program through the WeChat OpenSDK, each call
 * building a request and handing it to an IWXAPI instance. auth first checks that the WeChat
 * package is installed; if it is not, auth shows a toast and may report the failure on the client
 * event bus. launchMiniProgram skips that check. Both methods store the given app id in the static
 * APP_ID before sending.
 */
package cn.soldevex.clink.thirdauth;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import cn.soldevex.clink.v3.CLApplication;
import cn.soldevex.edu.client.event.ClClientEventBus;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAuth {
    /**
     * Overwritten by every auth or launchMiniProgram call, so it holds the app id of the latest
     * request.
     */
    public static String APP_ID="";

    public static void auth(String appId, String state,
                                  Activity context) {
        APP_ID=appId;
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo pi = null;
        try {
            // A missing package throws NameNotFoundException, which is swallowed so pi stays null
            // and the not-installed branch runs.
            pi = packageManager.getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pi == null){
            Toast.makeText(context, "请安装微信客户端", Toast.LENGTH_SHORT).show();
            // The failure event is sent only when nativeAuth is false; its JSON carries status -1
            // with empty code and state.
            if(!CLApplication.nativeAuth) {
                ClClientEventBus.getInstance().fireEvent("wxAuthEvent", "{\"status\":\"-1\", \"code\":\"\", \"state\":\"\"}");
            }
            return;
        }
        // The API is created without an app id and then registered with appId before the request
        // is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        api.registerApp(appId);
        api.sendReq(req);
        Toast.makeText(context, "正在启动微信客户端", Toast.LENGTH_SHORT).show();
    }

    public static void launchMiniProgram(String appId, String userName,
                                  String path, Activity context) {
        APP_ID=appId;

        IWXAPI api = WXAPIFactory.createWXAPI(context,appId );
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        if(!path.isEmpty()) {
            req.path = path; //分享出来的链接参数
        }
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版 0为正式版 1为测试版 2为体验版
        api.sendReq(req);
        Toast.makeText(context, "正在启动微信小程序", Toast.LENGTH_SHORT).show();
    }
}
