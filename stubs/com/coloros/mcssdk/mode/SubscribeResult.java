/*
 * Stand-in for an alias or tag result of OPPO's push SDK (not served by any registry); the project
 * only names the type in callbacks that are never called here.
 */
package com.coloros.mcssdk.mode;

public class SubscribeResult {
}
