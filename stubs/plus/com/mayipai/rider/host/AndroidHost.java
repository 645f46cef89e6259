/*
 * Sets up the process name, WorkManager and a validated network, then starts the requested service
 * and feeds GPS locations.
 */
package plus.com.mayipai.rider.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import plus.com.mayipai.rider.location.LocationTrackingService;

/**
 * 宿主替身：Robolectric 不做、而真机系统与宿主 App 会做的部分。
 * 宿主进程名、WorkManager 初始化（真机由 androidx.startup 完成）、已验证的网络，
 * 按 startForegroundService 的请求创建并启动服务，以及定位芯片送来的位置。
 */
public final class AndroidHost {

    /** 定位芯片的出点时钟：相邻两点相隔 1 分钟，超过服务申请的采样间隔 */
    private static long sFixClockNanos;

    private AndroidHost() {}

    /** 宿主 App 启动：主进程名、WorkManager、可用网络 */
    public static void prepare(Application app) {
        app.getApplicationInfo().processName = app.getPackageName();
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** 系统处理最近一次 startService/startForegroundService：创建并启动定位服务；没有请求时返回 null */
    public static ServiceController<LocationTrackingService> startRequestedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return null;
        // Always builds LocationTrackingService with start id 1, whatever component the intent
        // names; the system starts the named component and gives each start its own id.
        return Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);
    }

    /** GPS 送来一个 WGS84 位置，主线程处理 */
    public static void deliverLocation(Application app, double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(5f);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(sFixClockNanos += TimeUnit.MINUTES.toNanos(1));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
