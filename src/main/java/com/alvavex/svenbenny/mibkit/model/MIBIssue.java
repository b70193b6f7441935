/*
 * Holds the settings and content lists of an extracted issue that lives under a base path fixed at
 * construction. The lists start empty and are handed out as the live fields, so whoever reads
 * issue.xml fills them through the getters. Each flag and value has its own setter. Defaults vary
 * by field: bookmarks are on, navigation is Default and the table of contents size is -1. Every
 * other field starts as false, zero or null.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.util.DisplayMetrics;

import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.util.ArrayList;

/**
 * An extracted issue as described by its issue.xml.
 */
public class MIBIssue {

    /**
     * Issue.xml values match these constant names only case-insensitively, through
     * getNavigationTypeFromString.
     */
    public enum NavigationType {
        Default, Swipe
    }

    /**
     * Final and set only by the constructor.
     */
    private final String mBasePath;
    /**
     * Live list: getVerticalList hands out this same object, so callers' additions land here.
     */
    private final ArrayList<VerticalListElement> mVerticalList = new ArrayList<>();
    private final ArrayList<Float> mVerticalHeightList = new ArrayList<>();
    private final ArrayList<VerticalListElement> mOverlay = new ArrayList<>();
    /**
     * Filled either through addPlaylistMedia or through the list getPlaylistMedia returns; both
     * reach this same list.
     */
    private final ArrayList<PlaylistItem> mPlaylistMedia = new ArrayList<>();
    private String mVersion;
    private int mOrientation;
    private boolean mLongPressOnly;
    private boolean mIssueNavigationIndicatorsDisabled;
    private boolean mDeckViewSlideIndicatorsDisabled;
    private boolean mJumpLinkAnimationDisabled;
    private boolean mCompactVerticals;
    /**
     * True by default, so an issue that never calls setBookmarksEnabled allows bookmarks.
     */
    private boolean mBookmarksEnabled = true;
    private boolean mSearchEnable;
    /**
     * Default unless a setter replaces it; setNavigationType also accepts the null that
     * getNavigationTypeFromString returns for an unknown name.
     */
    private NavigationType mNavigationType = NavigationType.Default;
    private int mHotZoneFlag;
    private float mHotZoneMargin;
    private String mBrand;
    private String mIssueGUID;
    private String mDescription;
    private String mIssueShortDescription;
    private String mDevice;
    private DisplayMetrics mDisplayMetrics;
    /**
     * -1 means no size has been set, since the getters return it unchanged until a setter runs.
     */
    private int mTocWidth = -1;
    private int mTocHeight = -1;
    private VerticalListElement mTOC;

    public MIBIssue(String basePath) {
        mBasePath = basePath;
    }

    /** The navigation type named by issue.xml ("default" or "swipe"), or null. */
    public static NavigationType getNavigationTypeFromString(String type) {
        // For example, "SWIPE" and "swipe" both give Swipe, while "slide" or null give null.
        if (type == null) return null;
        for (NavigationType t : NavigationType.values()) {
            // Compares against the constant names Default and Swipe in declaration order, ignoring
            // case.
            if (t.name().equalsIgnoreCase(type)) return t;
        }
        return null;
    }

    public String getBasePath() { return mBasePath; }
    /**
     * Returns the field itself, not a copy, so callers read and change the issue's own lists.
     */
    public ArrayList<VerticalListElement> getVerticalList() { return mVerticalList; }
    public ArrayList<Float> getVerticalHeightList() { return mVerticalHeightList; }
    public ArrayList<VerticalListElement> getOverlay() { return mOverlay; }
    public ArrayList<PlaylistItem> getPlaylistMedia() { return mPlaylistMedia; }
    public void addPlaylistMedia(PlaylistItem item) { mPlaylistMedia.add(item); }

    public String getVersion() { return mVersion; }
    public void setVersion(String version) { mVersion = version; }
    public int getOrientation() { return mOrientation; }
    public void setOrientation(int orientation) { mOrientation = orientation; }
    public boolean isLongPressOnly() { return mLongPressOnly; }
    public void setLongPressOnly(boolean longPressOnly) { mLongPressOnly = longPressOnly; }
    public boolean isIssueNavigationIndicatorsDisabled() { return mIssueNavigationIndicatorsDisabled; }
    public void setIssueNavigationIndicatorsDisabled(boolean disabled) { mIssueNavigationIndicatorsDisabled = disabled; }
    public boolean isDeckViewSlideIndicatorsDisabled() { return mDeckViewSlideIndicatorsDisabled; }
    public void setDeckViewSlideIndicatorsDisabled(boolean disabled) { mDeckViewSlideIndicatorsDisabled = disabled; }
    public boolean isJumpLinkAnimationDisabled() { return mJumpLinkAnimationDisabled; }
    public void setJumpLinkAnimationDisabled(boolean disabled) { mJumpLinkAnimationDisabled = disabled; }
    public boolean isCompactVerticals() { return mCompactVerticals; }
    public void setCompactVerticals(boolean compactVerticals) { mCompactVerticals = compactVerticals; }
    public boolean isBookmarksEnabled() { return mBookmarksEnabled; }
    public void setBookmarksEnabled(boolean enabled) { mBookmarksEnabled = enabled; }
    public boolean isSearchEnable() { return mSearchEnable; }
    public void setSearchEnable(boolean searchEnable) { mSearchEnable = searchEnable; }
    public NavigationType getNavigationType() { return mNavigationType; }
    public void setNavigationType(NavigationType type) { mNavigationType = type; }
    public int getHotZoneFlag() { return mHotZoneFlag; }
    public void setHotZoneFlag(int flag) { mHotZoneFlag = flag; }
    public float getHotZoneMargin() { return mHotZoneMargin; }
    public void setHotZoneMargin(float margin) { mHotZoneMargin = margin; }
    public String getBrand() { return mBrand; }
    public void setBrand(String brand) { mBrand = brand; }
    public String getIssueGUID() { return mIssueGUID; }
    public void setIssueGUID(String guid) { mIssueGUID = guid; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public String getIssueShortDescription() { return mIssueShortDescription; }
    public void setIssueShortDescription(String description) { mIssueShortDescription = description; }
    public String getDevice() { return mDevice; }
    public DisplayMetrics getDisplayMetrics() { return mDisplayMetrics; }

    /** The device the issue was designed for, with the metrics of the device showing it. */
    public void setDevice(String device, DisplayMetrics metrics) {
        // Device and metrics are set together; neither has a setter of its own.
        mDevice = device;
        mDisplayMetrics = metrics;
    }

    public int getTocWidth() { return mTocWidth; }
    public void setTocWidth(int width) { mTocWidth = width; }
    public int getTocHeight() { return mTocHeight; }
    public void setTocHeight(int height) { mTocHeight = height; }
    public VerticalListElement getTOC() { return mTOC; }
    public void setTOC(VerticalListElement toc) { mTOC = toc; }
}
