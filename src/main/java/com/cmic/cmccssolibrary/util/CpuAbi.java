/*
 * Returns the device's preferred ABI name, taking the first SUPPORTED_ABIS entry on API 21 and
 * later and falling back to the older CPU_ABI field otherwise.
 */
package com.cmic.cmccssolibrary.util;

import android.os.Build;
import android.text.TextUtils;

/**
 * 手机CPU类型判断
 */

public class CpuAbi {

    public static String getCpuType() {
        String cpuType = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis;
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                abis = Build.SUPPORTED_ABIS;
                // The first entry is the most preferred ABI, e.g. arm64-v8a ahead of armeabi-v7a.
                cpuType = abis[0];
            }
        }
        if (TextUtils.isEmpty(cpuType))
            cpuType = Build.CPU_ABI;
        LogUtil.debug("cpuType", cpuType);
        return cpuType;
    }
}
