/*
 * Mutable holder for a start and an end time of day, each kept as an hour and a minute and read or
 * written through plain getters and setters.
 */
package kr.co.evnoto.smartonepass.Data;

public class TimeSettingItem {

    private int endHour;
    private int endMinutes;
    private int startHour;
    private int startMinutes;

    /**
     * Arguments run start hour, start minutes, end hour, end minutes; no range check is made, so
     * any int is stored as given.
     */
    public TimeSettingItem(int _startHour, int _startMinutes, int _endHour, int _endMinutes) {

        this.endHour = _endHour;
        this.endMinutes = _endMinutes;
        this.startHour = _startHour;
        this.startMinutes = _startMinutes;
    }

    public final int getEndHour() {
        return this.endHour;
    }

    public final int getEndMinutes() {
        return this.endMinutes;
    }

    public final int getStartHour() {
        return this.startHour;
    }

    public final int getStartMinutes() {
        return this.startMinutes;
    }

    public final void setEndHour(int value) {
        this.endHour = value;
    }

    public final void setEndMinutes(int value) {
        this.endMinutes = value;
    }

    public final void setStartHour(int value) {
        this.startHour = value;
    }

    public final void setStartMinutes(int value) {
        this.startMinutes = value;
    }
}
