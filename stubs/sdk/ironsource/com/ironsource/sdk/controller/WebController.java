// Stand-in for ironSource's SDK, written for the plugin's example and tests.
package com.ironsource.sdk.controller;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The web view that runs the ad's controller page. */
public class WebController extends WebView {
    public WebController(Context context, MessageDispatcher dispatcher) {
        super(context);
        setWebViewClient(new ViewClient(dispatcher));
        addJavascriptInterface(new JSInterface(dispatcher), "Android");
    }

    public void injectJavascript(String script) {
        evaluateJavascript(script, null);
    }

    public static class ViewClient extends WebViewClient {
        private final MessageDispatcher dispatcher;

        public ViewClient(MessageDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dispatcher.messageHandler("pageFinished", url);
        }
    }

    /** Called by the controller page's script. */
    public static class JSInterface {
        public final MessageDispatcher a;

        public JSInterface(MessageDispatcher a) {
            this.a = a;
        }

        public void onShowInterstitialSuccess(String params) {
            a.messageHandler("onShowInterstitialSuccess", params);
        }
    }
}
