/*
 * Stand-in for the Alipay SDK's PayTask (billing; the served SDK only talks to the signed Alipay
 * app). There is no Alipay app here: a payment ends unpaid (resultStatus 4000) unless a test has
 * set the status of the next payment.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus;

    public PayTask(Activity activity) {
    }

    /** The resultStatus that the next payV2 answers, once. */
    public static synchronized void setNextResultStatus(String status) {
        nextStatus = status;
    }

    private static synchronized String takeStatus() {
        String status = nextStatus == null ? "4000" : nextStatus;
        nextStatus = null;
        return status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        // Alipay also answers result and memo; here only resultStatus.
        result.put("resultStatus", takeStatus());
        return result;
    }
}
