/*
 * Hosts the in-app store in a web view that shows the remote store page or, with neither Wi-Fi nor
 * mobile connected, a bundled offline page. Page script calls back through JavaScriptInterface,
 * exposed as Android. A buy request for an installed id only shows a toast. An id containing free
 * is downloaded at once, and any other goes to the billing helper, whose completion handler
 * downloads the purchased product. The static db, c, mCtx and issueID are shared by the activity,
 * the bridge and the static download helpers. mCtx must therefore hold a live store activity
 * before downloadPackage or reDownloadIssue runs.
 */
package com.elbenor.spicymaglite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ViewStore extends Activity {

	/**
	 * Design width in pixels of store pages; getScale turns the display width into a percentage of
	 * it.
	 */
	private Integer PAGE_WIDTH = 480;
	private WebSettings ws;

	private DownloadManager DLM;
	String DB_PATH;
	private String API_VERSION;
	private String PACKAGE_NAME;

    ProgressBar progressBar;
	public static WebView storeWebView;
	/**
	 * mCtx is reassigned in onResume, so the static helpers build dialogs and downloads on the
	 * latest instance.
	 */
	private static Context mCtx;
	private static Context aCtx;
	public static String issueID;

	static DBAdapter db;
	static Cursor c;

	public static Activity viewStoreActivity;
    private static final String DEBUG_TAG = "ViewStore";

	/**
	 * Runs when the billing helper reports a finished transaction. Only a purchase in the
	 * purchased state starts a download, and its product id becomes issueID. Download errors are
	 * only logged.
	 */
	public Handler mTransactionHandler = new Handler() {
		public void handleMessage(Message msg) {

			if(BillingHelper.latestPurchase != null) {

				if(BillingHelper.latestPurchase.isPurchased()) {
					issueID = BillingHelper.latestPurchase.productId;
					try {
						downloadPackage(issueID);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
		 * Ignore the orientation sensor.
		 */
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		setContentView(R.layout.view_store);

		mCtx = this;
		aCtx = SpicyMag.getAppContext();

		/* Create and initialize billing service */
		startService(new Intent(mCtx, BillingService.class));
		// Registering the handler lets purchase completions reach this activity and trigger the
		// download.
		BillingHelper.setCompletedHandler(mTransactionHandler);

		storeWebView = (WebView) this.findViewById(R.id.webView_store);
	    progressBar =  (ProgressBar) findViewById(R.id.progressSpinner);
		storeWebView.setWebViewClient(new storeWebViewClient());
		storeWebView.setBackgroundColor(getResources().getColor(R.color.black_color));
		storeWebView.setInitialScale(getScale());

		// Determine if we have a network connection.
		if(haveNetworkConnection()) {
			// Either a connected Wi-Fi or a connected mobile network counts; otherwise the bundled
			// asset page is shown instead of the remote store.
			storeWebView.loadUrl("http://magstore.example/apps/spicy/spicy-store.html");
		} else {
			storeWebView.loadUrl("file:///android_asset/cant_connect.html");
		}

        ws = storeWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Page script reaches the bridge's public methods under the name Android, and JavaScript
        // must be enabled for those calls.
        storeWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        progressBar = (ProgressBar) findViewById(R.id.progressSpinner);

        /* DB Interface */
	    db = new DBAdapter(mCtx);
	    /* Open Database */
	    db.open();

	    ImageView homeBtn = (ImageView) findViewById(R.id.btn_home);
	    homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// c may still be null if no buy click has run, so it is checked, unlike the
				// database, which onCreate always opens.
				if(c != null) {
					if(!c.isClosed()) {
						c.close();
					}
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
	}


	/*
	 * calculate scale for screen width
	 */
	private int getScale() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		double val = (double) width / PAGE_WIDTH;
		val = val * 100d;
		return (int) val;
	}



	/**
	 * Replaces the shared cursor with a fresh query and scans column 1 for an exact,
	 * case-sensitive match of productId. An empty table gives false, and the cursor the caller
	 * opened is closed here.
	 */
	private Boolean isIssueInstalledAlready(String productId) {

		Boolean installed = false;

		if(c != null) {
			c.close();
		}
		c = db.getAllIssues();
        c.moveToFirst();

        for(int i = 0; i < c.getCount(); i++) {
	    	/* Compare id with currently installed issues */
	    	if(c.getString(1).equals(productId)) {
	    		installed = true;
	    		break;
	    	}
	    	c.moveToNext();
	    }
        return installed;
	}


	/*
	 * Downloads the given issue, then closes the cursor and database.
	 */

	public static void downloadPackage(String productId) throws FileNotFoundException,
			IOException, XmlPullParserException {

		// mCtx must be a live store activity for this cast. The cursor and database are closed
		// afterwards even if the download throws, so the buy path reopens them on each click.
		viewStoreActivity = (Activity) mCtx;
        DownloadManager DLM = new DownloadManager(viewStoreActivity);

		try {
            // The product id is passed as both arguments to the download manager.
            DLM.DownloadFromUrl(productId, productId);

		} finally {
	    	if(!c.isClosed()) {
	    		c.close();
	    	}
	    	if(db.isOpen()) {
	    		db.close();
	    	}
		}
	}


	/* Asks whether an already purchased issue should be
	 * downloaded again.
	 */

	public static void reDownloadIssue () throws IOException {

		// Builds a Yes/No dialog on the current store activity; No only cancels it.
		viewStoreActivity = (Activity) mCtx;

		AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(viewStoreActivity)
	        .setTitle("Already purchased.")
	        .setMessage("Would you like to re-download this issue? You will not be charged.")
	        .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {

					DownloadManager DLM = new DownloadManager(viewStoreActivity);
					try {
						// This uses the static issueID, so it re-downloads whatever product the
						// last buy click or completed purchase recorded.
						DLM.DownloadFromUrl(issueID, issueID);
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
		    })
		    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	dialog.cancel();
		        }
		    });

		alertDialogBuilder.create();
	    alertDialogBuilder.show();

	}

	/**
	 * viewStoreActivity is set only by the two static download helpers, so one of them must have
	 * run before this.
	 */
	private static void startBillingService() {
		viewStoreActivity.startService(new Intent(mCtx, BillingService.class));
	}


    public class storeWebViewClient extends WebViewClient {

    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
			// The spinner is shown on each page start and hidden in onPageFinished, so it tracks
			// every navigation, including previews.
			progressBar.setVisibility(View.VISIBLE);
    	}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the store's own pages are loaded beside the bridge; a link to another site
			// opens in an outside viewer.
			if("magstore.example".equals(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				try {
					// If no installed app can view the link, the failure is only logged.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Returning true stops the web view from loading the URL itself, since it was either
			// loaded explicitly above or handed off.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
    }


    public class JavaScriptInterface {

    	Context mCtx;

    	JavaScriptInterface(Context c) {
            mCtx = c;
        }
        /*
         * This method is called when "buy" button clicked.
         */

        public void onBuyIssueBtnClick(String productId) throws FileNotFoundException,
        		IOException, XmlPullParserException {

        	// The id is recorded before any check so reDownloadIssue and the purchase path see the
        	// latest click.
        	issueID = productId;
    		// The static db may be null if the activity's setup has not run, so the bridge builds
    		// one from its own context. downloadPackage closes it, so it is reopened on each
    		// click.
    		if(db == null) {
    			db = new DBAdapter(mCtx);
    		}

    		if(!db.isOpen()) {
    			db.open();
    		}

    		c = null;
    		c = db.getAllIssues();
            c.moveToFirst();

            // Check to see if issue is already installed.
            if(isIssueInstalledAlready(productId)) {
            	// Get show message.
		    	Toast toast = Toast.makeText(mCtx, "This issue is already installed.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
            } else  {

    			// Any id containing the case-sensitive substring free is downloaded without
    			// billing. A paid id does nothing if billing is unsupported.
    			if(productId.contains("free")) {

    				downloadPackage(productId);

					/* == Handle In_app Purchases.
					* == mTransactionHandler downloads the
					* == issue once it is purchased.
					*/
	    		} else if (BillingHelper.isBillingSupported()) {
		               BillingHelper.requestPurchase(mCtx, productId);
	    		}
            }

            // downloadPackage may already have closed both, so each close is guarded by its state
            // check.
            if(!c.isClosed()) {
    			c.close();
    		}
    		if(db.isOpen()) {
    			db.close();
    		}
        }


        /*
         *  This method is called when "preview" button clicked.
         */
        public void onPreviewIssueBtnClick(final String productId) {
        	// Bridge calls arrive on a background thread; the web view is used on the UI thread.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			// The preview page name is built from the product id: id abc loads
        			// preview_abc.html from the store folder.
        			storeWebView.loadUrl("http://magstore.example/apps/spicy/preview_" +
        					productId + ".html");
        		}
        	});
        }


		public void onBuyIssueConfirm(String productId) throws
				IOException, XmlPullParserException {

		}
    }

	@Override
    protected void onDestroy(){
    	super.onDestroy();

    	/* Closes the cursor. */
    	if(c != null) {
    		// c is null until a buy click or purchase check has queried the database.
    		if(!c.isClosed()) {
    			c.close();
    		}
    	}
    	if(db.open() != null) {
    		db.close();
    	}
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reassigning the static context makes downloads and dialogs started later attach to this
		// resumed instance.
		mCtx = this;
		if(db != null) {
			if(!db.isOpen()) {
				db.open();
			}
		}
	}


	/*
	 * Restarts the activity without animation.
	 */

	public void reload() {

		// Restarts the activity with its own intent and no transition animation, requesting zero
		// animations around finish and flagging the restart.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);

		startActivity(intent);
		// The shared cursor reference is dropped, and the shared adapter is reopened if it was
		// closed.
		c = null;

		if(!db.isOpen()) {
			db.open();
		}
	}

	/**
	 * Restarts the enclosing activity the same way reload does, without touching the cursor or
	 * database.
	 */
	public class Reloader {
	    public void reloadPage() {
    		Intent intent = getIntent();
    		overridePendingTransition(0, 0);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		finish();
    		overridePendingTransition(0, 0);
    		startActivity(intent);

	    }
	}


	/**
	 * Treats the database as present if it opens read-only at DB_PATH; an open failure counts as
	 * absent, and a successful open is closed at once.
	 */
	private boolean databaseExists() {
		boolean exists = false;
		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(DB_PATH +
					"spicymag", null, SQLiteDatabase.OPEN_READONLY);
		} catch(SQLiteException e) {

		}

		/* The database exists if it could be opened. */
		if(checkDB != null) {
			exists = true;
			checkDB.close();
		}
		return exists;
	}


	/**
	 * Scans every network the connectivity service reports. It returns true if one named WIFI or
	 * MOBILE, in any letter case, is connected; other types are ignored.
	 */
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
}
