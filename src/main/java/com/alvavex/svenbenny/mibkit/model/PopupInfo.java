/*
 * Describes how a popup is shown: its kind, its transition, centering, a close box, initial
 * visibility, a radio group name and a path. The class carries all of this across a Parcel. Two
 * static parsers turn strings into the nested enums and return null for null or unknown text, so
 * both enum fields may be null. In the parcel, each enum is read as a presence byte followed by
 * its constant name, which makes those names part of the format.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

public class PopupInfo implements Parcelable {
    /**
     * Both enum fields stay null until set or parsed; the parcel keeps null through the presence
     * byte.
     */
    private PopupType mPopupType = null;
    private PopupTransitionType mPopupTransitionType = null;
    private boolean mCentered = false;
    private boolean mCloseBoxEnabled = false;
    private boolean mInitiallyVisible = false;
    private String mRadioGroup = null;
    private String mPath;


    public PopupInfo()
    {

    }

    /**
     * Case-insensitive: "Zoom" and "ZOOM" both give ZOOM, while null or any other word gives null.
     */
    public static PopupTransitionType getPopupTransitionTypeFromString(String typeString) {
        if (typeString != null) {
            if (typeString.equalsIgnoreCase("default"))
                return PopupTransitionType.DEFAULT;
            if (typeString.equalsIgnoreCase("none"))
                return PopupTransitionType.NONE;
            if (typeString.equalsIgnoreCase("zoom"))
                return PopupTransitionType.ZOOM;
            if (typeString.equalsIgnoreCase("flip"))
                return PopupTransitionType.FLIP;
        }

        return null;
    }

    /**
     * Only "0" gives STANDARD and "1" gives MODAL; any other text, or null, gives null.
     */
    public static PopupType getPopupTypeFromString(String typeString) {
        if (typeString != null) {
            if (typeString.equalsIgnoreCase("0"))
                return PopupType.STANDARD;
            if (typeString.equalsIgnoreCase("1"))
                return PopupType.MODAL;

        }

        return null;
    }

    /**
     * Expects, in order: a presence byte and name for each enum, three boolean bytes, then the two
     * strings. This must match writeToParcel.
     */
    private void readFromParcel(Parcel source) {
        boolean hasExtra = source.readByte() > 0;
        // valueOf throws IllegalArgumentException if the name read matches no constant, for
        // instance after a constant is renamed.
        this.mPopupType = hasExtra ? PopupType.valueOf(source.readString())
                : null;
        hasExtra = source.readByte() > 0;
        this.mPopupTransitionType = hasExtra ? PopupTransitionType.valueOf(source
                .readString()) : null;
        this.mCentered = source.readByte() > 0;
        this.mCloseBoxEnabled = source.readByte() > 0;
        this.mInitiallyVisible = source.readByte() > 0;
        this.mRadioGroup = source.readString();
        this.mPath = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The output of checkAndWriteEnum must be the presence byte and name layout that
        // readFromParcel expects.
        MIBUtils.checkAndWriteEnum(mPopupType, dest);
        MIBUtils.checkAndWriteEnum(mPopupTransitionType, dest);
        dest.writeByte(mCentered ? (byte) 1 : 0);
        dest.writeByte(mCloseBoxEnabled ? (byte) 1 : 0);
        dest.writeByte(mInitiallyVisible ? (byte) 1 : 0);
        // writeString accepts null, and readString returns it, so a missing radio group or path
        // stays null.
        dest.writeString(this.mRadioGroup);
        dest.writeString(this.mPath);
    }

    private PopupInfo(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PopupInfo> CREATOR = new Parcelable.Creator<PopupInfo>() {

        @Override
        public PopupInfo createFromParcel(Parcel source) {
            return new PopupInfo(source);
        }

        @Override
        public PopupInfo[] newArray(int size) {
            return new PopupInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * @return the mPath
     */
    public String getPath() {
        return mPath;
    }


    /**
     * @return the mPopupTransitionType
     */
    public PopupTransitionType getPopupTransitionType() {
        return mPopupTransitionType;
    }

    /**
     * @return the mPopupType
     */
    public PopupType getPopupType() {
        return mPopupType;
    }

    /**
     * @return the mRadioGroup
     */
    public String getRadioGroup() {
        return mRadioGroup;
    }

    /**
     * @return the mCentered
     */
    public boolean isCentered() {
        return mCentered;
    }

    /**
     * @return the mCloseBoxEnabled
     */
    public boolean isCloseBoxEnabled() {
        return mCloseBoxEnabled;
    }


    /**
     * @return the mInitiallyVisible
     */
    public boolean isInitiallyVisible() {
        return mInitiallyVisible;
    }

    /**
     * @param centered the mCentered to set
     */
    public void setCentered(boolean centered) {
        this.mCentered = centered;
    }


    /**
     * @param enabled the mCloseBoxEnabled to set
     */
    public void setCloseBoxEnabled(boolean enabled) {
        this.mCloseBoxEnabled = enabled;
    }


    /**
     * @param initiallyVisible the mInitiallyVisible to set
     */
    public void setInitiallyVisible(boolean initiallyVisible) {
        this.mInitiallyVisible = initiallyVisible;
    }


    /**
     * @param path the mPath to set
     */
    public void setPath(String path) {
        this.mPath = path;
    }

    public void setPopupTransitionType(PopupTransitionType type) {
        this.mPopupTransitionType = type;
    }

    /**
     * @param popupType the mPopupType to set
     */
    public void setPopupType(PopupType popupType) {
        this.mPopupType = popupType;
    }


    /**
     * @param radioGroup the mRadioGroup to set
     */
    public void setRadioGroup(String radioGroup) {
        this.mRadioGroup = radioGroup;
    }

    /**
     * Popup transition types.
     */
    public enum PopupTransitionType {
        /**
         * Constant names are stored in parcels and read back with valueOf, so renaming one breaks
         * the reading of those parcels.
         */
        DEFAULT, NONE, ZOOM, FLIP
    }

    /**
     * Popup types.
     */
    public enum PopupType {
        STANDARD, MODAL
    }

}
