/*
 * Robolectric tests of the payment, WeChat auth and mini-program paths. Each test invokes plugin
 * methods through dart.call or replays a WeChat response into an entry activity, then checks the
 * latest toast, the requests captured in WXAPIFactory.sentRequests and the events or calls
 * recorded by dart. Event JSON is compared as exact text, so spacing in the helpers matters. The
 * static nativeAuth flag and the shared sent list are reset around each test because tests change
 * both.
 */
package cn.soldevex.clink.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.eeadd.cl.zjy.wxapi.WXEntryActivity;
import air.com.eeadd.cl.zjy.wxapi.WXPayEntryActivity;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.soldevex.clink.v3.CLApplication;
import cn.soldevex.clink.v3.Dart;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayAndWeChatTest {
    private final Dart dart = new Dart();
    /**
     * A static list shared by all tests, cleared before each so sent.get(0) is this test's first
     * request.
     */
    private final List<BaseReq> sent = WXAPIFactory.sentRequests;

    @Before
    public void clearSent() {
        sent.clear();
    }

    /**
     * Tests switch the static nativeAuth flag; setting it back to true keeps the next test from
     * inheriting false.
     */
    @After
    public void restore() {
        CLApplication.nativeAuth = true;
    }

    private static <T extends BaseResp> T resp(T resp, int errCode) {
        resp.errCode = errCode;
        return resp;
    }

    /** Plays WeChat answering through an entry activity. */
    private static Activity wechat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        // toBundle writes the response into extras, which become the entry activity's intent;
        // setup runs its lifecycle so it handles that intent.
        resp.toBundle(extras);
        return Robolectric.buildActivity(entry, new Intent().putExtras(extras)).setup().get();
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Builds the expected event text exactly, including the space after the comma.
     */
    private static String json(String status, String msg) {
        return "{\"status\":\"" + status + "\", \"msg\":\"" + msg + "\"}";
    }

    private static String auth(String status, String code, String state) {
        return "{\"status\":\"" + status + "\", \"code\":\"" + code + "\", \"state\":\"" + state + "\"}";
    }

    private static void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aliPayReportsStatus() throws Exception {
        // The third case sets no status, and its expected report carries 4000 with the failure
        // text.
        String[][] cases = {{"9000", "支付宝支付成功"}, {"6001", "支付宝支付取消"}, {null, "支付宝支付失败"}};
        for (String[] c : cases) {
            if (c[0] != null) PayTask.setNextResultStatus(c[0]);
            // Counting events first lets the loop wait for, and check, only the event this call
            // adds; the event arrives after the call returns, hence the wait.
            int before = dart.events("aliPayEvent").size();
            dart.call("aliPay", "orderInfo", "app_id=1&biz_content=x").await();
            Dart.await(() -> dart.events("aliPayEvent").size() > before);
            assertEquals(json(c[0] == null ? "4000" : c[0], c[1]), dart.events("aliPayEvent").get(before));
            toast(c[1]);
        }
    }

    @Test
    public void wxPaySendsOrderAndEntryReportsResult() throws Exception {
        String order = "{\"appId\":\"wxa\",\"random\":\"n1\",\"packageName\":\"Sign=WXPay\",\"mchId\":\"m1\","
                + "\"prePayId\":\"p1\",\"timestamp\":\"t1\",\"sign\":\"s1\"}";
        // Without sign the order produces no request, so sent stays empty.
        dart.call("wxPay", "orderInfo", order.replace(",\"sign\":\"s1\"", "")).await();
        assertTrue(sent.isEmpty());
        dart.call("wxPay", "orderInfo", order).await();
        PayReq req = (PayReq) sent.get(0);
        // Checks the field mapping: random to nonceStr, packageName to packageValue, mchId to
        // partnerId, prePayId to prepayId.
        assertEquals(Arrays.asList("wxa", "n1", "Sign=WXPay", "m1", "p1", "t1", "s1"),
                Arrays.asList(req.appId, req.nonceStr, req.packageValue, req.partnerId, req.prepayId, req.timeStamp, req.sign));
        toast("正在启动微信客户端");

        String[][] cases = {{"0", "微信支付成功"}, {"-1", "微信支付失败"}, {"-2", "微信支付取消"}};
        // Both packages' pay entry activities must finish and report the same texts for errCode 0,
        // -1 and -2.
        for (Class<? extends Activity> entry : Arrays.asList(WXPayEntryActivity.class,
                air.com.eeadd.cl.jjy.wxapi.WXPayEntryActivity.class)) {
            for (String[] c : cases) {
                assertTrue(wechat(entry, resp(new PayResp(), Integer.parseInt(c[0]))).isFinishing());
                toast(c[1]);
                assertEquals(json(c[0], c[1]), last(dart.events("wxPayEvent")));
            }
        }
    }

    @Test
    public void wxEntryReportsAuthToChannelOrBus() {
        // errCode -3 is expected to report status -1 with the service-error text; only success
        // carries code and state.
        Object[][] cases = {{0, auth("0", "c1", "s1"), "用户同意授权"}, {-2, auth("-2", "", ""), "用户取消"},
                {-4, auth("-4", "", ""), "用户拒绝授权"}, {-3, auth("-1", "", ""), "服务请求异常"}};
        for (boolean nativeAuth : new boolean[] {true, false}) {
            CLApplication.nativeAuth = nativeAuth;
            for (Object[] c : cases) {
                SendAuth.Resp r = resp(new SendAuth.Resp(), (Integer) c[0]);
                r.code = "c1";
                r.state = "s1";
                assertTrue(wechat(WXEntryActivity.class, r).isFinishing());
                toast((String) c[2]);
                // With nativeAuth the report is the authcode entry of the map Dart last received
                // as onWxAuthEvent; without it, the report is the last wxAuthEvent string.
                assertEquals(c[1], nativeAuth ? ((Map<?, ?>) last(dart.received("onWxAuthEvent"))).get("authcode")
                        : last(dart.events("wxAuthEvent")));
            }
        }
        // Each mode ran four cases and each report went only to its own path, giving four of each.
        assertEquals(4, dart.received("onWxAuthEvent").size());
        assertEquals(4, dart.events("wxAuthEvent").size());
    }

    @Test
    public void miniProgramLaunchAndQuit() throws Exception {
        dart.call("launchMiniProgram", "appId", "wxm", "userName", "gh_1", "path", "").await();
        dart.call("launchMiniProgram", "appId", "wxm", "userName", "gh_1", "path", "pages/a?x=1").await();
        WXLaunchMiniProgram.Req noPath = (WXLaunchMiniProgram.Req) sent.get(0);
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent.get(1);
        // An empty path argument is expected to leave the request's path null.
        assertNull(noPath.path);
        assertEquals(Arrays.asList("gh_1", "pages/a?x=1", WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE),
                Arrays.asList(req.userName, req.path, req.miniprogramType));
        toast("正在启动微信小程序");

        WXLaunchMiniProgram.Resp quit = resp(new WXLaunchMiniProgram.Resp(), 0);
        quit.extMsg = "{\"paid\":1}";
        // One quit response is replayed into both entry activities; its extMsg is expected once
        // per activity as a wxMiniProgramQuitEvent.
        for (Class<? extends Activity> entry : Arrays.asList(WXEntryActivity.class,
                air.com.eeadd.cl.jjy.wxapi.WXEntryActivity.class)) {
            assertTrue(wechat(entry, quit).isFinishing());
            toast("小程序退出");
        }
        assertEquals(Arrays.asList("{\"paid\":1}", "{\"paid\":1}"), dart.events("wxMiniProgramQuitEvent"));
    }

    @Test
    public void authNeedsWeChat() throws Exception {
        // With nativeAuth off and no WeChat installed, only the install toast is expected; the
        // event list checked later shows this call posted no wxAuthEvent.
        CLApplication.nativeAuth = false;
        dart.call("auth", "appId", "wxa", "state", "st").await();
        toast("请安装微信客户端");
        CLApplication.nativeAuth = true;
        dart.call("auth", "appId", "wxa", "state", "st").await();
        // With nativeAuth on but WeChat still missing, the call reports status -1 and sends
        // nothing.
        assertEquals(Collections.singletonList(auth("-1", "", "")), dart.events("wxAuthEvent"));
        assertTrue(sent.isEmpty());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering the com.tencent.mm package lets the third call send a SendAuth request with
        // scope snsapi_userinfo and the given state.
        shadowOf(dart.activity.getPackageManager()).installPackage(weChat);
        dart.call("auth", "appId", "wxa", "state", "st").await();
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        assertEquals(Arrays.asList("snsapi_userinfo", "st"), Arrays.asList(req.scope, req.state));
        toast("正在启动微信客户端");
    }
}
