/*
 * Sends boot, unlock and restart broadcasts to the two receivers and checks that the tracking
 * service is started while the rider state set by boot is on, and not once LocationBootHelper.stop
 * has turned it off.
 */
package plus.com.mayipai.rider.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/** 开机/解锁与重启广播：骑手 ON 时恢复定位服务，OFF 时跳过 */
public class RestartReceiversTest extends LocationTestBase {

    /**
     * Idles the main looper so the broadcast is delivered, then returns the class name of the next
     * started service, or null if none. Each call consumes one started-service entry.
     */
    private String serviceStartedBy(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    private Intent system(String action) {
        // An explicit component sends the system action straight to LocationRestartReceiver.
        return new Intent(action).setClass(app, LocationRestartReceiver.class);
    }

    @Test
    public void bootAndUnlockResumeTrackingOnlyWhileRiderIsOn() {
        bootAndStart();
        String service = LocationTrackingService.class.getName();
        assertEquals(service, serviceStartedBy(system(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals(service, serviceStartedBy(system(Intent.ACTION_USER_PRESENT)));

        LocationBootHelper.stop(activity);
        assertNull(serviceStartedBy(system(Intent.ACTION_BOOT_COMPLETED)));
        assertNull(serviceStartedBy(system(Intent.ACTION_USER_PRESENT)));
    }

    @Test
    public void restartBroadcastFromRemovedTaskResumesOnlyWhileRiderIsOn() {
        ServiceController<LocationTrackingService> service = bootAndStart();
        // Removing the task leads, once the looper idles, to the service being started again while
        // the rider is on.
        service.get().onTaskRemoved(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationTrackingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        LocationBootHelper.stop(activity);
        assertNull(serviceStartedBy(new Intent(ServiceRestartReceiver.ACTION_RESTART_SERVICE)
                .setClass(app, ServiceRestartReceiver.class)));
    }
}
