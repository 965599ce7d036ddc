/*
 * Shows a web page in an embedded WebView, loading a URL built from the intent extras plus the
 * keyring and app version as query parameters, or a bundled error page when there is no network.
 * Page scripts call back through a bridge registered as "Android". The bridge can return a login
 * ticket as the activity result, reload the page, or open native forum-list and post screens. The
 * view and chrome clients share a loading flag and deadline: each page start allows 15 seconds,
 * and a late progress update then stops the load. Links to the start URL's host stay in the view,
 * while back navigation walks web history before leaving.
 */
package io.yunos.bbs.ui.post;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hwdroid.app.HWActivity;

import io.yunos.bbs.R;
import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.NetworkUtils;

public class WebViewActivity extends HWActivity {
	/**
	 * Set to this activity in onCreate and passed to the bridge for network checks and intents.
	 */
	private Context mContext;
	
	private WebView webView;
	private String webViewUrl;
	private WebSettings webSettings;
	/**
	 * True from onPageStarted until onPageFinished or a timeout stop; the chrome client applies
	 * the deadline only while it is set.
	 */
	private boolean pageOnLoading = false;
	/**
	 * Wall-clock time after which a still-loading page counts as stalled.
	 */
	private long loadDeadlineMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityContentView(R.layout.web_view_layout);
        showBackKey(true);
        
    	mContext = this;
    	
    	webView = (WebView) findViewById(R.id.web_view_webview);
    	webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setWebViewClient(new WjglWebViewClient());
        // Registered before any loadUrl so the first page can already call the bridge methods.
        webView.addJavascriptInterface(new WebAppInterface(mContext), "Android");
        webView.setWebChromeClient(new WjglWebChromeClient());

    	Bundle bundle = getIntent().getExtras();
    	// The launching intent must carry extras; "url" is the base address and "flag" picks how
    	// the query parameters are joined.
    	String baseUrl = bundle.getString("url");
    	String webTitle = bundle.getString("title", "");
    	String flag = bundle.getString("flag");

    	if (!TextUtils.isEmpty(webTitle)) {
            setTitle2(webTitle);
    	}

        // Built even when offline so that refresh() can load it later.
        webViewUrl = getWebViewLoadUrl(baseUrl, flag);
    	if (NetworkUtils.isNetworkAvailable(mContext)) {
            webView.loadUrl(webViewUrl);
    	} else {
            webView.loadUrl("file:///android_asset/error.html");  //load net error page
    	}
    }
    
    @Override
    public void onBackKey() {
        if (webView.canGoBack()) {
            webView.goBack();
    	} else {
            super.onBackKey();
    	}
    }

	/**
	 * Falls back to the hard-coded default when the package lookup throws NameNotFoundException.
	 */
	private String getAppVersionName() {
		String versionName = "2.3.2";
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionName;
	}
    
    //appends the keyring and the app version as query parameters
    private String getWebViewLoadUrl(String url, String flag) {
    	StringBuffer webviewUrlBuffer = new StringBuffer();
    	webviewUrlBuffer.append(url);
    	if (null != flag && flag.equals("picked")) {
    		webviewUrlBuffer.append("?");
    	} else {
    		webviewUrlBuffer.append("&");
    	}
    	
    	webviewUrlBuffer.append(HttpUtils.getKeyring()).append("&_v=").append(getAppVersionName());
    	return webviewUrlBuffer.toString();
    }
    
    //JavaScript bridge exposed to the page as "Android"
    private class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Return the login ticket to the caller and close this page */
        @JavascriptInterface
        public void setLoginTicket(String ticket) {
        	// The ticket goes back to the starting activity under "ticket" with RESULT_OK, then
        	// this page closes.
        	Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("ticket", ticket);
			intent.putExtras(bundle);
			WebViewActivity.this.setResult(RESULT_OK, intent);
        	WebViewActivity.this.finish();
        }
        
        @JavascriptInterface
        public void refresh() {
        	// Bridge calls do not arrive on the UI thread, so the loads are posted to the WebView;
        	// online it reloads the keyed URL from onCreate, offline the error page.
        	if (NetworkUtils.isNetworkAvailable(mContext)) {
        		webView.post(new Runnable(){
        			public void run() {
        				webView.loadUrl(webViewUrl);  //reload webpage
        			}
        		});
        	} else {
        		webView.post(new Runnable(){
        			public void run() {
        				webView.loadUrl("file:///android_asset/error.html");
        			}
        		});
        	}
        }
        
        @JavascriptInterface
        public void openList(String fid) {
        	// A null fid starts nothing; the two-argument form below behaves the same way.
        	Intent intent = new Intent(mContext, PlateList.class);
        	Bundle bundle = new Bundle();
        	if (null != fid) {
	        	bundle.putString("fid", fid);
	        	intent.putExtras(bundle);
        		startActivity(intent);
        	}
        }
        
        @JavascriptInterface
        public void openList(String fid, String dataTrack) {
        	Intent intent = new Intent(mContext, PlateList.class);
        	Bundle bundle = new Bundle();
        	if (null != fid) {
	        	bundle.putString("fid", fid);
	        	intent.putExtras(bundle);
        		startActivity(intent);
        	}
        }
        
        //params: tid
        @JavascriptInterface
        public void openDetail(String tid) {
        	// Opens the native post screen for tid; a null tid starts nothing.
        	Intent intent = new Intent(mContext, PostActivity.class);
        	Bundle bundle = new Bundle();
        	if (null != tid) {
	        	bundle.putString("tid", tid);
	        	intent.putExtras(bundle);
        		startActivity(intent);
        	}
        }
        
        @JavascriptInterface
        public void openDetail(String tid, String dataTrack) {
        	Intent intent = new Intent(mContext, PostActivity.class);
        	Bundle bundle = new Bundle();
        	if (null != tid) {
	        	bundle.putString("tid", tid);
	        	intent.putExtras(bundle);
        		startActivity(intent);
        	}
        }
    }
    
    private class WjglWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
			// Checked only when a progress update arrives after the deadline. Example: progress 20
			// at 16 s stops the load and shows the error page; progress 50 stops it and keeps the
			// partial page; 80 or more lets it finish. Clearing the flag stops repeated handling.
			if (pageOnLoading && System.currentTimeMillis() > loadDeadlineMillis) {  //15 seconds, not loaded;
				if (newProgress < 30) {
					webView.stopLoading();
					pageOnLoading = false;
	                webView.loadUrl("file:///android_asset/error.html");
				} else if (newProgress < 80) {
					webView.stopLoading();
					pageOnLoading = false;
				}
			}
		}
	}
    
    private class WjglWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(webView, handler, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
            super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri target = Uri.parse(url);
			// Same-host links load in this view, and returning true in both branches means the
			// WebView never navigates on its own.
			if (TextUtils.equals(target.getHost(), Uri.parse(webViewUrl).getHost())) {
				view.loadUrl(url);
			} else {
				//other sites open in the browser, away from the "Android" bridge
				startActivity(new Intent(Intent.ACTION_VIEW, target));
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// Every page start, including the error page and redirects, opens a fresh 15-second
			// window.
			loadDeadlineMillis = System.currentTimeMillis() + 15000;  //15s
			pageOnLoading = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageOnLoading = false;
		}
    }
    
    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		boolean handled = false;
   		// The hardware back key follows the same rule as onBackKey: go back in web history if
   		// possible, otherwise use the default handling.
   		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
   			webView.goBack();
   			handled = true;
   		} else {
   			handled = super.onKeyDown(keyCode, event);
   		}
   		return handled;
   	}
}
