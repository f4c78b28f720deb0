package kr.co.evnoto.smartonepass.bluetooth;

import java.io.Serializable;
import java.util.UUID;

/**
 * A lobby door beacon: a scanned iBeacon frame, a stored door row or a widget entry. Widget lists
 * are stored by Gson with only name, ipAddr and newId, so the other fields keep their defaults
 * there. Two beacons are equal when their UUID text is, ignoring case.
 */
public class Beacon implements Serializable {
    public String name;
    public String ipAddr;
    public int newId;
    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public int classification;
    public long timeStamp;
    public double distance;
    public int beaconId;
    public int projectId;

    public Beacon() {
    }

    public Beacon(UUID uuid, int major, int minor, int rssi, int classification, long timeStamp) {
        this.uuid = uuid.toString().toUpperCase();
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.classification = classification;
        this.timeStamp = timeStamp;
    }

    public Beacon(String uuid, int major, int minor, int rssi, String name, String ipAddr, int newId) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.name = name;
        this.ipAddr = ipAddr;
        this.newId = newId;
    }

    /**
     * The beacon UUID of a lobby: valley(8)-dong(4)-lobby(4)-type(2), then zeros to fill the
     * 8-4-4-4-12 form, upper-case. ("00000000", "0101", "0001", "10") gives
     * 00000000-0101-0001-1000-000000000000.
     */
    public static String buildUuid(String valleyCode, String dong, String lobby, String type) {
        return (valleyCode + "-" + dong + "-" + lobby + "-" + type + "00-000000000000").toUpperCase();
    }

    public String getUuid() { return uuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getRssi() { return rssi; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    public int getClassification() { return classification; }
    public void setClassification(int classification) { this.classification = classification; }
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIpAddr() { return ipAddr; }
    public void setIpAddr(String ipAddr) { this.ipAddr = ipAddr; }
    public int getNewId() { return newId; }
    public void setNewId(int newId) { this.newId = newId; }
    public int getBeaconId() { return beaconId; }
    public void setBeaconId(int beaconId) { this.beaconId = beaconId; }
    public int getProjectId() { return projectId; }
    public void setProjectId(int projectId) { this.projectId = projectId; }

    /** The door part of the apply path: v2/api/onepass/doors/{newId}/apply. */
    public String getRequestBody() {
        return "doors/" + newId;
    }

    /** Log text. */
    public String getDescription() {
        return "[" + name + " / " + uuid + " / " + major + "," + minor + " / rssi " + rssi
                + " / id " + newId + " / ip " + ipAddr + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof Beacon && uuid != null && uuid.equalsIgnoreCase(((Beacon) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.toUpperCase().hashCode();
    }
}
