// Stand-in for Chartboost's SDK, written for the plugin's example and tests.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.impl.c;

public class Interstitial {
    private final c api;

    public Interstitial(String location) {
        api = new c(location);
    }

    public c getApi() {
        return api;
    }

    public void cache(String bidResponse) {
        api.load(bidResponse);
    }

    public void show() {
        api.show();
    }
}
