/*
 * Stand-in for the HMS agent's connect callback (Huawei Mobile Services, not served by any
 * registry).
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    /** rst is 0 when connected. */
    void onConnect(int rst);
}
