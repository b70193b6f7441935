// Stand-in for the coolerfall download manager: how a request's bytes are fetched.
package com.coolerfall.download;

import okhttp3.Response;

import java.io.IOException;

public interface Downloader {
    Response get(String url) throws IOException;
}
