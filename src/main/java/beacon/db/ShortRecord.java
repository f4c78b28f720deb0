package beacon.db;

/**
 * Plain holder with public fields. All strings start null until assigned.
 */
public final class ShortRecord {
    public String date;
    public String time;
    public String doorName;
}
