/*
 * Carries one search hit made of four strings: an id, a name, the matched text and the page. It
 * writes them to a Parcel and reads them back in that same fixed order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchText implements Parcelable {

    /**
     * Public and mutable, so callers can change a hit directly as well as through the getters.
     */
    public String mId;
    public String mName;
    public String mSearchedText;
    public String mSearchedPage;

    public SearchText(String id, String name, String searchedString,
                      String searchedPage) {
        super();
        mId = id;
        mName = name;
        mSearchedText = searchedString;
        mSearchedPage = searchedPage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mSearchedText);
        dest.writeString(mSearchedPage);
    }

    /**
     * Reads the four strings in the order writeToParcel wrote them; a null string comes back as
     * null.
     */
    public SearchText(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mSearchedText = in.readString();
        mSearchedPage = in.readString();
    }

    public static final Creator<SearchText> CREATOR = new Creator<SearchText>() {

        @Override
        public SearchText[] newArray(int size) {
            return new SearchText[size];
        }

        @Override
        public SearchText createFromParcel(Parcel source) {
            return new SearchText(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSearchedPage() {
        return mSearchedPage;
    }

    public String getSearchedText() {
        return mSearchedText;
    }

}
