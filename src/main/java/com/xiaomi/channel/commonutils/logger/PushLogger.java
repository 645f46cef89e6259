/*
 * Static wrappers over android.util.Log: messages at debug level under the MiPush tag or a
 * caller's tag, throwables at error level with a null message printed as "null".
 */
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public class PushLogger {
    private static final String TAG = "MiPush";

    public static void logTagged(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    public static void logThrowable(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
