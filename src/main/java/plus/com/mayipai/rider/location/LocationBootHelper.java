/*
 * Offers static entry points that check location permission on an Activity and then hand each
 * request to LocationTrackingService. boot asks for permission and returns 1 when it is missing,
 * and only starts the service once fine or coarse location is granted. The other methods forward
 * reporting settings, API settings, single or batch reports, stop requests and battery or
 * auto-start requests to the service. getStatus combines the service's running flag with the
 * unreported row count from LocationDatabaseHelper. The class keeps no state of its own.
 */
package plus.com.mayipai.rider.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

/**
 * 位置上报启动助手
 *
 * 提供启动/停止位置追踪服务及相关配置的静态入口
 */
public class LocationBootHelper {

    private static final String TAG = "MAYIPAI_LOC";
    /**
     * Request code passed to requestPermissions. The user's answer comes back to the Activity's
     * onRequestPermissionsResult under this code, and nothing in this class handles it.
     */
    private static final int REQUEST_CODE_LOCATION = 1001;

    // 权限等级常量
    public static final int PERMISSION_NONE = 0;      // 未授权
    public static final int PERMISSION_FOREGROUND = 1;// 仅前台（使用时允许）
    public static final int PERMISSION_ALWAYS = 2;     // 始终允许

    /**
     * 启动位置上报服务
     *
     * @param activity       当前 Activity（需要检查权限）
     * @param minDistance    距离阈值（米）
     * @param maxDistance    最大距离阈值（米）
     * @param maxTime        最大时间阈值（秒）
     * @param reportTime     时间间隔（秒）
     * @param maxSampleTime  最大采样时间（秒）
     * @param maxReportNum   最大上报数量
     * @return int 返回状态码
     *         0 = 成功启动服务
     *         1 = 缺少权限，已弹窗请求（JS 层需监听前台切换后重试）
     *        -1 = activity 为 null
     */
    public static int boot(Activity activity, int minDistance, int maxDistance, int maxTime, int reportTime, int maxSampleTime, int maxReportNum) {
        // Logs the arguments before the null check, so a call with a null activity still leaves
        // its settings in the log.
        Log.d(TAG, "LocationBootHelper.boot() 被调用, dist=" + minDistance + "m, maxDist=" + maxDistance + "m"
                + ", time=" + reportTime + "s, maxTime=" + maxTime + "s"
                + ", maxSampleTime=" + maxSampleTime + "s" + ", maxReportNum=" + maxReportNum);

        // A null activity is reported as -1 and nothing is started, so -1 is the only result that
        // is not about permission.
        if (activity == null) {
            Log.e(TAG, "activity 为 null");
            return -1;
        }

        if (!hasLocationPermission(activity)) {
            Log.d(TAG, "前台定位权限未授予，主动弹窗申请（JS 层需监听前台切换后重试）");
            // requestPermissions only shows the dialog and returns at once. The service is not
            // started on this path, so the caller must call boot again after the user answers.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_LOCATION);
            return 1;
        }

        // 已有权限，启动服务
        LocationTrackingService.start(activity, minDistance, maxDistance, maxTime, reportTime, maxSampleTime, maxReportNum);
        // Reached only when fine or coarse location is already granted.
        return 0;
    }

    /**
     * 更新定位上报配置（activity 为 null 时忽略）
     */
    public static void setConfig(Activity activity, int minDistance, int maxDistance, int maxTime, int reportTime, int maxSampleTime, int maxReportNum) {
        // A null activity drops the new settings without any log or result to show it.
        if (activity == null) return;
        LocationTrackingService.setReportingConfig(minDistance, maxDistance, maxTime, reportTime, maxSampleTime, maxReportNum);
        Log.d(TAG, "LocationBootHelper.setConfig: dist=" + minDistance + "m" + ", maxDist=" + maxDistance + "m"
                + ", time=" + reportTime + "s" + ", maxTime=" + maxTime + "s" + ", maxSampleTime=" + maxSampleTime + "s" + ", maxReportNum=" + maxReportNum);
    }

    /**
     * 设置 API 地址和 token
     *
     * @param activity 未使用
     * @param apiUrl   后台 API 地址
     * @param token    认证 token
     */
    public static void setApiConfig(Activity activity, String apiUrl, String token) {
        // The activity argument is never read, so this method forwards even when activity is null.
        LocationTrackingService.setApiConfig(apiUrl, token);
        Log.d(TAG, "LocationBootHelper.setApiConfig: " + apiUrl);
    }

    /**
     * 查询服务状态
     * @return JSON 字符串: {"running":true/false,"unreportedCount":N}
     */
    public static String getStatus(Context context) {
        boolean running = LocationTrackingService.isServiceRunning(context);
        int unreportedCount = 0;
        // Any database error leaves the count at 0, so a status of 0 unreported rows can also mean
        // the count query failed.
        try {
            LocationDatabaseHelper dbHelper = LocationDatabaseHelper.getInstance(context);
            unreportedCount = dbHelper.countUnreported();
        } catch (Exception e) {
            Log.e(TAG, "查询状态异常: " + e.getMessage());
        }
        // Hand-built JSON is enough here because both values are a boolean and an int that need no
        // escaping. For example, a stopped service with 7 pending rows gives
        // {"running":false,"unreportedCount":7}.
        return "{\"running\":" + running + ",\"unreportedCount\":" + unreportedCount + "}";
    }

    /**
     * 单条即时上报
     */
    public static void reportSingle(Activity activity, double lat, double lng) {
        if (activity == null) return;
        LocationTrackingService.reportSinglePoint(activity, lat, lng);
        Log.d(TAG, "LocationBootHelper.reportSingle: (" + lat + "," + lng + ")");
    }

    /**
     * 批量补传
     * @return 上报条数，activity 为 null 时返回 -1
     */
    public static int reportBatch(Activity activity, int limit) {
        // -1 cannot be confused with a real count, which is never negative.
        if (activity == null) return -1;
        int count = LocationTrackingService.reportBatchPoint(activity, limit);
        Log.d(TAG, "LocationBootHelper.reportBatch: 上报 " + count + " 条");
        return count;
    }

    /**
     * 停止位置上报服务
     *
     * @param activity 当前 Activity
     */
    public static void stop(Activity activity) {
        if (activity == null) return;
        LocationTrackingService.stop(activity);
    }

    /**
     * 请求电池优化白名单豁免
     */
    public static void requestBatteryOptimization(Activity activity) {
        if (activity == null) return;
        LocationTrackingService.requestIgnoringBatteryOptimizations(activity);
    }

    /**
     * 请求厂商自启动权限
     */
    public static void requestAutoStart(Activity activity) {
        if (activity == null) return;
        LocationTrackingService.requestAutoStartPermission(activity);
    }

    /**
     * 检查电池优化状态
     * @return true=已豁免优化，false=未豁免
     */
    public static boolean isBatteryOptimized(Context context) {
        // Returns the service's isIgnoringBatteryOptimizations result as it is, so true means the
        // app is exempt, not that it is being optimized.
        return LocationTrackingService.isIgnoringBatteryOptimizations(context);
    }

    /**
     * 检查是否有前台定位权限
     */
    private static boolean hasLocationPermission(Activity activity) {
        boolean fineLocation = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either grant is enough, so coarse-only permission passes the check and boot starts the
        // service.
        return fineLocation || coarseLocation;
    }

    /**
     * 检测定位权限等级
     *
     * @return 权限等级常量：
     *         PERMISSION_FOREGROUND = 1（仅前台）
     *         PERMISSION_ALWAYS = 2（始终允许）
     *         PERMISSION_NONE = 0（未授权）
     */
    public static int getPermissionLevel(Activity activity) {
        // A null activity gives PERMISSION_NONE rather than an error code, so callers cannot tell
        // it apart from a denial.
        if (activity == null) return PERMISSION_NONE;

        if (!hasLocationPermission(activity)) {
            Log.d(TAG, "getPermissionLevel: 未授权");
            return PERMISSION_NONE;
        }

        // From Android 10 (API 29, Q), background location is a separate permission. Without it, a
        // foreground grant only counts as PERMISSION_FOREGROUND.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int bgPermission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (bgPermission == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "getPermissionLevel: 始终允许");
                return PERMISSION_ALWAYS;
            }
            Log.d(TAG, "getPermissionLevel: 仅前台（使用时允许）");
            return PERMISSION_FOREGROUND;
        }

        // Below API 29 there is no separate background permission, so the foreground grant already
        // checked above is reported as always allowed.
        Log.d(TAG, "getPermissionLevel: 始终允许（Android 9 及以下）");
        return PERMISSION_ALWAYS;
    }
}
