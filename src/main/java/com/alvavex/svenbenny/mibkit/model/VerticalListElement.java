package com.alvavex.svenbenny.mibkit.model;

/**
 * A vertical (section) of an issue as listed by issue.xml: its folder link, name, id and the id of
 * the overlay drawn over it (null for none).
 */
public class VerticalListElement {
    private final String mLink;
    private final String mName;
    private final String mId;
    private final String mOverlayId;

    public VerticalListElement(String link, String name, String id) {
        this(link, name, id, null);
    }

    public VerticalListElement(String link, String name, String id, String overlayId) {
        mLink = link;
        mName = name;
        mId = id;
        mOverlayId = overlayId;
    }

    public String getLink() {
        return mLink;
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public String getOverlayId() {
        return mOverlayId;
    }
}
