// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors.pangle;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class PangleInterceptor extends Interceptor {
    public static final PangleInterceptor INSTANCE = new PangleInterceptor();

    private PangleInterceptor() {
    }

    public void capture(String codeId, String adType, String json) {
        record("capture", codeId, adType, json);
    }
}
