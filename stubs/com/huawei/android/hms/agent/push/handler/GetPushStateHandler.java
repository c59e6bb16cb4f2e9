/*
 * Stand-in for the HMS agent's push state request callback (Huawei Mobile Services, not served by
 * any registry). The state itself arrives through com.huawei.hmsagent.HuaweiPushRevicer.
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetPushStateHandler {
    void onResult(int rtnCode);
}
