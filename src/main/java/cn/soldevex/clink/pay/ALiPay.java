/*
 * Launches an Alipay payment for a prepared order string and reports the outcome. pay shows a
 * toast and runs the blocking PayTask.payV2 call on a new thread. The result map is posted as a
 * Message to mHandler, which turns the "resultStatus" code into a message, shows it on the
 * activity kept in the static mActivity, and fires an "aliPayEvent" on the client event bus with a
 * JSON status/msg string.
 */
package cn.soldevex.clink.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.soldevex.edu.client.event.ClClientEventBus;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.Set;


public class ALiPay {

    public static Activity mActivity;

    static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Map<String, String> result = (Map<String, String>) msg.obj;
            // Stays "0000" when the map has no "resultStatus" key, which leads to the failure
            // message.
            String resultInfo = "0000";
            Set<String> keys = result.keySet();
            for (String key : keys) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultInfo = result.get(key);
                    break;
                }
            }

            String strRet;
            if (resultInfo.equals("9000")) {
                strRet = "支付宝支付成功";
            }else {
                strRet = "支付宝支付失败";
            }

            // Runs after the success/failure choice, so "6001" replaces the failure text with the
            // cancel text.
            if (resultInfo.equals("6001")) {
                strRet = "支付宝支付取消";
            }

            String jsonStr = "{\"status\":\"" + resultInfo + "\", \"msg\":\"" + strRet + "\"}";
            Toast.makeText(mActivity, strRet, Toast.LENGTH_LONG).show();
            ClClientEventBus.getInstance().fireEvent("aliPayEvent", jsonStr);
        }
    };

    public static void pay(final String orderInfo, Activity ac) {
        // Stored statically for both the PayTask and the result toast; a later pay call replaces
        // it.
        mActivity = ac;
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> resultPay = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.obj = resultPay;
                mHandler.sendMessage(msg);
            }
        };

        Toast.makeText(ac, "正在启动支付宝客户端", Toast.LENGTH_SHORT).show();

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
