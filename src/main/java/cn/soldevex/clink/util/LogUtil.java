/*
 * Logging hook whose log method ignores its arguments and does nothing.
 */
package cn.soldevex.clink.util;

public class LogUtil {
    public static void log(String tag, String msg){
    }
}
