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
    // One door of the site's door list: major is dong_code, minor lobby_id, name lobby_name,
    // location lobby_ipaddr and type the door id.
    public String major;
    public String minor;
    public String name;
    public String location;
    public int type;
}
