/*
 * Acts as the home screen. It opens a DBAdapter into a static field, sets up a banner WebView, and
 * wires the info, shelf and store images to their screens. Each way out closes the database first,
 * starts the target activity by class name and finishes this one. The banner loads a bundled page
 * when no Wi-Fi or mobile network is connected. Otherwise it loads a remote page and is resized to
 * fit the screen density. While a page loads, mainWebViewClient shows the progress spinner and
 * hides it when loading ends.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.net.URL;

public class Main extends Activity {

	private static final String DEBUG_TAG = "Main";
	Activity mainActivity = this;
	/**
	 * The page width the banner content is laid out for; getScale divides the screen width by it.
	 */
	Integer PAGE_WIDTH = 480;
	URL url;
	Bitmap bmp;
	/**
	 * Static, so it is shared by every instance. Each navigation handler closes it before leaving.
	 */
	static DBAdapter db;
	ProgressBar progressBar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        //---open database---
        db = new DBAdapter(this);
        
        setContentView(R.layout.main);
        
		 ImageView infoBtn = (ImageView) findViewById(R.id.btn_info);
		 infoBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					
					if (db != null) {
						db.close();
					}
					
					Intent intentInfo = new Intent();
					intentInfo.setClassName("com.elbenor.spicymaglite","com.elbenor.spicymaglite.ViewInfo");																	
					startActivity(intentInfo);
					mainActivity.finish();
				}
			});
	        
	    FrameLayout layout = (FrameLayout) findViewById(R.id.main_banner_frame);	        
	    
	    WebView bannerWV = (WebView) findViewById(R.id.bannerWebView);
	    bannerWV.getSettings().setJavaScriptEnabled(true);
	    progressBar = (ProgressBar) findViewById(R.id.progressSpinner);
	           
        bannerWV.setWebViewClient(new mainWebViewClient());
        // setInitialScale takes a percentage; see getScale.
        bannerWV.setInitialScale(getScale()); 
        bannerWV.setScrollContainer(false);             
        
        // Any touch on the banner, including a scroll, opens the store once, on its first event,
        // and finishes this activity.
        bannerWV.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					// Consuming non-down events keeps the WebView from handling them itself.
					return true;
				}
				if (db != null) {
					db.close();
				}
								
				Intent intentInfo = new Intent();
				intentInfo.setClassName("com.elbenor.spicymaglite","com.elbenor.spicymaglite.ViewStore");																	
				startActivity(intentInfo);
				mainActivity.finish();
				
				return true;
			}
		});
       
	    //---check for network connection---    
	    if (!haveNetworkConnection()) {	    	
	    	// The offline page is a bundled asset, and its layout size is left as the XML sets it.
	    	bannerWV.loadUrl("file:///android_asset/banner_default_480.html");	    	
	    } else {	
	    	bannerWV.loadUrl("http://publisher.example/apps/spicy/banner_news.html");	
	    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bannerWV.getLayoutParams();
	    	
	    	DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);	    		    	
	    	Log.i(DEBUG_TAG, "********** METRICS : " + String.valueOf(metrics.densityDpi));
	    	
	    	// All three sizes keep the 480:348 ratio. For example, 720 × 348 / 480 = 522 and 800 ×
	    	// 348 / 480 = 580.
	    	switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_TV :
				lp.width = 800;
				lp.height = 580;
				break;
			case DisplayMetrics.DENSITY_XHIGH :
				lp.width = 720;
				lp.height = 522;
				break;
			default :
				lp.width = 480;
				lp.height = 348;
				break;					
			}    	    
	    	
	    	// The layout params are reapplied so the new width and height take effect.
	    	bannerWV.setLayoutParams(lp);
	    }	               
    
	    //---browse magazine collection listener---       
		 ImageView shelf = (ImageView) findViewById(R.id.imageView_shelf);
			shelf.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					
					if (db != null) {
						db.close();
					}
					
					Intent intentViewLibrary = new Intent();
					intentViewLibrary.setClassName("com.elbenor.spicymaglite","com.elbenor.spicymaglite.ViewLibrary");																	
					startActivity(intentViewLibrary);
					mainActivity.finish();
				}
			});
			
			//---browse store listener---       
			 ImageView store = (ImageView) findViewById(R.id.imageView_store);
				store.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						
						if (db != null) {
							db.close();
						}
						
						Intent intentViewStore = new Intent();
						intentViewStore.setClassName("com.elbenor.spicymaglite","com.elbenor.spicymaglite.ViewStore");																	
						startActivity(intentViewStore);
						mainActivity.finish();
					}
				});	
    }

        
	private int getScale() {
		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		int width = display.getWidth();
		
		double val = (double) width / PAGE_WIDTH;		
			
		// Converts the ratio to a percentage, for example a 720 px screen gives 720 / 480 = 1.5,
		// returned as 150.
		return (int) (val * 100d);
	}
	
	//---check if the device is connected onto the internet---
	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))	        	  
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * An inner class, so it can reach the activity's progressBar: the spinner is shown when a page
	 * starts and hidden when it finishes.
	 */
	public class mainWebViewClient extends WebViewClient {
		private WebView mwv;
		
		public void MyClient(WebView v) {
			mwv = v;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {			
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {		
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}		
	}	
}
