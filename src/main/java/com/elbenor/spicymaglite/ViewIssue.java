/*
 * Shows one issue as swipeable full-screen page images. onCreate reads the issue's XML from the
 * app files directory into parallel arrays of page image names, thumbnail names and html names. It
 * then fills a ViewFlipper with a window of two or three ImageViews: the previous, current and
 * next page. Flings slide the flipper and rebuild that window, a tap toggles a thumbnail Gallery
 * and top menu, and picking a thumbnail repaints the window around the chosen page. The zero-based
 * pageIndex is the state all handlers read and change, and each flipper child's tag records the
 * page index it holds.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewIssue extends Activity {
	
	/**
	 * Holds the page window: three children (previous, current, next) in mid-issue, and only two
	 * when the current page is the first or the last.
	 */
	public ViewFlipper PageViewFlipper;
	
	public Gallery gallery;
	
	public Button spicyLink_btn;
	public Button bigAppleLink_btn;
	public ImageView libraryBtn;
	public ImageView contentsBtn;
	public ImageView readBtn;
	
	private Context context;
	
	/**
	 * Stays null until the end of onCreate, so touches arriving before then go to the default
	 * Activity handling in onTouchEvent.
	 */
	private GestureDetector mGestures = null;
	/**
	 * Its decrypt method supplies the raw bytes of each page image that setImage decodes.
	 */
	Decrypt decryption;
	private String issueId;
	private String issueXMLFile;
	/**
	 * One-based page to open on; compared with 1 and with pagesList.length to choose the two-view
	 * or three-view layout.
	 */
	private Integer startPage;

	/**
	 * The parser, stream, eventType and strName fields are shared parse state: onCreate, the read
	 * button and getInterviewFile all reopen the same XML and overwrite them.
	 */
	private XmlPullParser modelxmlParser;
	private XmlPullParserFactory factory;
	private FileInputStream fis;
    private int eventType;
    private String strName;
    /**
     * Model name of a page, from the intent or from the "model" attribute of the matching <page>;
     * sent to ViewInterview.
     */
    private String modelName;
    ArrayList<String> pageFileNames;
    /**
     * pagesList[i] is the image file of page i+1, since pages are stored in XML order.
     */
    private String[] pagesList;
    ArrayList<String> thumbFileNames;
    private String[] thumbsList;
    ArrayList<String> htmlFiles;
    private String[] htmlFilesList;
    public FrameLayout main_layout;	
    public FrameLayout topMenu;
    /**
     * Holds only the bitmap most recently decoded by setImage or setThumb; each decode replaces
     * it.
     */
    private Bitmap bMap;
    /**
     * String flag from the intent: exactly "true" shows the contents button, exactly "false" shows
     * the library button, and any other value shows neither.
     */
    private String hasMenu;
    
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	/**
	 * The left, center and right fields are set from the flipper's children after each change, and
	 * are repainted in place by later jumps.
	 */
	private ImageView tempImageViewLeft;
	private ImageView tempImageViewCenter;
	private ImageView tempImageViewRight;
	/**
	 * Zero-based index of the displayed page in pagesList; every handler moves the window around
	 * this value.
	 */
	private Integer pageIndex;
	/**
	 * True while the thumbnail gallery and top menu are shown; thumbnail clicks only navigate
	 * while it is true.
	 */
	private boolean showThumbs;
	
	private String interviewFileName;
	private File interviewFile;
	

	
    /**
     * A fling counts as a page turn only if it travels more than 30 px horizontally, drifts at
     * most 250 px vertically, and moves faster than 200 px/s horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 30;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;    
    
    private static final String DEBUG_TAG = "SpicyMagLogging";
    
    /**
     * Every touch on the activity goes through the gesture detector once it exists; its
     * onSingleTapUp and onFling below supply the menu toggle and the page turns.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (mGestures != null){
            return mGestures.onTouchEvent(event);
        }else{
            return super.onTouchEvent(event);
        }
    }		


	
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	System.gc();
    	// Locks the orientation, so rotating the device does not recreate the activity and rebuild
    	// the page window.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    	context = this;
    	decryption = new Decrypt();
    	
    	slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    	slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
    	slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
    	slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    	
    	modelxmlParser = null;
    	// The extras must be present and carry "issueId"; the issue's XML lives at
    	// filesDir/issueId/issueId.xml.
    	Bundle b = getIntent().getExtras();
        this.issueId = b.getString("issueId");
    	issueXMLFile = issueId + ".xml";
     	  	  	
    	// Two ways in: a "modelSelection" array holding name, one-based page and menu flag, or
    	// separate "name"/"page"/"hasMenu" extras.
    	if (b.getStringArray("modelSelection") != null) {
	    	String[] selectvalues = b.getStringArray("modelSelection");
	    	modelName = selectvalues[0];
	    	startPage = Integer.valueOf(selectvalues[1]);
	    	hasMenu = selectvalues[2];
    	}
    	
    	// Checked second, so when both forms are present these values win. The page is taken as
    	// zero-based here: "4" gives startPage 5.
    	if (b.getString("page") != null) {
    		modelName = b.getString("name");
    		startPage = Integer.valueOf(b.getString("page"))+1;
    		hasMenu = b.getString("hasMenu");
    	}


    	fis = null;
    	factory = null;
        // Each failure here is only printed, and the next step runs anyway.
        try {
            this.fis = new FileInputStream(context.getFilesDir() + "/" + issueId + "/" + issueXMLFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } finally {
            try {
                this.modelxmlParser = factory.newPullParser();
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            }
        }

        try {
            this.modelxmlParser.setInput(this.fis, null);
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        }

        
        // Starts at -1, not END_DOCUMENT, so the loop body runs at least once and reads the
        // parser's real state.
        eventType = -1;
        strName = "";
  
        thumbFileNames = new ArrayList<String>();
        pageFileNames = new ArrayList<String>();
        htmlFiles = new ArrayList<String>();
        
	    // Walks the whole issue XML once. Every <page> adds one entry to both pageFileNames and
	    // thumbFileNames, so the two lists stay parallel and the same position means the same
	    // page. <html> entries are collected separately and do not affect page numbering. A parse
	    // error ends the walk, so a broken XML gives the pages before its break.
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	   		try {
				eventType = this.modelxmlParser.getEventType();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			}
	        if(eventType == XmlPullParser.START_TAG) {
	        	strName = this.modelxmlParser.getName();
	        	if(strName.equals("page")){
	        		 pageFileNames.add(this.modelxmlParser.getAttributeValue(null, "file")); 
	        		 thumbFileNames.add(this.modelxmlParser.getAttributeValue(null, "thumb"));
	        	}
	        	if(strName.equals("html")){
	        		 htmlFiles.add(this.modelxmlParser.getAttributeValue(null, "file")); 
	        	}
	        }
	        try {
				// next() moves to the following event; a read or syntax error ends the walk rather
				// than looping on the same event.
				eventType = this.modelxmlParser.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
	    }		
	    try {
			// Closed only after the walk, because the parser reads from this stream until then.
			this.fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
    	// Copies the three lists into plain arrays; positions are kept, so pagesList and
    	// thumbsList stay index-aligned.
    	pagesList = new String[pageFileNames.size()];
    	
    	for(int i = 0; i < pagesList.length; i++) {
    		pagesList[i] = pageFileNames.get(i);
    	}
    
        
    	thumbsList = new String[thumbFileNames.size()];
    	
    	for(int i = 0; i < thumbsList.length; i++) {
    		thumbsList[i] = thumbFileNames.get(i);
    	}
    	
    	htmlFilesList = new String[htmlFiles.size()];
    	
    	for(int i = 0; i < htmlFilesList.length; i++) {
    		htmlFilesList[i] = htmlFiles.get(i);
    	}
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magazine);

        // Hides the status bar so pages use the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        main_layout = (FrameLayout) findViewById(R.id.main_layout);		
		PageViewFlipper = (ViewFlipper) findViewById(R.id.PageViewFlipper);

		ImageView tempImageView;
		
		// First page: two views holding pages 0 and 1, with child 0 shown. This reads
		// pagesList[1], so the issue needs at least two pages.
		if (startPage == 1) {
            for( int i = 0; i < 2; i++) {
               	tempImageView = new ImageView(this);
               	this.PageViewFlipper.addView(tempImageView);
               }

            pageIndex = 0;
	
			tempImageViewLeft = (ImageView) this.PageViewFlipper.getChildAt(0);
			tempImageViewRight = (ImageView) this.PageViewFlipper.getChildAt(1);
	
			String imgFile = new String(pagesList[pageIndex]);		    
			
			try {
				this.setImage(imgFile, tempImageViewLeft);
			} finally {
				tempImageViewLeft.setTag(pageIndex);
			}
	
			imgFile = new String(pagesList[pageIndex+1]);		    
			
			try {
				this.setImage(imgFile, tempImageViewRight);
			} finally {
				tempImageViewRight.setTag(pageIndex+1);
			}
			this.PageViewFlipper.setDisplayedChild(0);
	        this.PageViewFlipper.setOutAnimation(this.slideLeftOut);			
		}
		else if (startPage == pagesList.length) {
            for( int i = 0; i < 2; i++) {
               	tempImageView = new ImageView(this);
               	this.PageViewFlipper.addView(tempImageView);
               }

            pageIndex = pagesList.length - 1;
	
			tempImageViewLeft = (ImageView) this.PageViewFlipper.getChildAt(0);
			tempImageViewRight = (ImageView) this.PageViewFlipper.getChildAt(1);

			String imgFile = new String(pagesList[pageIndex-1]);		    
			
			try {
				this.setImage(imgFile, tempImageViewLeft);
			} finally {
				tempImageViewLeft.setTag(pageIndex-1);
			}

			imgFile = new String(pagesList[pageIndex]);		    
			
			try {
				this.setImage(imgFile, tempImageViewRight);
			} finally {
				tempImageViewRight.setTag(pageIndex);
			}

			this.PageViewFlipper.setDisplayedChild(1);
	        this.PageViewFlipper.setOutAnimation(this.slideRightOut);
		}
		else {
            for( int i = 0; i < 3; i++) {
               	tempImageView = new ImageView(this);
               	this.PageViewFlipper.addView(tempImageView);
               }

            pageIndex = startPage - 1;
	
			tempImageViewLeft = (ImageView) this.PageViewFlipper.getChildAt(0);
			tempImageViewCenter = (ImageView) this.PageViewFlipper.getChildAt(1);
			tempImageViewRight = (ImageView) this.PageViewFlipper.getChildAt(2);

			String imgFile = new String(pagesList[pageIndex-1]);		    
			
			try {
				this.setImage(imgFile, tempImageViewLeft);
			} finally {
				tempImageViewLeft.setTag(pageIndex-1);
			}

			imgFile = new String(pagesList[pageIndex]);		    
			
			try {
				this.setImage(imgFile, tempImageViewCenter);
			} finally {
				tempImageViewCenter.setTag(pageIndex);
			}

			imgFile = new String(pagesList[pageIndex+1]);		    
			
			try {
				this.setImage(imgFile, tempImageViewRight);
			} finally {
				tempImageViewRight.setTag(pageIndex+1);
			}

			this.PageViewFlipper.setDisplayedChild(1);
	        this.PageViewFlipper.setOutAnimation(this.slideLeftOut);			

        this.PageViewFlipper.setOutAnimation(this.slideRightOut);
		}
		
		// The top menu starts hidden and appears together with the gallery on a tap or thumbnail
		// click.
		this.topMenu = (FrameLayout) findViewById(R.id.magTopMenu);
		this.topMenu.setVisibility(View.INVISIBLE);
		this.contentsBtn = (ImageView) findViewById(R.id.btn_contents);
		this.libraryBtn = (ImageView) findViewById(R.id.btn_library);
        // matches needs the whole string to match, so only the exact text "true" passes.
        if(this.hasMenu.matches("true")) {
		   this.contentsBtn.setVisibility(View.VISIBLE);
           this.contentsBtn.setOnClickListener(new View.OnClickListener() {
        	   public void onClick(View view) {
        		   // The finally block runs even if hiding the gallery throws, so navigation back
        		   // to LaunchIssue always proceeds and this activity finishes.
        		   try {
        			   gallery.setVisibility(View.GONE); 
        		   } finally {
	        		   Intent theIntent = new Intent();
	        		   Bundle b = new Bundle();
	        		   b.putString("issueId", issueId);
	        		   b.putBoolean("showMenu", true);
	        		   theIntent.setClassName("com.elbenor.spicymaglite", "com.elbenor.spicymaglite.LaunchIssue");
	        		   theIntent.putExtras(b);
	            	   startActivity(theIntent);
	        		   // The shared bitmap is recycled only when the reader has moved past the
	        		   // first page.
	        		   if(pageIndex > 0){
	        			   bMap.recycle();
	        		   }
	            	   finish();
        		   }
        	   }
           });
        } else if (this.hasMenu.matches("false")) {
        	this.libraryBtn.setVisibility(View.VISIBLE);
            // Without a menu, the only way out is to ViewLibrary; this activity then finishes as
            // with the contents button.
            this.libraryBtn.setOnClickListener(new View.OnClickListener() {
             	   public void onClick(View view) {
             		   try {
             			   gallery.setVisibility(View.GONE); 
             		   } finally {
                		   Intent theIntent = new Intent();
                		   theIntent.setClassName("com.elbenor.spicymaglite", "com.elbenor.spicymaglite.ViewLibrary");
                		   startActivity(theIntent);
                		   if(pageIndex > 0){
                			   bMap.recycle();
                		   }
                		   finish();
             		   	}
             	   	}
            });        	
        }
        
        // Hidden until the current page is found to have an html file; see the existence checks
        // after a jump and on a tap.
        this.readBtn = (ImageView) findViewById(R.id.btn_readText);
		this.readBtn.setVisibility(View.INVISIBLE);
        this.readBtn.setOnClickListener(new View.OnClickListener() {
     	   // Re-parses the XML to find the "model" of the <page> whose "id" equals pageIndex + 1
     	   // (ids are one-based), then opens ViewInterview for it.
     	   public void onClick(View view) {
     	        try {
     	            fis = new FileInputStream(context.getFilesDir() + "/" + issueId + "/" + issueXMLFile);
     	        } catch (FileNotFoundException e1) {
     	            e1.printStackTrace();
     	        }

     	        try {
     	            factory = XmlPullParserFactory.newInstance();
     	        } catch (XmlPullParserException e1) {
     	            e1.printStackTrace();
     	        } finally {
     	            try {
     	                modelxmlParser = factory.newPullParser();
     	            } catch (XmlPullParserException e1) {
     	                e1.printStackTrace();
     	            }
     	        }

     	        try {
     	            modelxmlParser.setInput(fis, null);
     	        } catch (XmlPullParserException e1) {
     	            e1.printStackTrace();
     	        }
       
     	        eventType = -1;
     	        strName = "";
     	       
     	        while (eventType != XmlPullParser.END_DOCUMENT) {
     	   		try {
     					eventType = modelxmlParser.getEventType();
     				} catch (XmlPullParserException e) {
     					e.printStackTrace();
     				}
     		        if(eventType == XmlPullParser.START_TAG) {
     		        	strName = modelxmlParser.getName();
     		        	if(strName.equals("page")){
     		        		 // Each <page> must carry a numeric "id"; a missing or non-numeric
     		        		 // value makes Integer.valueOf throw. For pageIndex 4 the page with id
     		        		 // 5 is matched. When no page matches, modelName keeps its earlier
     		        		 // value.
     		        		 if(Integer.valueOf(modelxmlParser.getAttributeValue(null,"id")) == (pageIndex + 1)) {
     		        			 modelName = modelxmlParser.getAttributeValue(null, "model");
     		        		 }
     		        		          		 
     		        	}	      
     		        }
     		        try {
     					eventType = modelxmlParser.next();
     				} catch (XmlPullParserException e) {
     					e.printStackTrace();
     					break;
     				} catch (IOException e) {
     					e.printStackTrace();
     					break;
     				}
     		    }
     	        try {
     	            fis.close();
     	        } catch (IOException e) {
     	            e.printStackTrace();
     	        }
        	   
        	   Intent theIntent = new Intent();
        	   Bundle b = new Bundle();
        	   b.putString("issueId", issueId);
        	   b.putString("name", modelName);
        	   // Sends the zero-based pageIndex along with hasMenu, so the same context can be
        	   // restored later.
        	   b.putInt("page", pageIndex);
        	   b.putString("hasMenu", hasMenu);
        	   theIntent.setClassName("com.elbenor.spicymaglite", "com.elbenor.spicymaglite.ViewInterview");
        	   theIntent.putExtras(b);
        	   startActivity(theIntent);
     	   }
        });

		gallery = (Gallery) findViewById(R.id.gallery);
		// The adapter copies the reference to thumbsList when it is built, so the arrays must be
		// filled first, as they are above.
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setSpacing(0);
		// Thumbnail positions match zero-based page indexes, so the one-based startPage is shifted
		// down by one.
		gallery.setSelection(startPage - 1);
		// Alpha 1 keeps unselected thumbnails at full opacity.
		gallery.setUnselectedAlpha(1);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setVisibility(View.INVISIBLE);
		this.showThumbs = false;
		
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A click while the thumbnails are hidden only reveals them; navigation happens on
				// a later click.
				if(showThumbs) {
			        ViewIssue.this.PageViewFlipper.clearAnimation();
			        // Choosing the page already shown does nothing.
			        if (position == pageIndex) {
			        	
			        }
			        else {
	        
			        	// From the first page the flipper has two children. A jump to the last
			        	// page just repaints them. Any other target adds a third view and fills
			        	// previous, target and next.
			        	if (pageIndex == 0) {
			        		pageIndex = position;
			        		// pageIndex already holds the target here, so this tests the
			        		// destination, not the page being left.
			        		if (pageIndex == pagesList.length-1) {
						        String imgFile = new String(pagesList[pageIndex]);

						        tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
						        tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(1);
							    
						        try {
									setImage(pagesList[pageIndex-1], tempImageViewLeft);
								} finally {
									tempImageViewLeft.setTag(pageIndex-1);
								}

								try {
									setImage(imgFile, tempImageViewRight);
								} finally {
									tempImageViewRight.setTag(pageIndex);
								}
						        

						        PageViewFlipper.setDisplayedChild(1);							
			        		} else
			        		{
						        // add an ImageView to the current Views array:
						        ImageView tempImageView = new ImageView(context);
						        PageViewFlipper.addView(tempImageView);
							    
						        tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
						        tempImageViewCenter = (ImageView) PageViewFlipper.getChildAt(1);
						        tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(2);

						        try {
									setImage(pagesList[pageIndex-1], tempImageViewLeft);
								} finally {
									tempImageViewLeft.setTag(pageIndex-1);
								}

								try {
									setImage(pagesList[pageIndex], tempImageViewCenter);
								} finally {
									tempImageViewCenter.setTag(pageIndex);
								}
								
								try {
									setImage(pagesList[pageIndex+1], tempImageViewRight);
								} finally {
									tempImageViewRight.setTag(pageIndex+1);
								}


						        PageViewFlipper.setDisplayedChild(1);			        			
			        		}
			        	}	 
			        	else if (pageIndex == pagesList.length-1) { 
			        		pageIndex = position;
			        		if (pageIndex == 0) {
								try {
									setImage(pagesList[0], tempImageViewLeft);
								} finally {
									tempImageViewLeft.setTag(0);
								}

								try {
									setImage(pagesList[1], tempImageViewRight);
								} finally {
									tempImageViewRight.setTag(1);
								}

						        PageViewFlipper.setDisplayedChild(0);							
			        		} else
			        		{
						        // add an ImageView to the current Views array:
						        ImageView tempImageView = new ImageView(context);
						        PageViewFlipper.addView(tempImageView);
							    
						        tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
						        tempImageViewCenter = (ImageView) PageViewFlipper.getChildAt(1);
						        tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(2);

						        try {
									setImage(pagesList[pageIndex-1], tempImageViewLeft);
								} finally {
									tempImageViewLeft.setTag(pageIndex-1);
								}

								try {
									setImage(pagesList[pageIndex], tempImageViewCenter);
								} finally {
									tempImageViewCenter.setTag(pageIndex);
								}
								
								try {
									setImage(pagesList[pageIndex+1], tempImageViewRight);
								} finally {
									tempImageViewRight.setTag(pageIndex+1);
								}
						        PageViewFlipper.setDisplayedChild(1);			        			
			        		}
			        	}		        	
			        	else {
			        		pageIndex = position;
			        		
			        		if (pageIndex == 0) {
			        			// After removing child 0, the old center and right become children
			        			// 0 and 1; they are repainted as pages 0 and 1.
			        			PageViewFlipper.removeViewAt(0);
			            	   
						        tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
						        tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(1);
			            	   
								try {
									setImage(pagesList[1], tempImageViewRight);
								} finally {
									tempImageViewRight.setTag(pageIndex+1);
								}

								try {
									setImage(pagesList[0], tempImageViewLeft);
								} finally {
									tempImageViewLeft.setTag(pageIndex);
								}

			        			PageViewFlipper.setDisplayedChild(0);
			        		} else 
			        		{
			        			if (pageIndex == pagesList.length-1) {
			        				PageViewFlipper.removeViewAt(2);
			        				
							        tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
							        tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(1);
				            	   
									try {
										setImage(pagesList[pageIndex], tempImageViewRight);
									} finally {
										tempImageViewRight.setTag(pageIndex);
									}

									try {
										setImage(pagesList[pageIndex-1], tempImageViewLeft);
									} finally {
										tempImageViewLeft.setTag(pageIndex-1);
									}

								
				        			PageViewFlipper.setDisplayedChild(1);			        				
			        			} else {
							        tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
							        tempImageViewCenter = (ImageView) PageViewFlipper.getChildAt(1);
							        tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(2);

									try {
										setImage(pagesList[pageIndex-1], tempImageViewLeft);
									} finally {
										tempImageViewLeft.setTag(pageIndex-1);
									}

									try {
										setImage(pagesList[pageIndex], tempImageViewCenter);
									} finally {
										tempImageViewCenter.setTag(pageIndex);
									}
									
									try {
										setImage(pagesList[pageIndex+1], tempImageViewRight);
									} finally {
										tempImageViewRight.setTag(pageIndex+1);
									}
								    
			        				PageViewFlipper.setDisplayedChild(1);			        				
			        			}
			        		}
			        	}
						// After any jump, the read button is shown only if
						// filesDir/issueId/<model>.html exists for the new page.
						interviewFile = new File(context.getFilesDir() + "/" + issueId + "/", getInterviewFile());
						if(interviewFile.exists()) {
							readBtn.setVisibility(View.VISIBLE);
						} else {
							readBtn.setVisibility(View.INVISIBLE);
						}
			        }
				} else {
			    	gallery.setVisibility(View.VISIBLE);
			    	// The gallery slides up from 400 px below and the menu drops from 200 px
			    	// above, both over 500 ms.
			    	TranslateAnimation slide = new TranslateAnimation(0, 0, 400, 0);
			    	slide.setDuration(500);
			    	gallery.startAnimation(slide);
			    	gallery.setEnabled(true);
			    	showThumbs = true;
			    	
					topMenu.setVisibility(View.VISIBLE);
					TranslateAnimation slideMenu = new TranslateAnimation(0, 0, -200, 0);
					slideMenu.setDuration(500);
					topMenu.startAnimation(slideMenu);
				}
			}
        });

		mGestures = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent me){
            	if(showThumbs == false) {
			    	gallery.setVisibility(View.VISIBLE);
			    	TranslateAnimation slide = new TranslateAnimation(0, 0, 400, 0);
			    	slide.setDuration(500);
			    	topMenu.startAnimation(slide);
			    	gallery.startAnimation(slide);
			    	gallery.setEnabled(true);
			    	showThumbs = true;
			    	
					topMenu.setVisibility(View.VISIBLE);
					TranslateAnimation slideMenu = new TranslateAnimation(0, 0, -200, 0);
					slideMenu.setDuration(500);
					topMenu.startAnimation(slideMenu);
					interviewFile = new File(context.getFilesDir() + "/" + issueId + "/", getInterviewFile());
					if(interviewFile.exists()) {
						readBtn.setVisibility(View.VISIBLE);
					} else {
						readBtn.setVisibility(View.INVISIBLE);
					}
				} else {
					TranslateAnimation slide = new TranslateAnimation(0, 0, 0, 400);
					slide.setDuration(500);
					gallery.startAnimation(slide);
					gallery.setVisibility(View.INVISIBLE);
					showThumbs = false;	

					TranslateAnimation slideMenu = new TranslateAnimation(0, 0, 0, -200);
					slideMenu.setDuration(500);
					topMenu.startAnimation(slideMenu);
					topMenu.setVisibility(View.INVISIBLE);
				}
                // Returns false, leaving the tap unconsumed.
                return false;
            }

            @Override
    		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly vertical gesture is ignored so it does not turn the page.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {  
                	// Next page. With 10 pages and pageIndex 4 (children 3,4,5), showNext moves to
                	// page 5, removing child 0 drops page 3, and page 6 is added at position 2.
                	// The window becomes 4,5,6 with pageIndex 5.
                	if (pageIndex < pagesList.length-1) {
                        PageViewFlipper.setInAnimation(slideLeftIn);
                        PageViewFlipper.setOutAnimation(slideLeftOut);
	                	PageViewFlipper.showNext();
	                	
	                	// Leaving the first page there is no left neighbour to drop, so the two
	                	// existing views become previous and current.
	                	if (pageIndex > 0) {
	                		PageViewFlipper.removeViewAt(0);
	                	}
	                	pageIndex++;   	
	    			    tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
	    			    tempImageViewLeft.setTag(pageIndex-1);
					    tempImageViewCenter = (ImageView) PageViewFlipper.getChildAt(1);
					    tempImageViewCenter.setTag(pageIndex);
	                	
                		// A new next view is added only when a page remains after the new current
                		// page; at the last page the window stays at two views.
                		if (pageIndex < pagesList.length-1)  {
	                		// add another one to the end:
                		    ImageView tempImageView = new ImageView(context);
                			setImage(pagesList[pageIndex + 1], tempImageView);                			
                		    tempImageView.setTag(pageIndex + 1);
                		    PageViewFlipper.addView(tempImageView, 2);
                		    
						    tempImageViewRight =  (ImageView) PageViewFlipper.getChildAt(2);
                		    tempImageViewRight.setTag(pageIndex + 1);    
	                	}
                	}
                	// hide the thumbnail menu if it is showing
    				if(showThumbs == true) {
    					TranslateAnimation slide = new TranslateAnimation(0, 0, 0, 400);
    					slide.setDuration(500);
    					gallery.startAnimation(slide);
    					gallery.setVisibility(View.INVISIBLE);
    					showThumbs = false;	

    					TranslateAnimation slideMenu = new TranslateAnimation(0, 0, 0, -200);
    					slideMenu.setDuration(500);
    					topMenu.startAnimation(slideMenu);
    					topMenu.setVisibility(View.INVISIBLE);
    				}
	            // left to right swipe
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) && pageIndex > 0) {
                		PageViewFlipper.setInAnimation(slideRightIn);
                		PageViewFlipper.setOutAnimation(slideRightOut);
	                	PageViewFlipper.showPrevious();
	                	// On the last page there is no right child, so none is removed.
	                	if (pageIndex < pagesList.length-1) {
	                		PageViewFlipper.removeViewAt(2);
	                	}
	                	pageIndex--;
	                	// Still past the first page: the new previous page is inserted at position
	                	// 0 and child 1 is shown, restoring the three-view window. On reaching
	                	// page 0 the window stays at two views with the current page first.
	                	if(pageIndex > 0) {
	        		    
	        		    	ImageView tempImageView = new ImageView(context);
	                		try {
								setImage(pagesList[pageIndex-1], tempImageView);
							} finally {
								tempImageView.setTag(pageIndex-1);
							    PageViewFlipper.addView(tempImageView, 0);						    		   
		                		PageViewFlipper.setDisplayedChild(1);	
							}

						    tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
	        			    tempImageViewLeft.setTag(pageIndex-1);
	    				    tempImageViewCenter = (ImageView) PageViewFlipper.getChildAt(1);
	    				    tempImageViewCenter.setTag(pageIndex);
	    				    tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(2);
	    				    tempImageViewRight.setTag(pageIndex+1);	    

	
	                	} else {
	                		tempImageViewCenter = (ImageView) PageViewFlipper.getChildAt(0);
	                		tempImageViewCenter.setTag(pageIndex);
					        tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(1);
					        tempImageViewRight.setTag(pageIndex + 1);
	                	}
	                	
                	// hide the thumbnail menu if it is showing
    				if(showThumbs == true) {
    					TranslateAnimation slide = new TranslateAnimation(0, 0, 0, 400);
    					slide.setDuration(500);
    					gallery.startAnimation(slide);
    					gallery.setVisibility(View.INVISIBLE);
    					showThumbs = false;	

    					TranslateAnimation slideMenu = new TranslateAnimation(0, 0, 0, -200);
    					slideMenu.setDuration(500);
    					topMenu.startAnimation(slideMenu);
    					topMenu.setVisibility(View.INVISIBLE);
    				}
                }
                
                // Keeps the gallery's selected thumbnail in step with the page shown after any
                // fling.
                gallery.setSelection(pageIndex);
                System.gc();
                return false;
            };            

        });
 
     }

    /**
     * Called with a view whose tag is a String holding a page index. It assumes three flipper
     * children and an index of at least 1, since it reads pagesList[pageIndex - 1].
     */
    public void btnClickHandler(View btn) {
    	pageIndex = Integer.parseInt((String) btn.getTag());
    	
	    tempImageViewLeft = (ImageView) PageViewFlipper.getChildAt(0);
	    tempImageViewCenter = (ImageView) PageViewFlipper.getChildAt(1);
	    tempImageViewRight = (ImageView) PageViewFlipper.getChildAt(2);

		try {
			setImage(pagesList[pageIndex-1], tempImageViewLeft);
		} finally {
			tempImageViewLeft.setTag(pageIndex - 1);
		}

		try {
			setImage(pagesList[pageIndex], tempImageViewCenter);
		} finally {
			tempImageViewCenter.setTag(pageIndex);
			tempImageViewRight.setTag(pageIndex);
		}

		PageViewFlipper.setDisplayedChild(1);    
		gallery.setSelection(pageIndex);
	}    
 
	/**
	 * Decodes the bytes returned by decryption.decrypt for this file and issue. If that call
	 * throws, the error is printed and the view keeps its old image.
	 */
	private void setImage(String filename, ImageView tempImageView) {
		byte[] bArray = null;
		try {
			bArray = decryption.decrypt(context, filename, issueId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		InputStream in = new ByteArrayInputStream(bArray);
		BufferedInputStream buf = new BufferedInputStream(in,8192);
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// inPurgeable with inInputShareable lets the system free the pixel memory and decode again
    	// later from the kept input.
    	options.inPurgeable = true;    
    	options.inInputShareable = true;
    	try {
	    	bMap  = BitmapFactory.decodeStream(in, null, options);
    	} finally {
        	// Runs even if decoding throws. If decodeStream returns null for bytes it cannot
        	// decode, the view is cleared.
        	tempImageView.setImageBitmap(bMap);
    	}
        if (in != null) {
        	try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
         }
        if (buf != null) {
        	try {
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
         }		
	}	
	
	/**
	 * Thumbnails are read straight from filesDir/issueId/filename with no decrypt step. A missing
	 * file is only printed, and the view stays empty.
	 */
	private void setThumb(String filename, ImageView tempImageView) {
        InputStream in;
		try {
		  in = new FileInputStream(getFilesDir() + "/" + issueId + "/" + filename);
	      BufferedInputStream buf = new BufferedInputStream(in, 8192);

	      BitmapFactory.Options options = new BitmapFactory.Options();
	      options.inPurgeable = true;    
	      options.inInputShareable = true;
	      bMap  = BitmapFactory.decodeStream(buf, null, options);
	      tempImageView.setImageBitmap(bMap);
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
		}
	}          
	
	// Get interview filename to decide whether the read button is shown
	private String getInterviewFile() {
	        try {
	            fis = new FileInputStream(context.getFilesDir() + "/" + issueId + "/" + issueXMLFile);
	        } catch (FileNotFoundException e1) {
	            e1.printStackTrace();
	        }

	        try {
	            factory = XmlPullParserFactory.newInstance();
	        } catch (XmlPullParserException e1) {
	            e1.printStackTrace();
	        } finally {
	            try {
	                modelxmlParser = factory.newPullParser();
	            } catch (XmlPullParserException e1) {
	                e1.printStackTrace();
	            }
	        }

	        try {
	            modelxmlParser.setInput(fis, null);
	        } catch (XmlPullParserException e1) {
	            e1.printStackTrace();
	        }
	        
	        eventType = -1;
	        strName = "";
	       
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	   		try {
					eventType = modelxmlParser.getEventType();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
		        if(eventType == XmlPullParser.START_TAG) {
		        	strName = modelxmlParser.getName();
		        	if(strName.equals("page")){
		        		 if(Integer.valueOf(modelxmlParser.getAttributeValue(null,"id")) == (pageIndex + 1)) {
		        			 modelName = modelxmlParser.getAttributeValue(null, "model");
		        			 interviewFileName = modelName + ".html";
		        		 }
		        		          		 
		        	}	      
		        }
		        try {
					eventType = modelxmlParser.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
		    }
	        try {
	            fis.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		    return interviewFileName;
	}
	
	public void onDestroy()
	{
	    // Detaches drawables from the whole view tree before the bitmap is recycled and the
	    // activity is torn down.
	    unbindDrawables(findViewById(R.id.main_layout));
	    System.gc();
	    java.lang.Runtime.getRuntime().gc();
	    bMap.recycle();
	    super.onDestroy();
	    
	}	
	
	/**
	 * Walks the tree depth first, clearing each background's callback so the drawables no longer
	 * refer to their views.
	 */
	private void unbindDrawables(View view)
	{
	    if (view.getBackground() != null)
	    {
	        view.getBackground().setCallback(null);
	    }
	    // AdapterView subclasses such as the Gallery are skipped, because AdapterView rejects
	    // removeAllViews with an UnsupportedOperationException.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView))
	    {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	        {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	
	/**
	 * Supplies the gallery with one thumbnail per page, in thumbsList order, so item position
	 * equals page index.
	 */
	public class ImageAdapter extends BaseAdapter {
	    int mGalleryItemBackground;
	    private Context mContext;
	    /**
	     * Field initializer, so it captures thumbsList as it is when the adapter is constructed.
	     */
	    private String[] mImageIds = thumbsList;

	    public ImageAdapter(Context c) {
	        mContext = c;
	        // Reads the first attribute of the HelloGallery styleable, defaulting to 0, and
	        // releases the TypedArray at once.
	        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
	        mGalleryItemBackground = attr.getResourceId(0, 0);
	        attr.recycle();
	    }

	    public int getCount() {
	        return mImageIds.length;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * convertView is never reused: every call builds a new ImageView and decodes its thumbnail
	     * from the file again.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView = new ImageView(mContext);
	        
	        try {
	        	setThumb(mImageIds[position], imageView);
	        } finally {
	            imageView.setLayoutParams(new Gallery.LayoutParams(120, 200));
	            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        }
	        return imageView;
	    }
	}

}
