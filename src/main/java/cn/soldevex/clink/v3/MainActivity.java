/*
 * Hosts the Flutter UI and serves native requests from its plugin. It first checks the package
 * signature, then registers plugins and a screen on/off receiver. Screen broadcasts and the
 * stop/restart lifecycle share the isAlive and screenOn flags to switch ClClientConnector
 * reconnection, the application's needAudio flag and a partial wake lock. registerChannel picks
 * one vendor push service by manufacturer and OS property, and the shown SDK callbacks feed
 * onPushReceive, which answers the pending Flutter result once. pickImage opens the camera or
 * gallery; onActivityResult then rescales, rotates and stores the image and answers with a JSON
 * list of file names.
 */
package cn.soldevex.clink.v3;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.soldevex.clink.util.AppConfig;
import cn.soldevex.clink.util.BitmapUtil;
import cn.soldevex.clink.util.LogUtil;
import cn.soldevex.clink.util.SignUtil;
import cn.soldevex.clink.util.getPhotoFromPhotoAlbum;
import cn.soldevex.edu.client.network.ClClientConnector;

import com.coloros.mcssdk.PushManager;
import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.mode.SubscribeResult;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hmsagent.HuaweiPushRevicer;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements HWPushCallback so that, after hwRegister passes this instance to HuaweiPushRevicer,
 * Huawei token broadcasts arrive in onReceive(Intent).
 */
public class MainActivity extends FlutterActivity  implements HuaweiPushRevicer.HWPushCallback {

    /**
     * True while the activity is in the foreground. onStop clears it and onRestart sets it again.
     * It starts true because the first launch never passes through onRestart.
     */
    private boolean           isAlive     = true;
    /**
     * Mirrors the last screen broadcast. It starts true, so an ACTION_SCREEN_ON is acted on only
     * after an ACTION_SCREEN_OFF has been seen.
     */
    private boolean           screenOn    = true;
    /**
     * Set once the screen receiver is registered. It prevents a second registration and limits
     * onDestroy to unregistering a receiver that was really registered.
     */
    private boolean           isCreate    = false;
    /**
     * When false, onStop and onRestart skip the isAlive, audio and wake-lock handling. pickImage
     * clears it while the camera or gallery covers this activity, and onPickImageReceive sets it
     * back.
     */
    private boolean           needRestart    = true;
    /**
     * Enabled in onCreate on Huawei devices. clearHWBadgeNum switches it off after its first
     * failure.
     */
    private boolean           hwSupportedBadge    = false;

    /**
     * Non-null exactly while this activity holds the partial wake lock; releaseWakeLock resets it
     * to null.
     */
    private PowerManager.WakeLock wakeLock   = null;
    /**
     * Pending Flutter result of the current pickImage call, answered by onPickImageReceive.
     */
    private MethodChannel.Result  _result    = null;
    /**
     * Pending Flutter result of registerChannel. onPushReceive answers it and then nulls it.
     */
    private MethodChannel.Result  _pushResult    = null;

    /**
     * Together with onStop and onRestart, this takes the wake lock when the app leaves the state
     * "foreground and screen on" and releases it when the app returns to that state. For example,
     * screen off while in the foreground acquires the lock; the later screen-on releases it and
     * reconnects.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Acts only on an off-to-on change, so repeated screen-on broadcasts do not
                // trigger a reconnect each time.
                if(screenOn == false) {
                    screenOn = true;
                    CLApplication.needAudio = false;
                    // Auto-reconnect is re-enabled on every screen-on. The immediate reconnect and
                    // the wake-lock release happen only while the activity is in the foreground;
                    // otherwise onRestart does them later.
                    ClClientConnector.getInstance().autoReconnect(true);
                    if (isAlive) {
                        tryReconnect();
                        releaseWakeLock();
                    }
                }
            }
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                CLApplication.needAudio = true;
                ClClientConnector.getInstance().autoReconnect(false);
                // While backgrounded, onStop has already taken the lock when the screen was on, so
                // only the foreground case needs to acquire it here.
                if (isAlive) {
                    acquireWakeLock();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On a signature mismatch the activity shows a toast and finishes before any plugin or
        // receiver is registered. isCreate then stays false, so onDestroy does not try to
        // unregister the receiver.
        if(!TextUtils.equals(AppConfig.getAppSign(this), SignUtil.getInSignature(this))){
            Toast.makeText(this, "安装包被篡改，请重新下载安装！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Published before the plugins are registered, so CLFlutterPlugin can reach this activity
        // through CLApplication.
        CLApplication.setMainActivity(this);
        GeneratedPluginRegistrant.registerWith(this);

        // The registrar key string must match the plugin's class name as written here.
        CLFlutterPlugin.registerWith(this.registrarFor("cn.soldevex.clink.v3.CLFlutterPlugin"));

        if (!isCreate) {
            registerScreenActionReceiver();
        }

        // Only Huawei devices enable the badge provider call. The badge is reset to 0 at launch
        // and again on each stop.
        if(Build.MANUFACTURER.toUpperCase().equals("HUAWEI")) {
            hwSupportedBadge = true;
            clearHWBadgeNum(this, 0);
        }

    }

    /**
     * Listens only for screen on/off. The receiver is dynamic and lives until onDestroy.
     */
    public void registerScreenActionReceiver() {
        isCreate = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Skipped while an image pick is in progress, so returning from the camera or gallery does
        // not count as the user coming back.
        if(!needRestart)
            return;
        if(isAlive == false){
            isAlive = true;
            CLApplication.needAudio = false;
            if (screenOn) {
                tryReconnect();
                releaseWakeLock();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs before the needRestart check, so the badge is cleared even when the stop is caused
        // by the camera or gallery.
        clearHWBadgeNum(this, 0);
        if(!needRestart)
            return;
        isAlive = false;
        CLApplication.needAudio = true;
        // If the screen is already off, the screen-off handler took the lock while the app was in
        // the foreground, so nothing more is needed here.
        if (screenOn) {
            acquireWakeLock();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any lock still held so it does not outlive the activity, then unregisters the
        // receiver only if onCreate registered it.
        releaseWakeLock();
        if (isCreate)
            unregisterReceiver(receiver);
    }

    public void tryReconnect(){
        // Without READ_PHONE_STATE the reconnect is skipped silently. The screen and lifecycle
        // handlers still release the wake lock afterwards.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;
        ClClientConnector.getInstance().reConnect();
        Log.e("info", "tryReconnect");
    }

    public void acquireWakeLock() {
        // Creates and acquires a lock only when none is held, so repeated calls keep a single
        // lock. The lock is acquired without a timeout and is held until releaseWakeLock.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
                    .getName());
            // Non-reference-counted, so one release() frees it however many times acquire ran.
            wakeLock.setReferenceCounted(false);
            if (null != wakeLock)
                wakeLock.acquire();
        }
    }

    // 释放设备电源锁
    public void releaseWakeLock() {
        // Calling this with no lock held does nothing.
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * After the first call that throws, hwSupportedBadge stays false and later calls return at once
     * without calling the launcher provider.
     */
    public void clearHWBadgeNum(Context context, int num) {
        if(!hwSupportedBadge)
            return;
        try {
            Bundle extra = new Bundle();
            extra.putString("package", "air.com.eeadd.cl.zjy");
            extra.putString("class", "cn.soldevex.clink.v3.MainActivity");
            extra.putInt("badgenumber", num);
            // Callers in this class always pass 0, which sets this activity's launcher badge count
            // to zero through the launcher's content provider.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                                              "change_badge", null, extra);
        } catch (Exception e) {
            hwSupportedBadge = false;
        }
    }

    public void setNeedRestart(boolean need){
        needRestart = need;
    }

    /**
     * Keeps the Flutter result and starts exactly one registration path. Each branch needs the
     * manufacturer name and a matching system property; vivo and OPPO also need Android O or
     * later. Any other device uses XG. The answer arrives later, asynchronously, through
     * onPushReceive.
     */
    public void registerChannel(MethodChannel.Result result){
        _pushResult = result;

        // Missing or empty EMUI API level reads as 0, so a device without it falls through to the
        // later branches.
        if(Build.MANUFACTURER.toUpperCase().equals("HUAWEI")
            &&  hwEMUIVersion() >= 14){
            hwRegister();
        }
        else if(Build.MANUFACTURER.toUpperCase().equals("XIAOMI")
            &&  isMIUI()){
            xmRegister();
        }
        else if(Build.MANUFACTURER.toUpperCase().equals("VIVO")
            &&  isVIVO()
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            vivoRegister();
        }
        else if(Build.MANUFACTURER.toUpperCase().equals("OPPO")
            &&  isOPPO()
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oppoRegister();
        }
        else{
            xgRegister();
        }
    }

    /**
     * Every push SDK callback ends up here. It posts to the UI thread because MethodChannel
     * results must be answered on the main thread. Only the first callback answers the
     * registerChannel call.
     */
    public void onPushReceive(String json){
        LogUtil.log("onPushReceive", "==>" + json);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_pushResult != null) {
                    _pushResult.success(json);
                    _pushResult = null;
                }
            }
        });
    }

    /**
     * Falls back to XG when the device's OPPO push service reports no support. The register
     * callback fills the same JSON fields as the other channels, with channel "OP".
     */
    private void oppoRegister(){
        if(!PushManager.isSupportPush(this)){
            xgRegister();
            return;
        }
        String opAppKey = AppConfig.getOpAppKey(this);
        String opAppSecret = AppConfig.getOpAppSecret(this);
        LogUtil.log("oppoRegister", "appKey==>" + opAppKey);
        PushManager.getInstance().register(this, opAppKey, opAppSecret, new PushAdapter() {
            @Override
            public void onRegister(int rn, String registerID) {
                // Result code 0 means success, and registerID is sent as the token. Otherwise
                // registerID and the code go into errinfo, e.g. "abc[-1]" for registerID "abc" and
                // code -1.
                if(rn == 0){
                    try {
                        JSONObject jresp = new JSONObject();
                        jresp.put("success", "ok");
                        jresp.put("channel", "OP");
                        jresp.put("manufacturer", Build.MANUFACTURER);
                        jresp.put("brand", Build.BRAND);
                        jresp.put("model", Build.MODEL);
                        jresp.put("token", registerID);
                        MainActivity.this.onPushReceive(jresp.toString());
                    } catch (Exception jpe) {
                        String resp = "{\"success\":\"no\", \"errinfo\":\"" + jpe.toString() + "\"}";
                        MainActivity.this.onPushReceive(resp);
                    }
                }
                else {
                    try {
                        JSONObject jresp = new JSONObject();
                        jresp.put("success", "no");
                        jresp.put("channel", "OP");
                        jresp.put("manufacturer", Build.MANUFACTURER);
                        jresp.put("brand", Build.BRAND);
                        jresp.put("model", Build.MODEL);
                        jresp.put("errinfo", registerID + "[" + rn + "]");
                        MainActivity.this.onPushReceive(jresp.toString());
                    } catch (Exception jpe) {
                        String resp = "{\"success\":\"no\", \"errinfo\":\"" + jpe.toString() + "\"}";
                        MainActivity.this.onPushReceive(resp);
                    }
                }
            }
            @Override
            public void onGetPushStatus(int code, int status) {
            }

            @Override
            public void onUnRegister(int code) {
            }

            @Override
            public void onSetPushTime(int code, String result) {
            }

            @Override
            public void onSetAliases(int i, List<SubscribeResult> list) {
            }

            @Override
            public void onUnsetAliases(int i, List<SubscribeResult> list) {
            }

            @Override
            public void onSetTags(int i, List<SubscribeResult> list) {
            }

            @Override
            public void onUnsetTags(int i, List<SubscribeResult> list) {
            }

            @Override
            public void onGetAliases(int i, List<SubscribeResult> list) {
            }

            @Override
            public void onGetTags(int i, List<SubscribeResult> list) {
            }

            @Override
            public void onGetNotificationStatus(int code, int status) {
            }
        });
    }

    /**
     * Falls back to XG when the vivo client is unsupported. The client must be initialized before
     * turnOnPush.
     */
    private void vivoRegister(){
        final PushClient client = PushClient.getInstance(getApplicationContext());
        if(!client.isSupport()){
            xgRegister();
            return;
        }
        client.initialize();
        client.turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                String regid = "";
                // Only state 0 reads the registration id. Any other state leaves regid empty,
                // which makes "success" "no" with an empty token.
                if(state == 0){
                    regid = client.getRegId();
                }
                try {
                    JSONObject jresp = new JSONObject();
                    jresp.put("success", regid.isEmpty() ? "no" : "ok");
                    jresp.put("channel", "VO");
                    jresp.put("manufacturer", Build.MANUFACTURER);
                    jresp.put("brand", Build.BRAND);
                    jresp.put("model", Build.MODEL);
                    jresp.put("token", regid);
                    MainActivity.this.onPushReceive(jresp.toString());
                }
                catch (Exception jpe){
                    String resp = "{\"success\":\"no\", \"errinfo\":\"" + jpe.toString() + "\"}";
                    MainActivity.this.onPushReceive(resp);
                }
            }
        });
    }

    /**
     * The token is not returned here. HMSAgent.connect triggers getToken when the connect result
     * is 0, and the token then arrives as a broadcast via HuaweiPushRevicer, which calls onReceive
     * on this listener.
     */
    private void hwRegister(){
        HMSAgent.init(this);
        HMSAgent.connect(this, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                if(rst == 0)
                    getToken();
            }
        });
        HMSAgent.checkUpdate(this, new CheckUpdateHandler() {
            @Override
            public void onResult(int rst) {
            }
        });
        // Registers this activity so HuaweiPushRevicer can call onReceive(Intent).
        HuaweiPushRevicer.setHwPushListener(this);
    }

    /**
     * Both handlers ignore their return codes; token and state are reported only through
     * onReceive.
     */
    private void getToken(){
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
            }
        });
        HMSAgent.Push.getPushState(new GetPushStateHandler() {
            @Override
            public void onResult(int rtnCode) {
            }
        });
    }

    @Override
    public void onReceive(Intent intent) {
        if(intent != null){
            try {
                String cmd = intent.getAction();
                // The action string must match what HuaweiPushRevicer sends, spelling included. A
                // null action makes cmd.equals throw, which the catch turns into a "success":"no"
                // reply.
                if (cmd.equals("HW_PUSH_TOKEH")) {
                    String token = intent.getStringExtra("token");
                    JSONObject jresp = new JSONObject();
                    jresp.put("success", "ok");
                    jresp.put("channel", "HW");
                    jresp.put("manufacturer", Build.MANUFACTURER);
                    jresp.put("brand", Build.BRAND);
                    jresp.put("model", Build.MODEL);
                    jresp.put("token", token);
                    onPushReceive(jresp.toString());
                }
                if (cmd.equals("HW_PUSH_STATUS")) {
                    boolean status = intent.getBooleanExtra("status", false);
                    JSONObject jresp = new JSONObject();
                    jresp.put("success", "ok");
                    jresp.put("status", status);
                }
            }
            catch (Exception e){
                String errinfo = "{\"success\":\"no\", \"errinfo\":\"" + e.toString() + "\"}";
                onPushReceive(errinfo);
            }
        }
    }

    private void xgRegister(){
        // XG is the fallback channel for every device that no vendor branch accepts. On success
        // the callback's data object is stringified as the token; on failure the message and code
        // form errinfo, e.g. "msg[-502]".
        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {
                try {
                    JSONObject jresp = new JSONObject();
                    jresp.put("success", "ok");
                    jresp.put("channel", "XG");
                    jresp.put("manufacturer", Build.MANUFACTURER);
                    jresp.put("brand", Build.BRAND);
                    jresp.put("model", Build.MODEL);
                    jresp.put("token", o.toString());
                    onPushReceive(jresp.toString());
                }
                catch (Exception e){
                }
            }

            @Override
            public void onFail(Object o, int i, String s) {
                try {
                    JSONObject jresp = new JSONObject();
                    jresp.put("success", "no");
                    jresp.put("channel", "XG");
                    jresp.put("manufacturer", Build.MANUFACTURER);
                    jresp.put("brand", Build.BRAND);
                    jresp.put("model", Build.MODEL);
                    jresp.put("errinfo", s + "[" + i + "]");
                    onPushReceive(jresp.toString());
                }
                catch (Exception e){
                }
            }
        });
    }

    private void xmRegister(){
        // registerPush only starts the registration; its result arrives through XmPushReceiver.
        MiPushClient.registerPush(this, AppConfig.getXmAppId(this), AppConfig.getXmAppKey(this));
    }

    /**
     * Returns 0 when the property is absent. Otherwise it parses the property text as an integer.
     */
    private int hwEMUIVersion(){
        int ver = 0;
        String s = getSystemProperty("ro.build.hw_emui_api_level");
        if(!s.isEmpty())
            ver = Integer.parseInt(s);
        return ver;
    }

    private boolean isMIUI(){
        String s = getSystemProperty("ro.miui.ui.version.name");
        return !s.isEmpty();
    }

    private boolean isVIVO(){
        String s = getSystemProperty("ro.vivo.os.version");
        return !s.isEmpty();
    }

    private boolean isOPPO(){
        String s = getSystemProperty("ro.build.version.opporom");
        return !s.isEmpty();
    }

    /**
     * Runs the getprop shell command in a child process and reads only its first output line,
     * through a 1024-character buffer.
     */
    private String getSystemProperty(String propName) {
        String line;
        String ret = "";
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
        } catch (Exception ex) {
            return ret;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        // Returns the first output line of getprop; no output line, or an exec or read failure,
        // returns the empty string instead.
        return line == null ? ret : line;
    }

    // 拍照相关
    private String imgfileDir = "";
    private String imgFileName = "";
    /**
     * Request codes that onActivityResult uses to tell camera results from gallery results.
     */
    final int REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA = 2343;
    final int REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY = 2342;
    /**
     * A value of 1 or more asks for a thu_ thumbnail next to the raw_ image.
     */
    private int needThu = 0;

    /**
     * source must be "camera" or "gallery"; any other value does nothing and leaves needRestart
     * false. When permission is missing, a permission request is made and the Flutter result is
     * answered with an empty JSON array.
     */
    public void pickImage(String fileDir, String source, int thu, MethodChannel.Result result){
        // The result, directory and thumbnail flag are stored before the source is checked,
        // because the activity-result handlers read them later.
        needThu = thu;
        _result = result;
        imgfileDir = fileDir;
        // Keeps onStop and onRestart from treating the camera or gallery screen as the app going
        // to the background.
        setNeedRestart(false);
        if(source.equals("camera")) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { //拍照权限
                openCameraUI();
            } else { //申请相机权限
                Toast.makeText(this, "摄像头授权失败", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        2345);
                // Answers at once with an empty list. The user must grant permission and call
                // pickImage again.
                onPickImageReceive("[]");
            }
        }
        if(source.equals("gallery")) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // 打开相册
                openAlbum();
            } else {
                Toast.makeText(this, "读取文件夹授权失败", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        2346);
                onPickImageReceive("[]");
            }
        }
    }

    /**
     * Restores needRestart and answers the pending pick result. Every outcome of the camera and
     * gallery flows ends here.
     */
    public void onPickImageReceive(String json){
        needRestart = true;
        _result.success(json);
    }

    /**
     * Makes sure the user's image subdirectory and the temp directory exist. mkdir creates only
     * the last level, so both parents must already exist.
     */
    private void openCameraUI(){
        ClClientConnector client = ClClientConnector.getInstance();

        String appDocDir = client.getCurrentUserStorePath();
        String docDir = appDocDir + imgfileDir + File.separator;
        File subDir = new File(docDir);
        if (!subDir.exists())
            subDir.mkdir();

        String fileDir = client.getTempStorePath();
        File dir = new File(fileDir);
        if (!dir.exists())
            dir.mkdir();

        // A fixed temp name, so each capture overwrites the previous temp image.
        // handleCaptureImageResult rebuilds the path from this name.
        imgFileName = "clinfo_output_image.jpg";
        File file = new File(fileDir, imgFileName);

        try{file.deleteOnExit();file.createNewFile();}catch (Exception e){}

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri uriForFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uriForFile = FileProvider.getUriForFile(this, getPackageName() + ".flutter.file_provider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uriForFile = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        startActivityForResult(intent, REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA);
    }

    private void openAlbum(){
        // Asks a picker app for an image from external media. The chosen URI comes back in the
        // result Intent.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes other than the two image codes fall through, and no Flutter result is
        // answered for them.
        switch (requestCode) {
            case REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA:
                handleCaptureImageResult(resultCode);
                break;
            case REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY:
                handleChooseImageResult(resultCode, intent);
                break;
        }
    }

    /**
     * Any result other than RESULT_OK, including a cancel, answers with an empty list.
     */
    private void handleCaptureImageResult(int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            onPickImageReceive("[]");
            return;
        }
        ClClientConnector client = ClClientConnector.getInstance();
        String storePath = client.getCurrentUserStorePath();
        String fileDir = client.getTempStorePath();
        String docDir = storePath + imgfileDir + File.separator;
        // Built from the fixed temp name before imgFileName is reused for the output name below.
        String tmpimg = fileDir + imgFileName;

        // The output name is a dashless UUID plus ".jpg", i.e. 32 hex characters and ".jpg". The
        // raw_ and thu_ files share it, and only this bare name is returned to Flutter.
        imgFileName = UUID.randomUUID().toString().replace("-", "");
        imgFileName = imgFileName.concat(".jpg");
        String rawImg = docDir + "raw_" + imgFileName;
        String thuImg = docDir + "thu_" + imgFileName;
        LogUtil.log("info", "CaptureImage0==>" + thuImg);
        try {
            // The rotation is read from the temp capture before scaling and then applied to the
            // scaled raw image, which is saved over itself.
            int degree = BitmapUtil.getBitmapDegree(tmpimg);
            // From Android M on, the connector's scaleJpegFile writes the raw image and the
            // thumbnail is scaled from the saved raw file. Older versions scale bitmaps in memory
            // with BitmapUtil.compressScale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                client.scaleJpegFile(tmpimg, 3, 1, 4, 80, 0, rawImg);
                Bitmap rawbit = BitmapUtil.rotateBitmapByDegree(rawImg, degree);
                BitmapUtil.saveImage(rawbit, rawImg, true);
                if (needThu >= 1) {
                    client.scaleJpegFile(rawImg, 3, 1, 4, 80, 0, thuImg);
                }
            } else {
                Bitmap orgBit = BitmapUtil.compressScale(tmpimg, 100);
                Bitmap rawbit = BitmapUtil.rotateBitmapByDegree(orgBit, degree);
                BitmapUtil.saveImage(rawbit, rawImg, false);
                if (needThu >= 1) {
                    Bitmap thubit = BitmapUtil.compressScale(rawbit, 10);
                    BitmapUtil.saveImage(thubit, thuImg, true);
                }
            }
            // The reply is a JSON array with one object whose "file" is the generated name. Any
            // exception in the steps above replies with "[]" instead.
            onPickImageReceive("[{\"file\":\"" + imgFileName + "\"}]");
        } catch (Exception e) {
            onPickImageReceive("[]");
        }
    }

    /**
     * Same pipeline as the camera path, but the source is the picked file, and the subdirectory is
     * created here because openAlbum does not create it.
     */
    private void handleChooseImageResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            onPickImageReceive("[]");
            return;
        }
        // Resolves the returned content URI to a file path, which the rotation read and the
        // scaling below need.
        String rawpath = getPhotoFromPhotoAlbum.getRealPathFromUri(this, data.getData());

        ClClientConnector client = ClClientConnector.getInstance();

        String appDocDir = client.getCurrentUserStorePath();
        String docDir = appDocDir + imgfileDir + File.separator;
        File subDir = new File(docDir);
        if (!subDir.exists())
            subDir.mkdir();

        imgFileName = UUID.randomUUID().toString().replace("-", "");
        imgFileName = imgFileName.concat(".jpg");
        String rawImg = docDir + "raw_" + imgFileName;
        String thuImg = docDir + "thu_" + imgFileName;

        try {
            int degree = BitmapUtil.getBitmapDegree(rawpath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                client.scaleJpegFile(rawpath, 3, 1, 4, 80, 0, rawImg);
                Bitmap rawbit = BitmapUtil.rotateBitmapByDegree(rawImg, degree);
                BitmapUtil.saveImage(rawbit, rawImg, true);
                if (needThu >= 1) {
                    client.scaleJpegFile(rawImg, 3, 1, 4, 80, 0, thuImg);
                }
            } else {
                Bitmap orgBit = BitmapUtil.compressScale(rawpath, 100);
                Bitmap rawbit = BitmapUtil.rotateBitmapByDegree(orgBit, degree);
                BitmapUtil.saveImage(rawbit, rawImg, false);
                if (needThu >= 1) {
                    Bitmap thubit = BitmapUtil.compressScale(rawbit, 10);
                    BitmapUtil.saveImage(thubit, thuImg, true);
                }
            }
            // The name is returned without the raw_ or thu_ prefix; Flutter adds a prefix to reach
            // either file.
            onPickImageReceive("[{\"file\":\"" + imgFileName + "\"}]");
        } catch (Exception e) {
            onPickImageReceive("[]");
        }
    }

}
