// Stand-in for Vungle's SDK, written for the plugin's example and tests.
package com.vungle.ads.internal.ui;

import android.webkit.WebView;
import com.vungle.ads.internal.model.AdPayload;
import com.vungle.ads.internal.model.Placement;

public class VungleWebClient {
    private final AdPayload advertisement;
    private final Placement placement;
    public boolean ready;

    public VungleWebClient(AdPayload advertisement, Placement placement) {
        this.advertisement = advertisement;
        this.placement = placement;
    }

    public void onPageFinished(WebView view, String url) {
        ready = advertisement != null && placement != null;
    }
}
