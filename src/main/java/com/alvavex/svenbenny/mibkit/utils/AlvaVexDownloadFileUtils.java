/*
 * Shows a PDF from a URL either in a new PDFViewPager placed inside a layout or in an existing
 * pager. The local file name is the last segment of the URL path, stored under the given folder. A
 * file already on disk is shown at once. Otherwise OkHttp downloads it on a background thread and
 * hands the path to LoadFile, whose onPostExecute updates the views on the main thread.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class AlvaVexDownloadFileUtils {
    private static AlvaVexDownloadFileUtils instance;

    /**
     * The single instance is created on the first call and reused afterwards.
     */
    public static AlvaVexDownloadFileUtils getInstance() {

        if (instance == null)
            instance = new AlvaVexDownloadFileUtils();

        return instance;
    }

    private AlvaVexDownloadFileUtils() {

    }

    public void downloadFile(final Context context, String url, String pathLocal, final PDFViewPager pdfViewPager, final LinearLayout rootLayout) {

        // Missing input returns silently. At least one view target is needed, and when both are
        // given the layout wins.
        if (url == null) return;
        if (pathLocal == null) return;
        if (pdfViewPager == null && rootLayout == null) return;

        // Get file name from url
        Uri uriUrl = Uri.parse(url);
        if (uriUrl == null) return;
        // A URL path "/docs/a.pdf" gives the file name "a.pdf", so the file is pathLocal +
        // "/a.pdf".
        String uriPath = uriUrl.getPath();
        int lastIndex = uriPath.lastIndexOf('/');
        if (lastIndex != -1) {
            uriPath = uriPath.substring(lastIndex + 1);
        }

        final File file = new File(pathLocal + "/" + uriPath);
        // Only the file's existence is checked, so any file already saved under that name is
        // reused without another request.
        if (!file.exists()) {
            try {
                Request request = new Request.Builder().url(url).build();
                // OkHttp runs these callbacks on a background thread, so no view is touched here
                // directly.
                new OkHttpClient().newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An error answer is not the PDF: nothing is saved, so a later call
                        // downloads again.
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        // Both the body and the file sink are closed even if the copy fails.
                        // writeAll streams the whole body into the file.
                        try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                            sink.writeAll(body.source());
                        } catch (IOException e) {
                            // A partial file would be reused as if complete.
                            file.delete();
                            throw e;
                        }

                        // LoadFile is only a way back to the main thread: its doInBackground
                        // returns the path unchanged, and onPostExecute shows it.
                        new LoadFile(context, file.getAbsolutePath(), pdfViewPager, rootLayout).execute();

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // The layout's children are replaced by a new pager that fills it in both directions.
            if (rootLayout != null) {
                PDFViewPager pager = new PDFViewPager(context, file.getAbsolutePath());
                rootLayout.removeAllViewsInLayout();
                rootLayout.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                pdfViewPager.setAdapter(new PDFPagerAdapter.Builder(context)
                        .setPdfPath(file.getAbsolutePath())
                        .create());
            }

        }
    }

    /**
     * Holds the targets so that the view update can run in onPostExecute on the main thread.
     */
    public static class LoadFile extends AsyncTask<Void, Object, String> {

        public String filePath;
        public PDFViewPager pdfViewPager;
        public LinearLayout rootLayout;
        public Context context;

        public LoadFile(Context context, String filePath, PDFViewPager pdfViewPager, LinearLayout rootLayout) {
            this.context = context;
            this.filePath = filePath;
            this.pdfViewPager = pdfViewPager;
            this.rootLayout = rootLayout;
        }

        @Override
        public String doInBackground(Void... voids) {
            // No background work is needed, since the file is already written.
            return filePath;
        }

        @Override
        public void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            if (rootLayout != null) {
                // Same choice as in downloadFile; the pdfViewPager field is replaced by the new
                // pager placed in the layout.
                pdfViewPager = new PDFViewPager(context, filePath);
                rootLayout.removeAllViewsInLayout();
                rootLayout.addView(pdfViewPager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                pdfViewPager.setAdapter(new PDFPagerAdapter.Builder(context)
                        .setPdfPath(filePath)
                        .create());
            }

        }
    }
}
