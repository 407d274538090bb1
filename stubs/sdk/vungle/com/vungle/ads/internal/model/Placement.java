// Stand-in for Vungle's SDK, written for the plugin's example and tests.
package com.vungle.ads.internal.model;

public class Placement {
    public final String referenceId;

    public Placement(String referenceId) {
        this.referenceId = referenceId;
    }
}
