/*
 * Runs a foreground service that samples the device position through the fused location client, or
 * through the platform location manager when that client is unavailable or refuses permission,
 * converts each fix with wgs84ToGcj02, drops near-duplicates and stores the rest in a local
 * database before deciding whether to upload. Uploads are form-encoded POSTs of up to
 * sMaxReportNum unreported rows. performBatchReport and reportBatchPoint share the class lock and
 * the sReportingIds claim set, so a row claimed by one upload is skipped by another, whether the
 * upload comes from the serial report thread, a WorkManager worker or an outside caller. A
 * 30-second main-thread Handler re-registers location updates when fixes stop or grow stale, and
 * feeds fresh last-known positions through the same sample path. Settings live in volatile static
 * fields written by start, setReportingConfig and setApiConfig, and are read when each sample,
 * registration or POST happens.
 */
package plus.com.mayipai.rider.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 骑手实时位置追踪前台服务（GMS 融合定位，不可用时回退原生定位）
 * <p>
 * ╔════════════════════════════════════════════════════════════╗
 * ║ 上报策略                                                   ║
 * ║ ① 定位回调驱动：满足距离/时间条件即触发上报               ║
 * ║ ② 轻量 Handler 保活：每 30s 健康检查并用最后已知位置补点  ║
 * ║ 所有采样点先写入数据库，上报成功后标记为已上报             ║
 * ╚════════════════════════════════════════════════════════════╝
 */
public class LocationTrackingService extends Service {

    private static final String TAG = "MAYIPAI_LOC";
    /**
     * Application context captured in onCreate so static code such as buildUserAgent can read
     * package details; it stays null until an instance has been created, and the user agent then
     * reports unknown values.
     */
    private static volatile Context sAppContext;
    private static final String CHANNEL_ID = "mayipai_location_channel";
    /**
     * Shared by startForeground and updateNotification, so each stored sample replaces the ongoing
     * notification instead of adding one; the upload worker uses the next id.
     */
    private static final int NOTIFICATION_ID = 10001;
    /**
     * Unique work name: with the KEEP policies in scheduleAllWorkers, enqueuing under a name that
     * already has unfinished work leaves the existing request in place, so repeated service starts
     * do not pile up workers.
     */
    private static final String PERIODIC_UPLOAD_WORK = "periodic_location_upload";
    private static final String IMMEDIATE_UPLOAD_WORK = "immediate_location_upload";
    /**
     * Name of the daily cleanup work, also enqueued with KEEP.
     */
    private static final String CLEANUP_WORK = "location_cleanup";
    // ─── 去重阈值（硬编码） ─────────────────────────────────────
    private static final float MIN_RECORD_DISTANCE = 3f;
    // 上次写入数据库的经纬度坐标
    private double mLastRecordedLat = 0, mLastRecordedLng = 0;
    // 是否已写入过位置（去重用）
    private boolean mHasRecorded = false;
    // ─── 构造参数（静态变量，可运行时动态修改） ──────────────────
    private static volatile int sReportDistance = 50;        // 触发上报的最小移动距离(米)
    private static volatile int sReportTime = 10;            // 触发上报的最小时间间隔(秒)
    private static volatile int sReportMaxDistance = 100;    // 距批次起点的最大移动距离(米)，达到即上报
    private static volatile int sReportMaxTime = 30;         // 批次最长时间间隔(秒)，达到即强制上报
    /**
     * Read only when updates are registered, so a new value takes effect at the next
     * restartLocationUpdates; 5 gives a 5000 ms request interval.
     */
    private static volatile int sMaxSampleTime = 5;          // 采样间隔(秒)，控制多久采一次位置
    /**
     * Batch size for doDirectReport and the upload worker, and the upper bound to which
     * reportBatchPoint clamps its request.
     */
    private static volatile int sMaxReportNum = 100;         // 单次上报最大条数
    /**
     * Read at each POST, so a change made through setApiConfig applies to the next upload without
     * restarting the service.
     */
    private static volatile String sReportApiUrl = "https://api.example/rider/batchLocation/";  // 批量上报接口地址
    /**
     * Sent URL-encoded as the first form field of every body, and masked as token=*** in the
     * doPost logs.
     */
    private static volatile String sReportToken = "";  // 上报接口鉴权token
    // ─── 服务状态 ────────────────────────────────────────────────
    private static volatile boolean sIsServiceRunning = false;
    // 正在上报中的 DB 记录 id，防止并发上报时同一条记录被重复取出重复上报
    private static final java.util.Set<Long> sReportingIds = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    // 单点上报独立线程池
    private static volatile java.util.concurrent.ExecutorService sSingleReportExecutor;

    /**
     * All output uses one tag, so the service, its workers and the static helpers can be filtered
     * together.
     */
    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    // ─── 核心组件（Service 实例变量） ────────────────────────────
    private FusedLocationProviderClient mFusedClient;
    /**
     * Kept so restartLocationUpdates and onDestroy can unregister the exact callback object that
     * was registered; each registration builds a new one.
     */
    private LocationCallback mLocationCallback;
    /**
     * Set only when the platform fallback registers. It is not cleared afterwards, so later
     * cleanup calls removeUpdates on it even after the fused client has taken over again.
     */
    private LocationListener mNativeLocationListener;
    /**
     * Main-looper handler for the keep-alive loop. Its ticks run on the same thread as the fused
     * callbacks and task listeners, so the sample and batch fields below are read and written from
     * one thread.
     */
    private Handler mKeepAliveHandler;
    private LocationDatabaseHelper mDb;
    /**
     * Partial wake lock created lazily and not reference-counted, so one release frees it however
     * many times it was acquired.
     */
    private PowerManager.WakeLock mWakeLock;
    // ─── 上报触发状态 ────────────────────────────────────────────
    private ExecutorService mReportExecutor;
    /**
     * Time and place of the last upload trigger, set in shouldReport; onReceiveLocation also uses
     * the time for its dedup exemption.
     */
    private long mLastReportedTime;
    private double mLastReportedLat;
    private double mLastReportedLng;
    /**
     * Batch origin; shouldReport resets it together with the last-report fields each time it
     * triggers.
     */
    private long mBatchStartTime;
    private double mBatchStartLat;
    private double mBatchStartLng;
    /**
     * False until the first sample reaches shouldReport; that sample always triggers an upload and
     * seeds both origins.
     */
    private boolean mInitialized;
    /**
     * Per-instance guard, so scheduleAllWorkers runs once per service object even though
     * onStartCommand runs for every start request.
     */
    private final AtomicBoolean mWorkersScheduled = new AtomicBoolean(false);
    // 保活补点上次记录的位置，用于空间去重，防止原地重复补点
    private double mLastKeepAliveLat;
    /**
     * Both keep-alive fields start at 0,0, so the first fill point is measured against that origin
     * and is accepted unless it lies within 10 m of it.
     */
    private double mLastKeepAliveLng;
    // ─── 健康检查：上次收到位置的时间（System.currentTimeMillis） ────
    private volatile long mLastLocationTime = 0L;
    // 最近一次收到的原始位置
    private Location mLastRawLocation = null;
    // 保活常量
    private static final long HEALTH_CHECK_TIMEOUT_MS = 60 * 1000;

    // ═════════════════════════════════════════════════════════════
    //  对外 API — 静态方法
    // ═════════════════════════════════════════════════════════════

    /**
     * 启动前台服务
     *
     * @param ctx           应用上下文
     * @param reportDist    触发上报的最小移动距离(米)
     * @param reportMaxDist 距批次起点的最大移动距离(米)
     * @param reportMaxTime 批次最长时间间隔(秒)
     * @param reportTime    触发上报的最小时间间隔(秒)
     * @param maxSampleTime 采样间隔(秒)，控制多久采一次位置
     * @param maxReportNum  单次上报最大条数
     */
    public static void start(Context ctx, int reportDist, int reportMaxDist, int reportMaxTime, int reportTime,
                             int maxSampleTime, int maxReportNum) {
        // Each setting is clamped to at least 1, so 0 or a negative value becomes 1. The log below
        // prints the caller's raw numbers, so a logged 0 means an effective 1.
        sReportDistance = Math.max(1, reportDist);
        sReportMaxDistance = Math.max(1, reportMaxDist);
        sReportMaxTime = Math.max(1, reportMaxTime);
        sReportTime = Math.max(1, reportTime);
        sMaxSampleTime = Math.max(1, maxSampleTime);
        sMaxReportNum = Math.max(1, maxReportNum);
        Intent i = new Intent(ctx, LocationTrackingService.class);
        // The tracking state is recorded before the start attempt, so it is set even when the
        // start call throws and the broadcast fallback runs.
        LocationRestartReceiver.setTrackingState(ctx, true);
        try {
            // From Android O the service must be started with startForegroundService, which
            // requires onStartCommand to call startForeground promptly; older releases use a plain
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
            log("start: dist=" + reportDist + "m, maxDist=" + reportMaxDist + "m"
                    + ", time=" + reportTime + "s, maxTime=" + reportMaxTime + "s"
                    + ", maxSampleTime=" + maxSampleTime + "s"
                    + ", maxReportNum=" + maxReportNum);
        } catch (Exception e) {
            log("start failed: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            // 降级：通过广播触发重启
            Intent restartIntent = new Intent(ctx, ServiceRestartReceiver.class);
            restartIntent.setAction("mayipai.action.RESTART_LOCATION_SERVICE");
            ctx.sendBroadcast(restartIntent);
        }
    }

    /**
     * 启动前台服务（使用已设置的采样配置）
     */
    public static void start(Context ctx) {
        // Reuses the current static values; they were clamped when set, so the clamps in the main
        // overload leave them unchanged.
        start(ctx, sReportDistance, sReportMaxDistance, sReportMaxTime, sReportTime,
                sMaxSampleTime, sMaxReportNum);
    }

    /**
     * 更新采样/上报配置（服务运行中也可调用）
     */
    public static void setReportingConfig(int reportDist, int reportMaxDist, int reportMaxTime, int reportTime,
                                           int maxSampleTime, int maxReportNum) {
        // Same clamps as start. A new sampling interval reaches the location request only at the
        // next re-registration, while the report thresholds apply from the next sample.
        sReportDistance = Math.max(1, reportDist);
        sReportMaxDistance = Math.max(1, reportMaxDist);
        sReportMaxTime = Math.max(1, reportMaxTime);
        sReportTime = Math.max(1, reportTime);
        sMaxSampleTime = Math.max(1, maxSampleTime);
        sMaxReportNum = Math.max(1, maxReportNum);
        log("采样配置更新: dist=" + reportDist + "m, maxDist=" + reportMaxDist + "m"
                + ", time=" + reportTime + "s, maxTime=" + reportMaxTime + "s"
                + ", maxSampleTime=" + maxSampleTime + "s"
                + ", maxReportNum=" + maxReportNum);
    }

    /**
     * 单点即时上报（绕过采样变量/数据库）
     * <p>
     * 在独立线程中发送 POST 请求，不阻塞调用方。
     * 上报失败仅记录日志，不影响原有上报流程。
     *
     * @param ctx       上下文（为 null 时不上报）
     * @param latitude  纬度
     * @param longitude 经度
     */
    public static void reportSinglePoint(Context ctx, final double latitude, final double longitude) {
        // A coordinate of exactly zero in either axis is treated as no fix and rejected.
        if (ctx == null || latitude == 0 || longitude == 0) {
            log("reportSinglePoint: 参数无效 lat=" + latitude + " lng=" + longitude);
            return;
        }
        // Double-checked lazy creation: the volatile field and the class lock make concurrent
        // first calls build a single executor, whose one daemon thread sends points one after
        // another.
        if (sSingleReportExecutor == null) {
            synchronized (LocationTrackingService.class) {
                if (sSingleReportExecutor == null) {
                    sSingleReportExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "single-report"); t.setDaemon(true); return t;
                    });
                }
            }
        }
        // The task skips the database entirely, so a failed point is logged and lost instead of
        // retried.
        sSingleReportExecutor.submit(() -> doSingleReport(latitude, longitude));
    }

    /**
     * 拉取未上报的数据批量上报；成功则标记为已上报，并返回上报的条数
     *
     * @param ctx      上下文
     * @param pointNum 拉取未上报的数据条数，<= 0 视为 1，上限 sMaxReportNum
     * @return 上报成功的数据条数，0 表示拉不到数据，-1 表示上报失败
     */
    public static int reportBatchPoint(Context ctx, int pointNum) {
        if (ctx == null) return -1;
        // Clamp example with sMaxReportNum 100: pointNum 0 or -5 becomes 1, 40 stays 40, and 500
        // becomes 100.
        int num = Math.min(Math.max(1, pointNum), sMaxReportNum);
        LocationDatabaseHelper db = LocationDatabaseHelper.getInstance(ctx);
        // Read outside the lock, so the count can be stale; it only shortcuts the empty case and
        // feeds the remaining-count log.
        int pending = db.countUnreported();
        if (pending == 0) return 0;

        List<LocationRecord> batch;
        // 取数、过滤与占用标记与 performBatchReport 持同一把类锁，防止同一批记录被两边重复上报
        synchronized (LocationTrackingService.class) {
            // Because performBatchReport is static synchronized on the same class, this selection
            // waits while a performBatchReport call is in its POST. The POST of this method runs
            // after the block, so only the claims keep other uploads off these rows.
            batch = db.queryUnreported(num);
            // 过滤已被其他并发上报占用的记录
            Iterator<LocationRecord> it = batch.iterator();
            while (it.hasNext()) { if (sReportingIds.contains(it.next().id)) it.remove(); }
            // Returning 0 here means every fetched row was already claimed by another upload, not
            // that the table is empty.
            if (batch.isEmpty()) return 0;
            for (LocationRecord r : batch) sReportingIds.add(r.id);
        }
        try {
            String body = buildBatchBody(batch);
            log("JS 批量上报 " + batch.size() + " 条, 剩余待上报 " + (pending - batch.size()) + " 条");
            // doPost turns any exception into -1, so a network failure ends in the same -1 return
            // as an error status.
            int code = doPost(sReportApiUrl, body);
            // Rows stay unreported on failure, and the finally block still drops their claims so a
            // later upload can take them.
            if (code < 200 || code >= 300) return -1;
            List<Long> ids = new ArrayList<>();
            for (LocationRecord r : batch) ids.add(r.id);
            // Rows are marked only after a 2xx reply; if markReported throws, the exception
            // reaches the caller after the finally block releases the claims.
            db.markReported(ids);
            log("JS 批量上报成功 " + batch.size() + " 条 HTTP " + code);
            return batch.size();
        } finally {
            // 释放上报中标记
            for (LocationRecord r : batch) sReportingIds.remove(r.id);
        }
    }

    /**
     * 组装批量上报请求体
     */
    public static String buildBatchBody(List<LocationRecord> points) {
        // Output has the form token=...&points[0][longitude]=...&points[0][latitude]=..., indexed
        // in list order. Six decimals with Locale.US keep a dot as separator on any device locale,
        // so latitude 31.23 becomes 31.230000. The bracketed keys are appended unencoded.
        StringBuilder sb = new StringBuilder();
        appendToken(sb);
        for (int i = 0; i < points.size(); i++) {
            LocationRecord r = points.get(i);
            sb.append("&points[").append(i).append("][longitude]=")
                    .append(String.format(Locale.US, "%.6f", r.longitude));
            sb.append("&points[").append(i).append("][latitude]=")
                    .append(String.format(Locale.US, "%.6f", r.latitude));
        }
        return sb.toString();
    }

    /**
     * 执行单点上报 POST 请求（独立线程调用）
     */
    private static void doSingleReport(double latitude, double longitude) {
        // Runs on the single-report thread; the result is only logged, and nothing is written to
        // or marked in the database.
        String body = buildSingleBatchBody(latitude, longitude);
        log("单点上报(批量格式): (" + latitude + "," + longitude + ")");
        int code = doPost(sReportApiUrl, body);
        if (code < 200 || code >= 300) {
            log("单点上报失败, 丢弃点 (" + latitude + "," + longitude + ")");
        } else {
            log("单点上报成功 HTTP " + code);
        }
    }

    /**
     * 构建单点上报请求体（兼容后端批量接口格式）
     */
    private static String buildSingleBatchBody(double latitude, double longitude) {
        // Same layout as buildBatchBody for a one-element list, so the body carries index 0 only.
        StringBuilder sb = new StringBuilder();
        appendToken(sb);
        sb.append("&points[0][longitude]=").append(String.format(Locale.US, "%.6f", longitude));
        sb.append("&points[0][latitude]=").append(String.format(Locale.US, "%.6f", latitude));
        return sb.toString();
    }

    private static void appendToken(StringBuilder sb) {
        try {
            // Every Java platform must support UTF-8, so the catch branch that appends the raw
            // token is not expected to run.
            sb.append("token=").append(URLEncoder.encode(sReportToken, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append("token=").append(sReportToken);
        }
    }

    /**
     * 设置上报接口地址（可在服务运行中动态修改）
     *
     * @param url   上报接口地址，必须以 http:// 或 https:// 开头
     * @param token 接口鉴权 token（传空不修改）
     */
    public static void setApiConfig(String url, String token) {
        // A null or empty url keeps the current address, while the token can still change below.
        if (url != null && !url.isEmpty()) {
            String lower = url.toLowerCase();
            if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
                log("WARN: API 地址协议不合法，需 http:// 或 https://: " + url);
                // Rejecting the url returns before the token branch, so a token passed together
                // with a rejected url is not applied either.
                return;
            }
            if (lower.startsWith("http://")) {
                log("WARN: 使用 HTTP 明文协议，仅建议测试环境使用: " + url);
            }
            sReportApiUrl = url;
        }
        // A null or empty token keeps the previous one, so this method cannot clear it.
        if (token != null && !token.isEmpty()) {
            sReportToken = token;
        }
        log("API 配置更新: " + sReportApiUrl);
    }

    /** 停止前台服务 */
    public static void stop(Context ctx) {
        Intent i = new Intent(ctx, LocationTrackingService.class);
        // The state is cleared before stopService, as the notification stop action does, so later
        // restart paths see tracking as off.
        LocationRestartReceiver.setTrackingState(ctx, false);
        ctx.stopService(i);
    }

    // ═════════════════════════════════════════════════════════════
    //  Service 生命周期
    // ═════════════════════════════════════════════════════════════

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service object before any onStartCommand, so these components
        // exist when start requests arrive.
        mFusedClient = LocationServices.getFusedLocationProviderClient(this);
        mDb = LocationDatabaseHelper.getInstance(this);
        // One daemon thread per service instance runs real-time uploads in submission order, off
        // the main thread where samples arrive.
        mReportExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "location-report");
            t.setDaemon(true);
            return t;
        });
        // Published for static callers such as buildUserAgent, which also run on report and worker
        // threads.
        sAppContext = getApplicationContext();
        // On Android O and later the channel must exist before startForeground posts to it, so it
        // is created here, ahead of onStartCommand.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 处理用户点击通知栏"停止追踪"按钮
        if (intent != null && "ACTION_STOP_TRACKING".equals(intent.getAction())) {
            log("用户点击通知栏停止追踪");
            // 骑手状态置为 OFF，开机/解锁与重启广播不再恢复服务
            LocationRestartReceiver.setTrackingState(this, false);
            // Removes the ongoing notification before stopSelf, and START_NOT_STICKY below keeps
            // the system from recreating the service for this request.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // ★ 先显示前台服务通知
        try {
            // On Android Q and later the location foreground type is passed. If that call throws,
            // the catch retries without a type, and a second failure stops the service without a
            // sticky restart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            log("前台服务通知已显示, sdk=" + Build.VERSION.SDK_INT
                    + ", GMS=" + isGmsAvailable());
        } catch (Exception e) {
            log("startForeground 异常: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            // 改用无类型重试
            try {
                startForeground(NOTIFICATION_ID, buildNotification());
                log("前台服务通知已显示(无类型), sdk=" + Build.VERSION.SDK_INT);
            } catch (Exception e2) {
                log("startForeground 二次异常: " + e2.getMessage());
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // ★ 通知显示后再执行耗时操作，用 try-catch 兜底
        try {
            // Permission is checked after startForeground, so the foreground requirement is met
            // even when the service stops at once.
            if (!checkLocationPermission()) {
                log("ERROR: 权限未授予，停止前台服务");
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            // Set only after the permission check passes; isServiceRunning reports this flag.
            sIsServiceRunning = true;
            if (!isGmsAvailable()) log("GMS 不可用，回退原生定位");
            // 重复启动（再次 start / 粘性重启）时先注销旧的定位回调再注册，避免叠加
            restartLocationUpdates();
            if (mWorkersScheduled.compareAndSet(false, true)) {
                scheduleAllWorkers();
            }
            // 启用 WakeLock（防止 CPU 休眠中断定位）
            acquireWakeLock();
            // 启动健康检查定时器（定位重注册 + 数据过期检测）
            startKeepAliveTimer();
            log("初始化完成");
        } catch (Exception e) {
            // Failures in these setup steps are only logged; the service stays in the foreground
            // and still returns START_STICKY.
            log("onStartCommand 异常: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
        // START_STICKY：被系统杀死后自动重启
        return START_STICKY;
    }

    // ═════════════════════════════════════════════════════════════
    //  定位 — GMS 融合定位
    // ═════════════════════════════════════════════════════════════

    /**
     * 检查前台定位权限；缺少后台定位权限时仅记录警告
     */
    private boolean checkLocationPermission() {
        // Runtime permissions do not exist before Android M, so the check passes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        boolean hasFine = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse permission is enough to continue; a missing background permission
        // on Q and later only produces a warning.
        if (!hasFine && !hasCoarse) {
            log("ERROR: 前台定位权限未授予");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                log("WARN: 后台位置权限未授予，熄屏后定位可能中断（前台使用正常）");
            }
        }
        return true;
    }

    private boolean isGmsAvailable() {
        // Catching Throwable turns errors as well as exceptions into a false result, which sends
        // restartLocationUpdates to the platform fallback.
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            return false;
        }
    }

    // ─── GMS 融合定位 ─────────────────────────────────────────────

    private void startFusedLocationUpdates() {
        // Milliseconds from seconds: sMaxSampleTime 5 gives 5000 ms, used as both the desired and
        // the minimum interval, so fixes arrive no faster than one per sample period.
        long intervalMs = (long) sMaxSampleTime * 1000L;
        // A minimum update distance of 0 makes the client deliver fixes regardless of movement,
        // leaving all distance filtering to onReceiveLocation.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                .setMinUpdateIntervalMillis(intervalMs)
                .setWaitForAccurateLocation(false)
                .setMinUpdateDistanceMeters(0)
                .build();
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // Only the newest location of each result is processed; earlier ones in a batched
                // result are dropped.
                if (!result.getLocations().isEmpty()) {
                    onReceiveLocation(result.getLastLocation());
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                if (!availability.isLocationAvailable()) {
                    log("GMS 位置信号不可用");
                }
            }
        };
        try {
            // Registered on the main looper, so onReceiveLocation runs on the main thread
            // alongside the keep-alive Handler.
            mFusedClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper());
            // 立即请求一次最后已知位置作为种子（通过监听器异步获取）
            mFusedClient.getLastLocation().addOnSuccessListener(loc -> {
                // The seed may be an old cached fix; it is handled like any sample, and on the
                // first call it seeds shouldReport and triggers an upload.
                if (loc != null) onReceiveLocation(loc);
            });
            log("GMS 融合定位已启动, sampleInterval=" + sMaxSampleTime + "s"
                    + ", reportInterval=" + sReportTime + "s, distance=" + sReportDistance + "m");
        } catch (SecurityException e) {
            // Only a SecurityException switches to the platform fallback; any other exception is
            // only logged.
            log("GMS 定位权限异常: " + e.getMessage());
            // ★ 回退到原生 LocationManager 定位
            startNativeLocationUpdates();
        } catch (Exception e) {
            log("GMS 定位异常: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    /**
     * 原生 LocationManager 定位（GMS 不可用/权限异常时回退方案）
     * 得到的位置走与 GMS 相同的 WGS84→GCJ-02 转换逻辑。
     */
    private void startNativeLocationUpdates() {
        // Returns without registering when the manager is missing or both providers are off; the
        // keep-alive loop can still feed last-known fixes.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            log("GPS 和网络定位都不可用");
            return;
        }
        // The status callbacks are empty overrides; only onLocationChanged feeds samples.
        mNativeLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onReceiveLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            long intervalMs = (long) sMaxSampleTime * 1000L;
            // Both providers feed the same listener at the sample interval with distance 0, so
            // with both enabled two fixes can arrive per period, and the 3 m dedup in
            // onReceiveLocation thins them.
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        intervalMs, 0, mNativeLocationListener);
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        intervalMs, 0, mNativeLocationListener);
            }
            // 获取最后已知位置（取较新的一个）作为种子
            Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Picks the newer last-known fix and prefers network on equal times: GPS at time 1000
            // and network at 2000 selects network, GPS alone selects GPS, and both null gives
            // null.
            Location lastLoc = (lastGps == null || lastNet != null && lastGps.getTime() <= lastNet.getTime())
                    ? lastNet : lastGps;
            if (lastLoc != null) onReceiveLocation(lastLoc);
            log("原生定位已启动, sampleInterval=" + sMaxSampleTime + "s"
                    + ", reportInterval=" + sReportTime + "s, distance=" + sReportDistance + "m");
        } catch (SecurityException e) {
            log("原生定位权限异常: " + e.getMessage());
        } catch (Exception e) {
            log("原生定位异常: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    // ─── 位置回调 ─────────────────────────────────────────────────

    /** 处理新位置：坐标转换、去重、写入数据库并判断是否上报 */
    private void onReceiveLocation(Location wgsLoc) {
        if (wgsLoc == null) return;
        // Arrival time is recorded before dedup, so a stationary device whose samples are skipped
        // still counts as alive for the health check.
        mLastLocationTime = System.currentTimeMillis();
        // The raw fix is kept for the keep-alive staleness check, which compares the fix's own
        // timestamp, not its arrival time.
        mLastRawLocation = wgsLoc;
        double wgsLat = wgsLoc.getLatitude(), wgsLng = wgsLoc.getLongitude();
        log("采样点: (" + wgsLat + "," + wgsLng + ") provider=" + wgsLoc.getProvider()
                + " time=" + wgsLoc.getTime());
        // ★ 统一转换为 GCJ-02 写入数据库
        // 坐标为 0 时保持原样（中国区域外的转换由 wgs84ToGcj02 保持原样）
        double lat, lng;
        if (wgsLat != 0 && wgsLng != 0) {
            double[] gcj = wgs84ToGcj02(wgsLat, wgsLng);
            lat = gcj[0];
            lng = gcj[1];
        } else {
            lat = wgsLat;
            lng = wgsLng;
        }

        // ① 去重：距上次记录不足 3 米时，仅当距上次上报 >= sReportMaxTime 才写入
        if (mHasRecorded) {
            // Dedup example with sReportMaxTime 30: a sample 1.5 m from the last stored one is
            // skipped if the last upload trigger was 20 s ago, but stored with the same
            // coordinates if it was 35 s ago.
            float[] res = new float[1];
            Location.distanceBetween(mLastRecordedLat, mLastRecordedLng, lat, lng, res);
            boolean closeToLast = res[0] < MIN_RECORD_DISTANCE;
            boolean maxTimeElapsed = mLastReportedTime > 0 && (System.currentTimeMillis() - mLastReportedTime >= sReportMaxTime * 1000L);
            if (closeToLast && !maxTimeElapsed) {
                log("去重跳过: 距离上次记录仅 " + String.format(Locale.US, "%.1f", res[0]) + "m");
                return;
            } else if (closeToLast && maxTimeElapsed) {
                log("去重豁免: 距离 < 3m 但距今 " + sReportMaxTime + "s 未上报, 强制写入相同坐标");
            }
        }
        // The reference point moves only when a sample is stored, so each new fix is compared with
        // the last stored one, not with the last received one.
        mLastRecordedLat = lat;
        mLastRecordedLng = lng;
        mHasRecorded = true;
        // The record holds the converted coordinates together with the raw fix's accuracy,
        // bearing, speed, time and provider.
        LocationRecord rec = new LocationRecord(lat, lng, wgsLoc.getAccuracy(),
                wgsLoc.getBearing(), wgsLoc.getSpeed(), wgsLoc.getTime(),
                wgsLoc.getProvider());

        // 确保 WakeLock 已创建，写 DB 后继续持有（服务运行期间不释放，销毁时释放）
        acquireWakeLockOnce();
        try {
            // An insert failure is only logged; the report check below still runs and may upload
            // rows stored earlier.
            mDb.insert(rec);
        } catch (Exception e) {
            log("DB 写入异常: " + e.getMessage());
        } finally {
            // Re-acquiring in finally keeps the lock held after the write, even if its 10-minute
            // timeout lapsed since the last acquire.
            acquireWakeLockIfNeeded();
        }

        // 刷新常驻通知
        updateNotification();

        // ② 上报触发判断（满足任意一条即上报，见 shouldReport()）
        if (shouldReport(lat, lng)) {
            log("满足上报条件, 提交串行队列");
            // The upload is queued on the serial report thread, so the main thread does not wait
            // on the network here; doDirectReport reads sMaxReportNum when it runs.
            mReportExecutor.submit(this::doDirectReport);
        }
    }

    /**
     * 判断是否触发上报 — 满足条件即重置上报起点与批次起点
     * <p>
     * 四条上报条件（任意满足即触发）：
     *  A. 距上次上报位置 >= sReportDistance
     *  B. 距上次上报时间 >= sReportTime
     *  C. 距批次起点位置 >= sReportMaxDistance
     *  D. 距批次起点时间 >= sReportMaxTime
     */
    private boolean shouldReport(double lat, double lng) {
        long now = System.currentTimeMillis();

        // 首次定位 —— 立即上报
        if (!mInitialized) {
            mLastReportedLat = lat;
            mLastReportedLng = lng;
            mLastReportedTime = now;
            mBatchStartLat = lat;
            mBatchStartLng = lng;
            mBatchStartTime = now;
            mInitialized = true;
            log("首次定位, 初始化批次 + 触发上报");
            return true;
        }

        // 条件A：移动距离达标
        float distFromLastReport[] = new float[1];
        // Condition A measures straight-line distance in metres between the last trigger point and
        // this sample, both in converted coordinates.
        Location.distanceBetween(mLastReportedLat, mLastReportedLng,
                lat, lng, distFromLastReport);

        // 条件B：时间达标
        boolean timeOk = (now - mLastReportedTime) / 1000L >= sReportTime;

        // 条件C：距批次起点的移动距离达标
        float distFromBatchStart[] = new float[1];
        Location.distanceBetween(mBatchStartLat, mBatchStartLng,
                lat, lng, distFromBatchStart);

        // 条件D：从批次起点 >= sReportMaxTime
        boolean maxTimeExceeded = (now - mBatchStartTime) / 1000L >= sReportMaxTime;

        // Elapsed times are truncated to whole seconds, so 9,999 ms counts as 9 and misses
        // sReportTime 10. With the defaults 50 m, 10 s, 100 m and 30 s after a trigger at time 0:
        // a fix 20 m away at 8 s reports nothing, a fix 60 m away at 8 s meets A, and any fix at
        // 10 s meets B.
        boolean shouldReport = (distFromLastReport[0] >= sReportDistance)
                || (timeOk)
                || (distFromBatchStart[0] >= sReportMaxDistance)
                || maxTimeExceeded;

        if (shouldReport) {
            // 触发上报后重置起点
            mLastReportedLat = lat;
            mLastReportedLng = lng;
            mLastReportedTime = now;
            mBatchStartLat = lat;
            mBatchStartLng = lng;
            mBatchStartTime = now;
        }
        // A false result leaves the stored row unreported until a later trigger or a worker picks
        // it up.
        return shouldReport;
    }

    // ─── 直接上报 ────────────────────────────────────────────────

    /** 触发上报时调用：取未上报数据批量提交 */
    private void doDirectReport() {
        // Runs on mReportExecutor; the boolean result is ignored, and failed rows wait for later
        // triggers and the workers.
        performBatchReport(this, sMaxReportNum, "实时");
    }

    // ─── 批量上报（统一入口，保证顺序+锁） ────────────────────────

    /**
     * 从 DB 取出指定条数并上报
     * 供 WorkManager Worker 与实时逻辑共用。
     *
     * @param ctx      上下文
     * @param maxCount 最多取出条数
     * @param source   来源标记（实时 / Worker），用于日志
     * @return true=上报成功或 DB 为空；false=无可上报记录或上报失败，数据留在 DB
     */
    private static synchronized boolean performBatchReport(Context ctx, int maxCount, String source) {
        // Because the method is static synchronized, the whole call, including doPost with its 8 s
        // connect and 8 s read timeouts, holds the class monitor, so real-time and worker uploads
        // in this process run one at a time.
        List<LocationRecord> batch = null;
        try {
            LocationDatabaseHelper db = LocationDatabaseHelper.getInstance(ctx);
            int pending = db.countUnreported();
            // An empty table counts as success, so the upload worker does not schedule a retry.
            if (pending == 0) return true;

            batch = db.queryUnreported(maxCount);
            // An empty fetch while the count was positive, or a batch fully claimed elsewhere,
            // returns false, which the worker turns into a retry.
            if (batch.isEmpty()) return false;

            // 过滤已被其他并发上报占用的记录
            int originalSize = batch.size();
            Iterator<LocationRecord> it = batch.iterator();
            while (it.hasNext()) { if (sReportingIds.contains(it.next().id)) it.remove(); }
            if (batch.isEmpty()) return false;
            // 加占用标记（finally 中释放）
            for (LocationRecord r : batch) sReportingIds.add(r.id);

            String msg = source + "上报 " + batch.size() + " 条";
            if (originalSize > batch.size())
                msg += "（过滤并发占用 " + (originalSize - batch.size()) + " 条）";
            // Remaining count example: 130 pending with 100 in this batch logs 30 remaining.
            msg += ", 剩余待上报 " + (pending - batch.size()) + " 条";
            log(msg + ", ids=" + ids(batch));

            String body = buildBatchBody(batch);
            int code = doPost(sReportApiUrl, body);

            // Only a 2xx status marks rows; the -1 that doPost returns for exceptions lands in the
            // failure branch.
            if (code >= 200 && code < 300) {
                List<Long> ids = new ArrayList<>();
                for (LocationRecord r : batch) ids.add(r.id);
                db.markReported(ids);
                log(source + "上报成功 HTTP " + code + ", 共 " + batch.size() + " 条");
                return true;
            } else {
                log(source + "上报失败 HTTP " + code + ", " + batch.size() + " 条暂存 DB 等下次补报");
                return false;
            }
        } catch (Exception e) {
            // Exceptions from the database calls or from building the body are logged and treated
            // as failures, and the rows stay unreported.
            log(source + "上报异常: " + e.getMessage() + ", 暂存 DB 等下次补报");
            return false;
        } finally {
            // 释放上报占用标记（正常完成 / 异常 / 提前 return 都会走到这里）
            if (batch != null) for (LocationRecord r : batch) sReportingIds.remove(r.id);
        }
    }

    /** 生成 ID 列表摘要（用于日志，最多展示 5 个） */
    private static String ids(List<LocationRecord> batch) {
        // Example: ids 1 through 7 produce 1,2,3,4,5..., while three ids produce 1,2,3 without an
        // ellipsis.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(batch.size(), 5); i++) {
            if (i > 0) sb.append(",");
            sb.append(batch.get(i).id);
        }
        if (batch.size() > 5) sb.append("...");
        return sb.toString();
    }

    /**
     * HTTP POST 上报 + 详细日志
     *
     * @return HTTP 响应码，-1 表示请求异常
     */
    private static int doPost(String apiUrl, String body) {
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws here and the catch reports it as -1.
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Each timeout is 8000 ms, so one call can block for roughly 16 s before failing; when
            // called from performBatchReport the class lock is held all that time.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            // Form encoding matches the bodies from buildBatchBody and buildSingleBatchBody.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", buildUserAgent());

            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            conn.getOutputStream().write(payload);
            conn.getOutputStream().flush();

            // getResponseCode completes the request and waits for the reply status.
            int code = conn.getResponseCode();
            String res = "";
            // Success replies come from the input stream and others from the error stream, which
            // can be null when there is no body.
            InputStream input = (code >= 200 && code < 300) ? conn.getInputStream()
                    : conn.getErrorStream();
            if (input != null) {
                try {
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    // At most 8192 bytes are kept for the log, and the chunk that would push the
                    // total past the limit is discarded. A 9000-byte reply read in full 1024-byte
                    // chunks logs exactly 8192 bytes.
                    int len, total = 0, maxLen = 8192;
                    while ((len = input.read(buf)) != -1) {
                        total += len;
                        if (total > maxLen) break;
                        baos.write(buf, 0, len);
                    }
                    // Read or decode errors are swallowed and leave res empty; reading the body
                    // never changes the returned code.
                    res = baos.toString("UTF-8");
                } catch (Exception ignored) {
                } finally {
                    try { input.close(); } catch (Exception ignored) {}
                }
            }

            // 上报日志：参数（token 已脱敏） + 响应
            log("POST " + apiUrl
                    + " | 参数: " + body.replaceAll("token=[^&]*", "token=***")
                    + " | 响应: HTTP " + code + " " + res);

            return code;
        } catch (Exception e) {
            // Failure logs use the same masking: the regex replaces everything after token= up to
            // the next ampersand, so token=abc&points... is logged as token=***&points....
            log("POST " + apiUrl
                    + " | 参数: " + body.replaceAll("token=[^&]*", "token=***")
                    + " | 异常: " + e.getMessage());
            return -1;
        } finally {
            // disconnect runs on every path, including after a successful read.
            if (conn != null) conn.disconnect();
        }
    }

    // ─── WGS84→GCJ-02 ────────────────────────────────────────────

    /** 中国区域外返回原始 WGS84 坐标 */
    static double[] wgs84ToGcj02(double wgsLat, double wgsLng) {
        // Inputs outside this fixed longitude and latitude box come back unchanged in a new array;
        // longitude 140 exceeds 137.8347 and is passed through.
        if (wgsLng < 72.004 || wgsLng > 137.8347
                || wgsLat < 0.8293 || wgsLat > 55.8271) {
            return new double[]{wgsLat, wgsLng};
        }
        // Offsets are computed from positions relative to longitude 105 and latitude 35, then
        // scaled to degrees by factors that depend on the input latitude. The result adds them to
        // the input, with latitude at index 0 and longitude at index 1.
        double x = wgsLng - 105.0, y = wgsLat - 35.0;
        double dLat = transformLat(x, y), dLng = transformLng(x, y);
        double radLat = wgsLat / 180.0 * Math.PI,
               magic = 1 - 0.00669342162296594323 * Math.sin(radLat) * Math.sin(radLat),
               sq = Math.sqrt(magic);
        dLat = dLat * 180.0 / (6335552.717000426 / (magic * sq) * Math.PI);
        dLng = dLng * 180.0 / (6378245.0 / sq * Math.cos(radLat) * Math.PI);
        return new double[]{wgsLat + dLat, wgsLng + dLng};
    }

    /**
     * Latitude offset series: a polynomial in x and y plus sine terms; the square root of the
     * absolute value keeps negative x, west of longitude 105, valid.
     */
    private static double transformLat(double x, double y) {
        return -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x))
                + (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3
                + (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3
                + (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
    }

    /**
     * Longitude counterpart with the same structure, fed the same x and y.
     */
    private static double transformLng(double x, double y) {
        return 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y
                + 0.1 * Math.sqrt(Math.abs(x))
                + (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3
                + (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3
                + (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
    }

    // ═════════════════════════════════════════════════════════════
    //  保活 — 轻量 Handler 补点
    // ═════════════════════════════════════════════════════════════

    /** 每 30 秒执行健康检查（必要时重新注册定位），并用最后已知位置补点 */
    private void startKeepAliveTimer() {
        // 重复启动时先移除旧的定时器，避免叠加
        if (mKeepAliveHandler != null) mKeepAliveHandler.removeCallbacksAndMessages(null);
        // Recreated on each start after the old handler's callbacks are cleared, so only one loop
        // chain stays pending per service.
        mKeepAliveHandler = new Handler(Looper.getMainLooper());
        final Runnable keepAlive = new Runnable() {
            @Override
            public void run() {
                // A missing permission returns before the repost at the end, which ends the loop
                // until startKeepAliveTimer runs again.
                if (!checkLocationPermission()) return;
                try {
                    // 维持 WakeLock
                    acquireWakeLockIfNeeded();

                    // 检查是否收到过位置（数据保活）
                    long now = System.currentTimeMillis();
                    long elapsed = now - mLastLocationTime;
                    // No restart happens before the first fix, while mLastLocationTime is 0. After
                    // that, more than 60 s without any sample, dedup-skipped ones included,
                    // re-registers updates.
                    if (mLastLocationTime > 0 && elapsed > HEALTH_CHECK_TIMEOUT_MS) {
                        log("健康检查: " + (elapsed / 1000) + "s 未收到位置, 重新注册定位");
                        restartLocationUpdates();
                    }

                    // ★ 检查最近位置的新鲜度（仅当已收到过位置时）
                    if (mLastRawLocation != null) {
                        long locationAge = System.currentTimeMillis() - mLastRawLocation.getTime();
                        // This check uses the fix's own timestamp, so an old cached seed or fill
                        // point can also cause a re-registration.
                        if (locationAge > 120_000) { // 位置时间戳超过 2 分钟
                            log("GPS数据过期: 时间戳距今 " + (locationAge / 1000) + "s, 重新注册定位");
                            restartLocationUpdates();
                        }
                    }

                    // ★ 手动补点：用 LocationManager.getLastKnownLocation() 轮询兜底
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (lm != null) {
                        Location gps = null, net = null;
                        try { gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
                        try { net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
                        // Same newer-fix choice as the platform fallback; the next line keeps only
                        // fixes younger than 120 s.
                        Location best = (gps == null || net != null && gps.getTime() <= net.getTime()) ? net : gps;
                        if (best != null && System.currentTimeMillis() - best.getTime() < 120_000) {
                            double bestLat = best.getLatitude(), bestLng = best.getLongitude();
                            float[] moved = new float[1];
                            Location.distanceBetween(mLastKeepAliveLat, mLastKeepAliveLng, bestLat, bestLng, moved);
                            // Spatial dedup on raw coordinates skips a fix within 10 m of the
                            // previous fill point. Accepted points go through onReceiveLocation,
                            // which converts them and applies its own 3 m check against the last
                            // stored sample.
                            if (moved[0] < 10) {
                                // 距离上次补点不足 10 米 → 跳过
                                log("保活补点: 距离上次补点仅 " + String.format("%.1f", moved[0]) + "m, 跳过");
                            } else {
                                mLastKeepAliveLat = bestLat;
                                mLastKeepAliveLng = bestLng;
                                onReceiveLocation(best);
                            }
                        }
                    }
                } catch (Exception e) {
                    log("保活补点异常: " + e.getMessage());
                }
                // The repost comes after the try block, so the loop survives a tick that throws;
                // ticks are 30 s apart, counted from the end of the previous tick.
                mKeepAliveHandler.postDelayed(this, 30_000);
            }
        };
        // The first tick runs 30 s after the timer starts, not immediately.
        mKeepAliveHandler.postDelayed(keepAlive, 30_000);
    }

    /** 重新注册 GMS / 原生定位更新（启动时与健康检查判定失联后调用） */
    private void restartLocationUpdates() {
        // Both registrations are removed first because each start method builds a new callback
        // object; an old one left registered would keep delivering, and every fix would be
        // processed twice.
        if (mFusedClient != null && mLocationCallback != null) {
            mFusedClient.removeLocationUpdates(mLocationCallback);
        }
        if (mNativeLocationListener != null) {
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) lm.removeUpdates(mNativeLocationListener);
            } catch (Exception ignored) {}
        }
        // Play services availability is checked again on every restart, so the service can move
        // between the fused client and the platform fallback over its lifetime.
        if (isGmsAvailable()) {
            startFusedLocationUpdates();
        } else {
            startNativeLocationUpdates();
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  上报路径
    // ═════════════════════════════════════════════════════════════
    //
    // 路径1 保活补点（startKeepAliveTimer）：30s 定时补点
    // 路径2 实时上报（doDirectReport）：定位回调 / 保活补点触发，串行线程池
    // 路径3 后台兜底（WorkManager Worker）：15 分钟周期 + 一次性任务，补发未上报数据
    //
    // 同步机制：synchronized(performBatchReport) + 串行 ExecutorService

    private void scheduleAllWorkers() {
        // Called once per service instance; the unique names with KEEP leave unfinished work in
        // place, so a restarted service does not reset the periodic schedules.
        WorkManager wm = WorkManager.getInstance(this);

        // 周期性上报（15 分钟间隔）— 路径3 兜底补报
        PeriodicWorkRequest pr = new PeriodicWorkRequest.Builder(
                LocationUploadWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        10000L, TimeUnit.MILLISECONDS)
                .addTag(PERIODIC_UPLOAD_WORK).build();
        // 15 minutes is the smallest interval WorkManager allows for periodic work. Runs wait for
        // a connected network, and a retry result backs off exponentially from 10 s.
        wm.enqueueUniquePeriodicWork(PERIODIC_UPLOAD_WORK,
                ExistingPeriodicWorkPolicy.KEEP, pr);

        // 一次性即时上报（加急；配额不足时按普通任务执行）
        OneTimeWorkRequest ir = new OneTimeWorkRequest.Builder(
                LocationUploadWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(IMMEDIATE_UPLOAD_WORK).build();
        // Expedited work on releases before Android 12 runs in the foreground, which is why the
        // worker supplies getForegroundInfo; without quota it runs as ordinary work. A new request
        // is added only when no unfinished one has this name.
        wm.enqueueUniqueWork(IMMEDIATE_UPLOAD_WORK,
                ExistingWorkPolicy.KEEP, ir);

        // 定期清理已上报数据
        PeriodicWorkRequest cu = new PeriodicWorkRequest.Builder(
                LocationCleanupWorker.class, 1, TimeUnit.DAYS)
                .addTag(CLEANUP_WORK).build();
        // Cleanup has no network constraint and runs once a day.
        wm.enqueueUniquePeriodicWork(CLEANUP_WORK,
                ExistingPeriodicWorkPolicy.KEEP, cu);
    }

    // ═════════════════════════════════════════════════════════════
    //  WorkManager 后台上报
    // ═════════════════════════════════════════════════════════════

    /** 上报 Worker — 兜底路径3，委托 performBatchReport 走统一 DB 补报 */
    public static class LocationUploadWorker extends Worker {
        public LocationUploadWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
            super(ctx, params);
        }

        @NonNull
        @Override
        public ForegroundInfo getForegroundInfo() {
            // Called by WorkManager when the work has to run in the foreground; on O and later it
            // creates its own low-importance channel if it is missing.
            Context ctx = getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel("location_worker") == null) {
                    nm.createNotificationChannel(new NotificationChannel("location_worker", "定位上报",
                            NotificationManager.IMPORTANCE_LOW));
                }
            }
            Notification n = new NotificationCompat.Builder(ctx, "location_worker")
                    .setContentTitle("上报定位数据").setContentText("后台数据上传中…")
                    .setSmallIcon(android.R.drawable.ic_menu_upload).build();
            // 与服务常驻通知使用不同 ID，避免 Worker 结束时把常驻通知一并取消
            return new ForegroundInfo(NOTIFICATION_ID + 1, n);
        }

        @NonNull @Override
        public Result doWork() {
            // Uses the same locked path as real-time uploads; false, including a fully claimed
            // batch, becomes a retry under the request's backoff policy.
            boolean ok = performBatchReport(getApplicationContext(), sMaxReportNum, "Worker");
            return ok ? Result.success() : Result.retry();
        }
    }

    /** 清理 Worker — 每天清理已上报的 DB 记录 */
    public static class LocationCleanupWorker extends Worker {
        public LocationCleanupWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
            super(ctx, params);
        }
        @NonNull @Override
        public Result doWork() {
            // Returns success whenever cleanupReported returns normally.
            LocationDatabaseHelper.getInstance(getApplicationContext()).cleanupReported();
            return Result.success();
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  WakeLock
    // ═════════════════════════════════════════════════════════════

    /** 确保 WakeLock 已创建（引用计数关闭） */
    private void acquireWakeLockOnce() {
        // Creation only; the other helpers do the acquiring.
        if (mWakeLock != null) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // PARTIAL_WAKE_LOCK：屏幕可关闭，CPU 保持运行
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "mayipai:location_wl");
                // Not reference-counted: repeated acquire calls do not stack, and one release
                // frees the lock.
                mWakeLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            log("WakeLock 初始化异常: " + e.getMessage());
        }
    }

    /** 新建 + 持有（10 分钟） */
    private void acquireWakeLock() {
        acquireWakeLockOnce();
        if (mWakeLock != null) {
            // Timed acquire of 600,000 ms; once it lapses the lock is no longer held, and
            // acquireWakeLockIfNeeded takes it again at the next sample or keep-alive tick.
            try { mWakeLock.acquire(10 * 60 * 1000L); }
            catch (Exception e) { log("WakeLock 持锁异常: " + e.getMessage()); }
        }
    }

    /** 已新建但未持有时才重新获取（避免重复 acquire） */
    private void acquireWakeLockIfNeeded() {
        // isHeld turns false after the timeout expires, which lets the 30 s ticks renew the lock.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            try {
                mWakeLock.acquire(10 * 60 * 1000L);
            } catch (Exception e) {
                log("WakeLock 续期异常: " + e.getMessage());
            }
        }
    }

    /** 持有则释放 */
    private void releaseWakeLockIfNeeded() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            try { mWakeLock.release(); }
            catch (Exception ignored) {}
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  前台服务通知
    // ═════════════════════════════════════════════════════════════

    /** 构建前台服务通知（含停止追踪按钮） */
    private Notification buildNotification() {
        // 停止追踪按钮
        Intent stopIntent = new Intent(this, LocationTrackingService.class);
        // onStartCommand checks this action string first, so the button routes back into this
        // service and stops tracking.
        stopIntent.setAction("ACTION_STOP_TRACKING");
        PendingIntent stopPi;
        // FLAG_IMMUTABLE is passed only from Android M. With request code 0 and
        // FLAG_UPDATE_CURRENT, every rebuild reuses and updates the same pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stopPi = PendingIntent.getService(this, 0, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            stopPi = PendingIntent.getService(this, 0, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The same ongoing, low-priority builder serves startForeground and every
        // updateNotification.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("骑手端")
                .setContentText("正在记录您的配送轨迹")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "停止追踪", stopPi)
                .build();
    }

    /** 重新发出常驻通知 */
    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting under NOTIFICATION_ID replaces the foreground notification in place.
            nm.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /** 创建通知通道（Android O+） */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent; creating a channel with an
            // existing id on a later onCreate does not add a second one.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "骑手位置追踪", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("熄屏后持续记录配送轨迹");
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    // ═════════════════════════════════════════════════════════════
    //  销毁与恢复
    // ═════════════════════════════════════════════════════════════

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike stop() and the notification action, destruction does not clear the tracking
        // state, so a destroy started by the system leaves tracking marked on.
        sIsServiceRunning = false;
        if (mKeepAliveHandler != null) mKeepAliveHandler.removeCallbacksAndMessages(null);
        if (mFusedClient != null && mLocationCallback != null)
            mFusedClient.removeLocationUpdates(mLocationCallback);
        if (mNativeLocationListener != null) {
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) lm.removeUpdates(mNativeLocationListener);
            } catch (Exception ignored) {}
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            try { mWakeLock.release(); } catch (Exception ignored) {}
        }
        // shutdownNow interrupts the report thread. Rows of an interrupted upload stay unreported
        // because marking follows a 2xx reply, and performBatchReport's finally releases their
        // claims.
        if (mReportExecutor != null) mReportExecutor.shutdownNow();
        log("Service destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log("Task removed, 尝试重启");
        // Sends the same explicit restart broadcast that start() uses as its fallback.
        Intent restartIntent = new Intent(this, ServiceRestartReceiver.class);
        restartIntent.setAction("mayipai.action.RESTART_LOCATION_SERVICE");
        sendBroadcast(restartIntent);
        super.onTaskRemoved(rootIntent);
    }

    public static boolean isServiceRunning(Context ctx) {
        // The context argument is not used; the flag covers this process only and is true from a
        // passed permission check in onStartCommand until onDestroy.
        return sIsServiceRunning;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ═════════════════════════════════════════════════════════════
    //  User-Agent（区分 App / SDK / 系统 / 机型）
    // ═════════════════════════════════════════════════════════════

    /**
     * 构建 HTTP User-Agent
     * 格式：RiderClient/{versionName} (Android {release}; SDK {sdk}; {model}; {brand}; {packageName})
     */
    private static String buildUserAgent() {
        // If getPackageInfo throws, both values stay unknown, because the package name is assigned
        // after it. Example output: RiderClient/unknown (Android 13; SDK 33; {model}; {brand};
        // unknown).
        String version = "unknown";
        String packageName = "unknown";
        if (sAppContext != null) {
            try { version = sAppContext.getPackageManager()
                    .getPackageInfo(sAppContext.getPackageName(), 0).versionName;
                packageName = sAppContext.getPackageName();
            } catch (Exception ignored) {}
        }
        return "RiderClient/" + version
                + " (Android " + Build.VERSION.RELEASE
                + "; SDK " + Build.VERSION.SDK_INT
                + "; " + Build.MODEL
                + "; " + Build.BRAND
                + "; " + packageName
                + ")";
    }

    // ═════════════════════════════════════════════════════════════
    //  电池优化 + 自启动
    // ═════════════════════════════════════════════════════════════

    /**
     * 检查当前应用是否已在电池优化白名单中
     *
     * @return true=已在白名单，false=未在白名单
     */
    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        // There is no battery optimization allow-list below M, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        }
        return true; // Android 6.0 以下默认不优化
    }

    /**
     * 检查电池优化白名单状态并记录日志，不跳转系统设置页
     *
     * @param ctx 上下文
     */
    public static void requestIgnoringBatteryOptimizations(Context ctx) {
        // Only checks and logs; no settings screen is opened on any release.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
            log("已在电池优化白名单中，无需请求");
            return;
        }
        log("电池优化未授权，已跳过系统设置跳转");
    }

    /**
     * 自启动权限：不跳转系统设置页，仅记录日志，用户需手动到系统设置开启。
     */
    public static void requestAutoStartPermission(Context ctx) {
        // Returns early below M and otherwise only writes a log line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // 静默处理，不跳转系统设置页
        log("自启动权限请求已跳过系统设置跳转");
    }
}
