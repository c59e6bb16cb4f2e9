/*
 * Stand-in for the HMS agent's update check callback (Huawei Mobile Services, not served by any
 * registry).
 */
package com.huawei.android.hms.agent.common.handler;

public interface CheckUpdateHandler {
    void onResult(int rst);
}
