/*
 * Shows the bundled third-party license HTML from the app's assets in a WebView, with zoom
 * controls on, and a toolbar with an Up button.
 */
package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toolbar;

/**
 * View the third party license information
 */
public class SettingsLicenseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_license);
        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is turned off before the page loads, so the asset is shown as static HTML
        // only.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl("file:///android_asset/thirdpartylicense.html");
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
