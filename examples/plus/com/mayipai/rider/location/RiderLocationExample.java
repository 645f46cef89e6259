/*
 * Runs the rider location flow the way the JS layer would, calling LocationBootHelper from an
 * Activity. Data is reported to a local RiderBackendServer whose URL and token are set first.
 * After boot, the service that boot asked for is started through AndroidHost. GPS positions are
 * then fed in, and the test waits for uploads, reports a batch and a single point, and reads
 * status, permission level and battery optimisation. Finally it sends BOOT_COMPLETED before and
 * after stop, and boots again with the location permission denied. Uploads finish asynchronously,
 * so waitFor pumps the main looper while it polls each condition.
 */
package plus.com.mayipai.rider.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import plus.com.mayipai.rider.backend.RiderBackendServer;
import plus.com.mayipai.rider.host.AndroidHost;

/**
 * 示例：JS 层在 Activity 中调用 LocationBootHelper，上报到本机的后台替代品
 */
@RunWith(RobolectricTestRunner.class)
public class RiderLocationExample {

    /**
     * Tries at most 400 rounds of 25 ms, so about 10 seconds in all. On timeout it returns without
     * an error, and the lines printed after it show whatever state had been reached.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Only the first WorkInfo under the unique name is checked. Any exception while fetching it
     * counts as not finished, so waitFor simply keeps polling.
     */
    private static boolean immediateUploadFinished(WorkManager wm) {
        try {
            List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("immediate_location_upload").get();
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each point is printed as p[0] longitude then p[1] latitude, one line per report received by
     * the backend.
     */
    private static void printPoints(RiderBackendServer server) {
        for (RiderBackendServer.Report r : server.reports()) {
            StringBuilder sb = new StringBuilder("  backend got token=" + r.token + ":");
            for (double[] p : r.points) sb.append(String.format(" (lng %.6f, lat %.6f)", p[0], p[1]));
            System.out.println(sb);
        }
    }

    /**
     * Sends BOOT_COMPLETED straight to LocationRestartReceiver and idles so the receiver runs.
     * getNextStartedService takes the oldest recorded start off the queue, so each call only sees
     * starts that earlier calls have not already taken.
     */
    private static String bootCompleted(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, LocationRestartReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? "service not started" : "service started: " + started.getComponent().getShortClassName();
    }

    @Test
    public void rider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.prepare(app);
        RiderBackendServer server = new RiderBackendServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        LocationBootHelper.setApiConfig(activity, server.url(), "demo-token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.out.println("boot -> " + LocationBootHelper.boot(activity, 50, 100, 30, 10, 5, 100));
        // Boot only asks for the service to start. This turns that request into a created and
        // started LocationTrackingService, or returns null if no start was requested.
        ServiceController<LocationTrackingService> service = AndroidHost.startRequestedService(app);
        // 服务排入的即时补报任务先跑完（此时库中没有待上报的点）
        WorkManager wm = WorkManager.getInstance(app);
        waitFor(() -> immediateUploadFinished(wm));

        // WGS84 定位：起点、向北约 67 米（触发距离上报）、再向北约 6 米（暂存待上报）
        AndroidHost.deliverLocation(app, 39.9087, 116.3975);
        AndroidHost.deliverLocation(app, 39.9093, 116.3975);
        // Waits until both points have reached the backend and none are left unreported in the
        // local database. Only then is the third point sent, so it is the one that stays pending.
        waitFor(() -> server.points().size() == 2
                && LocationDatabaseHelper.getInstance(app).countUnreported() == 0);
        AndroidHost.deliverLocation(app, 39.90935, 116.3975);
        System.out.println("getStatus -> " + LocationBootHelper.getStatus(app));
        printPoints(server);

        // Printing getStatus before and after reportBatch shows how the pending third point is
        // handled by the batch report.
        System.out.println("reportBatch -> " + LocationBootHelper.reportBatch(activity, 10));
        System.out.println("getStatus -> " + LocationBootHelper.getStatus(app));

        LocationBootHelper.reportSingle(activity, 39.915, 116.404);
        // Waits for the fourth report the backend records, counting reports rather than points.
        waitFor(() -> server.reports().size() == 4);
        System.out.println("reportSingle(39.915, 116.404) sent; backend now holds " + server.points().size() + " points:");
        printPoints(server);

        System.out.println("getPermissionLevel -> " + LocationBootHelper.getPermissionLevel(activity));
        System.out.println("isBatteryOptimized -> " + LocationBootHelper.isBatteryOptimized(app));

        System.out.println("BOOT_COMPLETED while rider ON -> " + bootCompleted(app));

        LocationBootHelper.stop(activity);
        // The service is destroyed through its controller only if stop recorded a stop request.
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        System.out.println("stop -> getStatus " + LocationBootHelper.getStatus(app));
        System.out.println("BOOT_COMPLETED after stop -> " + bootCompleted(app));

        // With fine location denied, the final boot shows what the helper returns when it lacks
        // the permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.out.println("boot without permission -> " + LocationBootHelper.boot(activity, 50, 100, 30, 10, 5, 100));
        server.stop();
    }
}
