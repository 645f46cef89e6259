/*
 * Shared Robolectric setup for the location tests. Each test gets a cleared database singleton, a
 * prepared host, no leftover WorkManager jobs and a new RiderBackendServer whose URL and token go
 * into LocationBootHelper. It also gets the default reporting configuration and a started
 * Activity. Subclasses call bootAndStart to grant permission, boot, and take the service
 * controller, which tearDown destroys before stopping the server. waitUntil and logCount let tests
 * observe background work and tagged log lines.
 */
package plus.com.mayipai.rider.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import plus.com.mayipai.rider.backend.RiderBackendServer;
import plus.com.mayipai.rider.host.AndroidHost;

/** 每个测试：新的 App 与数据库、新的后台替代品，JS 层的 Activity */
@RunWith(RobolectricTestRunner.class)
public abstract class LocationTestBase {
    protected Application app;
    protected Activity activity;
    protected RiderBackendServer server;
    private ServiceController<LocationTrackingService> service;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static sInstance field outlives a single test, so the previous instance is closed
        // and the field cleared to keep db() from reusing the last test's database.
        Field db = LocationDatabaseHelper.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        if (db.get(null) != null) ((LocationDatabaseHelper) db.get(null)).close();
        db.set(null, null);
        AndroidHost.prepare(app);
        WorkManager.getInstance(app).cancelAllWork();
        server = new RiderBackendServer();
        // A null activity is accepted for this call, so the server URL and token are in place
        // before any test boots.
        LocationBootHelper.setApiConfig(null, server.url(), "rider-token");
        // These are the same six values bootAndStart passes to boot, so tests begin from one
        // configuration.
        LocationTrackingService.setReportingConfig(50, 100, 30, 10, 5, 100);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDownHost() {
        if (service != null) service.destroy();
        server.stop();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** JS 层 boot，系统随后创建并启动服务 */
    protected ServiceController<LocationTrackingService> bootAndStart() {
        grantLocation();
        if (LocationBootHelper.boot(activity, 50, 100, 30, 10, 5, 100) != 0) throw new AssertionError("boot");
        // Keeps the controller so tearDown can destroy the service even if the test does not.
        return service = AndroidHost.startRequestedService(app);
    }

    protected LocationDatabaseHelper db() {
        return LocationDatabaseHelper.getInstance(app);
    }

    /**
     * Counts lines under the tag MAYIPAI_LOC that contain the fragment. Tests read it before and
     * after an action to get a delta.
     */
    protected static int logCount(String fragment) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MAYIPAI_LOC")) {
            if (item.msg.contains(fragment)) n++;
        }
        return n;
    }

    /** 一边让主线程跑，一边等后台线程（上报、WorkManager）完成 */
    protected static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls up to 400 rounds of 25 ms, about ten seconds, idling the main looper each time so
        // work posted there runs. A final check then fails with a timeout.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!done.call()) throw new AssertionError("timed out");
    }
}
