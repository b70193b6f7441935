/*
 * Checks content block models under Robolectric. Most blocks are written to a Parcel and rebuilt
 * with their CREATOR before being asked for a view, so each assertion covers both the parcelling
 * and the view built from the copy. The panorama test writes six 4x4 PNG files as the block's
 * image paths. It then checks that the inline view with tap-to-activate enables sensorial rotation
 * only after a tap, and that the full-screen placeholder, when tapped, starts a PanoramaActivity
 * that stays open.
 */
package com.alvavex.svenbenny.mibkit.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlocksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // createFromParcel reads from the current position, so the parcel is rewound to the start;
        // without this the read would begin after the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static void tap(View view) {
        // obtain takes downTime, eventTime, action, x, y and metaState. A down and an up at the
        // same point 10 ms apart count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void simpleBlocksGiveTheirViews() {
        HtmlTextBlock text = new HtmlTextBlock();
        text.setUri(Uri.parse("file:///issue/text.html"));
        // The text block's view is a WebView that has loaded the block's URI.
        WebView web = (WebView) roundTrip(text, HtmlTextBlock.CREATOR).getView(activity);
        assertEquals("file:///issue/text.html", shadowOf(web).getLastLoadedUrl());

        ImageBlock image = new ImageBlock();
        // The string "2" maps to TYPE_SEQUENCE_CONTROL_ELEMENT, as the assertion below on the copy
        // shows.
        image.setType(ImageBlock.getTypeFromString("2"));
        image.setWidth(40);
        ImageBlock imageCopy = roundTrip(image, ImageBlock.CREATOR);
        assertEquals(ImageBlock.TYPE_SEQUENCE_CONTROL_ELEMENT, imageCopy.getType());
        assertEquals(40, imageCopy.getWidth());
        assertTrue(imageCopy.getView(activity) instanceof ImageBlock.AlvavexImageView);

        PdfBlock pdf = new PdfBlock();
        pdf.setPageNumber(3);
        PdfBlock pdfCopy = roundTrip(pdf, PdfBlock.CREATOR);
        assertEquals(3, pdfCopy.getPageNumber());
        // No page has been rendered, so the copy's view has no drawable, and "7" is not a
        // recognised PDF block type, so the lookup returns -1.
        assertNull(pdfCopy.getView(activity).getDrawable());
        assertEquals(-1, PdfBlock.getTypeFromString("7"));

        PopupInfo popup = new PopupInfo();
        popup.setPopupType(PopupInfo.getPopupTypeFromString("1"));
        popup.setPopupTransitionType(PopupInfo.getPopupTransitionTypeFromString("ZOOM"));
        popup.setPath("popups/p1");
        PopupInfo popupCopy = roundTrip(popup, PopupInfo.CREATOR);
        assertEquals(PopupInfo.PopupType.MODAL, popupCopy.getPopupType());
        assertEquals(PopupInfo.PopupTransitionType.ZOOM, popupCopy.getPopupTransitionType());
        assertEquals("popups/p1", popupCopy.getPath());
        // A popup type that was never set comes back as null after parcelling.
        assertNull(roundTrip(new PopupInfo(), PopupInfo.CREATOR).getPopupType());

        // Only the third argument (the searched text) and the fourth (the page) are checked after
        // the round trip.
        SearchText hit = roundTrip(new SearchText("1", "Cover", "word", "4"), SearchText.CREATOR);
        assertEquals("word", hit.mSearchedText);
        assertEquals("4", hit.getSearchedPage());
    }

    @Test
    public void panoramaInlineAndFullScreen() throws Exception {
        PanoramaBlock block = new PanoramaBlock();
        for (int i = 0; i < 6; i++) {
            File face = new File(tmp.getRoot(), i + ".png");
            try (FileOutputStream out = new FileOutputStream(face)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            block.addImagePath(face.getPath());
        }
        block.setUseGyro(true);
        block.setTapToActivateInline(true);
        FrameLayout parent = new FrameLayout(activity);
        View inline = block.getView(activity);
        parent.addView(inline);
        // With tap-to-activate on, the inline view does not enable sensorial rotation until it is
        // tapped.
        assertFalse(block.mPLManager.isValidForSensorialRotation());
        tap(inline);
        assertTrue(block.mPLManager.isValidForSensorialRotation());
        block.setTapToActivateInline(false);
        // Building the view again with tap-to-activate off enables rotation straight away, without
        // a tap.
        block.getView(activity);
        assertTrue(block.mPLManager.isValidForSensorialRotation());

        block.setPanormaType(PanoramaBlock.MEDIA_TYPE_FULLSCREEN);
        block.mPLManager = null;
        View placeholder = block.getView(activity);
        assertTrue(placeholder instanceof FrameLayout);
        tap(placeholder);
        // Robolectric records the intent instead of launching the activity, so the test builds
        // PanoramaActivity from that intent itself. The activity not finishing shows the intent
        // carries what it needs.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanoramaActivity.class.getName(), started.getComponent().getClassName());
        PanoramaActivity full = Robolectric.buildActivity(PanoramaActivity.class, started).setup().get();
        assertFalse(full.isFinishing());
    }
}
