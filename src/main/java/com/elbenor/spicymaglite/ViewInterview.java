/*
 * Shows one interview page of a downloaded issue in full screen. It reads the page's HTML from the
 * issue's folder under the app files directory. It scales the web view so a 480-pixel-wide page
 * fills the screen width. It loads the markup with that folder as the base, so relative image
 * paths resolve. The back button sends the issue, name, page and menu extras it received to the
 * issue viewer, so that viewer can reopen the same page.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

public class ViewInterview extends Activity {

	private static final String DEBUG_TAG = "SpicyMag";
	/**
	 * Design width in pixels of an interview page; getScale divides the display width by it.
	 */
	private static final Integer PAGE_WIDTH = 480;
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Ignore the orientation sensor.
		 */
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		setContentView(R.layout.view_interview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle receivedBundle = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras returns null otherwise and the
		// reads below throw. A missing page key yields 0 from getInt.
		final String issue = receivedBundle.getString("issueId");
		final String name = receivedBundle.getString("name");
		final Integer page = receivedBundle.getInt("page");
		final String hasMenu = receivedBundle.getString("hasMenu");

		ImageView backButton = (ImageView) findViewById(R.id.btn_back_from_interview);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	Intent intentViewIssue = new Intent();
        		Bundle issueTags = new Bundle();
        		// The page goes back as a string even though it arrived as an int, so the issue
        		// viewer reads it as a string key.
        		issueTags.putString("page", Integer.toString(page));
        		issueTags.putString("name", name);
        		issueTags.putString("issueId", issue);
        		issueTags.putString("hasMenu", hasMenu);

        		intentViewIssue.setClassName("com.elbenor.spicymaglite",
        				"com.elbenor.spicymaglite.ViewIssue");
        		intentViewIssue.putExtras(issueTags);
        		startActivity(intentViewIssue);
            }
        });

        webview = (WebView) findViewById(R.id.webViewInterview);

        try {

        	// open the file for reading
            FileInputStream fis = new FileInputStream(getFilesDir() + "/"
            		+ issue + "/" + name + ".html");

            // get the file length
            int size = fis.available();

            // create buffer for the file
            byte[] buffer = new byte[size];
            // The buffer is sized from available() and filled by one read. The bytes are then
            // turned into text with the platform default charset in the String constructor.
            fis.read(buffer);
            fis.close();

            // byte buffer into a string
            String strContent = new String(buffer);

            /*
             *  Collect the html code before the first image tag.
             *  The image files themselves lie in the
             *  {files}/{issue} directory.
             */

            StringBuilder builder = new StringBuilder();
            String replaceToken = "img";

            int index = strContent.indexOf(replaceToken);
            if (index > -1) {
                    builder.append(strContent.substring(0, index));
            }

            // The scale is a percentage: on a 720-pixel-wide display, 720 / 480 = 1.5, which gives
            // 150.
            webview.setInitialScale(getScale());
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webview.setHorizontalScrollBarEnabled (false);
            webview.setVerticalScrollBarEnabled(true);
            webview.setScrollContainer(true);
            webview.getSettings().setAllowFileAccess(true);
         	// The base URL is the issue folder, so image sources in the HTML load from files
         	// stored there; file access is switched on just above for this.
         	webview.loadDataWithBaseURL("file://" + getFilesDir() + "/" + issue + "/",
        			strContent, "text/html", "UTF-8", null);

          } catch (IOException e) {
              // A missing or unreadable page file ends the activity with an unchecked exception
              // instead of showing an empty view.
              throw new RuntimeException(e);
          }

	}

	// calculate scale for screen width
	private int getScale() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		double val = (double) width / PAGE_WIDTH;
		val = val * 100d;
		// The cast truncates: an 800-pixel display gives 800 / 480 * 100 = 166.67, which becomes
		// 166.
		return (int) val;
	}
	@Override
    public void onDestroy(){

		System.gc();
    	super.onDestroy();
    }

}
