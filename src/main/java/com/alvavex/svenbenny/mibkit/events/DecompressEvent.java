package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus while MIBDecompressor extracts an archive: start, progress and done.
 */
public class DecompressEvent {
    public boolean isStarted;
    public boolean isDone;
    public boolean result;
    public int mNumOfEntries;
    public int mProgress;
    public String mMIBPath;
    public String mDecompressPath;
    public String mSourceType;
}
