/*
 * Shows one issue's cover, read from that issue's XML manifest in the app's files directory and
 * scaled to the screen width, and from it opens either a table of contents or the ViewIssue
 * screen. onCreate parses the manifest once to read the "menu" flag and the "cover" image, then
 * sets a tap listener on the cover. When the cover is tapped, or when the "showMenu" extra is
 * true, displayMenu parses the same file again to build one image per "contents" entry. Each
 * choice goes through viewIssue, which passes the issue id and a three-string selection to
 * ViewIssue and finishes this screen. Both parsing passes reuse the fields fis, factory, xpp,
 * eventType and the scale fields.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LaunchIssue extends Activity {
	
	private static final String DEBUG_TAG = "SpicyMag";	
	Context ctx = this;

	private String issueId;
	private int scaleWidth;
	private int scaleHeight;
	private int bMapWidth;
	private ImageView coverImage;
	private FileInputStream fis;
	private XmlPullParser xpp;
	private String issueXMLFile;
	private Bitmap bMap;
	/**
	 * Starts true, so a manifest without a "menu" tag leads to the table of contents on a cover
	 * tap.
	 */
	private Boolean hasMenu = true;
	private Animation slideLeftIn;
		
    //XML Pull Parser variables
	private int eventType;
    private XmlPullParserFactory factory;

    
   
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
 		setContentView(R.layout.launch_issue);
 		
 		ImageView libraryBtn = (ImageView) findViewById(R.id.btnLibrary);
 		libraryBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				Intent intentViewLibrary = new Intent();
				intentViewLibrary.setClassName("com.elbenor.spicymaglite", "com.elbenor.spicymaglite.ViewLibrary");
				startActivity(intentViewLibrary);				
			}
		});
        
        //Get the key from the Bundle
        Bundle receivedBundle = this.getIntent().getExtras();
        //---read the magazine selected---
        issueId = receivedBundle.getString("issueId");
        // getBoolean returns false when the extra is absent, so the menu then only opens from a
        // cover tap.
        boolean showMenu = receivedBundle.getBoolean("showMenu");
              
        coverImage = (ImageView) findViewById(R.id.coverImageView);
                                             
        issueXMLFile = issueId + ".xml";
        
        //---open the XML file for parsing---
        try {
			// The manifest is read from <filesDir>/<issueId>/<issueId>.xml; if it is absent, there
			// is nothing to show but the library button.
			fis = new FileInputStream(ctx.getFilesDir() + "/" + issueId + "/" + issueXMLFile);
		} catch (FileNotFoundException e) {				
			e.printStackTrace();
			// Returning here also skips the showMenu check, so the screen keeps only the library
			// button.
			return;
		}
            
        try {
			factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e1) {			
			e1.printStackTrace();
		}
		factory.setNamespaceAware(true);
        
        try {
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e1) {			
			e1.printStackTrace();
		}
                
        try {
			xpp.setInput(fis, null);
		} catch (XmlPullParserException e1) {			
			e1.printStackTrace();
		}					
        
        //---get the current event---
        try {
			eventType = xpp.getEventType();
		} catch (XmlPullParserException e1) {			
			e1.printStackTrace();
		}        
        
		// Runs over the whole manifest. The cover listener reads hasMenu only when it is clicked,
		// so a "menu" tag anywhere in the file counts, and the last one wins.
		while (eventType != XmlPullParser.END_DOCUMENT) {
		 if(eventType == XmlPullParser.START_TAG) {
			 String strName = xpp.getName();
			 if(strName.equals("menu")){
				 Log.d(DEBUG_TAG, "HAS MENU? : " + hasMenu);
				 // Boolean.valueOf gives true only for "true", in any case; a missing or other
				 // value gives false, so a cover tap then skips the menu.
				 hasMenu = Boolean.valueOf(xpp.getAttributeValue(null, "hasmenu"));
			 }
			 if(strName.equals("cover")){				 
				 //---get the cover image---
				 String coverImageFile = xpp.getAttributeValue(null, "fullfile");
				 File imgFile = new File(coverImageFile);
				 
				 //---set cover image---
				 try {
					// The cover path is relative to the issue's folder, for example
					// filesDir/<issueId>/cover.jpg when fullfile is "cover.jpg".
					FileInputStream in = new FileInputStream(ctx.getFilesDir() + "/" + issueId + "/" + imgFile);
					BufferedInputStream buf = new BufferedInputStream(in, 8192);
					
					bMap = BitmapFactory.decodeStream(buf);
					
					bMapWidth = bMap.getWidth();
					// The scale is display width over bitmap width, so scaleWidth comes out at
					// about the screen width. For a 480 px screen and a 600x800 image, the scale
					// is 0.8 and the result is 480x640.
					scaleWidth = (int) (getScale(bMapWidth) * bMap.getWidth());
					scaleHeight = (int) (getScale(bMapWidth) * bMap.getHeight());
					
					bMap = Bitmap.createScaledBitmap(bMap, scaleWidth, scaleHeight, true);
					
					coverImage.setImageBitmap(bMap);
					
					if (in != null) {
						in.close();
					}
					if (buf != null) {
						buf.close();
					}
											
				} catch (FileNotFoundException e) {					
					e.printStackTrace();
				} catch (IOException e) {				
					e.printStackTrace();
				} finally {
					// Set in finally, so the cover stays tappable even when its image file is
					// missing or cannot be read.
					coverImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								if (hasMenu) {
									displayMenu();
								} else {
									
									// A fixed selection. Its third element is "false", where
									// table-of-contents entries use "true"; ViewIssue receives it
									// as the "modelSelection" array.
									String[] selection = {"model001", "1", "false"};
									
									viewIssue(selection);									
								}
								
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
											
		  					}
						}
					});
				} //end finally block							
			 } //end if filter "cover"
						
		 }
		 
		 try {
			// A parse error ends the pass, so the manifest is read only up to its break.
			eventType = xpp.next();
		} catch (XmlPullParserException e) {
			
			e.printStackTrace();
			break;
		} catch (IOException e) {
			
			e.printStackTrace();
			break;
		}
				
	 } //end while loop

		try {
			// Only this pass's stream is closed; displayMenu opens its own.
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		if (showMenu) {
			try {
				// Builds the table of contents right away, without waiting for a cover tap.
				displayMenu();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}
	
	//---display menu items---
	private void displayMenu() throws XmlPullParserException, IOException {
		
		 //---display TOC table---
		LinearLayout tableOfContents = (LinearLayout) findViewById(R.id.tableOfContents);
	
		//---set reference to menuLayout---
		LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		
		//---anim and display table of contents items---
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		
		// Starts a fresh parse from the top of the manifest and replaces the parser fields left by
		// onCreate. Unlike onCreate, parse and IO errors here are thrown to the caller.
		fis = new FileInputStream(ctx.getFilesDir() + "/" + issueId + "/" + issueXMLFile);
		factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        xpp = factory.newPullParser();
        xpp.setInput(fis, null);
		
		eventType = xpp.getEventType();	
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
		 if(eventType == XmlPullParser.START_TAG) {
			 String strName = xpp.getName();
			 if(strName.equals("contents")){
				 // Each "contents" tag adds one menu image, in document order. Its "file"
				 // attribute is an image path relative to the issue folder.
				 String selectItem = xpp.getAttributeValue(null, "file");				
				 
				//---get the pointers---
				 String[] modelSelection = {xpp.getAttributeValue(null, "model"),
							xpp.getAttributeValue(null, "link"), "true"};
				 
				 //---create imageview dynamically and add to table contents layout---
		          ImageView menuItem = new ImageView(this);

		          File imgFile = new File(selectItem);
		          
		          try {
		        	  FileInputStream in = new FileInputStream(ctx.getFilesDir().getAbsolutePath() + "/" + issueId + "/" + imgFile);
		        	  BufferedInputStream buf = new BufferedInputStream(in, 8192);

		        	  // This local shadows the bMap field, so the cover bitmap held in the field
		        	  // is left alone.
		        	  Bitmap bMap = BitmapFactory.decodeStream(buf);
		        	  
		        	  //---scales down to fit screen width---
					  bMapWidth = bMap.getWidth();
					  // Same width-fitting scale as the cover. For example, a 960 px wide entry on
					  // a 480 px screen is halved in both dimensions.
					  scaleWidth = (int) (getScale(bMapWidth) * bMap.getWidth());
					  scaleHeight = (int) (getScale(bMapWidth) * bMap.getHeight());
										
					  bMap = Bitmap.createScaledBitmap(bMap, scaleWidth, scaleHeight, true);
		        	  menuItem.setImageBitmap(bMap);
		        	  
		        	  if (in != null) {
		        		  in.close();
		        	  }
		        	  if (buf != null) {
		        		  buf.close();
		        	  }
				} catch (FileNotFoundException e) {					
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs in finally, so an entry whose image fails to load is still added, blank
					// but clickable.
					menuLayout.addView(menuItem);					
					menuItem.isClickable();
					// The tag carries this entry's selection {model, link, "true"}, so the click
					// handler can read it back from the clicked view.
					menuItem.setTag(modelSelection);
					
					//---go to a section in the magazine when the ToC is clicked---
					menuItem.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {						
			    			// The tag is a String[], so the cast back to String[] in viewIssue
			    			// holds.
			    			viewIssue((Object[]) v.getTag());						
						}
					});																						
				}				
			 }						
			 
		 }
		 eventType = xpp.next();				
		}
		fis.close();
		
		// The slide-in animation is attached before the contents become visible, so they animate
		// in.
		tableOfContents.setAnimation(slideLeftIn);
		tableOfContents.setVisibility(View.VISIBLE);
						
		// Hides the cover once the contents replace it.
		coverImage.setVisibility(View.INVISIBLE);		
	}
	
	
	/**
	 * Receives a three-element selection from the cover tap or a menu entry and forwards it
	 * unchanged under "modelSelection".
	 */
	protected void viewIssue(Object[] modelSelection) {
		Log.d(DEBUG_TAG, "LAUNCH : " + modelSelection);
		// This recycles the cover bitmap field, if a cover was decoded, once the cover view no
		// longer shows it; the ToC bitmaps are local to displayMenu and are not recycled here.
		if (bMap != null) {
			coverImage.setImageDrawable(null);
			bMap.recycle();
		}
		
		Intent intentViewIssue = new Intent();
		Bundle issueTags = new Bundle();
		issueTags.putString("issueId", issueId);
		issueTags.putStringArray("modelSelection", (String[])modelSelection);
		
		intentViewIssue.setClassName("com.elbenor.spicymaglite",
								"com.elbenor.spicymaglite.ViewIssue");
		intentViewIssue.putExtras(issueTags);
		startActivity(intentViewIssue);
		// Finishing here means Back from ViewIssue does not return to this cover screen.
		finish();					
	}

	@Override
	public void onDestroy() {
		// Detaches drawables and empties the view tree before the cover bitmap is recycled.
		unbindDrawables(findViewById(R.id.launchIssueLayout));
		System.gc();
		
		Runtime.getRuntime().gc();
		
		if (bMap != null) {
			// Bitmap.recycle does nothing on a bitmap that is already recycled, so a second call
			// after viewIssue does no harm.
			bMap.recycle();
		}
		
		super.onDestroy();
	}
	
	private float getScale(float imageWidth) {
		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		float width = display.getWidth();
		
		// Returns the factor that maps the image width onto the display width, for example 720 /
		// 480 = 1.5, which enlarges smaller images.
		return width / imageWidth;
	}
	
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		
		if (view instanceof ViewGroup) {
			// Recurses into every child before removeAllViews, so the indexes stay valid while the
			// loop runs.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
