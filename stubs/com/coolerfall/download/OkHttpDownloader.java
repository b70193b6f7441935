// Stand-in for the coolerfall download manager: fetches over a given OkHttp client.
package com.coolerfall.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public final class OkHttpDownloader implements Downloader {

    private final OkHttpClient mClient;

    private OkHttpDownloader(OkHttpClient client) {
        mClient = client;
    }

    public static OkHttpDownloader create(OkHttpClient client) {
        return new OkHttpDownloader(client);
    }

    @Override
    public Response get(String url) throws IOException {
        return mClient.newCall(new Request.Builder().url(url).build()).execute();
    }
}
