/*
 * Displays a PDF from a local path in a PDFViewPager and adds a share menu action that hands the
 * file to a system chooser. The caller builds the start extras with createBundle. onCreate reads
 * the path and the download URL back under the same keys. createShareIntent later wraps that path
 * in a FileProvider content URI and attaches the URL as text.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.FileProvider;

import com.alvavex.svenbenny.mibkit.R;

import java.io.File;

import es.voghdev.pdfviewpager.library.PDFViewPager;

/**
 * Shows a downloaded PDF with a share action that sends the file.
 */
public class AlvaVexSharePreviewActivity extends Activity {
    /**
     * Keys shared by createBundle and onCreate; changing one side alone leaves the extras unread.
     */
    private static final String FILEPATH = "mFilePath";
    private static final String DOWNLOADURL = "mDownloadUrl";

    private String mFilePath;
    private String mDownloadUrl;

    public static Bundle createBundle(String filePath, String downloadUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(FILEPATH, filePath);
        bundle.putString(DOWNLOADURL, downloadUrl);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilePath = getIntent().getStringExtra(FILEPATH);
        mDownloadUrl = getIntent().getStringExtra(DOWNLOADURL);
        setContentView(new PDFViewPager(this, mFilePath));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, R.string.pdf_share)
                .setIcon(android.R.drawable.ic_menu_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to the default handling.
        if (item.getItemId() != android.R.id.button1) return super.onOptionsItemSelected(item);
        // A null title lets the chooser use its default heading.
        startActivity(Intent.createChooser(createShareIntent(), null));
        return true;
    }

    Intent createShareIntent() {
        // The authority is the package name plus ".provider" and must match the FileProvider
        // declared for the app; a file outside that provider's configured paths makes
        // getUriForFile throw IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(mFilePath));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, mDownloadUrl);
        // Lets the receiving app read the content URI without holding its own storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return share;
    }
}
