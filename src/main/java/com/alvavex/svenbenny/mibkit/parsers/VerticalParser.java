/*
 * Builds a SAX element tree for one vertical.xml, fills a VerticalInfo from the root element's
 * attributes and from each playlist media element as the parser meets them, and returns it once
 * the whole file is read. Reading and parsing happen on the calling thread in one pass, and both
 * listeners write straight into the same info object.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Configuration;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the parts of a vertical.xml the issue needs before the vertical is shown: its id, its
 * height for an orientation and its playlist media. For example
 * {@code <vertical id="v1" height="2048" landscape-height="1536"><playlist><media src="audio/a.mp3"/></playlist></vertical>}.
 */
public class VerticalParser {

    /**
     * Filled by preParseVertical; mPlaylistMedia stays null, not empty, when the file has no
     * playlist media.
     */
    public static class VerticalInfo {
        public String mVerticalId;
        public Float mHeight;
        public ArrayList<PlaylistItem> mPlaylistMedia;
    }

    /**
     * Media paths are relative to the issue folder basePath. A missing or unreadable file is a
     * SAXException.
     */
    public static VerticalInfo preParseVertical(String verticalXmlPath, final int orientation, final String basePath) throws SAXException {
        final VerticalInfo info = new VerticalInfo();
        RootElement root = new RootElement(IssueParser.VERTICAL);
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                info.mVerticalId = attributes.getValue("id");
                // Landscape reads landscape-height, and any other orientation, undefined included,
                // reads portrait-height. With the example, landscape gives 1536, while portrait
                // finds no portrait-height and falls back to height, giving 2048.
                String height = attributes.getValue(orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape-height" : "portrait-height");
                if (height == null) height = attributes.getValue("height");
                try {
                    // A missing or non-numeric height becomes 0 rather than failing the parse.
                    info.mHeight = height == null ? 0f : Float.parseFloat(height);
                } catch (NumberFormatException e) {
                    info.mHeight = 0f;
                }
            }
        });
        // Only media elements directly under a playlist that sits directly under the root are
        // matched.
        Element media = root.getChild("playlist").getChild("media");
        media.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                if (info.mPlaylistMedia == null) info.mPlaylistMedia = new ArrayList<>();
                // For basePath /issues/7 and src audio/a.mp3 the item path is
                // /issues/7/audio/a.mp3; items keep document order.
                info.mPlaylistMedia.add(new PlaylistItem(basePath + File.separator + attributes.getValue("src")));
            }
        });
        InputStream is = null;
        try {
            is = new FileInputStream(verticalXmlPath);
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (IOException e) {
            // A failure to open or read the file is rethrown as SAXException, so the caller
            // handles a single exception type.
            throw new SAXException("cannot read " + verticalXmlPath, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return info;
    }
}
