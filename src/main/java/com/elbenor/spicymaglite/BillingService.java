/*
 * Binds the market's billing service as soon as this service is created and, once the connection
 * arrives, gives the binder, wrapped as IMarketBillingService, to BillingHelper; the binding lasts
 * until onDestroy unbinds it. Nothing can bind to this service itself, since onBind returns null.
 */
package com.elbenor.spicymaglite;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds the market's billing service and hands it to BillingHelper.
 */
public class BillingService extends Service implements ServiceConnection {

	private static final String TAG = "BillingService";

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Intent market = new Intent(C.MARKET_BILLING_SERVICE_ACTION).setPackage(C.MARKET_PACKAGE);
			// BIND_AUTO_CREATE starts the market's service if needed; a false result means
			// onServiceConnected will not be called, so BillingHelper gets no service from here.
			boolean bound = bindService(market, this, Context.BIND_AUTO_CREATE);
			if (!bound) {
				Log.e(TAG, "Could not bind to the market's billing service.");
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		BillingHelper.instantiateHelper(this, IMarketBillingService.Stub.asInterface(service));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Market billing service disconnected.");
	}

	@Override
	public void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}
}
