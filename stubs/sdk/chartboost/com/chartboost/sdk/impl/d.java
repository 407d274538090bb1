// Stand-in for Chartboost's SDK, written for the plugin's example and tests.
package com.chartboost.sdk.impl;

/** The ad unit of one location; f is the loaded ad, if any. */
public class d {
    public final String location;
    public Object f;

    public d(String location) {
        this.location = location;
    }
}
