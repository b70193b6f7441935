package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus for a jump link: go to the page at mPath.
 */
public class JumpEvent {
    public String mPath;
}
