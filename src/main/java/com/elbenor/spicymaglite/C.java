package com.elbenor.spicymaglite;

/**
 * The market's in-app billing constants: its response codes, and the actions and extras of its
 * broadcasts and service.
 */
public class C {

	/**
	 * The market's response codes, in the order of their numbers.
	 */
	public enum ResponseCode {
		/**
		 * Ordinals are the market's numbers. Reordering or inserting a constant changes what every
		 * code means.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps the market's number to its code; an unknown number is an error.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// Numbers out of range, such as -1 or 7, give RESULT_ERROR instead of throwing.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The bind in BillingService uses this package and action, and BillingReceiver matches the
	 * broadcasts against the action names below.
	 */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * Extra keys that BillingReceiver reads. They must match what the market puts in its
	 * broadcasts.
	 */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
}
