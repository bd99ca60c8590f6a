/*
 * Application subclass that only holds static fields shared process-wide: a sender id, a
 * registration id, notification text fields and a received flag.
 */
package com.elbenor.spicymaglite;

import android.app.Application;

public class Utils extends Application {

	public static String GCMSenderId = "YOUR_GCM_SENDER_ID";
	public static String registrationId = "";
	public static String notiTitle = "";
	public static String notiType = "";
	public static String notiMsg = "";
	public static String notiUrl = "";
	
	public static boolean notificationReceived;

}
