/*
 * Runs IssueParser.parse over issue folders built in a temporary directory, with issue.xml at the
 * root and verticals/<link>/vertical.xml for each vertical the issue links to. The tests cover
 * top-level flags and sizes, the TOC and overlay verticals, verticals left out when their
 * vertical.xml is missing, the overlay given by default depending on mib-version, and a null
 * result for a folder that does not exist.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import static org.junit.Assert.*;

import android.content.res.Resources;


import com.alvavex.svenbenny.mibkit.model.MIBIssue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IssueParserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private void write(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        // Parent folders are created so nested paths such as verticals/v1/vertical.xml can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call overwrites issue.xml and parses the whole folder again, so one test can parse two
     * issues against the same vertical files.
     */
    private MIBIssue parse(String issueXml) throws Exception {
        write("issue.xml", issueXml);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return IssueParser.parse(tmp.getRoot().getPath(), res);
    }

    @Test
    public void parsesIssueFolder() throws Exception {
        write("verticals/toc/vertical.xml", "<vertical id='T' height='100'/>");
        write("verticals/ov/vertical.xml", "<vertical id='O' height='10'/>");
        write("verticals/v1/vertical.xml", "<vertical id='V1' height='2048' landscape-height='1536'>"
                + "<playlist><media src='audio/a.mp3'/></playlist></vertical>");
        MIBIssue issue = parse("<issue mib-version='6.5' orientation='portrait' long-press-only='false'"
                + " navigation-type='swipe' bookmark-disabled='1'><brand>B</brand><issue-guid>G</issue-guid>"
                + "<toc tocViewWidth='300' tocViewHeight='12px'><vertical link='toc' name='Contents'/></toc>"
                + "<overlay><vertical link='ov' name='Over'/></overlay>"
                + "<verticals><vertical link='v1' name='One'/><vertical link='gone' name='Gone'/>"
                + "<vertical link='v1' name='Again' overlay='X'/></verticals></issue>");

        assertEquals("B", issue.getBrand());
        assertEquals("G", issue.getIssueGUID());
        assertTrue(issue.isLongPressOnly()); // any value but "0" is true
        // bookmark-disabled='1' turns bookmarks off, while an issue without the attribute has them
        // on.
        assertFalse(issue.isBookmarksEnabled());
        assertEquals(MIBIssue.NavigationType.Swipe, issue.getNavigationType());
        // The swipe navigation issue gets a hot-zone flag of 0, whereas the default-navigation
        // issue in the next test gets 7.
        assertEquals(0, issue.getHotZoneFlag());
        assertEquals(300, issue.getTocWidth());
        // "300" parses as a width, but "12px" is not a plain number, so the height becomes -1.
        assertEquals(-1, issue.getTocHeight());
        assertEquals("T", issue.getTOC().getId());
        assertEquals("O", issue.getOverlay().get(0).getId());
        // the vertical whose vertical.xml is missing is left out
        assertEquals(2, issue.getVerticalList().size());
        assertEquals("V1", issue.getVerticalList().get(0).getId());
        assertEquals("O", issue.getVerticalList().get(0).getOverlayId()); // older than 6.70
        // An explicit overlay attribute on the vertical takes the place of the default overlay.
        assertEquals("X", issue.getVerticalList().get(1).getOverlayId());
        // The portrait height of 2048 is used rather than landscape-height.
        assertEquals(2048f, issue.getVerticalHeightList().get(0), 0f);
        // The media src is resolved against the issue folder.
        assertEquals(new File(tmp.getRoot(), "audio/a.mp3").getPath(), issue.getPlaylistMedia().get(0).mPath);
        assertTrue(issue.getHotZoneMargin() > 0);
    }

    @Test
    public void missingTocAndOverlayVerticalsAreSkipped() throws Exception {
        // Both links point to folders that do not exist, so the TOC is null and the overlay list
        // is empty.
        MIBIssue issue = parse("<issue mib-version='6.80'><toc><vertical link='none'/></toc>"
                + "<overlay><vertical link='none'/></overlay></issue>");
        assertNull(issue.getTOC());
        assertTrue(issue.getOverlay().isEmpty());
        assertEquals(MIBIssue.NavigationType.Default, issue.getNavigationType());
        assertEquals(7, issue.getHotZoneFlag());
        assertTrue(issue.isBookmarksEnabled());
    }

    @Test
    public void newerIssuesGetNoDefaultOverlayAndMissingFolderGivesNull() throws Exception {
        write("verticals/ov/vertical.xml", "<vertical id='O'/>");
        write("verticals/v1/vertical.xml", "<vertical id='V1'/>");
        // Exactly 6.70 already counts as newer, so the vertical gets no default overlay.
        MIBIssue issue = parse("<issue mib-version='6.70'><overlay><vertical link='ov'/></overlay>"
                + "<verticals><vertical link='v1'/></verticals></issue>");
        assertNull(issue.getVerticalList().get(0).getOverlayId());
        // An issue without mib-version is treated like an older one and gets the first overlay's
        // id.
        MIBIssue unversioned = parse("<issue><overlay><vertical link='ov'/></overlay>"
                + "<verticals><vertical link='v1'/></verticals></issue>");
        assertEquals("O", unversioned.getVerticalList().get(0).getOverlayId());
        // A folder that does not exist yields null rather than an exception.
        assertNull(IssueParser.parse(new File(tmp.getRoot(), "nothing").getPath(),
                RuntimeEnvironment.getApplication().getResources()));
    }
}
