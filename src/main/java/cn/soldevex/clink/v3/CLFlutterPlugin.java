/*
 * Routes Flutter method-channel calls to native Android services and pushes client-bus events back
 * to Dart. registerWith builds the static channel, binds a handler to the registrar's activity,
 * attaches that activity to the connector and subscribes one shared forwarder to five bus events.
 * onMethodCall compares the call name against each supported name in turn. Most branches answer at
 * once; registerChannel and pickImage hand the result to CLApplication, and the two remote-request
 * branches answer later through answerWith's callback. Payment, auth and mini-program calls
 * succeed immediately and report their outcome afterwards as forwarded events.
 */
package cn.soldevex.clink.v3;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import cn.soldevex.clink.pay.ALiPay;
import cn.soldevex.clink.pay.WXPay;
import cn.soldevex.clink.player.VideoActivity;
import cn.soldevex.clink.service.LocationUtil;
import cn.soldevex.clink.service.LocationUtilBD;
import cn.soldevex.clink.service.LocationUtilV2;
import cn.soldevex.clink.thirdauth.WXAuth;
import cn.soldevex.clink.util.AESCipher;
import cn.soldevex.clink.util.SignUtil;
import cn.soldevex.edu.client.event.ClClientEventBus;
import cn.soldevex.edu.client.event.ClClientEventListener;
import cn.soldevex.edu.client.media.ClOpusAudioStream;
import cn.soldevex.edu.client.network.ClClientConnector;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The bridge to Dart: each call is named after the Java method it reaches, with its arguments
 * keyed by that method's parameter names. Events of the client event bus are forwarded to Dart as
 * onClientEvent.
 */
public class CLFlutterPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Set by registerWith and replaced on each call to it; the static forwarder sends through
     * whatever channel this holds at the moment an event fires.
     */
    public static MethodChannel channel;

    /**
     * One listener for the whole process, so registering the plugin again does not forward an
     * event twice.
     */
    private static final ClClientEventListener eventForwarder = new ClClientEventListener() {
        // Packs the bus event name and its data into a map under the keys event and data, which
        // Dart reads from onClientEvent; it returns 0 in every case.
        @Override
        public int onClientEvent(String event, String data) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("event", event);
            args.put("data", data);
            channel.invokeMethod("onClientEvent", args);
            return 0;
        }
    };

    /**
     * The registrar's activity, passed to the payment, auth, location, signature and audio helpers
     * and used to start the video screen.
     */
    private final Activity activity;
    /**
     * Created on first use by audioStream(); one instance serves every audio call, so stopCapture
     * and stopPlay reach the stream that startCapture or startPlayback began.
     */
    private ClOpusAudioStream audioStream;

    private CLFlutterPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * The channel is assigned before the listeners are registered, so events forwarded after this
     * call find it set; each of the five event names below is tied to the same listener object.
     */
    public static void registerWith(Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), "cn.soldevex.clink.v3.CLFlutterPlugin");
        channel.setMethodCallHandler(new CLFlutterPlugin(registrar.activity()));
        ClClientConnector.attachContext(registrar.activity());
        String[] events = {"aliPayEvent", "wxPayEvent", "wxAuthEvent", "wxMiniProgramQuitEvent", "locationEvent"};
        for (String event : events) {
            ClClientEventBus.getInstance().registerEventListener(event, eventForwarder);
        }
    }

    /**
     * Lazy getter: the stream is built with the activity only when an audio call first arrives,
     * then reused for the plugin's lifetime.
     */
    private ClOpusAudioStream audioStream() {
        if (audioStream == null) {
            audioStream = new ClOpusAudioStream(activity);
        }
        return audioStream;
    }

    /**
     * Answers a remote request when its callback runs: the body on success, an error otherwise.
     */
    private static ClClientConnector.ICallbackFunction answerWith(final MethodChannel.Result result) {
        return new ClClientConnector.ICallbackFunction() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    result.success(message);
                } else {
                    // Failures use the same NET-WORK-ERROR code as a request that could not be
                    // sent, so Dart tells the two apart only by the message.
                    result.error("NET-WORK-ERROR", message, null);
                }
            }
        };
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // Stores the svrAddr argument in CLApplication before calling getAddrV2, so that call runs
        // with the new value already set.
        if (method.equals("getAddrV2")) {
            CLApplication.svrAddr = call.argument("svrAddr");
            result.success(CLApplication.getAddrV2());
        } else if (method.equals("acquireWakeLock")) {
            CLApplication.acquireWakeLock();
            result.success(null);
        } else if (method.equals("releaseWakeLock")) {
            CLApplication.releaseWakeLock();
            result.success(null);
        } else if (method.equals("registerScreenActionReceiver")) {
            CLApplication.registerScreenActionReceiver();
            result.success(null);
        } else if (method.equals("restartApplication")) {
            CLApplication.restartApplication();
            result.success(null);
        } else if (method.equals("updateApplication")) {
            CLApplication.updateApplication();
            result.success(null);
        } else if (method.equals("setNeedRestart")) {
            CLApplication.setNeedRestart((Boolean) call.argument("needRestart"));
            result.success(null);
        } else if (method.equals("registerChannel")) {
            // The result is passed on instead of answered here; the channel expects each result to
            // be answered once, so CLApplication has to answer it.
            CLApplication.registerChannel(result);
        } else if (method.equals("pickImage")) {
            // Same hand-over of the result as registerChannel; thu arrives from Dart as an integer
            // and is cast to Integer.
            CLApplication.pickImage(call.<String>argument("fileDir"), call.<String>argument("source"), (Integer) call.argument("thu"), result);
        } else if (method.equals("decrypt")) {
            result.success(AESCipher.decrypt(call.<String>argument("src"), call.<String>argument("key"), call.<String>argument("iv")));
        } else if (method.equals("checkPagakgeName")) {
            result.success(SignUtil.checkPagakgeName(activity, call.<String>argument("destFilePath")));
        } else if (method.equals("checkSignature")) {
            result.success(SignUtil.checkSignature(activity, call.<String>argument("destFilePath")));
        } else if (method.equals("aliPay")) {
            // The Dart call succeeds as soon as the payment is started; the payment's own outcome
            // reaches Dart later as an aliPayEvent through the forwarder.
            ALiPay.pay(call.<String>argument("orderInfo"), activity);
            result.success(null);
        } else if (method.equals("wxPay")) {
            WXPay.pay(call.<String>argument("orderInfo"), activity);
            result.success(null);
        } else if (method.equals("auth")) {
            // Answers at once; the auth outcome arrives later, for example as a forwarded
            // wxAuthEvent.
            WXAuth.auth(call.<String>argument("appId"), call.<String>argument("state"), activity);
            result.success(null);
        } else if (method.equals("launchMiniProgram")) {
            WXAuth.launchMiniProgram(call.<String>argument("appId"), call.<String>argument("userName"), call.<String>argument("path"), activity);
            result.success(null);
        } else if (method.equals("registerListener")) {
            // The type picks one of three location helpers, each built fresh per call; the Baidu
            // one also gets a new WebView. An unknown type starts nothing yet still answers
            // success.
            String type = call.argument("type");
            if (type.equals("gps")) {
                new LocationUtil(activity).registerListener();
            } else if (type.equals("tencent")) {
                new LocationUtilV2(activity).registerListener();
            } else if (type.equals("baidu")) {
                new LocationUtilBD(activity, new WebView(activity)).registerListener();
            }
            result.success(null);
        } else if (method.equals("startCapture")) {
            audioStream().startCapture(call.<String>argument("subDir"));
            result.success(null);
        } else if (method.equals("stopCapture")) {
            result.success(audioStream().stopCapture());
        } else if (method.equals("startPlayback")) {
            audioStream().startPlayback(call.<String>argument("filePath"));
            result.success(null);
        } else if (method.equals("stopPlay")) {
            audioStream().stopPlay();
            result.success(null);
        } else if (method.equals("getDuration")) {
            result.success(audioStream().getDuration(call.<String>argument("filePath")));
        } else if (method.equals("playVideo")) {
            // The three arguments ride as intent extras under the same names for VideoActivity to
            // read.
            Intent intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("vPath", call.<String>argument("vPath"));
            intent.putExtra("vTitle", call.<String>argument("vTitle"));
            intent.putExtra("vPcol", call.<String>argument("vPcol"));
            activity.startActivity(intent);
            result.success(null);
        } else if (method.equals("setCurrentUserStorePath")) {
            // The token goes into CLApplication before the store path is set, and the answer is
            // the connector's return value for the app argument.
            CLApplication.token = call.argument("token");
            result.success(ClClientConnector.getInstance().setCurrentUserStorePath(call.<String>argument("app")));
        } else if (method.equals("initConnect")) {
            ClClientConnector.getInstance().initConnect();
            result.success(null);
        } else if (method.equals("initComplete")) {
            ClClientConnector.getInstance().initComplete();
            result.success(null);
        } else if (method.equals("close")) {
            ClClientConnector.getInstance().close();
            result.success(null);
        } else if (method.equals("resetUserContext")) {
            ClClientConnector.getInstance().resetUserContext();
            result.success(null);
        } else if (method.equals("clearRecentContact")) {
            ClClientConnector.getInstance().clearRecentContact();
            result.success(null);
        } else if (method.equals("getApplicationStorePath")) {
            result.success(ClClientConnector.getInstance().getApplicationStorePath());
        } else if (method.equals("getTempStorePath")) {
            result.success(ClClientConnector.getInstance().getTempStorePath());
        } else if (method.equals("getCurrentUserStorePath")) {
            result.success(ClClientConnector.getInstance().getCurrentUserStorePath());
        } else if (method.equals("getRecentContactList")) {
            result.success(ClClientConnector.getInstance().getRecentContactList());
        } else if (method.equals("getLocalSessionList")) {
            result.success(ClClientConnector.getInstance().getLocalSessionList());
        } else if (method.equals("addRecentContact")) {
            ClClientConnector.getInstance().addRecentContact(call.<String>argument("app"), call.<String>argument("session"), call.<String>argument("name"));
            result.success(null);
        } else if (method.equals("getLocalSessionMessage")) {
            result.success(ClClientConnector.getInstance().getLocalSessionMessage(call.<String>argument("session"), (Integer) call.argument("listWidth")));
        } else if (method.equals("setLocalSessionAllReaded")) {
            ClClientConnector.getInstance().setLocalSessionAllReaded(call.<String>argument("session"));
            result.success(null);
        } else if (method.equals("removeLocalSession")) {
            ClClientConnector.getInstance().removeLocalSession(call.<String>argument("session"));
            result.success(null);
        } else if (method.equals("removeLocalSessionMessage")) {
            ClClientConnector.getInstance().removeLocalSessionMessage(call.<String>argument("messageId"));
            result.success(null);
        } else if (method.equals("scaleJpegFile")) {
            // The four scale calls cast the numeric arguments to Integer and pass width, height,
            // maxWidth, maxHeight and crop in that order; the two non-Base64 forms also pass
            // destFile.
            result.success(ClClientConnector.getInstance().scaleJpegFile(call.<String>argument("filepath"), (Integer) call.argument("width"), (Integer) call.argument("height"),
                    (Integer) call.argument("maxWidth"), (Integer) call.argument("maxHeight"), (Integer) call.argument("crop"), call.<String>argument("destFile")));
        } else if (method.equals("scaleJpegFileToBase64")) {
            result.success(ClClientConnector.getInstance().scaleJpegFileToBase64(call.<String>argument("filepath"), (Integer) call.argument("width"), (Integer) call.argument("height"),
                    (Integer) call.argument("maxWidth"), (Integer) call.argument("maxHeight"), (Integer) call.argument("crop")));
        } else if (method.equals("scaleJpegData")) {
            result.success(ClClientConnector.getInstance().scaleJpegData(call.<byte[]>argument("buffer"), (Integer) call.argument("width"), (Integer) call.argument("height"),
                    (Integer) call.argument("maxWidth"), (Integer) call.argument("maxHeight"), (Integer) call.argument("crop"), call.<String>argument("destFile")));
        } else if (method.equals("scaleJpegDataToBase64")) {
            result.success(ClClientConnector.getInstance().scaleJpegDataToBase64(call.<byte[]>argument("buffer"), (Integer) call.argument("width"), (Integer) call.argument("height"),
                    (Integer) call.argument("maxWidth"), (Integer) call.argument("maxHeight"), (Integer) call.argument("crop")));
        } else if (method.equals("sendRemoteRequest")) {
            // Params stays null when the argument is missing or not valid JSON, because the
            // constructor throws and the exception is dropped; the request is then still sent with
            // null params.
            JSONObject params = null;
            try {
                params = new JSONObject(call.<String>argument("params"));
            } catch (Exception e) {
            }
            // A false return means the connector did not send it, so the error is answered here;
            // on true the answer comes only from the callback, which keeps the result answered
            // once.
            if (!ClClientConnector.getInstance().sendRemoteRequest(call.<String>argument("method"), params, answerWith(result))) {
                result.error("NET-WORK-ERROR", "request not sent", null);
            }
        } else if (method.equals("sendRemotePost")) {
            if (!ClClientConnector.getInstance().sendRemotePost(call.<String>argument("url"), call.<String>argument("body"), answerWith(result))) {
                result.error("NET-WORK-ERROR", "request not sent", null);
            }
        } else {
            // Names not matched above get notImplemented, which Dart sees as a missing-plugin
            // error.
            result.notImplemented();
        }
    }
}
