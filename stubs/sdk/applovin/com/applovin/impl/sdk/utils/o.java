// Stand-in for AppLovin's SDK, written for the plugin's example and tests.
package com.applovin.impl.sdk.utils;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

/** Dispatches ad callbacks to the app's listeners. */
public class o {
    public static void a(AppLovinAdDisplayListener listener, AppLovinAd ad) {
        if (listener != null) {
            listener.adDisplayed(ad);
        }
    }
}
