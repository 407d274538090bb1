// Stand-in for Mintegral's SDK, written for the plugin's example and tests.
package com.mbridge.msdk.reward.player;

import android.os.Bundle;
import com.mbridge.msdk.foundation.entity.CampaignEx;

public class MBRewardVideoActivity {
    /** The unit id. */
    public String a;
    /** The campaign shown, if any. */
    public CampaignEx r;
    /** The end screen URL used without a campaign. */
    public String t;
    public boolean created;

    public MBRewardVideoActivity(String unitId, CampaignEx campaign, String endScreenUrl) {
        a = unitId;
        r = campaign;
        t = endScreenUrl;
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }
}
