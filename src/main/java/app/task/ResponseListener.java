package app.task;

import java.util.Map;

/**
 * Told the outcome of a network request: the app id, status code, failure, body and headers.
 */
public interface ResponseListener {
    void onResponse(String appId, int code, Throwable error, byte[] data, Map headers);
}
