/*
 * Singleton bridge to the native clconnector client: the native methods send requests and return a
 * request id, and the on* methods take results, connection changes and messages. Ids above zero
 * are kept in _callQueue with the caller's ICallbackFunction. The matching result method runs on
 * the UI thread, calls that function and removes the entry. Connection states and incoming
 * messages go to the Flutter channel when one exists. attachContext must run before any path
 * method or callback, because they use the stored Activity.
 */
package cn.soldevex.edu.client.network;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import cn.soldevex.clink.util.LogUtil;
import cn.soldevex.clink.v3.CLApplication;
import cn.soldevex.clink.v3.CLFlutterPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class ClClientConnector
{
    static
    {
        System.loadLibrary("clconnector");
    }

    /**
     * Called with success false and a null message on disconnect, and with true for HTTP results.
     * For request results, success is true unless the body starts with NET-WORK-ERROR.
     */
    public interface ICallbackFunction
    {
        void onResult(boolean success, String message);
    }

    private static ClClientConnector _instance;
    private static Activity          _activity;

    private        long              _nativeHandle;

    /**
     * Maps a request id to its pending callback; an entry leaves when its result arrives or when
     * state 101 clears the queue.
     */
    private Hashtable<Integer, ICallbackFunction> _callQueue = new Hashtable<Integer, ICallbackFunction>();

    /**
     * Empty until setCurrentUserStorePath runs, so the capture paths depend on that call.
     */
    private String  userPath    = "";
    private boolean isInit      = false;
    private boolean _isConnected = false;

    /**
     * Runs native init once, when getInstance first creates the singleton.
     */
    private ClClientConnector()
    {
        init();
    }

    public native void resetUserContext();

    public native void initUserContext(String userPath, String app, String token);

    private native void init();

    public native void close();

    public native void autoReconnect(boolean reconnect);

    public native void tryReconnect();

    public native int sendRequest(String message);

    public native void addRecentContact(String app, String session, String name);

    public native void clearRecentContact();

    public native int sendHttpPost(String url, String body);

    public native boolean scaleJpegFile(String filepath, int width, int height, int maxWidth, int maxHeight, int crop, String destFile);

    public native String scaleJpegFileToBase64(String filepath, int width, int height, int maxWidth, int maxHeight, int crop);

    public native boolean scaleJpegData(byte[] buffer, int width, int height, int maxWidth, int maxHeight, int crop, String destFile);

    public native String scaleJpegDataToBase64(byte[] buffer, int width, int height, int maxWidth, int maxHeight, int crop);

    public native String getLocalSessionList();

    public native String getLocalSessionMessage(String session, int listWidth);

    public native int sendTalkMessage(String toApp, String message);

    public native void setLocalSessionAllReaded(String session);

    public native void removeLocalSession(String session);

    public native void removeLocalSessionMessage(String messageId);

    public native int getRemoteSessionMemberList(String app, String session);

    public native int createPersonalSession(String app, String withApp, String sessionName);

    public native int createGroupSession(String app, String sessionId, String sessionName);

    public native int addGroupSessionMember(String app, String sessionId, String withApp);

    public native int changeGroupSessionName(String app, String sessionId, String sessionName);

    public native String getRecentContactList();
    /**
     * Uses the external cache directory when storage is mounted or not removable, and the internal
     * cache otherwise; the result ends with a separator.
     */
    public String getTempStorePath()
    {
        String path = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
        {
            path = _activity.getExternalCacheDir().getAbsolutePath() + File.separator;
            LogUtil.log("info", "getTempStorePath|ExternalCacheDir=" + path);
        }
        else
        {
            path = _activity.getCacheDir().getAbsolutePath() + File.separator;
            LogUtil.log("info", "getTempStorePath|CacheDir=" + path);
        }
        return path;
    }
    public String getApplicationStorePath()
    {
        return getBasePath() + File.separator;
    }

    public String getCurrentUserStorePath()
    {
        return userPath;
    }

    /**
     * Builds <files dir>/<app>/; for example, app "u1" gives "<files dir>/u1/", and the folder is
     * created if missing. The native user context is set only when a token exists, and it uses
     * CLApplication.app, not the app argument.
     */
    public String setCurrentUserStorePath(String app)
    {
        userPath = getBasePath() + File.separator + app + File.separator;
        File file = new File(userPath);
        if (!file.exists()) file.mkdir();
        if (!CLApplication.token.isEmpty())
        {
            initUserContext(userPath, CLApplication.app, CLApplication.token);
        }
        return userPath;
    }

    private String getBasePath()
    {
        return _activity.getFilesDir().getAbsolutePath();
    }

    /**
     * Stores the Activity statically for every instance; the path methods and UI-thread posting
     * use it.
     */
    public static void attachContext(Activity activity)
    {
        _activity = activity;
    }

    /**
     * Creates the instance on the first call, which also runs native init.
     */
    public static ClClientConnector getInstance()
    {
        if (_instance == null)
        {
            _instance = new ClClientConnector();
        }
        return _instance;
    }

    public void onNotifyCallback(String body)
    {

    }

    public void onRequestStatusCallback(int seq, String body)
    {

    }

    public void onQuit()
    {
        CLApplication.restartApplication();
    }

    /**
     * 106 marks connected; 101 marks disconnected, clears the queue and fails every callback that
     * was pending in it.
     */
    public void onConnectStateChange(int state)
    {
        if (state == 106)
        {
            _isConnected = true;
        }
        else if (state == 101)
        {
            _isConnected = false;
            // The queue is copied and cleared under its lock, and the callbacks then run outside
            // it, so they can start new requests without touching the entries being failed.
            Hashtable<Integer, ICallbackFunction> pending;
            synchronized (_callQueue)
            {
                pending = new Hashtable<Integer, ICallbackFunction>(_callQueue);
                _callQueue.clear();
            }
            for (int reqid : pending.keySet())
            {
                ICallbackFunction function = pending.get(reqid);
                function.onResult(false, null);
            }
        }
        // Every state, not only 106 and 101, is forwarded to Flutter as the raw number.
        if (CLFlutterPlugin.channel != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Map objMap = new HashMap();
                    objMap.put("state", state);
                    CLFlutterPlugin.channel.invokeMethod("onConnectEvent", objMap);
                }
            });
        }
        LogUtil.log("onConnectEvent", String.valueOf(state));
    }

    /**
     * The lookup happens on the UI thread, and an id with no pending callback is ignored. For
     * example, a body starting with "NET-WORK-ERROR" gives success false, and any other body gives
     * true.
     */
    public void onRequestResultCallback(final int reqId, final String body)
    {
        LogUtil.log("onRequestResultCallback", "seq=" + reqId + "==>body=" + body);
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_callQueue.containsKey(reqId))
                {
                    boolean success = !body.startsWith("NET-WORK-ERROR");
                    ICallbackFunction callback = _callQueue.get(reqId);
                    callback.onResult(success, body);
                    _callQueue.remove(reqId);
                }
            }
        });
    }

    /**
     * Unlike request results, HTTP results always report success true.
     */
    public void onHttpCallback(final int reqId, final String body)
    {
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_callQueue.containsKey(reqId))
                {
                    ICallbackFunction callback = _callQueue.get(reqId);
                    callback.onResult(true, body);
                    _callQueue.remove(reqId);
                }
            }
        });
    }

    public void onMessageCallback(final String body)
    {
        if (CLFlutterPlugin.channel != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Map objMap = new HashMap();
                    objMap.put("code", "data");
                    objMap.put("message", body);
                    CLFlutterPlugin.channel.invokeMethod("onMessageReceiveEvent", objMap);
                }
            });
        }
    }

    /**
     * Does nothing until initComplete has run.
     */
    public void reConnect()
    {
        if (isInit) tryReconnect();
    }

    public void initComplete()
    {
        isInit = true;
    }

    /**
     * When already connected, re-sends state 106 to Flutter instead of reconnecting; otherwise
     * runs native init again.
     */
    public void initConnect()
    {
        Log.e("Error", "initConnect=" + _isConnected);
        if (_isConnected)
        {
            if (CLFlutterPlugin.channel != null)
            {
                _activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Map objMap = new HashMap();
                        objMap.put("state", 106);
                        CLFlutterPlugin.channel.invokeMethod("onConnectEvent", objMap);
                    }
                });
            }
        }
        else
        {
            init();
        }
    }

    /**
     * A native id of zero or below means the post was not sent; the callback is then never stored
     * or called.
     */
    public boolean sendRemotePost(String url, String body, ICallbackFunction function)
    {
        int reqId = sendHttpPost(url, body);
        if (reqId > 0)
        {
            _callQueue.put(reqId, function);
            return true;
        }
        return false;
    }

    public boolean sendRemoteRequest(String method, JSONObject params, ICallbackFunction function)
    {
        return sendRemoteRequestInner(method, params, function);
    }

    /**
     * Dispatches on the method name; each branch reads its keys from params and takes the id that
     * the native call returns. Any exception, such as a missing key, is swallowed. An unknown
     * method leaves reqId at 0, so false is returned and the callback is dropped.
     */
    private boolean sendRemoteRequestInner(String method, JSONObject params, ICallbackFunction function)
    {
        int reqId = 0;
        try
        {
            if (method.equals("request"))
            {
                reqId = sendRequest(params.toString());
            }
            if (method.equals("createPersonalSession"))
            {
                reqId = createPersonalSession(params.getString("app"), params.getString("talkto"), params.getString("sessionname"));
            }
            if (method.equals("registerClient"))
            {
                // registerClient gets no id from the native call. Its callback is stored under the
                // fixed id 99 and is called only if a result arrives for 99.
                reqId = 99;
                initUserContext(userPath, params.getString("app"), params.getString("token"));
            }
            // Example: with app and message keys, if the native call returns 7, the callback is
            // stored under 7 and true is returned.
            if (method.equals("sendTalkMessage"))
            {
                reqId = sendTalkMessage(params.getString("app"), params.getString("message"));
            }
            if (method.equals("getSessionMember"))
            {
                reqId = getRemoteSessionMemberList(params.getString("app"), params.getString("session"));
            }
            if (method.equals("createGroupSession"))
            {
                reqId = createGroupSession(params.getString("app"), params.getString("member"), params.getString("sessionname"));
            }
            if (method.equals("changeGroupSessionName"))
            {
                reqId = changeGroupSessionName(params.getString("app"), params.getString("session"), params.getString("name"));
            }
            if (method.equals("addGroupSessionMember"))
            {
                reqId = addGroupSessionMember(params.getString("app"), params.getString("session"), params.getString("member"));
            }
        }
        catch (Exception e)
        {

        }
        if (reqId > 0)
        {
            _callQueue.put(reqId, function);
            return true;
        }
        return false;
    }
}
