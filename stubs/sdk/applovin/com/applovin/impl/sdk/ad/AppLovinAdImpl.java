// Stand-in for AppLovin's SDK, written for the plugin's example and tests.
package com.applovin.impl.sdk.ad;

import com.applovin.sdk.AppLovinAd;
import org.json.JSONObject;

public class AppLovinAdImpl implements AppLovinAd {
    private final JSONObject fullResponse;

    public AppLovinAdImpl(JSONObject fullResponse) {
        this.fullResponse = fullResponse;
    }

    public JSONObject getOriginalFullResponse() {
        return fullResponse;
    }

    @Override
    public long getAdIdNumber() {
        return fullResponse.optLong("ad_id");
    }
}
