// Stand-in for Unity Ads' SDK, written for the plugin's example and tests.
package com.unity3d.services.core.webview;

public enum WebViewEventCategory {
    ADUNIT, VIDEOPLAYER
}
