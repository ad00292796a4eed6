/*
 * Builds a view intent for a URL string and leaves it to the system to choose the handler.
 */
package com.jalvero.utils;

import android.content.Intent;
import android.net.Uri;

/** Intents that open a link outside the app. */
public class LinkIntents {

    public static Intent createIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
