package beacon.db;

/**
 * Plain holder with public fields. Strings start null and count starts at zero.
 */
public final class DetailRecord {
    public String date;
    public String time;
    public String doorName;
    public String direction;
    public int count;
}
