// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors.mintegral;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;
import org.json.JSONObject;

public final class MintegralInterceptor extends Interceptor {
    public static final MintegralInterceptor INSTANCE = new MintegralInterceptor();

    private MintegralInterceptor() {
    }

    public void parseCampaignUnit(String className, String methodName, JSONObject json, String requestId) {
        record("parseCampaignUnit", className, methodName, json, requestId);
    }

    public void addInstanceIdToUnitIdMapping(String unitId, String endScreenUrl) {
        record("addInstanceIdToUnitIdMapping", unitId, endScreenUrl);
    }
}
