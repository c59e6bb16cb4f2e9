/*
 * Declares the login operations as an interface so callers depend only on these signatures; the
 * SIM, pre-login and token steps hand their outcome to a TokenListener instead of returning it.
 */
package com.cmic.cmccssolibrary.auth;

/**
 * 一键登录接口，由动态加载的核心SDK实现，AuthnHelper 转发
 */
public interface IAuthnHelper {
    void init(String appId, String appKey);

    void init(String appId, String appKey, boolean debug);

    void getSimInfo(TokenListener tokenListener);

    void umcLoginPre(int accessCode, TokenListener tokenListener);

    void getTokenImp(String loginToken, TokenListener tokenListener);

    void sendSMS(String loginToken, TokenListener tokenListener);

    void getTokenSms(String loginToken, String resultCode, TokenListener tokenListener);

    void setDebugMode(boolean debugMode);

    void clearChache();

    int getTimeOut();

    void setTimeOut(int timeOut);
}
