package com.alvavex.designd.util

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.net.Uri
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import rx.Observable
import java.io.File
import java.io.IOException

/**
 * Opens the extracted MIB issue in [path] in the issue reader. The path is also the intent's data,
 * so pending intents for different issues stay apart.
 */
fun createOpenIssueIntent(context: Context, path: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.fromFile(File(path)), context, MibReaderActivity::class.java)
        .putExtra(MibReaderActivity.EXTRA_PATH, path)

/**
 * Opens the content folder [path] of [type] "pdf", "html" or "grid" in the content reader, titled
 * [title], at [page].
 */
fun createOpenContentIntent(context: Context, path: String, title: String, page: Int, type: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.fromFile(File(path)), context, ContentReaderActivity::class.java)
        .putExtra(ContentReaderActivity.EXTRA_PATH, path)
        .putExtra(ContentReaderActivity.EXTRA_TITLE, title)
        .putExtra(ContentReaderActivity.EXTRA_PAGE, page)
        .putExtra(ContentReaderActivity.EXTRA_TYPE, type)

/**
 * Extracts [archive] into [destination], emitting (entries done, entries total) after each entry;
 * completes when all entries are out, errors when the archive can't be read or written.
 */
fun extractMib(context: Context, archive: File, destination: File): Observable<Pair<Int, Int>> =
    Observable.error(IOException("unzip code not in the build yet"))

/** Copies the asset [assetPath] into [destinationDir] under its own file name. */
fun copyFile(assets: AssetManager, assetPath: String, destinationDir: File) {
    destinationDir.mkdirs()
    assets.open(assetPath).use { input ->
        File(destinationDir, File(assetPath).name).outputStream().use { input.copyTo(it) }
    }
}
