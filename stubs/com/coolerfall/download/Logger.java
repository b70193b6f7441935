// Stand-in for the coolerfall download manager: log sink.
package com.coolerfall.download;

public interface Logger {
    void log(String message);
}
