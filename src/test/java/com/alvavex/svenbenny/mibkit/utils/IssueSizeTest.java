/*
 * Writes an IssueSize to a Parcel and reads it back through its CREATOR, expecting the first
 * constructor argument to return as mIssueHeight and the second as mIssueWidth.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IssueSizeTest {
    @Test
    public void survivesParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        new IssueSize(1024, 768).writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound to 0 before
        // createFromParcel reads.
        parcel.setDataPosition(0);
        IssueSize size = IssueSize.CREATOR.createFromParcel(parcel);
        assertEquals(1024, size.mIssueHeight);
        assertEquals(768, size.mIssueWidth);
    }
}
