// Stand-in for Vungle's SDK, written for the plugin's example and tests.
package com.vungle.ads.internal.model;

public class AdPayload {
    public final String eventId;

    public AdPayload(String eventId) {
        this.eventId = eventId;
    }
}
