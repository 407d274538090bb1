// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors.applovin;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;
import org.json.JSONObject;

public final class AppLovinInterceptor extends Interceptor {
    public static final AppLovinInterceptor INSTANCE = new AppLovinInterceptor();

    private AppLovinInterceptor() {
    }

    public void processAd(JSONObject fullResponse) {
        record("processAd", fullResponse);
    }
}
