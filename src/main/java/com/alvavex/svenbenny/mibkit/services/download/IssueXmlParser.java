package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview helper over issue.xml: the first verticals a reader may see without the product.
 * The list of the last parse is kept for the issue download that follows.
 */
public class IssueXmlParser {

    private static final List<String> sVerticalLinks = new ArrayList<>();

    /** True when the vertical is among the first previewCount verticals of issue.xml. */
    public static boolean issueXmlParse(File issueXml, String verticalLink, int previewCount) {
        return getVerticalLinksList(issueXml, previewCount).contains(verticalLink);
    }

    /** The first count vertical links of issue.xml. */
    public static synchronized List<String> getVerticalLinksList(File issueXml, int count) {
        List<String> links = MIBDownloadService.getVerticalLinks(issueXml);
        sVerticalLinks.clear();
        sVerticalLinks.addAll(links.subList(0, Math.min(count, links.size())));
        return new ArrayList<>(sVerticalLinks);
    }

    public static synchronized List getVerticalLinks() {
        return new ArrayList<>(sVerticalLinks);
    }

    public static synchronized void clearVerticalList() {
        sVerticalLinks.clear();
    }
}
