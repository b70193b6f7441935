package com.alvavex.designd.util

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.net.Uri
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import de.greenrobot.event.EventBus
import org.apache.commons.io.FileUtils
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
 * Extracts [archive] into [destination] with mibkit's MIBDecompressor, emitting (entries done,
 * entries total) as its events come; completes when the extraction is valid, errors otherwise.
 * The decompressor clears its target first, so it extracts into a cache folder whose files are then
 * moved into [destination], keeping what the caller already put there (the content type marker).
 */
fun extractMib(context: Context, archive: File, destination: File): Observable<Pair<Int, Int>> =
    Observable.create { subscriber ->
        val target = File(context.cacheDir, "extract_" + destination.name)
        var valid = false
        val listener = object {
            fun onEvent(event: DecompressEvent) {
                if (event.mMIBPath != archive.path) return
                if (event.isDone) valid = event.result
                else subscriber.onNext(Pair(event.mProgress, event.mNumOfEntries))
            }
        }
        EventBus.getDefault().register(listener)
        try {
            val decompressor = MIBDecompressor(context)
            decompressor.DecompressRunnable(context, archive.path, target.path, false, true).run()
            if (!valid) throw IOException("cannot extract " + archive)
            destination.mkdirs()
            target.listFiles()?.forEach { FileUtils.moveToDirectory(it, destination, true) }
            subscriber.onCompleted()
        } catch (e: IOException) {
            subscriber.onError(e)
        } finally {
            EventBus.getDefault().unregister(listener)
            FileUtils.deleteQuietly(target)
        }
    }

/** Copies the asset [assetPath] into [destinationDir] under its own file name. */
fun copyFile(assets: AssetManager, assetPath: String, destinationDir: File) {
    destinationDir.mkdirs()
    assets.open(assetPath).use { input ->
        File(destinationDir, File(assetPath).name).outputStream().use { input.copyTo(it) }
    }
}
