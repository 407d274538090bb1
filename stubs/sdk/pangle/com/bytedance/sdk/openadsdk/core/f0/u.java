// Stand-in for Pangle's SDK, written for the plugin's example and tests.
package com.bytedance.sdk.openadsdk.core.f0;

import com.bytedance.sdk.openadsdk.AdSlot;

/** One ad of a response and the slot it was requested for. */
public class u {
    final AdSlot b0;

    public u(AdSlot slot) {
        b0 = slot;
    }
}
