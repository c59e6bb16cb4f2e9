/*
 * Stand-in for the HMS agent's token request callback (Huawei Mobile Services, not served by any
 * registry). The token itself arrives through com.huawei.hmsagent.HuaweiPushRevicer.
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
