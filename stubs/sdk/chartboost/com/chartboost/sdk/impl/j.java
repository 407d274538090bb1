// Stand-in for Chartboost's SDK, written for the plugin's example and tests.
package com.chartboost.sdk.impl;

/** Load parameters; a is the bid response. */
public class j {
    public final String a;

    public j(String a) {
        this.a = a;
    }
}
