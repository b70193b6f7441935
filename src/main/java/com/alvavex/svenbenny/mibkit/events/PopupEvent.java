package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus for a popup link: the popup's id and an optional action.
 */
public class PopupEvent {
    public String mPopup;
    public String mAction;
}
