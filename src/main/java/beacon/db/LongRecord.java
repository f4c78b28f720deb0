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
    // One site of the site list, one field per key of the server's reply.
    public String address;
    public String code;
    public String location;
    public String name;
    public String url;
    public String vendor;
}
