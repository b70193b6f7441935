package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus for a trigger link with the trigger's id.
 */
public class TriggerEvent {
    public String mTriggerId;
}
