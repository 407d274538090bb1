// Stand-in for Mintegral's SDK, written for the plugin's example and tests.
package com.mbridge.msdk.foundation.entity;

public class CampaignEx {
    private final String endScreenUrl;

    public CampaignEx(String endScreenUrl) {
        this.endScreenUrl = endScreenUrl;
    }

    public String getEndScreenUrl() {
        return endScreenUrl;
    }
}
