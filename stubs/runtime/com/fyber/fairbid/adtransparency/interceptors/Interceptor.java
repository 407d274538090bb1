// Stand-in for the interceptor the app's SDK jar brings, written for the plugin's example and tests.
package com.fyber.fairbid.adtransparency.interceptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Interceptor {
    /** Every call received, in order: the method's name followed by its arguments. */
    public final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    protected void record(String method, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(method);
        call.addAll(Arrays.asList(args));
        calls.add(call);
    }

    /** The script bridge the ironSource hook adds to the web controller. */
    public static class LoadListener {
        public LoadListener() {
        }
    }
}
