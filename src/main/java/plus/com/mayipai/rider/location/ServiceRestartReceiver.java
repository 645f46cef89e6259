/*
 * Answers a restart broadcast by starting location tracking again, but only while
 * LocationRestartReceiver reports that tracking is still on. A null intent, a null action or any
 * other action is ignored.
 */
package plus.com.mayipai.rider.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Service 保活重启广播接收器
 *
 * 收到重启广播后，检查骑手是否仍在配送中：
 *    - 若在配送中 → 调用 LocationTrackingService.start() 恢复服务
 *    - 若未配送 → 忽略
 */
public class ServiceRestartReceiver extends BroadcastReceiver {

    private static final String TAG = "MAYIPAI_LOC";

    /**
     * 重启定位服务的广播 Action
     */
    public static final String ACTION_RESTART_SERVICE =
            "mayipai.action.RESTART_LOCATION_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        if (ACTION_RESTART_SERVICE.equals(intent.getAction())) {
            Log.d(TAG, "ServiceRestartReceiver 收到重启请求");

            // 如果骑手仍在配送状态，恢复定位服务
            if (LocationRestartReceiver.isTracking(context)) {
                Log.d(TAG, "骑手仍在配送中, 恢复定位服务");
                LocationTrackingService.start(context);
            } else {
                Log.d(TAG, "骑手已退出配送, 不恢复定位服务");
            }
        }
    }
}
