/*
 * Hosts a WebView made in onCreateView and lets the screen send Back to it. handleBack steps back
 * through the page history, and canExit reports when there is none left. Both treat a fragment
 * whose view is not made yet as having no history.
 */
package com.jalvero.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the "url" argument in a web view; links open inside it. */
public class BrowserFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        // A plain WebViewClient keeps link loads inside this view instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        if (getArguments() != null && getArguments().getString("url") != null) {
            webView.loadUrl(getArguments().getString("url"));
        }
        return webView;
    }

    /** Goes back in the page history when it can; false when there is nothing to go back to. */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** The screen may close once the page history is used up. */
    public boolean canExit() {
        return webView == null || !webView.canGoBack();
    }
}
