package com.elbenor.spicymaglite;

import android.content.Context;

/**
 * The application: keeps its context for the classes that are not handed one.
 */
public class SpicyMag extends Utils {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Held statically so that classes without a context can reach it. It is null until this
		// has run.
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
