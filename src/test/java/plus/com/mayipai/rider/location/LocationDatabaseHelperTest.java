/*
 * Tests LocationDatabaseHelper directly: insert skips a fix within about three metres of the
 * newest unreported row and returns -1, and queryUnreported orders rows by fix time rather than by
 * insertion. It also checks that markReported removes rows from the unreported count and that
 * cleanup removes reported rows by age, including the trim triggered by an insert at two thousand
 * rows.
 */
package plus.com.mayipai.rider.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** 本地存储：插入去重、最早未上报优先、标记、计数、清理 */
public class LocationDatabaseHelperTest extends LocationTestBase {
    private static final long HOUR = 60 * 60 * 1000L;

    private static LocationRecord at(double lat, long time) {
        return new LocationRecord(lat, 116.4, 5f, 0f, 0f, time, "gps");
    }

    @Test
    public void insertSkipsPointsWithinThreeMetresOfTheLatestUnreported() {
        assertTrue(db().insert(at(39.9, 1000)) > 0);
        // 0.00001° of latitude is about 1.1 m, inside three metres, so this fix is skipped, while
        // the 0.0001° step, about 11 m, is stored.
        assertEquals(-1, db().insert(at(39.90001, 2000)));
        assertTrue(db().insert(at(39.9001, 3000)) > 0);
        assertEquals(2, db().countUnreported());
    }

    @Test
    public void queryGivesOldestUnreportedFirstAndMarkReportedRemovesThem() {
        // The rows are inserted with times 3000, 1000 and 2000, so a limit of 2 returns b and then
        // c, ordered by time.
        long a = db().insert(at(39.90, 3000));
        long b = db().insert(at(39.91, 1000));
        long c = db().insert(at(39.92, 2000));
        List<LocationRecord> rows = db().queryUnreported(2);
        assertEquals(Arrays.asList(b, c), Arrays.asList(rows.get(0).id, rows.get(1).id));

        db().markReported(Arrays.asList(b, c));
        assertEquals(1, db().countUnreported());
        assertEquals(a, db().queryUnreported(10).get(0).id);
    }

    @Test
    public void cleanupDropsOnlyReportedRowsOlderThanADay() {
        long now = System.currentTimeMillis();
        long old = db().insert(at(39.90, now - 25 * HOUR));
        long recent = db().insert(at(39.91, now - 2 * HOUR));
        // This row is 26 hours old but unreported, so cleanup keeps it. Of the reported rows only
        // the 25-hour one goes, leaving 2.
        db().insert(at(39.92, now - 26 * HOUR));
        db().markReported(Arrays.asList(old, recent));
        db().cleanupReported();
        assertEquals(2, count());
        assertEquals(1, db().countUnreported());
    }

    @Test
    public void insertAtTwoThousandRowsDropsReportedRowsOlderThanAnHour() {
        long now = System.currentTimeMillis();
        SQLiteDatabase sql = db().getWritableDatabase();
        sql.beginTransaction();
        for (int i = 0; i < 2000; i++) {
            ContentValues v = new ContentValues();
            v.put("latitude", 30 + i * 0.001);
            v.put("longitude", 116.4);
            // Rows 0–1499 are two hours old and rows 1500–1999 are current, while rows 0–1899 are
            // reported, which gives 1500 reported rows older than an hour.
            v.put("time", i < 1500 ? now - 2 * HOUR : now);
            v.put("reported", i < 1900 ? 1 : 0);
            sql.insert("location_records", null, v);
        }
        sql.setTransactionSuccessful();
        sql.endTransaction();

        // Inserting at 2000 rows drops the 1500 old reported rows: 2000 − 1500 + 1 = 501. Latitude
        // 50 is far from any unreported row, so the new fix is not de-duplicated.
        db().insert(at(50, now));
        assertEquals(501, count());
    }

    /**
     * Counts every row, reported or not, unlike countUnreported.
     */
    private int count() {
        return (int) android.database.DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "location_records");
    }
}
