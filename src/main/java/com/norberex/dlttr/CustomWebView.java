/*
 * Shows one fixed web page in a WebView. An intent extra "web" equal to "twitter" selects the
 * account page with an "@"-prefixed title; any other value selects the app store page with the
 * rate title. The intent must carry that extra, because setupUI reads it without a null check.
 * Links stay inside the same WebView, pages with SSL errors are cancelled, and a loading layout is
 * shown until progress passes 80.
 */
package com.norberex.dlttr;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomWebView extends AppActivity {

	private WebView mWebView;
	private TextView mBarTitle;
	private RelativeLayout mLayout;
	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupUI();
	}

	@Override
	protected void setupUI() {
		
		if(getIntent().getExtras().getString("web").equals("twitter")){
			setContentView(R.layout.web_view);
			mWebView = (WebView) findViewById(R.id.webview);
			mLayout = (RelativeLayout) findViewById(R.id.layout);
			mBarTitle = (TextView) findViewById(R.id.bar_title);
			
			mBarTitle.setText("@" + getString(R.string.app_twitter_name));
			mUrl = "https://twitter.com/#!/sample_app";
			
		} else {
			setContentView(R.layout.web_view);
			mWebView = (WebView) findViewById(R.id.webview);
			mLayout = (RelativeLayout) findViewById(R.id.layout);
			mBarTitle = (TextView) findViewById(R.id.bar_title);
			
			mBarTitle.setText(getString(R.string.rate_app));
			mUrl = "https://play.google.com/store";
		}
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setWebViewClient(new SimpleWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				mLayout.setVisibility(View.VISIBLE);
				// Progress 80 still shows the layout; 81 and above hide it.
				if (progress > 80) {
					mLayout.setVisibility(View.GONE);
				}
			}

		});

	}

	private class SimpleWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			if (url == null) {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}

			// Links load in this same WebView, and returning true tells the WebView that the app
			// has handled them.
			view.loadUrl(url);
			return true;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops the WebView from loading any page whose certificate check fails.
			handler.cancel();
		}
	}
}
