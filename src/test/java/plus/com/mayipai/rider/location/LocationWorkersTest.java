/*
 * Checks the WorkManager jobs the service enqueues at boot. The unique work
 * immediate_location_upload posts rows stored before boot and marks them reported. If its post
 * fails, the rows are kept and the work returns to ENQUEUED after one attempt. A cleanup job
 * removes reported rows older than a day.
 */
package plus.com.mayipai.rider.location;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** 服务排入的 WorkManager 任务：补报上传（成功 / 重试）与清理 */
public class LocationWorkersTest extends LocationTestBase {
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Returns null until the service has enqueued the unique work, and otherwise its first
     * WorkInfo.
     */
    private WorkInfo immediateUpload() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("immediate_location_upload").get();
        return infos.isEmpty() ? null : infos.get(0);
    }

    private void storeTwoRows() {
        // The two rows are 0.01° apart, far beyond three metres, so both are stored.
        db().insert(new LocationRecord(39.90, 116.4, 5f, 0f, 0f, 1000, "gps"));
        db().insert(new LocationRecord(39.91, 116.4, 5f, 0f, 0f, 2000, "gps"));
    }

    @Test
    public void uploadWorkerSendsStoredRows() throws Exception {
        storeTwoRows();
        bootAndStart();
        waitUntil(() -> immediateUpload() != null && immediateUpload().getState() == WorkInfo.State.SUCCEEDED);
        assertEquals(2, server.points().size());
        assertEquals(0, db().countUnreported());
    }

    @Test
    public void uploadWorkerAsksForRetryWhenThePostFails() throws Exception {
        storeTwoRows();
        server.stop();
        bootAndStart();
        // ENQUEUED after one attempt means the worker asked for a retry rather than ending in
        // failure.
        waitUntil(() -> immediateUpload() != null && immediateUpload().getRunAttemptCount() == 1
                && immediateUpload().getState() == WorkInfo.State.ENQUEUED);
        assertEquals(2, db().countUnreported());
    }

    @Test
    public void cleanupWorkerDropsReportedRowsOlderThanADay() throws Exception {
        long now = System.currentTimeMillis();
        long old = db().insert(new LocationRecord(39.90, 116.4, 5f, 0f, 0f, now - 25 * HOUR, "gps"));
        long recent = db().insert(new LocationRecord(39.91, 116.4, 5f, 0f, 0f, now - HOUR, "gps"));
        db().markReported(Arrays.asList(old, recent));
        db().insert(new LocationRecord(39.92, 116.4, 5f, 0f, 0f, now - 26 * HOUR, "gps"));
        // With the server stopped, the upload cannot mark the old unreported row, so cleanup
        // removes only the reported 25-hour row and the table settles at 2.
        server.stop();
        bootAndStart();
        waitUntil(() -> DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "location_records") == 2);
        assertEquals(1, db().countUnreported());
    }
}
