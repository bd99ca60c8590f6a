/*
 * Shows a bundled info page in a WebView scaled so that a 480 px layout fills the screen width.
 * Links tapped in the page go through infoWebViewClient, which hands them to other apps with
 * ACTION_VIEW instead of loading them in place. The same client shows the progress spinner while a
 * page loads. JavaScript is enabled and a JavaScriptInterface object is registered for page
 * scripts. The home button starts Main without finishing this screen.
 */
package com.elbenor.spicymaglite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ViewInfo extends Activity {
	WebView webview;
	ProgressBar progressBar;
	Integer PAGE_WIDTH = 480;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);	    
	    
	    setContentView(R.layout.view_info);
	    webview = (WebView) findViewById(R.id.webViewInfo);
	    progressBar = (ProgressBar) findViewById(R.id.progressSpinner);
	    
	    webview.setWebViewClient(new infoWebViewClient());
	    
	    webview.setBackgroundColor(getResources().getColor(R.color.black_color));   
	    // Percentage scale from getScale, for example 150 on a 720 px wide screen.
	    webview.setInitialScale(getScale());	    
	    webview.getSettings().setLoadWithOverviewMode(true);
	    webview.setScrollbarFadingEnabled(false);	  
	    webview.setHorizontalScrollBarEnabled(false);
	    webview.setVerticalScrollBarEnabled(false);
	    webview.setScrollContainer(false);	    
	    webview.loadUrl("file:///android_asset/infopage.html");
	    
	    WebSettings ws = webview.getSettings();	    
	    ws.setJavaScriptEnabled(true);
	    // Page scripts reach this object under the name "Android".
	    webview.addJavascriptInterface(new JavaScriptInterface(this), "Android");
	    
		//---home listener---
		ImageView homeBtn = (ImageView) findViewById(R.id.btn_home);
		homeBtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
			
			Intent intentHome = new Intent();
			intentHome.setClassName("com.elbenor.spicymaglite","com.elbenor.spicymaglite.Main");
				
			// This activity is not finished, so it stays on the back stack under Main.
			startActivity(intentHome);
			}
		});
	    
	  }
	 
	    private int getScale() {
	    	Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			
			double val = (double) width / PAGE_WIDTH;		
				
			// Screen width over 480, as a percentage; a 480 px screen gives 100.
			return (int) (val * 100d);
		}
	    
	 
	  /**
	   * Keeps the context it is constructed with, here the activity itself.
	   */
	  public class JavaScriptInterface {
	    Context mContext;
	 
	    /** Instantiate the interface and set the context */
	    JavaScriptInterface(Context c) {
	      mContext = c;
	    }
	  }
	  
	  public class infoWebViewClient extends WebViewClient {
				
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {			
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}
					
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
				// Returning true keeps the WebView on the local page; a URL that no installed app
				// handles is left unopened.
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
		        webIntent.setData(Uri.parse(url));
		        try {
		        	// Lets the system pick a handler app, for example a browser for http links.
		        	startActivity(webIntent);
		        } catch (ActivityNotFoundException e) {
		        	e.printStackTrace();
		        }
		        return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {		
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}		
		}
	  
	  
}
