/*
 * Stand-in for the WeChat OpenSDK (billing and sign-in; the served SDK only talks to the signed
 * WeChat app): the command types of the requests and responses the app uses.
 */
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_PAY_BY_WX = 5;
    public static final int COMMAND_LAUNCH_WX_MINIPROGRAM = 19;

    private ConstantsAPI() {
    }
}
