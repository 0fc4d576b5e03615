package com.branelor.modules.scalarm.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * ManageAlarmData
 * Bundles alarm details for convenience.
 */
public class ManageAlarmData implements Parcelable {

    /**
     * The alert RingTone
     */
    private Uri ringtone;

    /**
     * The alarm timestamp.
     */
    private long timestamp;

    /**
     * Does the alert vibrate the device when it sounds?
     */
    private Boolean vibrate;

    /**
     * Is the alert deleted after it rings?
     */
    private Boolean deleteAfter;

    /**
     * Is the alert enabled?
     */
    private Boolean enabled;

    /**
     * Has the alert been selected?
     */
    private Boolean selected = false;

    /**
     * The hour of the day to launch the alarm.
     */
    private int hour;

    /**
     * The minute of the hour to launch the alarm.
     */
    private int minute;

    /**
     * Repeat days
     */
    private String days;

    /**
     * Repeat mode
     */
    private String repeatMode;

    /**
     * Alarm label
     */
    private String label;

    /**
     * Alarm id
     */
    private long id;

    /**
     * First day
     */
    private int firstDay;

    /**
     * The date the alert is set to fire, in milliseconds.
     */
    private long alarmTimeMillis;

    /**
     * Snooze count
     */
    private int snoozeCount;


    /**
     * vibrate, deleteAfter and enabled start null. Only selected starts false, and AlarmAdapter
     * unboxes getEnabled and getSelected.
     */
    public ManageAlarmData() {
    }

    /**
     * Reads must follow writeToParcel field for field and in the same order. Any field added or
     * moved has to change in both places. snoozeCount is not in the parcel, so a copy made from a
     * parcel has it at 0.
     */
    private ManageAlarmData(Parcel parcel) {
        // A null ringtone written by writeParcelable reads back as null.
        ringtone = parcel.readParcelable(Uri.class.getClassLoader());
        this.timestamp = parcel.readLong();

        Byte vibrate = parcel.readByte();
        // Tri-state byte: 0 is null, 1 is true and 2 is false. For example, vibrate false is
        // written as 2 and read back as false.
        this.vibrate = vibrate == 0 ? null : vibrate == 1;

        Byte deleteAfter = parcel.readByte();
        this.deleteAfter = deleteAfter == 0 ? null : deleteAfter == 1;

        Byte enabled = parcel.readByte();
        this.enabled = enabled == 0 ? null : enabled == 1;

        Byte selected = parcel.readByte();
        // Unlike the field initialiser, a 0 byte here restores selected as null.
        this.selected = selected == 0 ? null : selected == 1;

        this.label = parcel.readString();
        this.days = parcel.readString();
        this.repeatMode = parcel.readString();

        this.id = parcel.readLong();

        this.hour = parcel.readInt();
        this.minute = parcel.readInt();
        this.firstDay = parcel.readInt();
        this.alarmTimeMillis = parcel.readLong();
    }

    /**
     * Returns alarms Uri.
     * @return Uri
     */
    public Uri getRingtone() {
        return ringtone;
    }

    /**
     * Sets alarms hour.
     * @param hour
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * Sets alarms id.
     * @param id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Sets alarms ringtone.
     * @param ringtone
     */
    public void setRingtone(Uri ringtone) {
        this.ringtone = ringtone;
    }

    /**
     * Sets alarms vibration state.
     * @param vibrate
     */
    public void setVibrate(Boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Sets alarms label.
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * This returns the vibration state.
     * @return  Vibration state.
     */
    public Boolean getVibrate() {
        return vibrate;
    }

    /**
     * Sets alarms minute.
     * @param minute
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Sets alarms date.
     * @param timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Sets the delete after state.
     * @param deleteAfter
     */
    public void setDeleteAfter(Boolean deleteAfter) {
        this.deleteAfter = deleteAfter;
    }

    /**
     * Sets alarms repeat days text.
     * @param days
     */
    public void setDays(String days) {
        this.days = days;
    }

    /**
     * This returns the delete after state.
     * @return Delete after state.
     */
    public Boolean getDeleteAfter() {
        return deleteAfter;
    }

    /**
     * Sets first day integer.
     * @param firstDay
     */
    public void setFirstDay(int firstDay) {
        // AlarmAdapter stores Calendar.DAY_OF_WEEK values here, from 1 for Sunday to 7 for
        // Saturday.
        this.firstDay = firstDay;
    }

    /**
     * Sets the date the alarm is set to fire.
     * @param alarmTimeMillis
     */
    public void setAlarmTimeMillis(long alarmTimeMillis) {
        // Epoch milliseconds. AlarmAdapter computes it from firstDay, hour and minute when a today
        // or tomorrow alarm is re-enabled.
        this.alarmTimeMillis = alarmTimeMillis;
    }

    /**
     * Sets enabled state of alarm.
     * @param enable
     */
    public void setEnabled(Boolean enable) {
        this.enabled = enable;
    }

    /**
     * Sets alarms repeat mode.
     * @param daysText
     */
    public void setRepeatMode(String daysText) {
        // AlarmAdapter compares this value with "Repeat Today" and "Repeat Tomorrow" and
        // overwrites it with one of them.
        this.repeatMode = daysText;
    }

    /**
     * This returns the labels alarm setting.
     * @return Alarm label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set if alarm is selected
     * @param selected
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns hour of alarm.
     * @return Int hour.
     */
    public int getHour() {
        // Compared in AlarmAdapter against Calendar.HOUR_OF_DAY, so the range is 0 to 23.
        return hour;
    }

    /**
     * Returns minutes of alarm.
     * @return Minute.
     */
    public int getMinute() {
        return minute;
    }

    /**
     * Returns string value.
     * @return days
     */
    public String getDays() {
        return days;
    }

    /**
     * This returns the repeat mode.
     * @return Alarms repeat mode.
     */
    public String getRepeatMode() {
        return repeatMode;
    }

    /**
     * Returns alarm id as Long
     * @return Long value.
     */
    public long getId() {
        return id;
    }

    /**
     * Returns alarm enabled boolean.
     * @return enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * This returns an alarms dated timestamp.
     * @return Date of alarm.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * This returns the selected state of the element.
     * @return boolean
     */
    public Boolean getSelected() {
        return selected;
    }

    /**
     * This returns the firstDay of the element.
     * @return first Day
     */
    public int getFirstDay() {
        return firstDay;
    }

    /**
     * This returns the alarm time of the element.
     * @return Alarm date in milliseconds.
     */
    public long getAlarmTimeMillis() {
        return alarmTimeMillis;
    }

    /**
     * Sets the snooze count of the element.
     * @param snoozeCount Snooze count.
     */
    public void setSnoozeCount(int snoozeCount) {
        this.snoozeCount = snoozeCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ringtone, flags);
        dest.writeLong(timestamp);
        // The four Boolean fields use the tri-state byte encoding: 0 for null, 1 for true, 2 for
        // false.
        dest.writeByte((byte) (vibrate == null ? 0 : vibrate ? 1 : 2));
        dest.writeByte((byte) (deleteAfter == null ? 0 : deleteAfter ? 1 : 2));
        dest.writeByte((byte) (enabled == null ? 0 : enabled ? 1 : 2));
        dest.writeByte((byte) (selected == null ? 0 : selected ? 1 : 2));
        dest.writeString(label);
        dest.writeString(days);
        dest.writeString(repeatMode);
        dest.writeLong(id);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(firstDay);
        dest.writeLong(alarmTimeMillis);
    }

    /**
     * Parcelable requires this static field to rebuild objects through the private Parcel
     * constructor.
     */
    public static final Creator<ManageAlarmData> CREATOR = new Creator<ManageAlarmData>() {
        public ManageAlarmData createFromParcel(Parcel in) {
            return new ManageAlarmData(in);
        }

        public ManageAlarmData[] newArray(int size) {
            return new ManageAlarmData[size];
        }
    };
}
