// Stand-in for Chartboost's SDK, written for the plugin's example and tests.
package com.chartboost.sdk.impl;

/** The ad API behind one ad object. */
public class c {
    public final d a;
    public int shows;

    public c(String location) {
        a = new d(location);
    }

    public void load(String bidResponse) {
        a.f = new i(new j(bidResponse));
    }

    public void show() {
        if (a.f != null) {
            shows++;
        }
    }
}
