package com.evvinia.unifypay.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.PayUtils;

/**
 * Shows a payment page: WEB_VIEW_URL is loaded as a URL when it starts with http, else as HTML.
 * A link that leaves the web ends the page with the bank's token for PAY_TYPE "0103", or opens
 * in the app that handles it.
 */
public class TLWebViewActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String payType = intent.getStringExtra("PAY_TYPE");
        String url = intent.getStringExtra("WEB_VIEW_URL");
        setTitle(intent.getStringExtra("WEB_VIEW_TITLE"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                Uri uri = Uri.parse(link);
                // Returning false lets the WebView follow web links itself.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                // getQueryParameter throws on opaque URIs such as mailto:, so those count as
                // having no token.
                String token = uri.isHierarchical() ? uri.getQueryParameter("tokenID") : null;
                if ("0103".equals(payType) && token != null) {
                    // The caller reads the token from the "abcToken" extra.
                    setResult(RESULT_OK, new Intent().putExtra("abcToken", token));
                    finish();
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // A link that no installed app handles is dropped rather than crashing
                    // startActivity.
                    if (PayUtils.canResolve(TLWebViewActivity.this, viewIntent)) {
                        startActivity(viewIntent);
                    }
                }
                // True for every link that isn't http or https, so the WebView never tries to load
                // a custom scheme.
                return true;
            }
        });
        setContentView(webView);
        // "http" also matches "https" URLs.
        if (url.startsWith("http")) {
            webView.loadUrl(url);
        } else {
            // With a null base URL, relative links in the HTML have no site to resolve against.
            webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        }
    }
}
