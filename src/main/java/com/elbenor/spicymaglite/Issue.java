/*
 * Reads an issue's XML manifest from filesDir/<issueID>/<issueID>.xml and stores one row for it
 * through DBAdapter. createIssue parses up to the first cover tag, taking the title from the issue
 * tag and the cover thumbnail from cover. It then inserts the number, title, thumbnail and
 * manifest name. Finally it reads the stored row back for logging and removes a file named by the
 * bare issue number from the issue folder.
 */
package com.elbenor.spicymaglite;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * PURPOSE: Creates the issue object into the Database
 * 
 */

public class Issue {

	/**
	 * Issue Number
	 */
	String issueNumber;

    String issueTitle;
    String coverImageFile;
	
	/**
	 * Issue XML file
	 */
	String issueXMLFile;
	
	/**
	 * Context from SpicyMag, used to find the files folder and to build the DBAdapter.
	 */
	private Context ctx = SpicyMag.getAppContext();

    static FileOutputStream fos;
    static String filename;

	/**
	 * TAG for Logging Debugs
	 */
	private static final String DEBUG_TAG = "Issue";
	
	/**
	 * Create the issue and insert a row in the IssueTable
	 * 
	 * @param issueID issue number/name
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void createIssue(final String issueID) throws XmlPullParserException, IOException {

		Log.i(DEBUG_TAG, "Issue : " + issueID + " begin! ********");

		issueNumber = issueID;
		
		issueXMLFile = issueNumber + ".xml";
		
		FileInputStream inputFile = null;
		
		try {

			// Open and read file into XmlPullParser
			Log.i(DEBUG_TAG, ctx.getFilesDir() + "/" + issueID + "/" + issueXMLFile);
			// An open failure is logged here, and the finally block throws it on as a
			// FileNotFoundException instead of parsing.
			inputFile = new FileInputStream(new File(ctx.getFilesDir() + "/" + issueID + "/" +  issueXMLFile));
			
		} catch (Exception e1) {
			
			e1.printStackTrace();
			
		} finally {

			// Parsing happens inside finally, so it runs only when the open succeeded; a failed
			// open leaves inputFile null, and that case becomes this exception.
			if (inputFile == null) {
				throw new FileNotFoundException(ctx.getFilesDir() + "/" + issueID + "/" + issueXMLFile);
			}

			DBAdapter db = new DBAdapter(ctx);
			
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();

			xmlFactoryObject.setNamespaceAware(true);

			XmlPullParser myparser = xmlFactoryObject.newPullParser();

			myparser.setInput( inputFile, null);
			
			int event = myparser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				
				if(event == XmlPullParser.START_DOCUMENT) {
					
					Log.d(DEBUG_TAG, "START_DOC");
					
				} else if (event == XmlPullParser.START_TAG) {
					
					Log.d(DEBUG_TAG, "START_TAG");
					
					String strName = myparser.getName();
					
					if (strName.equals("issue")) {

                        issueTitle = myparser.getAttributeValue(null, "title");

					}

					// Parsing stops at the first cover tag, so the issue tag must come before it
					// for the title to be read; nothing after this point in the manifest is read.
					if (strName.equals("cover")) {
						
						coverImageFile = myparser.getAttributeValue(null, "thumbfile");
						
						break;
					}

					
					
				} else if(event == XmlPullParser.END_TAG) {
					
					Log.d(DEBUG_TAG, "END_TAG");
					
				}
				
				event = myparser.next();
				
			}
			
			inputFile.close();
			
			db.open();

			Cursor c;
			
			try {
				
				Log.i(DEBUG_TAG, "INSERTING ISSUE : " + issueNumber);

				// The row holds issueNumber, the title, the cover thumbnail and the manifest name;
				// for issue "12" the manifest name is "12.xml".
				db.insertIssue(issueNumber, issueTitle, coverImageFile, issueXMLFile);
				
			} finally {

				Log.i(DEBUG_TAG, "GET ISSUE");
				
				// Reads back the row just stored; the getString calls below log its first five
				// columns.
				c = db.getIssue(issueNumber);
				
				Log.i(DEBUG_TAG, "GOT ISSUE : ");
				Log.i(DEBUG_TAG, "c.getString(0) : " + c.getString(0));
				Log.i(DEBUG_TAG, "c.getString(1) : " + c.getString(1));
				Log.i(DEBUG_TAG, "c.getString(2) : " + c.getString(2));
				Log.i(DEBUG_TAG, "c.getString(3) : " + c.getString(3));
				Log.i(DEBUG_TAG, "c.getString(3) : " + c.getString(4));

                // The file removed is named by the issue number with no extension, so the .xml
                // manifest is kept.
                File file = new File(ctx.getFilesDir() + "/" + issueNumber + "/" + issueNumber);
                file.delete();
				
			}

			c.close();

			db.close();
			
		}

	}

}
