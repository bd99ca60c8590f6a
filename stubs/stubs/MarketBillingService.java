/*
 * Stand-in for the market's in-app billing service, which this machine does not have. It answers
 * as a market whose user has paid for nothing: billing is supported, a purchase request gets
 * RESULT_OK, a request id and the buy page's PendingIntent, and every other request RESULT_OK and
 * a request id. It never reports a purchase by itself.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

public class MarketBillingService extends IMarketBillingService.Stub {

    /** The action of the buy page's intent. */
    public static final String BUY_PAGE_ACTION = "com.android.vending.billing.BUY_PAGE";

    private final Context context;
    private long nextRequestId = 1;

    public MarketBillingService(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putLong("REQUEST_ID", nextRequestId++);
        if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
            Intent buyPage = new Intent(BUY_PAGE_ACTION).putExtra("ITEM_ID", request.getString("ITEM_ID"));
            response.putParcelable("PURCHASE_INTENT",
                PendingIntent.getActivity(context, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
        }
        return response;
    }
}
