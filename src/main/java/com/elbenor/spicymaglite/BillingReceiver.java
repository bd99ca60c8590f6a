/*
 * Dispatches the market's billing broadcasts by action: signed purchase data and its signature go
 * to BillingHelper for verification, a notification id becomes a purchase-information request, and
 * a response code is only logged.
 */
package com.elbenor.spicymaglite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the market's billing broadcasts and passes them on to BillingHelper.
 */
public class BillingReceiver extends BroadcastReceiver {

	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (C.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			BillingHelper.verifyPurchase(intent.getStringExtra(C.INAPP_SIGNED_DATA),
				intent.getStringExtra(C.INAPP_SIGNATURE));
		} else if (C.ACTION_NOTIFY.equals(action)) {
			BillingHelper.getPurchaseInformation(new String[] {intent.getStringExtra(C.NOTIFICATION_ID)});
		} else if (C.ACTION_RESPONSE_CODE.equals(action)) {
			long requestId = intent.getLongExtra(C.INAPP_REQUEST_ID, -1);
			// A missing code defaults to RESULT_ERROR's ordinal, which valueOf maps back to
			// RESULT_ERROR, as it does any out-of-range number.
			int responseCode = intent.getIntExtra(C.INAPP_RESPONSE_CODE, C.ResponseCode.RESULT_ERROR.ordinal());
			Log.i(TAG, "Request " + requestId + ": " + C.ResponseCode.valueOf(responseCode));
		} else {
			Log.w(TAG, "Unexpected action: " + action);
		}
	}
}
