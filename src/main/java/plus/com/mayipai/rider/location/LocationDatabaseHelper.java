/*
 * Stores location fixes in one SQLite table, where each row carries a reported flag that is 0
 * until upload and 1 after. insert skips a fix that lies under 3 m from the newest unreported row.
 * Once the table holds 2000 rows, insert first deletes reported rows older than one hour.
 * queryUnreported hands out the oldest pending rows, markReported flips their flag, and
 * cleanupReported removes reported rows older than 24 hours. One process-wide instance serves all
 * callers, and its data methods are synchronized, so reads and writes from different threads run
 * one at a time.
 */
package plus.com.mayipai.rider.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置本地存储数据库
 *
 * 使用原生 SQLiteDatabase API 直接操作
 *
 * 表结构：
 * CREATE TABLE IF NOT EXISTS location_records (
 *     id INTEGER PRIMARY KEY AUTOINCREMENT,
 *     latitude REAL NOT NULL,
 *     longitude REAL NOT NULL,
 *     accuracy REAL,
 *     bearing REAL,
 *     speed REAL,
 *     time INTEGER NOT NULL,        -- 毫秒时间戳
 *     reported INTEGER DEFAULT 0,   -- 0=未上报, 1=已上报
 *     provider TEXT                 -- 定位来源
 * )
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "mayipai_location.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, and that drops every stored
     * row, including ones not yet reported.
     */
    private static final int DB_VERSION = 2;

    private static final String TABLE_NAME = "location_records";

    // 总记录数上限，达到后清理 1 小时前已上报的数据
    private static final int MAX_TOTAL_COUNT = 2000;

    /**
     * volatile makes sure that a thread skipping the lock in getInstance sees a fully built
     * instance.
     */
    private static volatile LocationDatabaseHelper sInstance;

    private LocationDatabaseHelper(Context context) {
        // The application context is kept instead of the caller's context, so the long-lived
        // singleton never holds on to an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static LocationDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocationDatabaseHelper.class) {
                // Checked again inside the lock, so two threads that both saw null outside it
                // create only one helper.
                if (sInstance == null) {
                    sInstance = new LocationDatabaseHelper(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "latitude REAL NOT NULL,"
                + "longitude REAL NOT NULL,"
                + "accuracy REAL,"
                + "bearing REAL,"
                + "speed REAL,"
                + "time INTEGER NOT NULL,"
                + "reported INTEGER DEFAULT 0,"
                + "provider TEXT"
                + ")";
        // IF NOT EXISTS lets onUpgrade call this method again right after its DROP.
        db.execSQL(sql);

        // 创建索引优化查询
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_reported ON " + TABLE_NAME + "(reported)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 简单升级策略：删除旧表，重建
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Every version change, up or down, loses all data, including unreported points.
        onCreate(db);
    }

    /**
     * 插入一条位置记录
     * @return 行ID，-1 表示与最新未上报记录距离小于 3 米被跳过或插入失败
     */
    public synchronized long insert(LocationRecord record) {
        // The first call opens the database and may create it or upgrade it at this point.
        SQLiteDatabase db = getWritableDatabase();

        // 去重：检查最新未上报记录，如果坐标变化小于 3 米则忽略
        Cursor latestCursor = db.query(TABLE_NAME,
                new String[]{"latitude", "longitude"},
                "reported = 0", null, null, null, "time DESC", "1");
        // The newest row is chosen by the time column, not by id, and only among unreported rows.
        // With an empty table or only reported rows, no distance check runs.
        if (latestCursor.moveToFirst()) {
            double lastLat = latestCursor.getDouble(0);
            double lastLng = latestCursor.getDouble(1);
            // Closed before the distance check so the early return below does not leave the cursor
            // open.
            latestCursor.close();
            float[] results = new float[1];
            Location.distanceBetween(lastLat, lastLng,
                    record.latitude, record.longitude, results);
            // distanceBetween writes meters into results[0]. A move of 2.5 m returns -1 and stores
            // nothing, while 3.0 m is stored. -1 is also what db.insert returns on failure, so
            // callers cannot tell the two cases apart.
            if (results[0] < 3) {
                return -1; // 坐标几乎没变，跳过
            }
        } else {
            latestCursor.close();
        }

        // 检查总数是否超过上限，超过则清理已上报的旧数据
        Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        int totalCount = 0;
        if (countCursor.moveToFirst()) {
            totalCount = countCursor.getInt(0);
        }
        countCursor.close();

        // Only reported rows older than one hour are removed, and unreported rows are never
        // deleted here. For example, at 2000 rows that are all unreported, nothing is deleted and
        // the new row is still inserted, so the count goes past the limit.
        if (totalCount >= MAX_TOTAL_COUNT) {
            String whereClause = "reported = 1 AND time < ?";
            // 60 * 60 * 1000 = 3,600,000 ms, which fits in int arithmetic. The cutoff is compared
            // with each row's own time value, not with when the row was inserted.
            String[] whereArgs = {String.valueOf(System.currentTimeMillis() - 60 * 60 * 1000)};
            db.delete(TABLE_NAME, whereClause, whereArgs);
        }

        ContentValues values = new ContentValues();
        values.put("latitude", record.latitude);
        values.put("longitude", record.longitude);
        values.put("accuracy", record.accuracy);
        values.put("bearing", record.bearing);
        values.put("speed", record.speed);
        values.put("time", record.time);
        values.put("reported", record.reported);
        values.put("provider", record.provider);

        // The reported value is copied from the record, so a record passed in with reported = 1
        // never shows up in queryUnreported.
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * 按时间升序查询最多 limit 条未上报的记录
     */
    public synchronized List<LocationRecord> queryUnreported(int limit) {
        List<LocationRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Rows come oldest first, so repeated batches upload in time order, and the limit is
        // passed as the LIMIT text.
        Cursor cursor = db.query(TABLE_NAME, null,
                "reported = ?", new String[]{"0"},
                null, null, "time ASC", String.valueOf(limit));

        while (cursor.moveToNext()) {
            LocationRecord record = new LocationRecord();
            record.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            record.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            record.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            record.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
            record.bearing = cursor.getFloat(cursor.getColumnIndexOrThrow("bearing"));
            record.speed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed"));
            record.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            record.reported = cursor.getInt(cursor.getColumnIndexOrThrow("reported"));
            try {
                record.provider = cursor.getString(cursor.getColumnIndexOrThrow("provider"));
            } catch (Exception e) {
                // Used only if the column lookup throws. A NULL provider value is read normally
                // rather than replaced.
                record.provider = "unknown";
            }
            list.add(record);
        }
        cursor.close();
        return list;
    }

    /**
     * 标记记录为已上报
     */
    public synchronized void markReported(List<Long> ids) {
        // Returning early also avoids building "id IN ()", which SQLite rejects.
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // If update throws, endTransaction runs without setTransactionSuccessful, so no flag in
        // the batch changes.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("reported", 1);

            // 构建 IN 查询
            StringBuilder sb = new StringBuilder();
            sb.append("id IN (");
            String[] whereArgs = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                // For ids [5, 9, 12], this builds "id IN (?, ?, ?)" with arguments "5", "9", "12".
                sb.append(i == 0 ? "?" : ", ?");
                whereArgs[i] = String.valueOf(ids.get(i));
            }
            sb.append(")");

            db.update(TABLE_NAME, values, sb.toString(), whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 清理 24 小时前已上报的数据
     */
    public synchronized void cleanupReported() {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "reported = 1 AND time < ?";
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic. Unreported rows are
        // never touched.
        String[] whereArgs = {String.valueOf(System.currentTimeMillis() - 24 * 60 * 60 * 1000)};
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * 获取未上报记录数
     */
    public synchronized int countUnreported() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts only rows with reported = 0, the same rows that queryUnreported can return.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE reported = 0", null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }
}
