// Stand-in for Chartboost's SDK, written for the plugin's example and tests.
package com.chartboost.sdk.impl;

/** A loaded ad and its load parameters. */
public class i {
    public final j i;

    public i(j params) {
        this.i = params;
    }
}
