/*
 * Lazily builds one shared DownloadManager that runs downloads through an OkHttp client. The
 * client adds a User-agent header to every request, and downloads run on a single thread.
 * getInstance creates the instance on its first call; later calls return it and ignore their
 * arguments.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.Logger;
import com.coolerfall.download.OkHttpDownloader;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloader SingleTon
 * Here we create a singleton instance of DownloadManger with custom UserAgent. If we don't have an instance available,
 * we instantiate from the constructor.
 */

public class DownloadManagerOkHttpSingleTon {

    private static DownloadManagerOkHttpSingleTon instance;
    private DownloadManager mDownloadManager;

    private DownloadManagerOkHttpSingleTon(final String userAgent, Context context) {

        // addHeader appends rather than replaces, so a request that already has a User-agent
        // header ends up carrying two.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain
                        .request()
                        .newBuilder()
                        .addHeader("User-agent", userAgent)
                        .build();

                return chain.proceed(request);
            }
        };

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        mDownloadManager = new DownloadManager.Builder().context(context)

                .downloader(OkHttpDownloader.create(okHttpClient))
                .threadPoolSize(1)
                .logger(new Logger() {
                    @Override
                    public void log(String message) {
                        LogUtils.d("TAG", message);
                    }
                })
                .build();
    }

    public static DownloadManagerOkHttpSingleTon getInstance(String userAgent, Context context) {

        // Only the first call's userAgent and context are used; the instance keeps them for the
        // life of the process.
        if (instance == null) {
            instance = new DownloadManagerOkHttpSingleTon(userAgent, context);
        }
        return instance;
    }

    public DownloadManager getService() {
        return mDownloadManager;
    }
}
