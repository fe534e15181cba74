package com.alnelix.classicalringtone.events;

/**
 * Posted on the EventBus to ask the screen that is registered for an ad.
 */
public class AdEvent {
    public enum AdEventKind {
        SHOW_INTERSTITIAL_ADS
    }

    public final AdEventKind kind;

    public AdEvent(AdEventKind kind) {
        this.kind = kind;
    }
}
