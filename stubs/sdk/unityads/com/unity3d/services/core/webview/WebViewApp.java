// Stand-in for Unity Ads' SDK, written for the plugin's example and tests.
package com.unity3d.services.core.webview;

import java.util.ArrayList;
import java.util.List;

/** Sends native events to the ad's web app. */
public class WebViewApp {
    public final List<String> sent = new ArrayList<>();

    public void sendEvent(Enum<?> eventCategory, Enum<?> eventId, Object... params) {
        StringBuilder call = new StringBuilder(eventCategory.name()).append('.').append(eventId.name());
        for (Object param : params) {
            call.append(' ').append(param);
        }
        sent.add(call.toString());
    }
}
