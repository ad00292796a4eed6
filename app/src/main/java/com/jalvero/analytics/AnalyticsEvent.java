package com.jalvero.analytics;

import com.jalvero.utils.Logger;

/** A usage event (screen, action and, for a Yo, its payload); send() writes it to the debug log. */
public class AnalyticsEvent {

    private final String category;
    private final String action;
    private String json;

    public AnalyticsEvent(String category, String action) {
        this.category = category;
        this.action = action;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void send() {
        Logger.log("Analytics", category + ": " + action + (json == null ? "" : " " + json));
    }
}
