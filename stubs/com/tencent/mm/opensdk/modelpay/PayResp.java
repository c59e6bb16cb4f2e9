/*
 * Stand-in for the WeChat OpenSDK (billing; the served SDK only talks to the signed WeChat app):
 * the outcome of a WeChat Pay order. Unpaid (ERR_COMM) unless WeChat's intent says otherwise.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
