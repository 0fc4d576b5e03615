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
     * Does the alert repeat daily?
     */
    private Boolean repeatDaily;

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
    private String ringtoneName;

    /**
     * Repeat mode
     */
    private String repeatMode;

    /**
     * Alarm label
     */
    private String label;

    /**
     * Next trigger
     */
    private long nextTrigger;

    /**
     * Repeat days
     */
    private int repeatDays;

    /**
     * The date the alert is set to fire, in milliseconds.
     */
    private long lastFired;

    /**
     * Snooze count
     */
    private int snoozeCount;


    public ManageAlarmData() {
    }

    private ManageAlarmData(Parcel parcel) {
        ringtone = parcel.readParcelable(Uri.class.getClassLoader());
        this.timestamp = parcel.readLong();

        Byte vibrate = parcel.readByte();
        this.vibrate = vibrate == 0 ? null : vibrate == 1;

        Byte repeatDaily = parcel.readByte();
        this.repeatDaily = repeatDaily == 0 ? null : repeatDaily == 1;

        Byte enabled = parcel.readByte();
        this.enabled = enabled == 0 ? null : enabled == 1;

        Byte selected = parcel.readByte();
        this.selected = selected == 0 ? null : selected == 1;

        this.label = parcel.readString();
        this.ringtoneName = parcel.readString();
        this.repeatMode = parcel.readString();

        this.nextTrigger = parcel.readLong();

        this.hour = parcel.readInt();
        this.minute = parcel.readInt();
        this.repeatDays = parcel.readInt();
        this.lastFired = parcel.readLong();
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
     * Sets alarms next trigger time.
     * @param nextTrigger
     */
    public void setNextTrigger(long nextTrigger) {
        this.nextTrigger = nextTrigger;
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
     * Sets the repeat daily state.
     * @param repeatDaily
     */
    public void setRepeatDaily(Boolean repeatDaily) {
        this.repeatDaily = repeatDaily;
    }

    /**
     * Sets alarms repeat days text.
     * @param ringtoneName
     */
    public void setRingtoneName(String ringtoneName) {
        this.ringtoneName = ringtoneName;
    }

    /**
     * This returns the repeat daily state.
     * @return Repeat daily state.
     */
    public Boolean getRepeatDaily() {
        return repeatDaily;
    }

    /**
     * Sets repeat days integer.
     * @param repeatDays
     */
    public void setRepeatDays(int repeatDays) {
        this.repeatDays = repeatDays;
    }

    /**
     * Sets the date the alarm is set to fire.
     * @param lastFired
     */
    public void setLastFired(long lastFired) {
        this.lastFired = lastFired;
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
     * @return ringtoneName
     */
    public String getRingtoneName() {
        return ringtoneName;
    }

    /**
     * This returns the repeat mode.
     * @return Alarms repeat mode.
     */
    public String getRepeatMode() {
        return repeatMode;
    }

    /**
     * Returns next trigger time as Long unit milliseconds
     * @return Long value.
     */
    public long getNextTrigger() {
        return nextTrigger;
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
     * This returns the repeatDays of the element.
     * @return repeat Days
     */
    public int getRepeatDays() {
        return repeatDays;
    }

    /**
     * This returns the last_fired of the element.
     * @return Last fired date.
     */
    public long getLastFired() {
        return lastFired;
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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ringtone, flags);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (vibrate == null ? 0 : vibrate ? 1 : 2));
        dest.writeByte((byte) (repeatDaily == null ? 0 : repeatDaily ? 1 : 2));
        dest.writeByte((byte) (enabled == null ? 0 : enabled ? 1 : 2));
        dest.writeByte((byte) (selected == null ? 0 : selected ? 1 : 2));
        dest.writeString(label);
        dest.writeString(ringtoneName);
        dest.writeString(repeatMode);
        dest.writeLong(nextTrigger);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(repeatDays);
        dest.writeLong(lastFired);
    }

    public static final Creator<ManageAlarmData> CREATOR = new Creator<ManageAlarmData>() {
        public ManageAlarmData createFromParcel(Parcel in) {
            return new ManageAlarmData(in);
        }

        public ManageAlarmData[] newArray(int size) {
            return new ManageAlarmData[size];
        }
    };
}
