package com.alvavex.svenbenny.mibkit.services.download;

import guru.benson.pinch.ExtendedZipEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of a remote issue archive, sorted into what the downloads fetch.
 */
public class IssueDirectory {
    public ExtendedZipEntry mIssueXml;
    public ExtendedZipEntry mMetadataZip;
    /** vertical link to its vertical.xml */
    public Map<String, ExtendedZipEntry> mVerticalXmls = new HashMap<>();
    public List<ExtendedZipEntry> mThumbnails = new ArrayList<>();
    /** vertical link to its other files */
    public Map<String, ArrayList<ExtendedZipEntry>> mVerticalAssets = new HashMap<>();
}
