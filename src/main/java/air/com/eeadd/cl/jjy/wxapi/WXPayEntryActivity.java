/*
 * Receives WeChat Pay results for this package. The SDK handle from onCreate dispatches each
 * intent to onResp, which maps the result code to a message and shows it as a toast. It then fires
 * a JSON string on the client event bus and closes the activity.
 */
package air.com.eeadd.cl.jjy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.soldevex.clink.pay.WXPay;
import cn.soldevex.edu.client.event.ClClientEventBus;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.api = WXAPIFactory.createWXAPI(this, WXPay.APP_ID);
		this.api.handleIntent(this.getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		setIntent(intent);
		// Needed when the existing instance is reused, so a later payment result still reaches
		// onResp.
		this.api.handleIntent(intent, this);
	}



	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

			String msg = "微信支付成功";
			int code = resp.errCode;
			// Any non-zero code other than -2 reads as failure; the raw code is passed on as status.
			if (code != BaseResp.ErrCode.ERR_OK) {
				msg = "微信支付失败";
			}

			// Checked after the failure branch so cancel overrides its message; code -2 gives the
			// cancel text with status "-2", while code -1 gives the failure text with status "-1".
			if (code == BaseResp.ErrCode.ERR_USER_CANCEL) {
				msg = "微信支付取消";
			}
			
			String json = "{\"status\":\"" + code + "\", \"msg\":\"" + msg + "\"}";
			
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			//通知界面
			ClClientEventBus.getInstance().fireEvent("wxPayEvent", json);
			
			finish();
		}
	}
}
