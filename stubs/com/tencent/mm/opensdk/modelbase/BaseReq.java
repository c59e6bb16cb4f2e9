/*
 * Stand-in for the WeChat OpenSDK (billing and sign-in; the served SDK only talks to the signed
 * WeChat app): a request the app hands to WeChat.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** One of the ConstantsAPI command types. */
    public abstract int getType();
}
