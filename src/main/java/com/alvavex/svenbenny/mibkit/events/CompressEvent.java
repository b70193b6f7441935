package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus while MIBCompressor zips a folder: start, progress and done.
 */
public class CompressEvent {
    public boolean isStarted;
    public boolean isDone;
    public boolean result;
    public int mNumOfEntries;
    public int mProgress;
    public long mProcessedBytes;
    public String mSourceDir;
    public String mMIBPath;
}
