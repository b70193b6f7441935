package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus for an in-issue link to a place inside the app ("library/...").
 */
public class InternalLinkEvent {
    public String mDestination;
}
