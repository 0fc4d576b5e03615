package com.branelor.modules.scalarm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RepeatCustomData
 * Holds custom weekday table data.
 */
public class RepeatCustomData implements Parcelable {

    /**
     * Repeat mode to be stored
     */
    private String repeatMode;

    /**
     * Sunday to be repeated
     */
    private Boolean sunday = false;

    /**
     * Each weekday starts false. Only a parcel carrying a 0 byte makes one null.
     */
    private Boolean monday = false;

    private Boolean tuesday = false;

    private Boolean wednesday = false;

    private Boolean thursday = false;

    private Boolean friday = false;

    private Boolean saturday = false;


    /**
     * repeatMode stays null until setRepeatMode is called.
     */
    public RepeatCustomData() {
    }

    /**
     * Reads repeatMode first, then one byte per day from Sunday to Saturday, matching
     * writeToParcel exactly. Reordering either method shifts every day.
     */
    private RepeatCustomData(Parcel parcel) {
        this.repeatMode = parcel.readString();

        Byte sunday = parcel.readByte();
        // Tri-state byte: 0 is null, 1 is true and 2 is false.
        this.sunday = sunday == 0 ? null : sunday == 1;

        Byte monday = parcel.readByte();
        this.monday = monday == 0 ? null : monday == 1;

        Byte tuesday = parcel.readByte();
        this.tuesday = tuesday == 0 ? null : tuesday == 1;

        Byte wednesday = parcel.readByte();
        this.wednesday = wednesday == 0 ? null : wednesday == 1;

        Byte thursday = parcel.readByte();
        this.thursday = thursday == 0 ? null : thursday == 1;

        Byte friday = parcel.readByte();
        this.friday = friday == 0 ? null : friday == 1;

        Byte saturday = parcel.readByte();
        this.saturday = saturday == 0 ? null : saturday == 1;
    }

    /**
     * Null unless setRepeatMode was called or the parcel held a string.
     */
    public String getRepeatMode() {
        return repeatMode;
    }

    /**
     * Sets Sunday visual state.
     *
     * @param sunday
     */
    public void setSunday(Boolean sunday) {
        this.sunday = sunday;
    }

    /**
     * Sets repeat mode string.
     *
     * @param repeatMode
     */
    public void setRepeatMode(String repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * This returns Sunday header visual state.
     *
     * @return sunday
     */
    public Boolean getSunday() {
        return sunday;
    }

    /**
     * Sets Monday visual state.
     *
     * @param monday
     */
    public void setMonday(Boolean monday) {
        this.monday = monday;
    }

    /**
     * This returns Monday header visual state.
     *
     * @return getMonday
     */
    public Boolean getMonday() {
        return monday;
    }

    /**
     * Sets Tuesday visual state.
     *
     * @param tuesday
     */
    public void setTuesday(Boolean tuesday) {
        this.tuesday = tuesday;
    }

    /**
     * This returns Tuesday header visual state.
     *
     * @return getTuesday
     */
    public Boolean getTuesday() {
        return tuesday;
    }

    /**
     * Sets Wednesday visual state.
     *
     * @param wednesday
     */
    public void setWednesday(Boolean wednesday) {
        this.wednesday = wednesday;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are needed.
        return 0;
    }

    /**
     * This returns Wednesday header visual state.
     *
     * @return getWednesday
     */
    public Boolean getWednesday() {
        return wednesday;
    }

    /**
     * Sets Thursday visual state.
     *
     * @param thursday
     */
    public void setThursday(Boolean thursday) {
        this.thursday = thursday;
    }

    /**
     * This returns Thursday header visual state.
     *
     * @return getThursday
     */
    public Boolean getThursday() {
        return thursday;
    }

    /**
     * Sets Friday visual state.
     *
     * @param friday
     */
    public void setFriday(Boolean friday) {
        this.friday = friday;
    }

    /**
     * This returns Friday header visual state.
     *
     * @return getFriday
     */
    public Boolean getFriday() {
        return friday;
    }

    /**
     * Sets Saturday visual state.
     *
     * @param saturday
     */
    public void setSaturday(Boolean saturday) {
        this.saturday = saturday;
    }

    /**
     * This returns Saturday header visual state.
     *
     * @return getSaturday
     */
    public Boolean getSaturday() {
        return saturday;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null repeatMode is written as a null string and read back as null.
        dest.writeString(repeatMode);

        // Sunday is written first and Saturday last, each as a tri-state byte: 0 for null, 1 for
        // true, 2 for false.
        dest.writeByte((byte) (sunday == null ? 0 : sunday ? 1 : 2));
        dest.writeByte((byte) (monday == null ? 0 : monday ? 1 : 2));
        dest.writeByte((byte) (tuesday == null ? 0 : tuesday ? 1 : 2));
        dest.writeByte((byte) (wednesday == null ? 0 : wednesday ? 1 : 2));
        dest.writeByte((byte) (thursday == null ? 0 : thursday ? 1 : 2));
        dest.writeByte((byte) (friday == null ? 0 : friday ? 1 : 2));
        dest.writeByte((byte) (saturday == null ? 0 : saturday ? 1 : 2));
    }

    /**
     * Parcelable requires this static field to rebuild objects through the private Parcel
     * constructor.
     */
    public static final Creator<RepeatCustomData> CREATOR = new Creator<RepeatCustomData>() {
        public RepeatCustomData createFromParcel(Parcel in) {
            return new RepeatCustomData(in);
        }

        public RepeatCustomData[] newArray(int size) {
            return new RepeatCustomData[size];
        }
    };
}
