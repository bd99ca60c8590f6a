/*
 * Builds the library screen as a bookcase of shelves that hold up to three issue covers each, with
 * the title under each cover. It reads every installed issue from a database cursor. Covers are
 * read from each issue's folder in the app files directory, and the .xhdpi variant is picked on TV
 * and extra-high density screens. The shared cursor c and adapter db are opened in onCreate and
 * closed before leaving for home, edit or an issue. Tapping a cover passes the issue id stored in
 * its tag to the issue launcher. When fewer than three shelves are filled, empty shelves pad the
 * bookcase.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ViewLibrary extends Activity {

	String DB_PATH;
	private Context ctx = this;
	private File fileDir;
	private String filePath;
	private String issueId;
	DBAdapter db;
	Cursor c;
	Bitmap bm;

	/**
	 * Public and static; onCreate sets it to the current instance.
	 */
	public static Activity activity;
	private static final String DEBUG_TAG = "ViewLibrary";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	System.gc();
        super.onCreate(savedInstanceState);

        /*
		 * Ignore the orientation sensor.
		 */
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

	    setContentView(R.layout.view_library);

	    ImageView homeBtn = (ImageView) findViewById(R.id.btnHome);
	    homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Closing the cursor and database first releases them before the home screen
				// starts; the isClosed and isOpen checks skip anything already closed.
				if(!c.isClosed()) {
					c.close();
				}
				if(db.isOpen()) {
					db.close();
				}
				Intent intentHome = new Intent();
			    intentHome.setClassName("com.elbenor.spicymaglite",
				    "com.elbenor.spicymaglite.Main");
			    startActivity(intentHome);
			}
		});

	    ImageView editBtn = (ImageView) findViewById(R.id.btnEdit);
	    editBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(!c.isClosed()) {
					c.close();
				}
				if(db.isOpen()) {
					db.close();
				}
				Intent intentHome = new Intent();
			    intentHome.setClassName("com.elbenor.spicymaglite",
				    "com.elbenor.spicymaglite.EditLibrary");
			    startActivity(intentHome);
			}
		});

        /* Init */
        LinearLayout bookcase = (LinearLayout) findViewById(R.id.shelfLinearLayout);
        Drawable shelfbg = getResources().getDrawable(R.drawable.library_bgpanel);
        activity = this;

        // Only databaseExists reads this path.
        DB_PATH = "" + ctx.getApplicationInfo().dataDir + "/databases/";

        db = new DBAdapter(this);
        c = null;
        db.open();

        c = db.getAllIssues();

        /* If there's at least one issue installed show the edit button */
        if(c.getCount() > 0) {
        	editBtn.setVisibility(View.VISIBLE);
        }

        fileDir = getFilesDir();
        filePath = fileDir.toString();

		// After positioning on the first row, the shelf count is the issue count divided by three,
		// rounded up: 7 issues give 7 / 3 = 2, plus one for the remainder, so 3 shelves.
		c.moveToFirst();

        // Get number of issues installed.
        int totalIssues = c.getCount();
        // Do we have at least one shelf?
        int totalShelves = totalIssues / 3;

        // Do we have any remainer?
        if((totalIssues % 3) > 0) totalShelves++;

        // If no extra shelf already then add one.
        if(totalIssues > 0 && (totalShelves == 0)) totalShelves = 1;

        // Bookcase has at least one shelf to cover the 3 item gridview.
        while(c.getPosition() < totalIssues) {

        	// sLoop is for each shelf in the bookcase
        	for(int sLoop = 1; sLoop <= totalShelves; sLoop++) {
        		// Each shelf takes up to three rows, and totalShelves times three covers every
        		// row, so one pass of this for loop consumes the whole cursor. A RelativeLayout
        		// lets items be pinned left, centre and right.
        		RelativeLayout shelf = new RelativeLayout(this);

        		shelf.setBackgroundDrawable(shelfbg);

        		// Make shelf 3 items deep
        		for(int iLoop = 1; iLoop <= 3 && (c.getPosition() < totalIssues); iLoop++ ) {
        			// The inner loop stops early when the cursor passes the last row, so the final
        			// shelf may hold only one or two items.
        			int i = c.getPosition() + 1;

        			LinearLayout shelfItem = new LinearLayout(this);
        			shelfItem.setOrientation(LinearLayout.VERTICAL);
        			shelfItem.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        			LinearLayout.LayoutParams shelfItemParams = new LinearLayout.LayoutParams(
        					ViewGroup.LayoutParams.WRAP_CONTENT,
        					ViewGroup.LayoutParams.WRAP_CONTENT);
        			RelativeLayout.LayoutParams shelfParams;

        			// Set layout paramters
        			switch(iLoop) {
        				// The slot number picks the placement. Slot 1 is pinned left with 22
        				// pixels of left padding, slot 2 is centred with 7, and slot 3 is pinned
        				// right with 15 pixels of right padding.
        				case 1:
        					// Left align
        					shelfParams = new RelativeLayout.LayoutParams(
        						ViewGroup.LayoutParams.WRAP_CONTENT,
        						ViewGroup.LayoutParams.WRAP_CONTENT);
        					shelfParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        					shelf.setLayoutParams(shelfParams);
        					shelfItem.setPadding(22, 0, 0, 0);
        					shelf.addView(shelfItem, shelfParams);
                            break;
        				case 2:
        					// Center align
        					shelfParams = new RelativeLayout.LayoutParams(
        						ViewGroup.LayoutParams.WRAP_CONTENT,
        						ViewGroup.LayoutParams.WRAP_CONTENT);
        					shelfParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        					shelf.setLayoutParams(shelfParams);
        					shelfItem.setPadding(7, 0, 0, 0);
        					shelf.addView(shelfItem, shelfParams);
                            break;
        				case 3:
        					// Right align
        					shelfParams = new RelativeLayout.LayoutParams(
        						ViewGroup.LayoutParams.WRAP_CONTENT,
        						ViewGroup.LayoutParams.WRAP_CONTENT);
        					shelfParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        					shelf.setLayoutParams(shelfParams);
        					shelfItem.setPadding(0, 0, 15, 0);
        					shelf.addView(shelfItem, shelfParams);
            				break;
        			}

	            	ImageView currentCover = new ImageView(this);
	            	// Column 1 holds the issue id. It becomes the tag that the click listener
	            	// hands to launchIssue, and it is also the folder name used for the cover path
	            	// below.
	            	currentCover.setTag(c.getString(1));
	            	currentCover.isClickable();

	            	// Listen for cover click
	                currentCover.setOnClickListener(new View.OnClickListener() {
	                	public void onClick(View v) {
	                		// Each listener reads the id from the clicked view's tag, not from the
	                		// cursor, because the cursor has moved on or closed by click time.
	                		launchIssue(v.getTag());
	                    }
	                });

	                /*
	                 * Use the cover image shipped with the issue.
	                 * High density screens get the .xhdpi version
	                 * of the image.
	                 */

	                String imgFile = c.getString(3);
	                FileInputStream in = null;

	                try {
	                	// Determine screen resolution
	                	DisplayMetrics metrics = new DisplayMetrics();
	                	getWindowManager().getDefaultDisplay().getMetrics(metrics);

	                	// TV and extra-high densities load the cover file name with .xhdpi
	                	// appended; every other density loads the plain file from the issue
	                	// folder.
	                	switch(metrics.densityDpi) {
	                		case DisplayMetrics.DENSITY_TV:
	                			in = new FileInputStream(ctx.getFilesDir() +
	                				"/" + c.getString(1) + "/" + imgFile +
	                				".xhdpi");
		                		break;
	                		case DisplayMetrics.DENSITY_XHIGH:
	                			in = new FileInputStream(ctx.getFilesDir() +
	                				"/" + c.getString(1) + "/" + imgFile +
	                				".xhdpi");
		                		break;
		                	default:
		                		in = new FileInputStream(ctx.getFilesDir() +
		                			"/" + c.getString(1) + "/" + imgFile);
		                		break;
	                	}

		                // Instantiate BufferedInputStream
		                BufferedInputStream buf = new BufferedInputStream(in, 8192);
		                // decode bitmap from stream
		                Bitmap bMap = BitmapFactory.decodeStream(buf);

		                // If the bytes cannot be decoded, decodeStream returns null and the cover
		                // stays blank.
		                currentCover.setImageBitmap(bMap);

		                // Close input stream
		                if(in != null) {
		                	in.close();
		                }
		                // Close buffer
		                if(buf != null) {
		                	buf.close();
		                }
		            } catch (FileNotFoundException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
					} finally {

						// This block runs whether or not the image loaded, so every row still gets
						// its title and the cursor always advances. Without moveToNext here, a
						// missing cover file would repeat the same row forever.
						TextView currentTitle = new TextView(this);
		            	String title = c.getString(2);

		            	currentTitle.setText(title);
		            	currentTitle.setTextColor(Color.WHITE);
		            	// Titles are white and 10 density-independent pixels high, set in dip so
		            	// they keep their size across densities.
		            	currentTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

	            		// Add to shelf item
	            		shelfItem.addView(currentCover, shelfItemParams);
	            		shelfItem.addView(currentTitle, shelfItemParams);

	            		c.moveToNext();

					}
			    }
        		bookcase.addView(shelf);
	        }

        	// Once every row has been placed, the cursor and database are closed. Later handlers
        	// check isClosed and isOpen before closing again.
        	if(!c.isClosed()) {
        		c.close();
        	}
        	if(db.isOpen()) {
        		db.close();
        	}
	   }

        // fill in any blank space with empty shelves
        if(totalShelves < 3) {
        	// Pads the bookcase to three shelves: 2 filled shelves get one empty shelf added, and
        	// none gets three.
        	for(int i = 0; i < (3 - totalShelves); i++) {
        		RelativeLayout shelf = new RelativeLayout(this);
        		shelf.setBackgroundDrawable(shelfbg);
        		bookcase.addView(shelf);
        	}
        }

    }


	/**
	 * Closes the shared cursor and database, then starts the issue launcher with the tag as the
	 * issue id and showMenu set to false. The tag must be a String for the cast to hold.
	 */
	protected void launchIssue(Object tag) {

		if(!c.isClosed()) {
			c.close();
		}
		if(db.isOpen()) {
			db.close();
		}
		Intent intentViewIssue = new Intent();
		Bundle issueTags = new Bundle();
		issueTags.putString("issueId", (String) tag);
		issueTags.putBoolean("showMenu", false);

		intentViewIssue.setClassName("com.elbenor.spicymaglite",
			"com.elbenor.spicymaglite.LaunchIssue");
		intentViewIssue.putExtras(issueTags);
		startActivity(intentViewIssue);
	}


	public void shelfItemClicked(View clickedItem) {

	};

	/**
	 * Shows the first three columns of the cursor's current row in a long toast, so the cursor
	 * must sit on a row.
	 */
	public void DisplayTitle(Cursor c)
	{
		   Toast.makeText(this,
				   "issue: " + c.getString(0) + "\n" +
			       "cover: " + c.getString(1) + "\n" +
			       "xml: " + c.getString(2),
			      Toast.LENGTH_LONG).show();
	}


	/**
	 * Treats the database as present if it opens read-only at DB_PATH, so onCreate must have set
	 * the path first. An open failure is swallowed and counts as absent, and a successful open is
	 * closed at once.
	 */
	private boolean databaseExists() {

		boolean exists = false;
		SQLiteDatabase checkDB = null;

		try {

			checkDB = SQLiteDatabase.openDatabase(DB_PATH +
					"spicymag", null, SQLiteDatabase.OPEN_READONLY);
		} catch(SQLiteException e) {

		}

		if(checkDB != null) {
			exists = true;
			checkDB.close();
		}
		return exists;
	}

	@Override
	public void onResume() {
		super.onResume();

		// db is null only if onCreate never built it; an adapter closed before leaving the screen
		// is reopened when the user comes back.
		if(db != null) {
			if(!db.isOpen()) {
				db.open();
			}
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// The cursor can still be open if the activity is destroyed before the layout loop
		// finishes.
		if(c != null) {
			if(!c.isClosed()) {
				c.close();
			}
		}

		if(db.open() != null) {
			db.close();
		}
	}

}
