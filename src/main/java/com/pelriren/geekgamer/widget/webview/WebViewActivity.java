/*
 * loadUrl packs a url and a title into the intent that starts this activity. onCreate reads both
 * back, sets up the title bar with the title and loads the url in the layout's WebView.
 */
package com.pelriren.geekgamer.widget.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.global.R;

import app.gun.TitleBarUtils;

/**
 * Shows a web page under the title bar.
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * These keys are shared by loadUrl and onCreate; changing one side alone leaves the extras
     * unread.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    public static void loadUrl(Context context, String url, String title) {
        context.startActivity(new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        TitleBarUtils.setupTitleBar(this, getIntent().getStringExtra(EXTRA_TITLE), true);
        WebView web = findViewById(R.id.web_view);
        // With a WebViewClient set, links clicked on the page load in this WebView instead of
        // being handed to another app.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
