// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors.chartboost;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class ChartboostInterceptor extends Interceptor {
    public static final ChartboostInterceptor INSTANCE = new ChartboostInterceptor();

    private ChartboostInterceptor() {
    }

    public void processLoadParamsOnShow(Enum<?> adType, Object loadParams) {
        record("processLoadParamsOnShow", adType, loadParams);
    }
}
