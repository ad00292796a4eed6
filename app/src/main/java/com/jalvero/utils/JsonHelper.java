/*
 * Shares one Gson instance, made once when the class loads, with every caller.
 */
package com.jalvero.utils;

import com.google.gson.Gson;

/** The one Gson the app decodes payload JSON with. */
public class JsonHelper {

    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }
}
