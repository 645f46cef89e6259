/*
 * Boots the tracking service, feeds fixes through AndroidHost.deliverLocation, and reads the
 * service's log lines, the database and the server to check its rules. reportsAfter counts how
 * many report-condition lines one fix adds, so each setReportingConfig call leaves a single
 * threshold low and tests that one trigger. Other tests cover keeping a row when the post fails,
 * the GCJ-02 shift applied only inside China, the notification's stop action, and the wake lock
 * with single registration. They also cover the keep-alive tick that re-registers listeners and
 * fills in a point after ten metres.
 */
package plus.com.mayipai.rider.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import plus.com.mayipai.rider.host.AndroidHost;

/** 前台服务：上报规则、去重、失败保留、坐标转换、通知停止按钮、保活 */
public class LocationTrackingServiceTest extends LocationTestBase {
    private static final double LAT = 39.9087, LNG = 116.3975;
    /** 纬度方向 1 米 */
    private static final double M = 1 / 111_195.0;

    /**
     * Delivers a fix northMeters north of LAT and returns how many report lines it added, 0 or 1.
     */
    private int reportsAfter(double northMeters) {
        int before = logCount("满足上报条件");
        AndroidHost.deliverLocation(app, LAT + northMeters * M, LNG);
        return logCount("满足上报条件") - before;
    }

    @Test
    public void reportRulesAndThreeMetreDeduplication() throws Exception {
        bootAndStart();
        // Only the first threshold is low, at 20. The first fix reports, a 1 m move is skipped as
        // within three metres, 10 m reports nothing, and 25 m triggers the distance rule.
        LocationTrackingService.setReportingConfig(20, 1000, 1000, 1000, 5, 100);
        assertEquals("首次定位", 1, reportsAfter(0));
        assertEquals(0, reportsAfter(1));
        assertEquals("3m 内去重", 1, logCount("去重跳过"));
        assertEquals(0, reportsAfter(10));
        assertEquals("距离", 1, reportsAfter(25));

        // With the second threshold at 20, measured from the report at 25 m, 35 m is only 10 m
        // away and does nothing, while 50 m is 25 m away and reports.
        LocationTrackingService.setReportingConfig(1000, 20, 1000, 1000, 5, 100);
        assertEquals(0, reportsAfter(35));
        assertEquals("批次距离", 1, reportsAfter(50));

        // With the fourth threshold at 1 s, an immediate fix does not report, but one sent after
        // sleeping 1.1 s does.
        LocationTrackingService.setReportingConfig(1000, 1000, 1000, 1, 5, 100);
        assertEquals(0, reportsAfter(60));
        Thread.sleep(1100);
        assertEquals("时间", 1, reportsAfter(70));

        // With the third threshold at 1 s, the repeated 80 m fix is a duplicate position, yet
        // after 1.1 s it is written anyway and the exemption is logged once.
        LocationTrackingService.setReportingConfig(1000, 1000, 1, 1000, 5, 100);
        assertEquals(0, reportsAfter(80));
        Thread.sleep(1100);
        assertEquals("批次时间，同一坐标也写入", 1, reportsAfter(80));
        assertEquals(1, logCount("去重豁免"));
    }

    @Test
    public void failedPostKeepsTheRowUnreported() throws Exception {
        // The server is stopped before boot, so the real-time post fails and the stored row stays
        // unreported.
        server.stop();
        bootAndStart();
        AndroidHost.deliverLocation(app, LAT, LNG);
        waitUntil(() -> logCount("实时上报失败") == 1);
        assertEquals(1, db().countUnreported());
    }

    @Test
    public void gcj02ShiftsOnlyInsideChina() {
        double[] beijing = LocationTrackingService.wgs84ToGcj02(LAT, LNG);
        assertEquals(39.910103, beijing[0], 1e-6);
        assertEquals(116.403744, beijing[1], 1e-6);
        // A point outside China comes back unchanged, compared with zero tolerance.
        assertArrayEquals(new double[]{48.8584, 2.2945}, LocationTrackingService.wgs84ToGcj02(48.8584, 2.2945), 0);
    }

    @Test
    public void notificationStopButtonStopsTheService() {
        ServiceController<LocationTrackingService> service = bootAndStart();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The first notification action's PendingIntent carries the stop intent. Delivering it as
        // a start command stops the service, takes it out of the foreground and sets the rider
        // state to off.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse("骑手状态 OFF，开机/解锁不再恢复", LocationRestartReceiver.isTracking(app));
    }

    @Test
    public void wakeLockStaysHeldAndRepeatedStartsRegisterOnce() throws Exception {
        ServiceController<LocationTrackingService> service = bootAndStart();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        int listeners = shadowOf(lm).getLocationUpdateListeners().size();
        AndroidHost.deliverLocation(app, LAT, LNG);
        // The lock is read by reflection because the test has no other way to see whether it is
        // still held after the database write.
        Field wakeLock = LocationTrackingService.class.getDeclaredField("mWakeLock");
        wakeLock.setAccessible(true);
        assertTrue("写库后仍持有 WakeLock", ((PowerManager.WakeLock) wakeLock.get(service.get())).isHeld());

        // 再次 start / 粘性重启：旧的定位监听与保活定时器不叠加
        service.startCommand(0, 2);
        // An unchanged listener count after the second start shows that the earlier location
        // registration was not doubled.
        assertEquals(listeners, shadowOf(lm).getLocationUpdateListeners().size());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LAT + 30 * M));
        // Runs 30 s of looper time with a 30 m move available as the last known location, and
        // expects no "too close to the last fill-in" line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, logCount("距离上次补点仅"));
    }

    @Test
    public void keepAliveReRegistersWhenSilentAndFillsInAfterTenMetres() throws Exception {
        ServiceController<LocationTrackingService> service = bootAndStart();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AndroidHost.deliverLocation(app, LAT, LNG);
        waitUntil(() -> db().countUnreported() == 0);
        server.stop(); // 之后的点留在库中

        // 60 秒未收到位置，且监听已被系统移除
        Field last = LocationTrackingService.class.getDeclaredField("mLastLocationTime");
        last.setAccessible(true);
        last.setLong(service.get(), System.currentTimeMillis() - 61_000);
        for (LocationListener l : shadowOf(lm).getLocationUpdateListeners()) lm.removeUpdates(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // 最后已知位置仅移动 5 米：不补点；移动 30 米：补点
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LAT + 5 * M));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, logCount("距离上次补点仅"));
        assertEquals(0, db().countUnreported());
        // A 30 m move is filled in, stored converted to GCJ-02, and stays unreported because the
        // server is stopped.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LAT + 30 * M));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(LocationTrackingService.wgs84ToGcj02(LAT + 30 * M, LNG)[0],
                db().queryUnreported(1).get(0).latitude, 1e-9);
    }

    /**
     * A network-provider fix at the given latitude on LNG, stamped with the current time so it
     * counts as fresh.
     */
    private static Location fix(double lat) {
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(LNG);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }
}
