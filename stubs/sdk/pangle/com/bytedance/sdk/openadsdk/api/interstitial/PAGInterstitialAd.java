// Stand-in for Pangle's SDK, written for the plugin's example and tests.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

public abstract class PAGInterstitialAd {
    public abstract void show(Activity activity);
}
