// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors.unityads;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class UnityAdsInterceptor extends Interceptor {
    public static final UnityAdsInterceptor INSTANCE = new UnityAdsInterceptor();

    private UnityAdsInterceptor() {
    }

    public void captureEvent(Enum<?> eventCategory, Enum<?> eventId, Object[] params) {
        record("captureEvent", eventCategory, eventId, params);
    }
}
