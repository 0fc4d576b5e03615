/*
 * Carries a page fragment's class name and its argument Bundle inside an Intent; writeToParcel
 * writes the name then the Bundle, and the Parcel constructor reads them back in that same order.
 */
package com.branelor;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * FragmentInfo
 * Names a page fragment class and the arguments it is shown with.
 */
public class FragmentInfo implements Parcelable {

    private final String className;
    private final Bundle arguments;

    public FragmentInfo(String className, Bundle arguments) {
        this.className = className;
        this.arguments = arguments;
    }

    protected FragmentInfo(Parcel in) {
        className = in.readString();
        // The class loader lets the Bundle rebuild Parcelable values of this app's own classes.
        arguments = in.readBundle(getClass().getClassLoader());
    }

    public String getClassName() {
        return className;
    }

    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public int describeContents() {
        // Nothing written holds a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeBundle(arguments);
    }

    /**
     * Android looks up this static field to rebuild instances, as MainActivity's
     * getParcelableExtra does.
     */
    public static final Creator<FragmentInfo> CREATOR = new Creator<FragmentInfo>() {
        @Override
        public FragmentInfo createFromParcel(Parcel in) {
            return new FragmentInfo(in);
        }

        @Override
        public FragmentInfo[] newArray(int size) {
            return new FragmentInfo[size];
        }
    };
}
