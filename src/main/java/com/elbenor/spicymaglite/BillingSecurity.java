package com.elbenor.spicymaglite;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the market's signed purchase data: the signature must verify against the app's public
 * key, and the nonce must be one that this app sent.
 */
public class BillingSecurity {

	private static final String TAG = "BillingSecurity";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	/**
	 * Must be the algorithm the market signs with, or every signature fails to verify.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * The app's Base64 public key from the market's console. The code holds none, so no
	 * signature verifies and every purchase is refused.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces this app has sent that no verified reply has used yet. Every access locks the set
	 * itself.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	/**
	 * A purchase whose data and signature have been verified.
	 */
	public static class VerifiedPurchase {
		public String notificationId;
		public String productId;
		/** The market's purchase state: 0 purchased, 1 canceled, 2 refunded. */
		public int purchaseState;

		public boolean isPurchased() {
			return purchaseState == 0;
		}
	}

	/**
	 * The nonce stays known until a verified reply carrying it is accepted.
	 */
	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (sKnownNonces) {
			sKnownNonces.add(nonce);
		}
		return nonce;
	}

	static void removeNonce(long nonce) {
		synchronized (sKnownNonces) {
			sKnownNonces.remove(nonce);
		}
	}

	static boolean isNonceKnown(long nonce) {
		synchronized (sKnownNonces) {
			return sKnownNonces.contains(nonce);
		}
	}

	/**
	 * Returns the purchases in signedData, or null when the signature does not verify, the data
	 * is not the market's JSON or its nonce was not sent by this app.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null) {
			Log.e(TAG, "data or signature is missing");
			return null;
		}
		// The signature is checked before the JSON is parsed, so data that is not signed never
		// touches the nonce set.
		if (!verify(BASE64_PUBLIC_KEY, signedData, signature)) {
			Log.w(TAG, "signature does not match data");
			return null;
		}

		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject jObject = new JSONObject(signedData);
			// optLong gives 0 when the nonce is absent or not a number, so such data passes only
			// if 0 was generated.
			long nonce = jObject.optLong("nonce");
			if (!isNonceKnown(nonce)) {
				Log.w(TAG, "nonce not found: " + nonce);
				return null;
			}
			// Removing the nonce accepts each signed reply once. Replaying the same data then
			// returns null.
			removeNonce(nonce);

			JSONArray orders = jObject.optJSONArray("orders");
			// A reply without orders gives an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				purchase.purchaseState = order.getInt("purchaseState");
				purchase.productId = order.getString("productId");
				// Only notificationId is optional. A missing state or product id throws, and the
				// whole reply is refused.
				purchase.notificationId = order.optString("notificationId", null);
				purchases.add(purchase);
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data", e);
			return null;
		}
		return purchases;
	}

	/**
	 * Any failure, such as a key that does not decode, counts as a mismatch and is not thrown.
	 */
	private static boolean verify(String base64PublicKey, String signedData, String signature) {
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "signature verification failed", e);
			return false;
		}
	}
}
