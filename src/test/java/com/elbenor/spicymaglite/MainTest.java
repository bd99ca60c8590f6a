/*
 * Tests the home and info screens under Robolectric: which banner the home screen loads with and
 * without a network, the spinner shown while it loads, where each control leads, and how the info
 * screen handles links. started, also used by the other test classes, returns the short class name
 * of the next activity an activity started, and throws NullPointerException when none was started.
 */
package com.elbenor.spicymaglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home screen and the info screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getShortClassName();
    }

    private Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void offlineHomeShowsBundledBannerAndEachControlOpensItsScreen() {
        Host.network(false);
        Main main = main();
        WebView banner = main.findViewById(R.id.bannerWebView);
        // With no network the home screen falls back to the banner bundled in the assets.
        assertEquals("file:///android_asset/banner_default_480.html", shadowOf(banner).getLastLoadedUrl());
        View spinner = main.findViewById(R.id.progressSpinner);
        // The spinner follows the web view client: shown when the page starts loading and gone
        // when it finishes.
        shadowOf(banner).getWebViewClient().onPageStarted(banner, "file:///android_asset/banner_default_480.html", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(banner).getWebViewClient().onPageFinished(banner, "file:///android_asset/banner_default_480.html");
        assertEquals(View.GONE, spinner.getVisibility());

        main.findViewById(R.id.btn_info).performClick();
        assertEquals(".ViewInfo", started(main));
        // Opening the info screen also finishes the home screen.
        assertTrue(main.isFinishing());

        main = main();
        main.findViewById(R.id.imageView_shelf).performClick();
        assertEquals(".ViewLibrary", started(main));

        main = main();
        main.findViewById(R.id.imageView_store).performClick();
        assertEquals(".ViewStore", started(main));

        main = main();
        long now = SystemClock.uptimeMillis();
        View touched = main.findViewById(R.id.bannerWebView);
        // A downward drag on the banner opens the store once and finishes home; the null check
        // shows no second activity was started.
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5, 40, 0));
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 40, 0));
        assertEquals(".ViewStore", started(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void onlineHomeLoadsNewsBannerSizedForDensity() {
        // Connected networks switch the banner to the publisher's online page.
        Host.network(true);
        WebView banner = main().findViewById(R.id.bannerWebView);
        assertEquals("http://publisher.example/apps/spicy/banner_news.html", shadowOf(banner).getLastLoadedUrl());
        assertEquals(720, banner.getLayoutParams().width);
        assertEquals(522, banner.getLayoutParams().height);
    }

    @Test
    public void infoShowsPageSendsLinksOutAndGoesHome() {
        ViewInfo info = Robolectric.buildActivity(ViewInfo.class).setup().get();
        WebView page = info.findViewById(R.id.webViewInfo);
        assertEquals("file:///android_asset/infopage.html", shadowOf(page).getLastLoadedUrl());

        // Returning true means the web view does not load the link itself; it is handed out as an
        // ACTION_VIEW intent instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://publisher.example/"));
        Intent link = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://publisher.example/", link.getDataString());

        info.findViewById(R.id.btn_home).performClick();
        assertEquals(".Main", started(info));
    }
}
