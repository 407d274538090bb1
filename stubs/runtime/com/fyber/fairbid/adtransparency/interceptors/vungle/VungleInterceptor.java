// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors.vungle;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class VungleInterceptor extends Interceptor {
    public static final VungleInterceptor INSTANCE = new VungleInterceptor();

    private VungleInterceptor() {
    }

    public void processAd(Object advertisement, Object placement) {
        record("processAd", advertisement, placement);
    }
}
