// Stand-in for ironSource's SDK, written for the plugin's example and tests.
package com.ironsource.sdk.controller;

import java.util.ArrayList;
import java.util.List;

/** Receives the controller's messages, in order. */
public class MessageDispatcher {
    public final List<String> received = new ArrayList<>();

    public void messageHandler(String message, String params) {
        received.add(message + ":" + params);
    }
}
