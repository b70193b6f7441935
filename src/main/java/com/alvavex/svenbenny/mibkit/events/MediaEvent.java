package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus for a media link: the media's id and an optional action.
 */
public class MediaEvent {
    public String mMediaId;
    public String mAction;
}
