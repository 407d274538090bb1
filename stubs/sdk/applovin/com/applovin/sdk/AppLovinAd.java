// Stand-in for AppLovin's SDK, written for the plugin's example and tests.
package com.applovin.sdk;

public interface AppLovinAd {
    long getAdIdNumber();
}
