package beacon.db;

/**
 * Plain holder with public fields. All strings start null until assigned.
 */
public final class ShortRecord {
    public String date;
    public String time;
    public String doorName;
    // One parking record: carId is card_num, reportTime the reply's time, location location_text.
    public String carId;
    public String reportTime;
    public String location;
}
