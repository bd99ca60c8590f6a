/*
 * Tests opening and reading an issue under Robolectric: LaunchIssue shows the cover and contents
 * and starts ViewIssue with a model selection of model, page number and the issue's menu flag;
 * ViewIssue turns pages on horizontal flings, shows its thumbnail gallery and menus on a tap, and
 * opens the interview of a page's model. Page n of each Host.install pack is 100 + n pixels wide,
 * which shownPage turns back into n. A custom ViewAnimator shadow lets the page flipper run as on
 * a device.
 */
package com.elbenor.spicymaglite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import java.io.FileNotFoundException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Opening an issue, reading it, and its interview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.FrameworkViewAnimator.class)
public class ReaderTest {

    /**
     * Robolectric's own ViewAnimator shadow keeps a child index of its own that removeViewAt does
     * not move, unlike a device; this one lets the framework's ViewAnimator run as it is.
     */
    @Implements(ViewAnimator.class)
    public static class FrameworkViewAnimator extends ShadowViewGroup {
    }

    /**
     * The extras LaunchIssue reads: the issue's folder id and whether to open on the contents.
     */
    private static Intent issue(String id, boolean showMenu) {
        return new Intent().putExtra("issueId", id).putExtra("showMenu", showMenu);
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Page images decode to 100 + n pixels wide, so page 2 is 102 wide and gives 2.
     */
    private static int shownPage(ViewIssue reader) {
        return width((ImageView) reader.PageViewFlipper.getCurrentView()) - 100;
    }

    /** A finger from fromX to toX; the same x is a tap. */
    private static void touch(Activity activity, float fromX, float toX) {
        // Runs a second of the main looper's pending work before each gesture, so a gesture does
        // not start while the previous one's delayed work is still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        // The move goes to the midpoint, so equal fromX and toX give no horizontal travel and act
        // as a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 150, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 150, 0));
    }

    private static ViewIssue read(Intent intent) {
        return Robolectric.buildActivity(ViewIssue.class, intent).setup().get();
    }

    @Test
    public void coverOpensContentsAndContentsOpenTheReader() throws Exception {
        Host.install("reader", "Reader", 3, true);
        LaunchIssue launch = Robolectric.buildActivity(LaunchIssue.class, issue("reader", false)).setup().get();
        ImageView cover = launch.findViewById(R.id.coverImageView);
        assertEquals(launch.getWindowManager().getDefaultDisplay().getWidth(), width(cover));
        View contents = launch.findViewById(R.id.tableOfContents);
        // With showMenu false the contents start hidden and a tap on the cover reveals them.
        assertEquals(View.GONE, contents.getVisibility());

        cover.performClick();
        assertEquals(View.VISIBLE, contents.getVisibility());
        ((ViewGroup) launch.findViewById(R.id.menuLayout)).getChildAt(0).performClick();
        Intent reader = shadowOf(launch).getNextStartedActivity();
        // The first contents entry links to model001 page 2, as Host.pack's contents line does;
        // true carries the issue's menu flag.
        assertArrayEquals(new String[] {"model001", "2", "true"}, reader.getStringArrayExtra("modelSelection"));
        assertTrue(launch.isFinishing());

        launch = Robolectric.buildActivity(LaunchIssue.class, issue("reader", true)).setup().get();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.tableOfContents).getVisibility());
        launch.findViewById(R.id.btnLibrary).performClick();
        assertEquals(".ViewLibrary", MainTest.started(launch));
    }

    @Test
    public void issueWithoutMenuOpensFirstPageWithLibraryButton() throws Exception {
        Host.install("plain", "Plain", 2, false);
        LaunchIssue launch = Robolectric.buildActivity(LaunchIssue.class, issue("plain", false)).setup().get();
        ImageView cover = launch.findViewById(R.id.coverImageView);
        cover.performClick();
        // Moving on from the cover must not leave its bitmap recycled while the view still shows
        // it.
        assertFalse(cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().isRecycled());
        Intent intent = shadowOf(launch).getNextStartedActivity();
        // Without a menu, a cover tap skips the contents and opens page 1 with the flag false.
        assertArrayEquals(new String[] {"model001", "1", "false"}, intent.getStringArrayExtra("modelSelection"));

        ViewIssue reader = read(intent);
        assertEquals(1, shownPage(reader));
        // A false menu flag hides the contents button in the reader.
        assertEquals(View.GONE, reader.contentsBtn.getVisibility());
        reader.libraryBtn.performClick();
        assertEquals(".ViewLibrary", MainTest.started(reader));
    }

    @Test
    public void flingsTurnPagesAndThumbnailsJump() throws Exception {
        Host.install("reader", "Reader", 3, true);
        ViewIssue reader = read(new Intent().putExtra("issueId", "reader")
            .putExtra("modelSelection", new String[] {"model001", "1", "true"}));
        assertEquals(1, shownPage(reader));

        // A right-to-left fling goes forward one page; the reverse goes back one.
        touch(reader, 400, 100);
        assertEquals(2, shownPage(reader));
        touch(reader, 400, 100);
        assertEquals(3, shownPage(reader));

        // A tap shows the gallery and top menu; the read button stays hidden on page 3, whose
        // model is model003 rather than the interview's model001.
        touch(reader, 200, 200);
        assertEquals(View.VISIBLE, reader.gallery.getVisibility());
        assertEquals(View.VISIBLE, reader.topMenu.getVisibility());
        assertEquals(View.INVISIBLE, reader.readBtn.getVisibility());
        reader.gallery.performItemClick(null, 0, 0);
        assertEquals(1, shownPage(reader));
        touch(reader, 200, 200);
        assertEquals(View.INVISIBLE, reader.gallery.getVisibility());

        touch(reader, 400, 100);
        assertEquals(2, shownPage(reader));
        touch(reader, 100, 400);
        assertEquals(1, shownPage(reader));

        reader.contentsBtn.performClick();
        Intent contents = shadowOf(reader).getNextStartedActivity();
        assertEquals(".LaunchIssue", contents.getComponent().getShortClassName());
        assertTrue(contents.getBooleanExtra("showMenu", false));

        // Starting on page 3 checks that thumbnail 0 still jumps back to page 1 when the reader
        // did not open at the first page.
        reader = read(new Intent().putExtra("issueId", "reader")
            .putExtra("modelSelection", new String[] {"model001", "3", "true"}));
        assertEquals(3, shownPage(reader));
        touch(reader, 200, 200);
        reader.gallery.performItemClick(null, 0, 0);
        assertEquals(1, shownPage(reader));
    }

    @Test
    public void issueWithoutCoverOpensFromItsContentsAndCloses() throws Exception {
        Host.install("bare", "Bare", 2, true);
        // Removes the cover element and its newline, so the issue has no cover.
        Host.edit("bare", xml -> xml.replaceAll("<cover[^>]*>\n", ""));
        ActivityController<LaunchIssue> launch = Robolectric.buildActivity(LaunchIssue.class, issue("bare", true)).setup();
        ((ViewGroup) launch.get().findViewById(R.id.menuLayout)).getChildAt(0).performClick();
        // Without a cover, the first contents entry still opens the reader, and destroying the
        // launcher afterwards must not throw.
        assertEquals(".ViewIssue", MainTest.started(launch.get()));
        launch.destroy();
    }

    @Test
    public void truncatedManifestGivesThePagesBeforeItsBreak() throws Exception {
        Host.install("cut", "Cut", 3, true);
        // Keeps the text up to the end of the 12 characters of the third page's opening, so that
        // tag is never closed and only pages 1 and 2 parse.
        Host.edit("cut", xml -> xml.substring(0, xml.indexOf("<page id=\"3\"") + 12));
        ViewIssue reader = read(new Intent().putExtra("issueId", "cut")
            .putExtra("modelSelection", new String[] {"model001", "1", "true"}));
        // The gallery lists the two pages read before the break.
        assertEquals(2, reader.gallery.getCount());
        touch(reader, 200, 200);
        assertEquals(View.VISIBLE, reader.readBtn.getVisibility());
        reader.readBtn.performClick();
        assertEquals("model001", shadowOf(reader).getNextStartedActivity().getStringExtra("name"));
    }

    @Test
    public void interviewOpensFromItsPageAndReturnsThere() throws Exception {
        Host.install("reader", "Reader", 3, true);
        ViewIssue reader = read(new Intent().putExtra("issueId", "reader")
            .putExtra("modelSelection", new String[] {"model001", "2", "true"}));
        touch(reader, 200, 200);
        assertEquals(View.VISIBLE, reader.readBtn.getVisibility());
        reader.readBtn.performClick();

        Intent interviewIntent = shadowOf(reader).getNextStartedActivity();
        ViewInterview interview = Robolectric.buildActivity(ViewInterview.class, interviewIntent).setup().get();
        WebView page = interview.findViewById(R.id.webViewInterview);
        // The interview page is loaded as data with a base URL, from model001.html.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Interview"));

        interview.findViewById(R.id.btn_back_from_interview).performClick();
        // Back from the interview starts a new reader at the page it came from, 2, with the menu
        // flag still true.
        ViewIssue back = read(shadowOf(interview).getNextStartedActivity());
        assertEquals(2, shownPage(back));
        assertEquals(View.VISIBLE, back.contentsBtn.getVisibility());
    }

    /**
     * A page absent from the pack fails with FileNotFoundException when its file is opened, before
     * any decryption.
     */
    @Test(expected = FileNotFoundException.class)
    public void decryptFailsOnMissingPage() throws Exception {
        Host.install("reader", "Reader", 3, true);
        new Decrypt().decrypt(Host.app(), "p9.jpg", "reader");
    }
}
