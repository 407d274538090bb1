// Stand-in for Pangle's SDK, written for the plugin's example and tests.
package com.bytedance.sdk.openadsdk.b.m;

import android.app.Activity;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.core.f0.a;

public class h extends PAGRewardedAd {
    private final a b;
    public boolean shown;

    public h(a response) {
        b = response;
    }

    @Override
    public void show(Activity activity) {
        shown = true;
    }
}
