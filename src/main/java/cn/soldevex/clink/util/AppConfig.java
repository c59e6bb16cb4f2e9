/*
 * Reads string values from the app's manifest meta-data, with one public getter per fixed key, all
 * going through getPlaceholders.
 */
package cn.soldevex.clink.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppConfig {
    public static String getAppSign(Activity context){
        return getPlaceholders(context, "cn.soldevex.clink.app.sign");
    }

    public static String getWxAppId(Activity context){
        return getPlaceholders(context, "cn.soldevex.clink.wx.appid");
    }
    public static String getXmAppId(Activity context){
        return getPlaceholders(context,"cn.soldevex.clink.xm.appid");
    }
    public static String getXmAppKey(Activity context){
        return getPlaceholders(context,"cn.soldevex.clink.xm.appkey");
    }

    public static String getOpAppKey(Activity context){
        return getPlaceholders(context,"cn.soldevex.clink.op.appKey");
    }

    public static String getOpAppSecret(Activity context){
        return getPlaceholders(context,"cn.soldevex.clink.op.appSecret");
    }


    /**
     * Returns the meta-data value for key, or '' when the package lookup fails or when the
     * meta-data or the key is absent.
     */
    private static String getPlaceholders(Activity context, String key) {
        String vname = "";
        PackageManager pm;
        ApplicationInfo ai;
        try {
            pm = context.getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing key or missing meta-data gives the empty string.
            vname = ai.metaData == null ? "" : ai.metaData.getString(key, "");
            // Bundle.getString gives the default for non-String values, such as ones the manifest
            // parses as numbers, so a value written with a CL_ prefix stays a string; 'CL_12345'
            // comes back as '12345'.
            if(vname.startsWith("CL_")) vname = vname.substring(3);
        } catch (PackageManager.NameNotFoundException e) {
            return vname;
        }

        return vname;
    }
}
