// Stand-in for AppLovin's SDK, written for the plugin's example and tests.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
}
