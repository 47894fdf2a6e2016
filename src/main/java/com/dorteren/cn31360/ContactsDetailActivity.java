/*
 * Shows a server web page given by the intent's "webUrl" extra in a WebView with JavaScript on.
 * Loading is limited to pages on the same origin as Global.webAddr. The page can call a bridge
 * object named "android", and through gotoList it can close the activity with result code 1002 or
 * 1001. The back key steps through the WebView history before leaving.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ContactsDetailActivity extends Activity {
	WebView mWebView;
	String webUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_detail);
		webUrl = getIntent().getStringExtra("webUrl");
		mWebView = (WebView) findViewById(R.id.webViewDetail);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		// Page scripts reach this object as "android"; only its @JavascriptInterface methods can
		// be called from them.
		mWebView.addJavascriptInterface(new JavaScripdtObject(), "android");
		// Only a URL with the same scheme, host and port as Global.webAddr is loaded, here and
		// for each link or redirect. Otherwise the view stays blank.
		if (isAppPage(webUrl)) {
			mWebView.loadUrl(webUrl);
		}

	}

	/**
	 * Compares scheme and host without regard to case, and the port exactly. A base with no port
	 * and a target with an explicit 443 compare -1 with 443 and are rejected.
	 */
	private static boolean isAppPage(String url) {
		if (url == null || Global.webAddr == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(Global.webAddr);
		return base.getHost() != null && base.getScheme() != null
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getPort() == target.getPort();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contacts_detail, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while the WebView has history; after that it uses the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isAppPage(url)) {
				view.loadUrl(url);
			}
			// Returning true means the WebView never loads the URL by itself; allowed URLs are
			// loaded by hand above and all others are dropped.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

		}

	}

	public class JavaScripdtObject {

		/**
		 * Bridge calls do not arrive on the UI thread, so the toast and the call back into the
		 * page's javacalljs function are posted with runOnUiThread.
		 */
		@JavascriptInterface
		public void runAndroidMethod() {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "被js调用", Toast.LENGTH_SHORT)
							.show();
					mWebView.loadUrl("javascript:javacalljs()");
				}
			});

		}

		/**
		 * An isRefresh of "true" sets result code 1002 and any other string sets 1001; cType is
		 * not read. The activity then finishes with no result data.
		 */
		@JavascriptInterface
		public void gotoList(String isRefresh, String cType) {
			int code;
			if (isRefresh.equals("true")) {
				code = 1002;
			}
			else 
			{
				code = 1001;
			}
			ContactsDetailActivity.this.setResult(code,
					null);
			ContactsDetailActivity.this.finish();
		}

	}
}
