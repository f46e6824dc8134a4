/*
 * Settings screen whose buttons either start a sync or switch the flipper between pages. Page 0
 * holds the buttons, page 1 a WebView showing the site, the terms or a temporary page, and page 2
 * the credits. Back on page 1 or 2 returns to page 0 instead of closing, and a back button inside
 * the loaded web page does the same through the JavaScript bridge.
 */
package com.zenlalio.cocoprin.function.config;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.MyJavascriptInterface;
import com.zenlalio.cocoprin.item_pack.basic.UpdateActivityAbstract;
import com.zenlalio.cocoprin.widget.BetterViewFlipper;

public class ConfigActivity extends UpdateActivityAbstract {

    @InjectView(R.id.flipper)
    public BetterViewFlipper rootView;
    @InjectView(R.id.web_view)
    public WebView webView;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run on that
     * thread's looper.
     */
    final Handler handler = new Handler();

    @OnClick(R.id.btn_sync)
    public void syncClicked(Button button) {
        startUpdate(false);
    }

    @OnClick(R.id.btn_about_us)
    public void aboutClicked(Button button) {
        webView.loadUrl(CoCoprinURL.siteUrl());
        rootView.flipTo(1);
    }

    @OnClick(R.id.btn_terms)
    public void termsClicked(Button button) {
        webView.loadUrl(CoCoprinURL.termsUrl());
        rootView.flipTo(1);
    }

    @OnClick(R.id.btn_stupid)
    public void specificTradeClicked(Button button) {
        webView.loadUrl(CoCoprinURL.tempPageUrl());
        rootView.flipTo(1);
    }

    @OnClick(R.id.btn_credit)
    public void creditClicked(Button button) {
        rootView.flipTo(2);
    }

    @Override
    public void onBackPressed() {
        // Only page 0 passes Back on to the system; pages 1 and 2 return to page 0 first.
        if (rootView.getDisplayedChild() == 0) {
            super.onBackPressed();
        } else {
            rootView.flipTo(0);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        // Injection must follow setContentView, since the annotated views come from that layout,
        // and webView is used just below.
        ButterKnife.inject(this);
        playBgm(R.raw.bgm_hotel);

        MyJavascriptInterface jsInterface = new MyJavascriptInterface(this);
        jsInterface.setOnBackButtonClickedListener(new MyJavascriptInterface.OnBackButtonClickedListener() {
            @Override
            public void onBackButtonClicked() {
                // Flip back to the first page on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.flipTo(0);
                    }
                });
            }
        });
        jsInterface.attachWebView(webView);

        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        // JavaScript must be on for the loaded pages' scripts to run, and so for any call they
        // make into the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
