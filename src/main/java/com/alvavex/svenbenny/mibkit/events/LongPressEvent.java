package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus when a content view sees a long press.
 */
public class LongPressEvent {
}
