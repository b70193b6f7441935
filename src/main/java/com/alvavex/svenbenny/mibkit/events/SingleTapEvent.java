package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus when a content view sees a single tap.
 */
public class SingleTapEvent {
}
