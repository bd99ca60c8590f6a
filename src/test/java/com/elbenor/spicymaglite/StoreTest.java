/*
 * Opens ViewStore under Robolectric, with a pack server over a temporary folder acting as HTTP
 * proxy and with AsyncTask work held in a paused executor. The tests then drive the store through
 * the page's JavaScript bridge. They check the loaded URLs, the link handling, the unpacking of a
 * served zip into the files folder, the database row it adds and the library it opens. They also
 * check the error and already-installed toasts and the Yes/No re-download dialog. The proxy and
 * the executor override are set before the activity is built, so that everything it starts uses
 * them.
 */
package com.elbenor.spicymaglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.PackServer;

/** The store, a free issue, an installed one and the re-download offer. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private PackServer packs;
    /**
     * Tasks submitted here wait until runAll(), so no download runs until finishDownloads() is
     * called.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ViewStore store;
    private ViewStore.JavaScriptInterface bridge;

    @Before
    public void openStore() throws Exception {
        packs = new PackServer(served.getRoot());
        packs.useAsProxy();
        // This must come before setup(); otherwise a task started by the activity would go to the
        // default executor and escape the test's control.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Host.network(true);
        store = Robolectric.buildActivity(ViewStore.class).setup().get();
        // The bridge is read from the static storeWebView, which holds the most recently built
        // store's view, under the name "Android" that the page's script uses.
        bridge = (ViewStore.JavaScriptInterface) shadowOf(ViewStore.storeWebView).getJavascriptInterface("Android");
    }

    @After
    public void stopServer() {
        packs.stop();
    }

    /** Runs the download task and the main looper to the end. */
    private void finishDownloads() {
        // The first idle runs what the bridge posted to the main thread. runAll() runs the queued
        // background work, and the second idle delivers the results it posts back.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String installedTitle(String id) {
        DBAdapter db = new DBAdapter(Host.app()).open();
        Cursor c = db.getIssue(id);
        // An empty cursor means the issue is not installed and gives null. Otherwise columns 2 and
        // 3 are joined, for example "Spring issue|thumb.png".
        String title = c.getCount() == 0 ? null : c.getString(2) + "|" + c.getString(3);
        c.close();
        db.close();
        return title;
    }

    @Test
    public void storeLoadsItsPageOrOfflineNoticeAndPreviews() throws Exception {
        WebView page = ViewStore.storeWebView;
        assertEquals("http://magstore.example/apps/spicy/spicy-store.html", shadowOf(page).getLastLoadedUrl());
        // The page's script calls the bridge on a thread of its own; the view loads on the UI thread.
        Thread script = new Thread(() -> bridge.onPreviewIssueBtnClick("summer"));
        script.start();
        script.join();
        // Nothing has loaded yet because the bridge only posts the load; the URL changes only
        // after the main looper idles.
        assertEquals("http://magstore.example/apps/spicy/spicy-store.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://magstore.example/apps/spicy/preview_summer.html", shadowOf(page).getLastLoadedUrl());

        WebViewClient links = shadowOf(page).getWebViewClient();
        // A true result means the client handled the link itself: a link to another host opens an
        // ACTION_VIEW intent and leaves the page as it was, while the store's own URL is loaded in
        // the view.
        assertTrue(links.shouldOverrideUrlLoading(page, "http://other.example/offer.html"));
        assertEquals("http://magstore.example/apps/spicy/preview_summer.html", shadowOf(page).getLastLoadedUrl());
        Intent outside = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://other.example/offer.html", outside.getDataString());
        assertTrue(links.shouldOverrideUrlLoading(page, "http://magstore.example/apps/spicy/spicy-store.html"));
        assertEquals("http://magstore.example/apps/spicy/spicy-store.html", shadowOf(page).getLastLoadedUrl());
        store.findViewById(R.id.btn_home).performClick();
        assertEquals(".Main", MainTest.started(store));

        // With the network off, the newly built store replaces storeWebView and shows the bundled
        // offline page instead of the store.
        Host.network(false);
        Robolectric.buildActivity(ViewStore.class).setup();
        assertEquals("file:///android_asset/cant_connect.html", shadowOf(ViewStore.storeWebView).getLastLoadedUrl());
    }

    @Test
    public void freeIssueIsDownloadedUnpackedAndShelved() throws Exception {
        Host.zip(served.getRoot(), "spring-free", "Spring issue");
        bridge.onBuyIssueBtnClick("spring-free");
        finishDownloads();

        File dir = new File(Host.app().getFilesDir(), "spring-free");
        assertTrue(new File(dir, "spring-free.xml").isFile());
        assertTrue(new File(dir, "p2.jpg").isFile());
        // No nested folder with the issue's name is left, so the zip's files end up directly in
        // the issue's folder.
        assertFalse(new File(dir, "spring-free").exists());
        assertEquals("Spring issue|thumb.png", installedTitle("spring-free"));
        assertEquals(".ViewLibrary", MainTest.started(store));
    }

    @Test
    public void failedDownloadIsReportedAndInstallsNothing() throws Exception {
        bridge.onBuyIssueBtnClick("missing-free");
        finishDownloads();

        assertEquals("The issue could not be downloaded.", ShadowToast.getTextOfLatestToast());
        assertNull(installedTitle("missing-free"));
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void installedIssueIsNotDownloadedAgain() throws Exception {
        Host.install("winter-free", "Winter issue", 2, true);
        Host.zip(served.getRoot(), "winter-free", "Changed");
        bridge.onBuyIssueBtnClick("winter-free");
        finishDownloads();

        assertEquals("This issue is already installed.", ShadowToast.getTextOfLatestToast());
        // No task was queued, so the installed check stopped the download before it began; the
        // changed zip on the server was never fetched.
        assertFalse(background.hasQueuedTasks());
        assertEquals("Winter issue|thumb.png", installedTitle("winter-free"));
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void reDownloadOfferDownloadsOnYesOnly() throws Exception {
        Host.zip(served.getRoot(), "autumn", "Autumn issue");
        bridge.onBuyIssueBtnClick("autumn");

        // The dialog offers the issue last chosen through the bridge, "autumn", again.
        BillingHelper.downloadIssueFree();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Already purchased.", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the queue after No shows that No queued no download; nothing is installed.
        finishDownloads();
        assertNull(installedTitle("autumn"));

        BillingHelper.downloadIssueFree();
        // Yes starts the same download path as a free issue, ending in an installed row and the
        // library screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishDownloads();
        assertNotNull(installedTitle("autumn"));
        assertEquals(".ViewLibrary", MainTest.started(store));
    }
}
