package beacon.db;

/**
 * One row of the in/out history. type is 0 for a year header, 1 for a month header, 2 for a
 * record and 3 for a month footer. checked starts true, so every month starts open.
 */
public final class InoutRecord {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public String doorName;
    public boolean isPass;
    public int type;
    public boolean checked = true;

    public InoutRecord(int year, int month, int day, int hour, int minute, String doorName, boolean isPass, int type) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.doorName = doorName;
        this.isPass = isPass;
        this.type = type;
    }
}
