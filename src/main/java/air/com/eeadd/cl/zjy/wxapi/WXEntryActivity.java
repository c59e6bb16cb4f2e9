/*
 * Receives WeChat callbacks for this package. The SDK handle built in onCreate parses each
 * incoming intent and calls back onResp. onResp turns a mini-program exit or a login-authorization
 * result into a toast plus an event, then closes the activity. Authorization results become a
 * small JSON string, sent over the Flutter channel or through the client event bus depending on
 * the application-wide nativeAuth flag.
 */
package air.com.eeadd.cl.zjy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.soldevex.clink.thirdauth.WXAuth;
import cn.soldevex.clink.v3.CLApplication;
import cn.soldevex.clink.v3.CLFlutterPlugin;
import cn.soldevex.edu.client.event.ClClientEventBus;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having
	 * already run.
	 */
	private IWXAPI api = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.api = WXAPIFactory.createWXAPI(this, WXAuth.APP_ID);
		this.api.handleIntent(this.getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		setIntent(intent);
		// A reused instance receives the new callback here; without this call a second response
		// would never reach onResp.
		this.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {


		
		//小程序
		if(resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
			// The cast holds because the type check matched the launch-mini-program command;
			// extMsg is forwarded unchanged as the event payload.
			String msg = ((WXLaunchMiniProgram.Resp)resp).extMsg;
			Toast.makeText(WXEntryActivity.this, "小程序退出", Toast.LENGTH_SHORT).show();
			ClClientEventBus.getInstance().fireEvent("wxMiniProgramQuitEvent", msg);
			finish();
		}
		
		
		// 授权
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {

			String msg = "";
			String ret = ""; 
			// Status mirrors the SDK error code for the three handled cases (0, -2, -4); any other
			// code, for example -3, collapses to status "-1" with empty code and state.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				// Only success carries data: code is the authorization code and state echoes the
				// value sent with the original request.
				ret = "{\"status\":\"0\", \"code\":\"" + authResp.code + "\", \"state\":\"" + authResp.state + "\"}"; 
				msg = "用户同意授权";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				ret = "{\"status\":\"-2\", \"code\":\"\", \"state\":\"\"}"; 
				msg = "用户取消";
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				ret = "{\"status\":\"-4\", \"code\":\"\", \"state\":\"\"}"; 
				msg = "用户拒绝授权";
				break;
			default:
				ret = "{\"status\":\"-1\", \"code\":\"\", \"state\":\"\"}"; 
				msg = "服务请求异常";
			}
			
			Toast.makeText(WXEntryActivity.this, msg, Toast.LENGTH_SHORT).show();
			
			// When nativeAuth is set but the channel is null, no event is delivered, yet the
			// activity still finishes below.
			if(CLApplication.nativeAuth) {
				
				if(CLFlutterPlugin.channel != null) {
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("authcode", ret);
					CLFlutterPlugin.channel.invokeMethod("onWxAuthEvent", args);
				}
			}else {

				ClClientEventBus.getInstance().fireEvent("wxAuthEvent", ret);
			}
			finish();
		}
	}
}
