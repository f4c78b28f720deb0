package beacon.db;

/**
 * Plain holder with public fields. All strings start null until assigned.
 */
public final class LongRecord {
    public String date;
    public String time;
    public String doorName;
    public String direction;
    public String status;
    public String note;
}
