/*
 * Shows a deal's detail page in a full-screen WebView. The page URL is built by PDHttp from the
 * "dealGuid" intent extra, and any error during setup is logged and never rethrown.
 */
package org.elledor.familystore.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.elledor.familystore.models.PDRepo;
import org.elledor.familystore.utils.PDHttp;

public class ActivityDealDetail extends Activity {
    WebView webView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PDRepo.instance().log("ActivityDealDetail.onCreate", "Creating WebView ");
        try {
            super.onCreate(savedInstanceState);
            if (webView == null)
                webView = new WebView(this);

            String dealDetailUrl = PDHttp.instance().getDealDetailUrl(getIntent().getStringExtra("dealGuid"));
            PDRepo.instance().log("ActivityDealDetail.onCreate", "deal detail url: " + dealDetailUrl);
            webView.loadUrl(dealDetailUrl);
            setContentView(webView);
        }
        catch (Exception ex ) {
            // If anything above throws, setContentView may never run, so the activity stays open
            // with no content view.
            PDRepo.instance().logException("ActivityDealDetail.onCreate", ex);
        }

    }
}
