/*
 * Shows a PanoramaBlock, passed as a Parcelable extra, as the whole screen. The block is switched
 * to its inline media type before the activity asks it for its view. The resume, pause and destroy
 * callbacks are forwarded to the block so that it follows the screen's lifecycle.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;

/**
 * Shows a panorama block full screen, rendered inline.
 */
public class PanoramaActivity extends Activity {
    private static final String EXTRA_BLOCK = "panorama_block";

    private PanoramaBlock mBlock;

    public static Bundle createBundle(PanoramaBlock block) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_BLOCK, block);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBlock = getIntent().getParcelableExtra(EXTRA_BLOCK);
        // Without the extra there is nothing to show, so the activity closes and mBlock stays
        // null, which is why the later lifecycle methods check it.
        if (mBlock == null) {
            finish();
            return;
        }
        mBlock.setPanormaType(PanoramaBlock.MEDIA_TYPE_INLINE);
        setContentView(mBlock.getView(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBlock != null) mBlock.onResume();
    }

    @Override
    protected void onPause() {
        // The block is paused before the superclass call, and destroyed the same way, the reverse
        // of the order in onResume.
        if (mBlock != null) mBlock.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mBlock != null) mBlock.onDestroy();
        super.onDestroy();
    }
}
