/*
 * Shows one web page filling the screen: the WebView is the whole content view, the action bar
 * title comes from the title extra, and the url extra is loaded at once.
 */
package com.quamelia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/** A web page (extra "url") with its title (extra "title") in the action bar. */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
