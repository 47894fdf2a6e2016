/*
 * Shows a web page in a WebView, taking its address from the intent extra "webUrl", adding
 * "&app=1" and accepting only http or https. Page JavaScript calls back through an object named
 * "android" to show a toast and run a page function, or to return a result code and close the
 * activity. The WebView client records in isError whether the current page failed to load. The
 * back key reads that flag to choose between the page's clnGoBack script and the WebView's own
 * history.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorteren.cn31360.util.ProgressWebView;

public class DetailActivity extends Activity {

	String webUrl;
	ProgressWebView mWebView;
	/**
	 * 0 while the current page loads without error, 1 after onReceivedError. onPageStarted resets
	 * it, and onKeyDown reads it.
	 */
	int isError = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		Intent intent = getIntent();
		
		// The suffix is always appended, so a missing extra gives "null&app=1". That string has no
		// scheme, and the check below then finishes the activity.
		webUrl = intent.getStringExtra("webUrl") + "&app=1";
		if (!isWebScheme(webUrl)) {
			finish();
			return;
		}

		mWebView =  (ProgressWebView)findViewById(R.id.webViewDetail); 		

		WebSettings webSettings1 = mWebView.getSettings();
		webSettings1.setJavaScriptEnabled(true);
		webSettings1.setAllowFileAccess(true);
		webSettings1.setDomStorageEnabled(true);
		webSettings1.setSupportZoom(false);// 设置不支持缩放
		mWebView.setWebViewClient(new MyWebViewClient());
		//往webview里增加js对象,这样js就可以和Android之间可以交互
		mWebView.addJavascriptInterface(new JavaScripdtObject(), "android");
		mWebView.loadUrl(webUrl);
		
		
	}
	private static boolean isWebScheme(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail, menu);
		return true;
	}
	public class JavaScripdtObject {
		@JavascriptInterface
		public void runAndroidMethod(){
			// JavaScript interface methods are not called on the UI thread, so the toast and the
			// WebView call are posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "被js调用", Toast.LENGTH_SHORT).show();
					mWebView.loadUrl("javascript:javacalljs()");
				}
			});
		}

		// 将结果码返回给调用方并关闭本窗口
		@JavascriptInterface
		public void clnGoClient(String isRefresh,String cType){
			// Maps the page's flag to a result code. "false" or "0" keep 1001, "true" or "1" give
			// 1002, "2" gives 1003 and "3" gives 1004. With "true" and a cType of OrgCreate,
			// UserActive or Reg, the code becomes 9001. For example, ("2", "Reg") yields 1003.
			int refreshFlag = 1001;
			if(isRefresh.equals("true")) //刷新
				refreshFlag = 1002;
			if(isRefresh.equals("0"))
				refreshFlag = 1001;
			if(isRefresh.equals("1"))
				refreshFlag = 1002;
			if(isRefresh.equals("2"))
				refreshFlag = 1003;
			if(isRefresh.equals("3"))
				refreshFlag = 1004;
			if(cType.equals("OrgCreate")&&isRefresh.equals("true"))
				refreshFlag = 9001;
			if(cType.equals("UserActive")&&isRefresh.equals("true"))
				refreshFlag = 9001;
			if(cType.equals("Reg")&&isRefresh.equals("true"))
				refreshFlag = 9001;
			
			// No data intent is returned, so the caller gets only the result code.
			DetailActivity.this.setResult(refreshFlag, null);
			DetailActivity.this.finish();
		}
	}
	
	public class MyWebViewClient extends WebViewClient
	{
		public boolean shouldOverviewUrlLoading(WebView view, String url) 
		{ 
			view.loadUrl(url); 
			return true; 
		} 
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {   
			isError =0;
		} 

		@Override
		public void onPageFinished(WebView view, String url) {
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			//当加载网页失败时调用此方法
			isError =1;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 是否触发按键为back键
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			// After a clean load, going back is left to the page's clnGoBack script. After a load
			// error the WebView history is used instead.
			if(isError == 0){
				mWebView.loadUrl("javascript:clnGoBack()"); // 调用js中的回退，进行回退操作
			}
			else{
				mWebView.goBack();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
