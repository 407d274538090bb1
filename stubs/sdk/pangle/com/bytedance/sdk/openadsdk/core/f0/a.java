// Stand-in for Pangle's SDK, written for the plugin's example and tests.
package com.bytedance.sdk.openadsdk.core.f0;

import java.util.List;
import org.json.JSONObject;

/** An ad response: its request id and its ads. */
public class a {
    final String c;
    final List<u> d;

    public a(String requestId, List<u> ads) {
        c = requestId;
        d = ads;
    }

    public JSONObject k() {
        JSONObject json = new JSONObject();
        try {
            json.put("request_id", c);
            json.put("ad_count", d.size());
        } catch (Exception ignored) {
        }
        return json;
    }
}
