/*
 * Application object that holds process-wide static settings and a reference to the main activity,
 * to which static helpers forward calls. On creation it makes a Handler for push messages and, on
 * the first launch recorded in preferences, starts X5 web core initialisation. getAddrV2 picks one
 * server address from svrAddr by weighted random choice. The restart and update helpers relaunch
 * the activity and notify the Flutter side. setMainActivity must run before any forwarding helper
 * or pushed message, since those dereference sMainActivity.
 */
package cn.soldevex.clink.v3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import cn.soldevex.clink.util.LogUtil;

import com.tencent.smtt.sdk.QbSdk;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CLApplication extends FlutterApplication {
    private static MainActivity sMainActivity;
    /**
     * Expected to hold a JSON array of objects with addr and weight, parsed again on each
     * getAddrV2 call.
     */
    public static String svrAddr="";
    public static String token="";
    public static String app="";
    public static String version="2.2";
    public static String deviceId="";
    public static String target="http-api";
    public static String bgColor="";
    public static boolean debug=false;
    public static boolean needAudio=false;
    /**
     * When false, WXAuth reports a missing WeChat install through the client event bus.
     */
    public static boolean nativeAuth=true;
    private static XmHandler sHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        if (sHandler == null) {
            // Created in onCreate on the main thread, so the Handler is bound to the main looper.
            sHandler = new XmHandler();
        }

        initTBS();
    }

    /**
     * 初始化腾讯浏览服务
     */
    private void initTBS() {
        String enable = getPreferences();
        LogUtil.log("initX5Environment2",enable);
        // Only the first launch sees 'no', since getPreferences stores 'ok' on that call; later
        // launches skip initialisation.
        if(enable.equals("no")) {

            QbSdk.setDownloadWithoutWifi(true);
            // 回调预加载接口
            QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                }

                @Override
                public void onViewInitFinished(boolean isX5Core) {
                    // x5內核初始化完成的回调，true表x5内核加载成功，否则表加载失败，会自动切换到系统内核。
                    LogUtil.log("initX5Environment3",String.valueOf(isX5Core));
                }
            });
        }
        }

    /**
     * Returns the stored tbsInit flag, which defaults to 'no', and replaces 'no' with 'ok' through
     * a synchronous commit, so on the first run the returned value and the stored one differ.
     */
    private String getPreferences() {
        SharedPreferences pre = getApplicationContext().getSharedPreferences("deviceInfo", MODE_PRIVATE);
        String en = pre.getString("tbsInit", "no");
        LogUtil.log("initX5Environment1",en);
        if(en.equals("no")) {
            SharedPreferences.Editor editor = pre.edit();
            editor.putString("tbsInit", "ok");
            editor.commit();
        }
        return en;
    }



    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static XmHandler getHandler() {
        return sHandler;
    }

    public static class XmHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            sMainActivity.onPushReceive(msg.obj.toString());
        }
    }

    public static String getAddrV2(){
        String mixAddr="";
        //服务器按系数分流[{addr:'http://a.example', weight: 1},{addr:'http://b.example', weight: 1}]
        try {
            JSONArray jObjArr = new JSONArray(svrAddr);
            int len = jObjArr.length();
            List<Integer> rateList = new ArrayList<Integer>();
            Map<Integer, String> addrMap = new HashMap<>();
            for (int i = 0; i < len; i++) {
                JSONObject jObj = jObjArr.getJSONObject(i);
                int weight = jObj.getInt("weight");
                rateList.add(weight);
                String addr = jObj.getString("addr");
                addrMap.put(i, addr);
            }

            // getRandom returns a list position, which is used as the map key. A non-array
            // svrAddr, a missing field, an empty list or a zero weight total throws, leaving the
            // empty string.
            mixAddr = addrMap.get(getRandom(rateList));
            LogUtil.log("setSvrAddr",mixAddr);
        }catch (Exception e){
        }

        return mixAddr;
    }

    /**
     * 返回按权重随机结果 数值表示列表对应的索引值
     * 例：权重list：[3,2,1]  列表中第一个元素是3，所以返回结果为0的概率是50%，第二个元素是2，所以返回结果为1的概率是33%
     */
     static int getRandom(List<Integer> rateList)  {
        // rate holds running sums with a leading 0, so element k owns the range from rate[k] up to
        // rate[k+1]; for weights [3,2,1] it is [0,3,5,6].
        List<Integer> rate = new ArrayList<Integer>(rateList.size()+1);
        rate.add(0);//左边界
        int count = 0;//count是概率总和，其实就是最大的右边界
        for (int probability : rateList) {
            count += probability;
            rate.add(count);
        }

        //概率统计完成

        int size = rate.size(); //size其实是list.size() +1 ，因为加了左边界

        int index = 0;
        int rand = new Random().nextInt(count);//生成 0 ~ count-1的随机数
        // Scanning down from the top finds the largest bound not above rand. With [0,3,5,6], rand
        // 4 stops at i=1, while rand 0 to 2 fall through and leave index 0. The last bound equals
        // count, so it never matches.
        for(int i=size-1; i > 0; --i){
            if(rand >= rate.get(i)){
                index = i;//右边界数值所在的rate索引值即为随机结果
                break;
            }
        }
        return index;
    }
    public static void acquireWakeLock(){
        sMainActivity.acquireWakeLock();
    }
    public static void releaseWakeLock(){
        sMainActivity.releaseWakeLock();
    }
    public static void setNeedRestart(boolean needRestart){
        sMainActivity.setNeedRestart(needRestart);
    }
    public static void setMainActivity(MainActivity context){
        sMainActivity=context;
        // Each registration also sets app to a fixed name.
        app="zjy-common";
    }
    public static void registerScreenActionReceiver(){
        sMainActivity.registerScreenActionReceiver();
    }
    public static void pickImage(String fileDir, String source, int thu, MethodChannel.Result result){
        sMainActivity.pickImage( fileDir,  source,  thu, result);
    }

    public static void registerChannel(MethodChannel.Result result){
        sMainActivity.registerChannel(result);
    }

    public static void restartApplication(){
        // Nothing happens until the Flutter channel exists. Once it does, the launch intent
        // restarts the activity with FLAG_ACTIVITY_CLEAR_TOP, and then the Flutter side receives
        // onQuitEvent with state 1.
        if(CLFlutterPlugin.channel!=null) {
            Intent intent = sMainActivity.getPackageManager().getLaunchIntentForPackage(sMainActivity.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sMainActivity.startActivity(intent);
            Map dict = new HashMap();
            dict.put("state", 1);
            CLFlutterPlugin.channel.invokeMethod("onQuitEvent", dict);
        }
    }
    public static void updateApplication(){
        // Same steps as restartApplication, except the Flutter side receives onUpdateEvent.
        if(CLFlutterPlugin.channel!=null) {
            Intent intent = sMainActivity.getPackageManager().getLaunchIntentForPackage(sMainActivity.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sMainActivity.startActivity(intent);
            Map dict = new HashMap();
            dict.put("state", 1);
            CLFlutterPlugin.channel.invokeMethod("onUpdateEvent", dict);
        }
    }
}
