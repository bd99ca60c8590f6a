/*
 * Drives billing end to end under Robolectric: each test binds the market's billing intent to a
 * MarketBillingService that records every request type, starts BillingService so BillingHelper
 * gets that connection, and takes the store's JavaScript bridge. The tests cover buying a paid
 * issue, refusing a purchase with a bad signature, mapping response codes, and nonce bookkeeping.
 * BillingHelper's service is stopped after each test.
 */
package com.elbenor.spicymaglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.MarketBillingService;

/** A paid issue is bought through the market, and its purchase must verify. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Request types in the order the market received them, filled by the override below.
     */
    private final List<String> requests = new ArrayList<String>();
    private ViewStore store;
    private ViewStore.JavaScriptInterface bridge;

    @Before
    public void openStoreWithMarket() {
        Host.market(new MarketBillingService(Host.app()) {
            @Override
            public synchronized Bundle sendBillingRequest(Bundle request) {
                requests.add(request.getString("BILLING_REQUEST"));
                return super.sendBillingRequest(request);
            }
        });
        Host.network(true);
        store = Robolectric.buildActivity(ViewStore.class).setup().get();
        // The host creates the service that the store started.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        // Creating the service binds the market; idling the main looper delivers the connection so
        // BillingHelper is ready before any test sends a request.
        Robolectric.buildService(BillingService.class, started).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The store's web view exposes the bridge under the name Android; the tests call it as the
        // page's script would.
        bridge = (ViewStore.JavaScriptInterface) shadowOf(ViewStore.storeWebView).getJavascriptInterface("Android");
    }

    @After
    public void stopBilling() {
        BillingHelper.stopService();
    }

    @Test
    public void paidIssueOpensTheMarketsBuyPageAndDownloadsNothing() throws Exception {
        bridge.onBuyIssueBtnClick("summer");
        // Buying first checks that billing is supported, then requests the purchase, in that
        // order.
        assertEquals("[CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE]", requests.toString());

        // Sending the intent sender the store launched for the purchase is what starts the
        // market's buy page for the item.
        shadowOf(store).getLastIntentSenderRequest().send();
        Intent buyPage = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MarketBillingService.BUY_PAGE_ACTION, buyPage.getAction());
        assertEquals("summer", buyPage.getStringExtra("ITEM_ID"));
        assertFalse(new File(Host.app().getFilesDir(), "summer").exists());
    }

    @Test
    public void purchaseWithBadSignatureIsRefused() throws Exception {
        Host.app().sendBroadcast(new Intent(C.ACTION_NOTIFY).putExtra(C.NOTIFICATION_ID, "n1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[GET_PURCHASE_INFORMATION]", requests.toString());

        // The nonce was really generated, so the only ground left for refusal is the signature,
        // which is not valid over this data.
        String signedData = "{\"nonce\":" + BillingSecurity.generateNonce() + ",\"orders\":[{\"notificationId\":\"n1\","
            + "\"productId\":\"summer\",\"purchaseState\":0}]}";
        Host.app().sendBroadcast(new Intent(C.ACTION_PURCHASE_STATE_CHANGED)
            .putExtra(C.INAPP_SIGNED_DATA, signedData).putExtra(C.INAPP_SIGNATURE, "c2lnbmF0dXJl"));
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> refusals = ShadowLog.getLogsForTag("BillingSecurity");
        // The last BillingSecurity log line gives the reason the purchase was refused.
        assertEquals("signature does not match data", refusals.get(refusals.size() - 1).msg);
        assertNull(BillingHelper.latestPurchase);
        // Only the purchase-information request went out; nothing followed the refused purchase.
        assertEquals(1, requests.size());
        assertNull(shadowOf(store).getNextStartedActivity());
        assertFalse(new File(Host.app().getFilesDir(), "summer").exists());
        assertEquals(0, Host.rows());
    }

    @Test
    public void marketCodesMapToResponseCodesAndUnknownOnesToError() {
        assertEquals(C.ResponseCode.RESULT_OK, C.ResponseCode.valueOf(0));
        // 6 is RESULT_ERROR itself; 7 and -1 fall outside the seven codes and map to it as well.
        assertEquals(C.ResponseCode.RESULT_ERROR, C.ResponseCode.valueOf(6));
        assertEquals(C.ResponseCode.RESULT_ERROR, C.ResponseCode.valueOf(7));
        assertEquals(C.ResponseCode.RESULT_ERROR, C.ResponseCode.valueOf(-1));
    }

    @Test
    public void onlyNoncesThatWereSentAreKnownAndEachOnlyOnce() {
        long first = BillingSecurity.generateNonce();
        long second = BillingSecurity.generateNonce();
        assertNotEquals(first, second);
        assertTrue(BillingSecurity.isNonceKnown(first));
        BillingSecurity.removeNonce(first);
        assertFalse(BillingSecurity.isNonceKnown(first));
        assertTrue(BillingSecurity.isNonceKnown(second));
        assertFalse(BillingSecurity.isNonceKnown(first ^ second));
    }
}
