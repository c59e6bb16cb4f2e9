/*
 * One callback method that receives each login result as a JSONObject.
 */
package com.cmic.cmccssolibrary.auth;

import org.json.JSONObject;

/**
 * 一键登录结果回调
 */
public interface TokenListener {
    void onGetTokenComplete(JSONObject result);
}
