/*
 * Gathers one usage event and writes it as a log line. Category and action are fixed when the
 * event is made. Each setter adds an optional detail under its own key, and details log in the
 * order they were first set. Setting the same detail twice keeps the last value.
 */
package com.jalvero.analytics;

import com.jalvero.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/** A usage event (screen, action and, for a Yo, its payload); send() writes it to the debug log. */
public class AnalyticsEvent {

    private final String category;
    private final String action;
    private String json;
    private final Map<String, String> details = new LinkedHashMap<String, String>();

    public AnalyticsEvent(String category, String action) {
        this.category = category;
        this.action = action;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setLabel(String label) {
        details.put("label", label);
    }

    public void setName(String name) {
        details.put("name", name);
    }

    public void setPosition(String position) {
        details.put("position", position);
    }

    public void setUrl(String url) {
        details.put("url", url);
    }

    public void setChannel(String channel) {
        details.put("channel", channel);
    }

    public void send() {
        // Each part is left out when absent. For example, category "Main", action "Tap" and label
        // "x" log "Main: Tap {label=x}".
        Logger.log("Analytics", category + ": " + action + (json == null ? "" : " " + json) + (details.isEmpty() ? "" : " " + details));
    }
}
