/*
 * Stand-in for the WeChat OpenSDK (billing and sign-in; the served SDK only talks to the signed
 * WeChat app): a response WeChat hands back to the app in the extras of an intent.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    /** Extra holding the command type of the response. */
    public static final String EXTRA_TYPE = "wx_resp_type";
    /** Extra holding the error code; a response without it failed (ERR_COMM). */
    private static final String EXTRA_ERR_CODE = "wx_resp_err_code";

    /**
     * Starts at ERR_COMM here; the OpenSDK field starts at 0.
     */
    public int errCode = ErrCode.ERR_COMM;

    /** One of the ConstantsAPI command types. */
    public abstract int getType();

    /** Writes this response as the extras WeChat would send. */
    public void toBundle(Bundle bundle) {
        bundle.putInt(EXTRA_TYPE, getType());
        bundle.putInt(EXTRA_ERR_CODE, errCode);
    }

    /** Reads the fields of this response from the extras of WeChat's intent. */
    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(EXTRA_ERR_CODE, ErrCode.ERR_COMM);
    }

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
