/*
 * Lists every stored issue as a row holding its title and a delete button, and on a confirmed
 * delete removes the issue's database row and its files. onCreate opens the DBAdapter, walks the
 * getAllIssues cursor and calls createEntry once per row. Each row's button asks for confirmation,
 * then calls deleteIssue and cleanUp and starts ViewLibrary afresh. cleanUp reads the issue's XML
 * manifest to find the files it names and passes each to deleteIssueFile, then deletes the
 * manifest and the issue folder. The db and c fields are shared by the back button, the delete
 * path, onDestroy and onResume, which close or reopen them.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * PURPOSE: Edit Library
 * 
 */

public class EditLibrary extends Activity {

	/**
	 * Activity context, used to build the confirm dialog and to find the app's files folder.
	 */
	Context ctx;
	
	DBAdapter db;
	/**
	 * Cursor over all issues; it is closed once the list is built, and the back button and
	 * onDestroy check it again.
	 */
	Cursor c;
	
	String DB_PATH;

	/**
	 * Container to which createEntry appends one row per issue.
	 */
	LinearLayout listIssuesLayout;
	
	Activity activity;
	
	private static final String DEBUG_TAG = "EditLibrary";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	    // Orientation is set both before and after setContentView; the second call leaves the
	    // screen in portrait that follows the sensor.
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    ctx = this;

		setContentView(R.layout.edit_library);
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        ImageView backBtn = (ImageView) findViewById(R.id.btn_back);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cursor and the database are closed before finishing, so neither stays open
                // after the screen goes.
                if (!c.isClosed())
                    c.close();

                if (db.isOpen())
                    db.close();

                finish();
            }
        });

		listIssuesLayout = (LinearLayout) findViewById(R.id.LinearLayoutEditItems);
		
		activity = this;

		db = new DBAdapter(this);
		
		c = null;
		
		// The adapter must be open before getAllIssues is called.
		db.open();
		
		c = db.getAllIssues();

		c.moveToFirst();
		
		int totalIssues = c.getCount();
		
		// Column 1 is passed as the issue number and column 2 as the title. With 3 rows, positions
		// 0, 1 and 2 each make a row, and moveToNext after the last one gives position 3, which
		// ends the loop. With 0 rows the loop never runs.
		while (c.getPosition() < totalIssues) {

			createEntry(c.getString(1), c.getString(2));

			c.moveToNext();
		}
		
		c.close();

	}

    /** Create an entry for a specific issue. */
    private void createEntry(final String issueNum, String issueTitle) {

        // Builds one row: the title sits at the left, centred vertically, and the delete button
        // sits at the right.
        RelativeLayout shelfItemListing = new RelativeLayout(this);
        shelfItemListing.setPadding(0, 10, 0, 0);

        TextView itemTitle = new TextView(this);

        itemTitle.setText(issueTitle);

        itemTitle.setTextSize(24);
        itemTitle.setTextColor(Color.LTGRAY);
        itemTitle.setPadding(20, 0, 0, 0);

        RelativeLayout.LayoutParams textViewLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        shelfItemListing.addView(itemTitle, textViewLayoutParams);

        final ImageButton deleteItemBtn = new ImageButton(this);
        deleteItemBtn.setBackgroundColor(Color.TRANSPARENT);
        deleteItemBtn.setImageResource(R.drawable.button_delete);


        RelativeLayout.LayoutParams buttonLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        shelfItemListing.addView(deleteItemBtn, buttonLayoutParams);

        listIssuesLayout.addView(shelfItemListing);

        deleteItemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is removed until the user picks yes; picking no just dismisses the
                // dialog.
                new AlertDialog.Builder(ctx)
                        .setTitle("Confirm delete")
                        .setMessage("Do you really want to delete this issue?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The database row is removed first and the files after it;
                                // ViewLibrary is then started so it shows the shorter list.
                                db.deleteIssue(issueNum);
                                db.close();

                                cleanUp(issueNum);

                                Intent intentHome = new Intent();
                                intentHome.setClassName("com.elbenor.spicymaglite", "com.elbenor.spicymaglite.ViewLibrary");
                                startActivity(intentHome);

                            }
                        }).setNegativeButton(android.R.string.no, null).show();


            }
        });

    }

    /**
     * Deletes the files named in the issue's manifest, then the manifest itself, then the issue
     * folder. For issue "12" the manifest is filesDir/12/12.xml. The attributes read are fullfile,
     * thumbfile and thumbfilexhdpi on cover; file on contents, html and htmlimage; and file and
     * thumb on page.
     */
    private void cleanUp(String issueId) {

        FileInputStream inputFile = null;

        XmlPullParserFactory xmlFactoryObject = null;
        XmlPullParser myparser = null;
        int event;

        String issueFile;

        issueFile = issueId + ".xml";

        try {

            // If the manifest is missing, there is nothing to read, and no file is deleted.
            inputFile = new FileInputStream(ctx.getFilesDir() + "/" + issueId + "/" + issueFile);

        } catch (FileNotFoundException e) {

            e.printStackTrace();

            return;

        }

        try {

            xmlFactoryObject = XmlPullParserFactory.newInstance();

        } catch (XmlPullParserException e) {

            e.printStackTrace();

        } finally {

            try {

                myparser = xmlFactoryObject.newPullParser();

            } catch (XmlPullParserException e1) {

                e1.printStackTrace();

            }

        }

        try {

            myparser.setInput(inputFile, null);

        } catch (XmlPullParserException e1) {

            e1.printStackTrace();

        }

        // Any value other than END_DOCUMENT lets the loop start; getEventType replaces it on the
        // first pass.
        event = -1;

        ArrayList<String> thumbNailsArray = new ArrayList<String>();

        // The loop ends when END_DOCUMENT is seen, or at the first error that next reports, so a
        // broken manifest is read only up to its break.
        while (event != XmlPullParser.END_DOCUMENT) {

            try {

                event = myparser.getEventType();

            } catch (XmlPullParserException e) {

                e.printStackTrace();

            }


            if (event == XmlPullParser.START_TAG) {

                String strName = myparser.getName();

                // Every matching tag anywhere in the manifest is handled, so the files of all
                // pages and HTML entries are deleted, not only those of the first.
                if (strName.equals("cover")) {
                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "fullfile"));

                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "thumbfile"));

                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "thumbfilexhdpi"));
                }

                if (strName.equals("contents")) {
                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "file"));
                }

                if (strName.equals("page")) {
                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "file"));

                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "thumb"));
                }

                if (strName.equals("html")) {
                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "file"));
                }

                if (strName.equals("htmlimage")) {
                    deleteIssueFile(issueId, myparser.getAttributeValue(null, "file"));
                }

            }


            try {

                event = myparser.next();

            } catch (XmlPullParserException e) {

                e.printStackTrace();

                break;

            } catch (IOException e) {

                e.printStackTrace();

                break;

            }

        }

        // The input stream is closed before the manifest file itself is deleted below.
        try {

            inputFile.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

        Log.d(DEBUG_TAG, "Document End");

        File file = new File(ctx.getFilesDir() + "/" + issueId + "/" + issueFile);
        file.delete();

        // File.delete removes only an empty folder, so the folder goes only if every file in it
        // was deleted above.
        File dir = new File(ctx.getFilesDir(), issueId);
        dir.delete();

        c.close();
        db.close();
    }

    /**
     * Deletes filesDir/<issueId>/<name> only when its canonical path lies inside the issue folder.
     * With issue "12", the name "p1.jpg" resolves under .../12/ and is deleted. The name
     * "../13/p1.jpg" resolves to .../13/p1.jpg, fails the prefix test and is left alone.
     */
    private void deleteIssueFile(String issueId, String name) {
        File issueDir = new File(ctx.getFilesDir().getAbsolutePath() + "/" + issueId);
        File file = new File(issueDir.getAbsolutePath() + "/" + name);
        try {
            // The trailing separator stops a sibling folder such as "120" from matching the prefix
            // of folder "12".
            String base = issueDir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Performs cleanup when the activity is destroyed.
     */
	@Override
	public void onDestroy() {

		super.onDestroy();

		if (!c.isClosed()) {
			c.close();
		}

		if (db.open() != null) {
			db.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reopens the adapter when the screen returns after it was closed, so the delete handler
		// has an open database to use.
		if ( (db != null) && !db.isOpen()) {
		    
		    db.open();
		    
		}
	}
	

}
