/*
 * Checks that an HtmlBlock's web view is shown again on the last page its client finished, not on
 * the block's own uri. The first view loads start.html. Its client is then told next.html
 * finished. A second view built from an identical block is expected to load next.html.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.model.HtmlBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlvavexWebViewClientTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a fresh block with the same uri, id and position on each call, so the only thing that
     * can differ between the two views is what the singleton remembers.
     */
    private WebView show() {
        HtmlBlock block = new HtmlBlock();
        block.setUri(Uri.parse("file:///issue/start.html"));
        block.setBlockId("12");
        block.setPosition(3);
        return (WebView) block.getView(activity);
    }

    @Test
    public void anHtmlBlockShowsAgainThePageItLastFinished() {
        WebView first = show();
        assertEquals("file:///issue/start.html", shadowOf(first).getLastLoadedUrl());
        shadowOf(first).getWebViewClient().onPageFinished(first, "file:///issue/next.html");
        assertEquals("file:///issue/next.html", shadowOf(show()).getLastLoadedUrl());
        // The remembered urls live in the singleton manager, which outlives this test, so the list
        // is cleared to keep later tests from starting on next.html.
        AlvaVexSingletonManager.getInstance().getUrlList().clear();
    }
}
