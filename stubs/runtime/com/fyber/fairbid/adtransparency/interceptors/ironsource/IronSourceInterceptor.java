// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors.ironsource;

import com.fyber.fairbid.adtransparency.interceptors.Interceptor;

public final class IronSourceInterceptor extends Interceptor {
    public static final IronSourceInterceptor INSTANCE = new IronSourceInterceptor();

    private IronSourceInterceptor() {
    }

    public void javascriptMessage(String className, String methodName, Object message, Object params) {
        record("javascriptMessage", className, methodName, message, params);
    }

    public void onPageFinished(String className, String methodName, Object webView, String url) {
        record("onPageFinished", className, methodName, webView, url);
    }

    public void javascriptInterface(String className, String methodName, Object params, Object handler) {
        record("javascriptInterface", className, methodName, params, handler);
    }

    public void injectJavascript(String className, String methodName, String script) {
        record("injectJavascript", className, methodName, script);
    }
}
