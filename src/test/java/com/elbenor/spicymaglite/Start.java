package com.elbenor.spicymaglite;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MarketBillingService;
import stubs.PackServer;

/**
 * Starts the app in Robolectric, its host here, and prints what the home screen shows. Run on
 * request: mvn -q test -Dtest=Start (-Dpacks=DIR serves the packs in DIR).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        PackServer packs = new PackServer(new File(System.getProperty("packs", "target/packs")));
        packs.useAsProxy();
        Host.market(new MarketBillingService(Host.app()));
        Host.network(true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.elbenor.spicymaglite", "com.elbenor.spicymaglite.Main");
        Activity main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        System.out.println(main.getClass().getSimpleName() + " shows:");
        print(main.getWindow().getDecorView());
        packs.stop();
    }

    private static void print(View view) {
        // isShown() is false if this view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // The top byte 0x7f marks the app's own resource ids, so views with no id or with
        // framework ids are not printed, though their children still are; for example, 0x7f0a0012
        // >>> 24 gives 0x7f.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " "
                + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
