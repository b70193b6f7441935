/*
 * Carries an issue's height and width as a Parcelable so it can pass through Intents and Bundles.
 * writeToParcel and readFromParcel use the same order, height then width, and that order must stay
 * in step.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * helper object which gives us the issue height and width inside the page layout
 */

public class IssueSize implements Parcelable {

    public int mIssueHeight = 0;
    public int mIssueWidth = 0;
    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<IssueSize> CREATOR = new Parcelable.Creator<IssueSize>() {
        @Override
        public IssueSize createFromParcel(Parcel in) {
            return new IssueSize(in);
        }

        @Override
        public IssueSize[] newArray(int size) {
            return new IssueSize[size];
        }
    };

    private void readFromParcel(Parcel in) {
        mIssueHeight = in.readInt();
        mIssueWidth = in.readInt();
    }


    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIssueHeight);
        dest.writeInt(mIssueWidth);
    }

    private IssueSize(Parcel in) {
        readFromParcel(in);
    }

    public IssueSize(int height, int width) {
        mIssueHeight = height;
        mIssueWidth = width;
    }
}
