/*
 * Feeds LinkUtil.handle one link per scheme and checks what each produces. Popup links, bare
 * paths, media, internal and trigger links are expected to post an event on the default EventBus,
 * which the onEvent methods collect in arrival order. Mailto, tel, sms and youtube links are
 * expected to start an activity, which the Robolectric shadow records. Web, share and unknown
 * links must return false, while getType still classifies them. register and unregister bracket
 * each test so the bus never keeps a finished test instance.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;


import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinkUtilTest {
    /**
     * The test reads this list right after handle returns, so it relies on events being delivered
     * on the posting thread, in posting order.
     */
    private final List<Object> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * EventBus finds subscribers by these public onEvent names and parameter types, so renaming
     * one would silently stop its events from being collected.
     */
    public void onEvent(JumpEvent e) { events.add(e); }
    public void onEvent(PopupEvent e) { events.add(e); }
    public void onEvent(MediaEvent e) { events.add(e); }
    public void onEvent(InternalLinkEvent e) { events.add(e); }
    public void onEvent(TriggerEvent e) { events.add(e); }

    @Before public void register() { EventBus.getDefault().register(this); }
    @After public void unregister() { EventBus.getDefault().unregister(this); }

    /**
     * Asserts the link was handled and returns the intent the application was asked to start.
     * getNextStartedActivity also removes that intent from the shadow's queue, so each call sees
     * the next one.
     */
    private Intent started(String link) {
        assertTrue(LinkUtil.handle(Uri.parse(link), app));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachSchemeIsHandled() {
        assertTrue(LinkUtil.handle(Uri.parse("popup://info/open"), app));
        assertTrue(LinkUtil.handle(Uri.parse("/page2"), app));
        assertTrue(LinkUtil.handle(Uri.parse("media://clip/play"), app));
        assertTrue(LinkUtil.handle(Uri.parse("internal://library/all"), app));
        assertTrue(LinkUtil.handle(Uri.parse("trigger://t1"), app));
        PopupEvent popup = (PopupEvent) events.get(0);
        assertEquals("info", popup.mPopup);
        assertEquals("open", popup.mAction);
        assertEquals("/page2", ((JumpEvent) events.get(1)).mPath);
        assertEquals("clip", ((MediaEvent) events.get(2)).mMediaId);
        assertEquals("library/all", ((InternalLinkEvent) events.get(3)).mDestination);
        assertEquals("t1", ((TriggerEvent) events.get(4)).mTriggerId);

        Intent mail = started("mailto://a@b.example");
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent inner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:a@b.example", inner.getData().toString());
        assertEquals("tel:123", started("tel:123").getData().toString());
        // The query is URL-decoded for the body: hi%20there becomes the sms_body extra hi there.
        Intent sms = started("sms://123?body=hi%20there&x=1");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("hi there", sms.getStringExtra("sms_body"));
        // For youtube, everything after the first colon becomes the data uri of the started
        // intent.
        assertEquals("https://video.example/v", started("youtube:https://video.example/v").getData().toString());

        // handle returns false for web, share and unknown links alike, in either letter case. The
        // link itself is the assertion message, so a failure names it.
        for (String left : new String[]{"http://a.example", "HTTPS://a.example", "share://x", "ftp://x"}) {
            assertFalse(left, LinkUtil.handle(Uri.parse(left), app));
        }
        // Classification ignores case, since HTTPS still maps to TYPE_HTTPS even though handle
        // refused it.
        assertEquals(LinkUtil.TYPE_HTTPS, LinkUtil.getType("HTTPS://a.example"));
        assertEquals(LinkUtil.TYPE_SHARE, LinkUtil.getType("share://x"));
        assertEquals(LinkUtil.TYPE_UNKNOWN, LinkUtil.getType("ftp://x"));
    }
}
