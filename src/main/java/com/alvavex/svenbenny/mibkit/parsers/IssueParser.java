/*
 * Builds a MIBIssue from the issue.xml in a MIB folder by attaching android.sax listeners to the
 * element tree under the root "issue" and running a single SAX pass. The root's attributes set the
 * version, orientation, display flags, navigation type and hot zone flag. Text children fill in
 * brand, GUID, descriptions and device, while the date and size are only logged. Each vertical
 * under toc, overlay and verticals is pre-parsed from verticals/<link>/vertical.xml by
 * VerticalParser before it is recorded. Listeners fire in document order, so an overlay block
 * affects only the verticals that come after it in the file.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IssueParser
{
    /**
     * Name of the root element; listeners on any other root do not fire.
     */
    public static final String ISSUE = "issue";
    private static final String LOG_TAG = "IssueParser";
    // Define XML hierarchy names
    public static final String BRAND = "brand";
    /**
     * Root attribute accepting auto, landscape or portrait, matched ignoring case.
     */
    public static final String ORIENTATION = "orientation";
    /**
     * Element whose single vertical becomes the table of contents; it carries the two size
     * attributes below.
     */
    public static final String TOC = "toc";
    public static final String TOC_WIDTH = "tocViewWidth";
    public static final String TOC_HEIGHT = "tocViewHeight";
    public static final String VERTICAL = "vertical";
    public static final String VERTICAL_NAME = "name";
    public static final String VERTICAL_LINK = "link";
    public static final String ISSUE_PREVIEWS = "issuepreviews";
    public static final String VERTICAL_ORIENTATION = "orientation";
    public static final String VERTICAL_OVERLAY = "overlay";
    /**
     * Used both as the element holding the issue's verticals and as the folder name that vertical
     * paths are built from.
     */
    public static final String VERTICALS = "verticals";
    public static final String ISSUE_GUID = "issue-guid";
    public static final String PUBLICATION_DATE = "publication-date";
    public static final String DESCRIPTION = "description";
    public static final String SHORT_DESCRIPTION = "short-description";
    public static final String DEVICE = "device";
    public static final String MIB_SIZE = "mib-size";
    /**
     * Used both as the element listing overlay verticals and as the attribute on a vertical that
     * names its overlay.
     */
    public static final String OVERLAY = "overlay";
    public static final String MIB_VERSION ="mib-version";
    /**
     * The boolean root attributes from here down are read with parseBoolean, so any value other
     * than "0" counts as set.
     */
    public static final String LONG_PRESS = "long-press-only";
    public static final String ISSUE_NAVIGATION_INDICATORS_DISABLED = "issue-navigation-indicators-disabled";
    public static final String DECK_SLIDE_INDICATORS_DISABLED = "deck-slide-indicators-disabled";
    public static final String NAVIGATION_TYPE = "navigation-type";
    public static final String DISABLE_JUMP_ANIMATION = "disable-jump-link-animations";
    public static final String COMPACT_VERTICALS = "compact-verticals";
    public static final String BOOKMARK_DISABLED = "bookmark-disabled";
    public static final String SEARCH_ENABLE = "search-enable";



    /**
     * Parses the issue.xml found in the given MIB folder.
     */
    public static MIBIssue parse(String basePath, final Resources res) throws SAXException
    {
        // The issue and its lists are captured as finals so that the anonymous listeners below can
        // fill them during parsing.
        final MIBIssue issue = new MIBIssue(basePath);

        // For basePath "/mib" and link "v1", the listeners open "/mib/verticals/v1/vertical.xml".
        final String verticalPath = basePath + File.separator + VERTICALS;
        final ArrayList<VerticalListElement> verticals = issue.getVerticalList();
        final ArrayList<Float> verticalHeights = issue.getVerticalHeightList();
        final ArrayList<VerticalListElement> overlay = issue.getOverlay();

        RootElement root = new RootElement(ISSUE);

        // Fires once, when the root element opens and before any child listener, so flags set here
        // are available to the vertical listeners, including the version used in the overlay
        // check.
        root.setStartElementListener(new StartElementListener()
        {
            @Override public void start(Attributes attributes)
            {
                // getValue returns null for a missing attribute, so the version may be null; the
                // overlay check treats null as "0".
                issue.setVersion(attributes.getValue(MIB_VERSION));
                String viewOrientation = attributes.getValue(ORIENTATION);
                // A missing attribute gives ORIENTATION_UNDEFINED, and an unrecognised value
                // leaves the orientation unset.
                if (viewOrientation != null)
                {
                    if (viewOrientation.equalsIgnoreCase("auto"))
                        issue.setOrientation(Configuration.ORIENTATION_UNDEFINED);
                    else if (viewOrientation.equalsIgnoreCase("landscape"))
                        issue.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
                    else if (viewOrientation.equalsIgnoreCase("portrait"))
                        issue.setOrientation(Configuration.ORIENTATION_PORTRAIT);
                }
                else {
                    issue.setOrientation(Configuration.ORIENTATION_UNDEFINED);
                }

                boolean longPressOnly = parseBoolean(attributes.getValue(LONG_PRESS));
                issue.setLongPressOnly(longPressOnly);
                boolean disableIssueNavigationIndicators = parseBoolean(attributes.getValue(ISSUE_NAVIGATION_INDICATORS_DISABLED));
                issue.setIssueNavigationIndicatorsDisabled(disableIssueNavigationIndicators);
                boolean disableDeckViewSlideIndicators = parseBoolean(attributes.getValue(DECK_SLIDE_INDICATORS_DISABLED));
                issue.setDeckViewSlideIndicatorsDisabled(disableDeckViewSlideIndicators);
                String navigationType = attributes.getValue(NAVIGATION_TYPE);
                // An unknown or missing navigation type falls back to Default.
                MIBIssue.NavigationType navType = MIBIssue.getNavigationTypeFromString(navigationType);
                if (navType == null) navType = MIBIssue.NavigationType.Default;
                issue.setNavigationType(navType);
                boolean disableJumpAnimation = parseBoolean(attributes.getValue(DISABLE_JUMP_ANIMATION));
                issue.setJumpLinkAnimationDisabled(disableJumpAnimation);

                // Hot zone flag 7 with the default navigation and 0 with any other.
                if (navType != MIBIssue.NavigationType.Default)
                {
                    issue.setHotZoneFlag(0);
                }
                else
                {
                    issue.setHotZoneFlag(7);
                }
                issue.setCompactVerticals(parseBoolean(attributes.getValue(COMPACT_VERTICALS)));
                boolean bookmarksDisabled = parseBoolean(attributes.getValue(BOOKMARK_DISABLED));
                // The attribute names the disabled state, so it is inverted: an absent attribute
                // leaves bookmarks enabled.
                issue.setBookmarksEnabled(!bookmarksDisabled);
                issue.setSearchEnable(parseBoolean(attributes.getValue(SEARCH_ENABLE)));
            }
        });

        // Brand
        root.getChild(BRAND).setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String body)
            {
                issue.setBrand(body);
            }
        });

        root.getChild(ISSUE_GUID).setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String body)
            {
                issue.setIssueGUID(body);
            }
        });

        //Date
        root.getChild(PUBLICATION_DATE).setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String body)
            {
                // The publication date is only logged and never stored on the issue.
                LogUtils.i(LOG_TAG, "publication-date = "+body);

            }
        });

        // Desc
        root.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String body)
            {
                issue.setDescription(body);
            }
        });

        root.getChild(SHORT_DESCRIPTION).setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String body)
            {
                issue.setIssueShortDescription(body);
            }
        });

        // Device
        root.getChild(DEVICE).setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String body)
            {
                // The device string is stored together with the screen metrics from the given
                // resources.
                issue.setDevice(body, res.getDisplayMetrics());
            }
        });

        root.getChild(MIB_SIZE).setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String body)
            {
                LogUtils.i(LOG_TAG, "mib-size = " + body);
            }
        });

        // TOC
        Element toc = root.getChild(TOC);
        toc.setStartElementListener(new StartElementListener()
        {
            @Override public void start(Attributes attributes)
            {
                // A missing or non-numeric size becomes -1.
                int tocWidth = parseInteger(attributes.getValue(TOC_WIDTH));
                int tocHeight = parseInteger(attributes.getValue(TOC_HEIGHT));
                issue.setTocWidth(tocWidth);
                issue.setTocHeight(tocHeight);
            }
        });

        // vertical
        Element vertical = toc.getChild(VERTICAL);

        vertical.setStartElementListener(new StartElementListener()
        {
            @Override public void start(Attributes attributes)
            {
                VerticalParser.VerticalInfo verticalInfo = null;
                try
                {
                    // Pre-parsed with the current screen orientation from the resources, not with
                    // the orientation parsed from the root.
                    verticalInfo = VerticalParser.preParseVertical(verticalPath
                            + File.separator
                            + attributes.getValue(VERTICAL_LINK)
                            + File.separator + "vertical.xml", res.getConfiguration().orientation, basePath);
                }
                catch (SAXException e)
                {
                    // A SAX error in one vertical file is printed and leaves verticalInfo null, so
                    // this vertical is skipped and parsing of issue.xml continues.
                    e.printStackTrace();
                }
                if (verticalInfo != null)
                issue.setTOC(new VerticalListElement(attributes.getValue(VERTICAL_LINK),
                        attributes.getValue(VERTICAL_NAME),
                        verticalInfo.mVerticalId));
            }
        });

        // overlay
        Element overlayVertical = root.getChild(OVERLAY).getChild(VERTICAL);
        // Overlay verticals are added in document order; the first one is the fallback overlay for
        // older issues.
        overlayVertical.setStartElementListener(new StartElementListener()
        {

            @Override
            public void start(Attributes attributes)
            {
                VerticalParser.VerticalInfo verticalInfo = null;
                try
                {
                    verticalInfo = VerticalParser.preParseVertical(verticalPath
                            + File.separator
                            + attributes.getValue(VERTICAL_LINK)
                            + File.separator + "vertical.xml", res.getConfiguration().orientation, basePath);
                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                }

                if (verticalInfo == null) return;
                final VerticalListElement verticalListElement = new VerticalListElement(attributes.getValue(VERTICAL_LINK),
                        attributes.getValue(VERTICAL_NAME), verticalInfo.mVerticalId);
                overlay.add(verticalListElement);
            }
        });

        // verticals
        Element verticalsElement = root.getChild(VERTICALS);
        Element verticalsVertical = verticalsElement.getChild(VERTICAL);
        verticalsVertical.setStartElementListener(new StartElementListener()
        {
            @Override public void start(Attributes attributes)
            {
                VerticalParser.VerticalInfo verticalInfo = null;

                try
                {
                    verticalInfo = VerticalParser.preParseVertical(verticalPath
                            + File.separator
                            + attributes.getValue(VERTICAL_LINK)
                            + File.separator + "vertical.xml", res.getConfiguration().orientation, basePath);

                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                }

                if (verticalInfo != null)
                {
                    // Heights are added only for verticals that pre-parsed, in the same branch as
                    // the vertical list, so both lists keep the same length and order.
                    verticalHeights.add(verticalInfo.mHeight);

                    // Playlist media from each vertical is appended to the issue in vertical
                    // order.
                    if (verticalInfo.mPlaylistMedia != null)
                    {
                        for (PlaylistItem item : verticalInfo.mPlaylistMedia)
                        {
                            issue.addPlaylistMedia(item);
                        }
                    }

                    final VerticalListElement verticalListElement;
                    // With no overlay parsed before this vertical, it gets the three-argument
                    // element with no overlay id.
                    if (overlay == null || overlay.size() == 0)
                    {
                        verticalListElement = new VerticalListElement(
                                attributes.getValue(VERTICAL_LINK),
                                attributes.getValue(VERTICAL_NAME),
                                verticalInfo.mVerticalId);
                    }
                    else
                    {
                        String overlayGUID = attributes.getValue(OVERLAY);

                        // Without an overlay attribute, mib-version is compared numerically as a
                        // float. "6.7" and "6.70" are equal, and "6.8" is newer, so both get no
                        // overlay. "6.5" gets the first overlay. "6.100" parses as 6.1 and counts
                        // as older, and so does an issue without mib-version.
                        if (overlayGUID == null)
                        {
                            // A version that is not numeric makes this constructor throw
                            // NumberFormatException, which nothing here catches.
                            Float issueVersion = new Float(issue.getVersion() == null ? "0" : issue.getVersion());
                            Float noDefaultOverlayVersion = new Float("6.70");
                            int comparison = issueVersion.compareTo(noDefaultOverlayVersion);

                            // Float.compareTo returns 1 or 0 when the issue version is at least
                            // 6.7: version "7" gets no overlay, while "6.2" gets the first
                            // overlay's id.
                            if (comparison == 1 || comparison == 0)
                            {
                                verticalListElement = new VerticalListElement(attributes.getValue(VERTICAL_LINK),
                                        attributes.getValue(VERTICAL_NAME),
                                        verticalInfo.mVerticalId,
                                        null);
                            }
                            else
                            {
                                verticalListElement = new VerticalListElement(attributes.getValue(VERTICAL_LINK),
                                        attributes.getValue(VERTICAL_NAME),
                                        verticalInfo.mVerticalId,
                                        overlay.get(0).getId());
                            }
                        }
                        else
                        {
                            // The explicit overlay GUID is passed as it stands, without checking
                            // it against the overlay list.
                            verticalListElement = new VerticalListElement(attributes.getValue(VERTICAL_LINK),
                                    attributes.getValue(VERTICAL_NAME),
                                    verticalInfo.mVerticalId,
                                    attributes.getValue(OVERLAY));
                        }
                    }
                    verticals.add(verticalListElement);
                }
            }
        });

        // All listeners must be attached before this parse, since they fire during it.
        InputStream is = null;
        File xmlFile = new File(basePath + File.separator + "issue.xml");
        try
        {
            is = new FileInputStream(xmlFile);
            // Reads the file as UTF-8. A malformed document throws SAXException to the caller, as
            // the method declares.
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        }
        catch (IOException e)
        {
            // A missing or unreadable issue.xml yields null rather than a partly filled issue.
            return null;
        }
        finally
        {
            // The stream is closed on every path; an error while closing is ignored.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        // Read from resources after parsing; getDimension returns the value converted to pixels
        // for the current display.
        float hotZoneMargin = res.getDimension(R.dimen.hotZoneMargin);
        issue.setHotZoneMargin(hotZoneMargin);

        return issue;
    }

    public static boolean parseBoolean(String value)
    {
        return getBooleanFromString(value);
    }

    /**
     * Returns -1 when the value is missing or not an integer.
     */
    public static int parseInteger(String value)
    {
        return getIntegerFromString(value, -1);
    }

    private static boolean getBooleanFromString(String stringValueToParse)
    {
        boolean booleanToReturn = false;

        if (null != stringValueToParse)
        {
            // Only "0" gives false: "1", "false", "no" and even "" all give true, and null gives
            // false.
            booleanToReturn = !stringValueToParse.equalsIgnoreCase("0");
        }

        return booleanToReturn;
    }

    private static int getIntegerFromString(String stringValueToParse, int defaultValue)
    {
        int result = defaultValue;

        if (null != stringValueToParse)
            try
            {
                // "12" gives 12, while "12px" or "1.5" throws and keeps the default.
                result = Integer.valueOf(stringValueToParse);
            }
            catch (NumberFormatException ignore)
            {
            }

        return result;

    }
}
