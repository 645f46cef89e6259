/*
 * Keeps one boolean in private SharedPreferences that records whether location tracking should be
 * on. On boot-completed or user-present broadcasts, it restarts LocationTrackingService only when
 * that flag is true. The flag defaults to false, so nothing restarts until some caller stores true
 * through setTrackingState.
 */
package plus.com.mayipai.rider.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 骑手状态标记 + 广播保活接收器
 *
 * 保活机制：
 * 1) 只存骑手状态（ON=配送中 / OFF=未配送），不存定位配置
 * 2) 监听以下广播：
 *    - android.intent.action.BOOT_COMPLETED  → 设备重启后
 *    - android.intent.action.USER_PRESENT    → 用户解锁屏幕后
 * 3) 如果上次状态为 ON（配送中），自动调用 LocationTrackingService.start() 恢复服务
 */
public class LocationRestartReceiver extends BroadcastReceiver {

    private static final String TAG = "MAYIPAI_LOC";

    private static final String PREFS_NAME = "mayipai_location_prefs";
    private static final String KEY_IS_TRACKING = "is_tracking";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action is ignored, and any other action falls through the switch without effect.
        if (action == null) return;

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_USER_PRESENT:
                restoreTrackingIfNeeded(context);
                break;
        }
    }

    /**
     * 如果当前处于配送状态，启动/重启定位服务
     */
    private void restoreTrackingIfNeeded(Context context) {
        if (isTracking(context)) {
            Log.d(TAG, "设备重启/解锁，恢复定位服务");
            // Only the context is passed because no reporting settings are stored here.
            LocationTrackingService.start(context);
        } else {
            Log.d(TAG, "上次不是配送中，跳过自启");
        }
    }

    /**
     * 读取持久化的 track 状态
     */
    public static boolean isTracking(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns false when nothing has been stored yet.
        return sp.getBoolean(KEY_IS_TRACKING, false);
    }

    /**
     * 持久化 track 状态（骑手 ON/OFF）
     */
    public static void setTrackingState(Context context, boolean isTracking) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_IS_TRACKING, isTracking);
        // apply writes to disk in the background, but the new value is visible to isTracking in
        // this process right away.
        editor.apply();
    }
}
