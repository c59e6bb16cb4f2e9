/*
 * Wraps a login implementation that is loaded at runtime rather than linked in. The constructor
 * asks DynamicLoader for the class, calls its static getInstance(Context) through reflection,
 * casts the result to IAuthnHelper and reads its public static SDK_VERSION field. Every public
 * method then forwards to that delegate. If loading or reflection failed, the delegate stays null:
 * listener-based calls answer at once through notifyLoadError, the rest do nothing, and getTimeOut
 * returns -1. The single instance is built by the first getInstance call, so later contexts are
 * ignored.
 */
package com.cmic.cmccssolibrary.auth;

import android.content.Context;

import com.cmic.cmccssolibrary.dynamic.DynamicLoader;
import com.cmic.cmccssolibrary.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 一键登录接口调用
 */

public class AuthnHelper implements IAuthnHelper {
    /**
     * Created once under the class lock by getInstance and kept for the life of the process.
     */
    private static AuthnHelper instance;
    /**
     * Null whenever loading or reflection failed, which is why every forwarding method tests it
     * before use.
     */
    private IAuthnHelper delegate;
    /**
     * Can be null even when the delegate was set, because the field is read after the delegate is
     * assigned.
     */
    private String sdkVersion;

    private AuthnHelper(Context ctx) {
        if (delegate == null) {
            try {
                // 从动态加载的核心SDK中取得实际实现及其版本号
                DynamicLoader dynamicLoader = new DynamicLoader(ctx);
                // loadClass returns null when preparation failed; getMethod on null then throws,
                // the catch below handles it, and the delegate stays null.
                Class<?> clazz = dynamicLoader.loadClass("com.cmic.sso.sdk.auth.AuthnHelper");

                Method getInstance = clazz.getMethod("getInstance", Context.class);
                // The receiver is null because getInstance is static; a result that does not
                // implement IAuthnHelper throws ClassCastException, which the catch below handles.
                delegate = (IAuthnHelper) getInstance.invoke(null, ctx);

                Field versionField = clazz.getField("SDK_VERSION");

                // If SDK_VERSION is missing, the exception comes after the delegate is assigned,
                // so calls still forward but getCoreSdkVersion returns null.
                sdkVersion = (String) versionField.get(null);
            } catch (Exception e) {
                // Failures are only printed, so a caller never sees an exception and instead gets
                // the null-delegate fallbacks.
                e.printStackTrace();
            }

        }
    }

    public String getCoreSdkVersion() {
        return sdkVersion;
    }

    public static AuthnHelper getInstance(Context cxt) {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from building two helpers.
            synchronized (AuthnHelper.class) {
                if (instance == null) {
                    instance = new AuthnHelper(cxt);
                }
            }
        }
        return instance;
    }

    /**
     * 一键登录,初始化接口
     *
     * @param appId  当前应用appId
     * @param appKey 当前应用appKey
     */
    @Override
    public void init(final String appId, final String appKey) {
        // There is no listener to report to here, so a missing delegate makes initialisation a
        // silent no-op.
        if (delegate != null)
            delegate.init(appId, appKey);
    }

    /**
     * 一键登录,初始化接口
     *
     * @param appId  当前应用appId
     * @param appKey 当前应用appKey
     */
    @Override
    public void init(final String appId, final String appKey, final boolean debug) {
        if (delegate != null)
            delegate.init(appId, appKey, debug);
    }

    /**
     * 获取取号的基本信息，便于开发者区分用户信息来源
     *
     * @param tokenListener
     */
    @Override
    public void getSimInfo(final TokenListener tokenListener) {
        if (delegate != null)
            delegate.getSimInfo(tokenListener);
        else
            notifyLoadError(tokenListener);
    }

    /**
     * 进行联网认证及取号。开发者调用此接口后，可直接拉取运营商授权页面，无再次点击判断
     *
     * @param accessCode
     * @param tokenListener
     */

    @Override
    public void umcLoginPre(int accessCode, TokenListener tokenListener) {
        if (delegate != null)
            delegate.umcLoginPre(accessCode, tokenListener);
        else
            notifyLoadError(tokenListener);
    }

    /**
     * 根据输入信息点运营商授权页面登录
     *
     * @param loginToken
     * @param tokenListener
     */
    @Override
    public void getTokenImp(String loginToken, TokenListener tokenListener) {
        if (delegate != null)
            delegate.getTokenImp(loginToken, tokenListener);
        else
            notifyLoadError(tokenListener);
    }

    /**
     * 本机号码一键校验
     *
     * @param loginToken
     * @param tokenListener
     */
    @Override
    public void sendSMS(String loginToken, TokenListener tokenListener) {
        if (delegate != null)
            delegate.sendSMS(loginToken, tokenListener);
        else
            notifyLoadError(tokenListener);
    }

    /**
     * 本机号码一键校验
     *
     * @param loginToken
     * @param tokenListener
     */
    @Override
    public void getTokenSms(String loginToken, String resultCode, TokenListener tokenListener) {
        if (delegate != null)
            delegate.getTokenSms(loginToken, resultCode, tokenListener);
        else
            notifyLoadError(tokenListener);
    }

    /**
     * 设置SDK是否为开发模式
     *
     * @param debugMode
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        // Local logging follows the flag even when no delegate was loaded.
        LogUtil.setDebug(debugMode);
        if (delegate != null)
            delegate.setDebugMode(debugMode);
    }

    /**
     * 清理缓存
     */
    @Override
    public void clearChache() {
        if (delegate != null)
            delegate.clearChache();
    }

    @Override
    public int getTimeOut() {
        // -1 stands for "no delegate", not for a real timeout value.
        return delegate != null ? delegate.getTimeOut() : -1;
    }

    @Override
    public void setTimeOut(int timeOut) {
        if (delegate != null)
            delegate.setTimeOut(timeOut);
    }

    /**
     * Called synchronously on the caller's thread, so the listener can fire before the calling
     * method returns; a null listener gets nothing.
     */
    private void notifyLoadError(TokenListener listener) {
        if (listener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("des", "动态加载失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The object carries only the "des" key and is delivered even if that put failed.
            listener.onGetTokenComplete(jsonObject);
        }
    }
}
