/*
 * Shows the page named by the URL extra in a full-screen WebView, after passing the address
 * through ApiRequestBuilder.rewrite.
 */
package com.caldetec.android.sportshappy;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;

public class DynamicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(ApiRequestBuilder.rewrite(getIntent().getStringExtra("URL")));
    }
}
