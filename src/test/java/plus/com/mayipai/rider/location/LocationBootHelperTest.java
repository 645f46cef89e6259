/*
 * Calls LocationBootHelper the way the JS layer does, then checks the effects on the tracking
 * service, the local database and the RiderBackendServer set up by LocationTestBase. boot returns
 * 0 once fine location is granted, 1 when it has to request it, and -1 for a null activity.
 * reportBatch returns the number of rows sent, 0 when nothing is waiting, and -1 on a failed post
 * or a null activity. getStatus renders the running state and unreported count as JSON, and the
 * permission level steps from none to foreground to always as permissions are granted.
 */
package plus.com.mayipai.rider.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import plus.com.mayipai.rider.host.AndroidHost;

/** JS 层通过 LocationBootHelper 的各项调用 */
public class LocationBootHelperTest extends LocationTestBase {

    /**
     * Each row sits 0.001° of latitude north of the previous one, about 111 m, well clear of the
     * three-metre de-duplication in insert, so all n rows are stored.
     */
    private void storeRows(int n) {
        for (int i = 0; i < n; i++) {
            db().insert(new LocationRecord(30 + i * 0.001, 120, 5f, 0f, 0f, 1000L + i, "gps"));
        }
    }

    @Test
    public void bootTracksAndReportsEachFixInGcj02() throws Exception {
        ServiceController<LocationTrackingService> service = bootAndStart();
        assertTrue(LocationRestartReceiver.isTracking(app));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        AndroidHost.deliverLocation(app, 39.9087, 116.3975);
        waitUntil(() -> server.points().size() == 1);
        // The expected pair is the GCJ-02 shift of the delivered fix, given as longitude and then
        // latitude.
        assertArrayEquals(new double[]{116.403744, 39.910103}, server.points().get(0), 1e-6);
        assertEquals("rider-token", server.reports().get(0).token);
        // Marking rows as reported happens off the test thread, so the test waits for the count to
        // reach zero before reading the status.
        waitUntil(() -> db().countUnreported() == 0);
        assertEquals("{\"running\":true,\"unreportedCount\":0}", LocationBootHelper.getStatus(app));
    }

    @Test
    public void bootWithoutPermissionAsksForItAndNullActivityIsRefused() {
        // Without ACCESS_FINE_LOCATION, boot requests it and returns 1. With a null activity it
        // returns -1, and in neither case is the service started.
        assertEquals(1, LocationBootHelper.boot(activity, 50, 100, 30, 10, 5, 100));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(-1, LocationBootHelper.boot(null, 50, 100, 30, 10, 5, 100));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void setConfigChangesTheBatchSizeAndIgnoresNullActivity() {
        storeRows(5);
        // The last argument is the batch size. The second call, with a null activity, is ignored,
        // so reportBatch sends 2 of the 5 rows even though 10 are asked for.
        LocationBootHelper.setConfig(activity, 50, 100, 30, 10, 5, 2);
        LocationBootHelper.setConfig(null, 50, 100, 30, 10, 5, 1);
        assertEquals(2, LocationBootHelper.reportBatch(activity, 10));
    }

    @Test
    public void setApiConfigRefusesNonHttpAddressAndKeepsTokenWhenEmpty() {
        // A non-http address and an empty token leave the URL and token from setUp in place, so
        // the report still arrives carrying rider-token.
        LocationBootHelper.setApiConfig(activity, "ftp://127.0.0.1/rider", "");
        storeRows(1);
        assertEquals(1, LocationBootHelper.reportBatch(activity, 10));
        assertEquals("rider-token", server.reports().get(0).token);
    }

    @Test
    public void statusCountsUnreportedRows() {
        storeRows(3);
        // No service has been booted, so running is false while all three rows count as
        // unreported.
        assertEquals("{\"running\":false,\"unreportedCount\":3}", LocationBootHelper.getStatus(app));
    }

    @Test
    public void reportSingleSendsOnePointAndRefusesZeroCoordinates() throws Exception {
        // Latitude 0 is refused, so only the second call posts, as [lng, lat], and a successful
        // single report leaves no unreported row.
        LocationBootHelper.reportSingle(activity, 0, 116.4);
        LocationBootHelper.reportSingle(activity, 39.91, 116.4);
        waitUntil(() -> !server.reports().isEmpty());
        assertEquals(1, server.reports().size());
        assertArrayEquals(new double[]{116.4, 39.91}, server.points().get(0), 1e-9);
        assertEquals(0, db().countUnreported());
    }

    @Test
    public void reportBatchSendsWaitingRowsAndKeepsThemOnFailure() {
        // The counts go 0 for an empty table, 3 for three rows, then 0 again because those rows
        // are now marked reported.
        assertEquals(0, LocationBootHelper.reportBatch(activity, 10));
        storeRows(3);
        assertEquals(3, LocationBootHelper.reportBatch(activity, 10));
        assertEquals(3, server.points().size());
        assertEquals(0, LocationBootHelper.reportBatch(activity, 10));

        storeRows(2);
        server.stop();
        // With the server stopped the post fails, giving -1, and both rows stay unreported for a
        // later retry.
        assertEquals(-1, LocationBootHelper.reportBatch(activity, 10));
        assertEquals(2, db().countUnreported());
        assertEquals(-1, LocationBootHelper.reportBatch(null, 10));
    }

    @Test
    public void stopEndsTrackingAndSetsRiderOff() {
        ServiceController<LocationTrackingService> service = bootAndStart();
        LocationBootHelper.stop(activity);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(LocationRestartReceiver.isTracking(app));
        service.destroy();
        assertEquals("{\"running\":false,\"unreportedCount\":0}", LocationBootHelper.getStatus(app));
    }

    @Test
    public void batteryOptimizationIsReadAndRequestsOnlyLog() {
        // Mirrors PowerManager's ignoring-optimizations flag for this package, which is false by
        // default.
        assertFalse(LocationBootHelper.isBatteryOptimized(app));
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(LocationBootHelper.isBatteryOptimized(app));
        // Both requests only log and start no activity, which the null next-started activity
        // confirms.
        LocationBootHelper.requestBatteryOptimization(activity);
        LocationBootHelper.requestAutoStart(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionLevelFollowsGrantedPermissions() {
        assertEquals(LocationBootHelper.PERMISSION_NONE, LocationBootHelper.getPermissionLevel(activity));
        grantLocation();
        assertEquals(LocationBootHelper.PERMISSION_FOREGROUND, LocationBootHelper.getPermissionLevel(activity));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(LocationBootHelper.PERMISSION_ALWAYS, LocationBootHelper.getPermissionLevel(activity));
    }
}
