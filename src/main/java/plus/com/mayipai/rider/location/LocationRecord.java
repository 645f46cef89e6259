/*
 * Holds one location fix as plain public fields, with a full constructor that marks the fix as not
 * yet reported and a short text form for logging.
 */
package plus.com.mayipai.rider.location;

/**
 * 本地定位记录实体
 */
public class LocationRecord {
    /**
     * Neither constructor sets id, so it stays 0 until a caller assigns it.
     */
    public long id;
    public double latitude;
    public double longitude;
    public float accuracy;
    public float bearing;
    public float speed;
    public long time;
    public int reported;   // 0=未上报, 1=已上报
    public String provider;

    public LocationRecord() {}

    public LocationRecord(double latitude, double longitude, float accuracy,
                          float bearing, float speed, long time, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.speed = speed;
        this.time = time;
        this.reported = 0;
        this.provider = provider;
    }

    @Override
    public String toString() {
        // Leaves out id, bearing, speed and provider, so logs show only position, accuracy, time
        // and report state.
        return "LocationRecord{lat=" + latitude + ", lng=" + longitude
                + ", acc=" + accuracy + ", time=" + time
                + ", reported=" + reported + "}";
    }
}
