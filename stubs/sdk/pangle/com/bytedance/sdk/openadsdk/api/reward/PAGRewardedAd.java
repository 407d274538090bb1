// Stand-in for Pangle's SDK, written for the plugin's example and tests.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

public abstract class PAGRewardedAd {
    public abstract void show(Activity activity);
}
