// Stand-in for Mintegral's SDK, written for the plugin's example and tests.
package com.mbridge.msdk.foundation.entity;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignUnit {
    public String requestId;
    public final List<CampaignEx> ads = new ArrayList<>();

    public static CampaignUnit parseCampaignUnit(JSONObject json, String requestId) {
        if (json == null) {
            return null;
        }
        CampaignUnit unit = new CampaignUnit();
        unit.requestId = requestId;
        JSONArray ads = json.optJSONArray("ads");
        for (int k = 0; ads != null && k < ads.length(); k++) {
            unit.ads.add(new CampaignEx(ads.optJSONObject(k).optString("end_screen_url")));
        }
        return unit;
    }
}
