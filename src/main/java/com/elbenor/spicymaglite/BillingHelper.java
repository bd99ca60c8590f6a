package com.elbenor.spicymaglite;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * All state is static and shared. instantiateHelper must run before any request. After stopService
 * clears it, every request method returns early until instantiateHelper runs again.
 */
public class BillingHelper {
    private static IMarketBillingService mService;
    private static Context mContext;
    private static Handler mCompletedHandler;

    private static final String TAG = "BillingHelper";
    
    /**
     * Holds the first purchase from the most recent successful verification. A failed verification
     * leaves the previous value in place.
     */
    protected static BillingSecurity.VerifiedPurchase latestPurchase;
    
    /**
     * instantiateHelper()
     * Instantiates the Helper class.
     * 
     * @param context - Context of the caller
     * @param service - Billing service instance.
     */
    protected static void instantiateHelper(Context context, IMarketBillingService service) {
        mService = service;
        mContext = context;
        
        // Must come after mContext is set, because the reflective lookup runs on the context's
        // class.
        initCompatibilityLayer();

    }
    
    /**
     * setCompletedHandler()
     * Set handler to respond once billing transactions are confirmed.
     * @param handler - Handler to be set
     */
    protected static void setCompletedHandler(Handler handler) {
        mCompletedHandler = handler;
    }

    /**
     * isBillingSupported()
     * Checks if the market supports in-app billing for our app.
     * 
     * @return - Returns true if supported
     */
    protected static boolean isBillingSupported() {
        // Returns false when instantiateHelper has not run or stopService has cleared the state.
        if (amIDead()) return false;
        
        boolean result = false;
        
        // Built only after the amIDead check, since it reads mContext.getPackageName().
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        
        if (mService != null) {
            try {
                Bundle response = mService.sendBillingRequest(request);
                C.ResponseCode r_code=C.ResponseCode.valueOf((Integer)response.get("RESPONSE_CODE"));
                if (C.ResponseCode.RESULT_OK.equals(r_code)) {
                    result = true;
                }
                else {
                    result = false;
                }
                
            }
            catch (RemoteException e) {
            }
        }
        // A RemoteException leaves result false, so an unreachable service reads as unsupported.
        return result;
        
    }
    
    /**
     * requestPurchase()
     * Requests a purchase of an item.
     * 
     * @param itemId - Identifier from the Developer Console portal
     */
    protected static void requestPurchase(Context issueContext, String itemId) {
        
        //Return if the service won't be available
        if (amIDead()) return;
        
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID",itemId);
        
        try {
            Bundle response = mService.sendBillingRequest(request);
            
            Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
            PendingIntent purchaseIntent = (PendingIntent) response.get("PURCHASE_INTENT");
            Long requestId = (Long) response.get("REQUEST_ID");
            C.ResponseCode r_Code = C.ResponseCode.valueOf(responseCodeIndex.intValue());
            
            // An empty fill-in intent, so the purchase intent is started with nothing added to it.
            Intent purchaseIntentWrapper = new Intent ();
            
            // When startIntentSender was not found, issueContext must be an Activity, because the
            // fallback casts it.
            startBuyPageActivity(purchaseIntent,purchaseIntentWrapper,issueContext);
            
        }
        catch (RemoteException e) {
        }
    }

    /**
     * getPurchaseInformation()
     * Sends a GET_PURCHASE_INFORMATION request.
     * 
     * @param notifyId
     */
    protected static void getPurchaseInformation(String[] notifyId) {
        if (amIDead()) return;
        
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        // Every information request carries a freshly generated nonce.
        request.putLong("NONCE", BillingSecurity.generateNonce());
        request.putStringArray("NOTIFY_IDS", notifyId);

        try {
            Bundle response = mService.sendBillingRequest(request);
            Long requestId = (Long) response.get("REQUEST_ID");
            Integer responseCode = (Integer) response.get("RESPONSE_CODE");
            
        }
        catch (RemoteException e) {
        }
    }
    
    /**
     * confirmTransaction()
     * Sends a CONFIRM_NOTIFICATIONS request.
     * 
     * @param notifyId
     */
    protected static void confirmTransaction(String[] notifyId) {
        if (amIDead()) return;
        
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        // notifyId is sent as given; verifyPurchase passes a one-element array.
        request.putStringArray("NOTIFY_IDS", notifyId); 
        
        try {
            Bundle response = mService.sendBillingRequest(request);
            Long requestId = (Long) response.get("REQUEST_ID");
            Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
            C.ResponseCode r_Code = C.ResponseCode.valueOf(responseCodeIndex.intValue());
        }
        catch (RemoteException e) {
        }
    }

    /**
     * restoreTransactionInformation()
     * Sends a RESTORE_TRANSACTIONS request
     * 
     * @param nonce - nonce of the BillingSecurity.generateNonce() call
     * @throws IOException
     */
    protected static void restoreTransactionInformation(Long nonce) throws IOException {
        if (amIDead()) return;
        
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        // nonce is unboxed here, so it must not be null.
        request.putLong("NONCE", nonce);
        try {
            Bundle response = mService.sendBillingRequest(request);
            Long requestId = (Long) response.get("REQUEST_ID");
            Integer responseCode = (Integer) response.get("RESPONSE_CODE");
            
        }
        catch (RemoteException e) {
        }

    }

    /**
     * Downloads the current issue again through ViewStore.
     */
    static void downloadIssueFree() {
        
        try {
            // An IOException is only printed; the caller gets no error.
            ViewStore.reDownloadIssue();
            
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    //Convenience functions
    
    /**
     * amIDead()
     * 
     * Checks if null assignments for static Service and Context has happened.
     * 
     * @return true if dead, false if alive
     */
    private static boolean amIDead() {
        // Either field being null counts as stopped; stopService nulls both.
        if (mService == null || mContext == null) return true;
        else return false;
    }
    
    /**
     * makeRequestBundle()
     * Helper to cut down code for making Bundles.
     * @param method
     * @return Bundle object
     */
    private static Bundle makeRequestBundle(String method) {
        // Every request carries BILLING_REQUEST, API_VERSION 1 and PACKAGE_NAME. mContext must be
        // non-null, which callers ensure through amIDead.
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", mContext.getPackageName());
        return request;
    }
    
    //Compatibility stuff for starting the buy page.
    
    private static Method mStartIntentSender;
    private static Object[] mStartIntentSenderArgs;
    private static Class[] START_INTENT_SENDER_SIG;
    
    /**
     * Initializes compatibility layer
     */
    @SuppressWarnings("unchecked")
    private static void initCompatibilityLayer() {
        
        Log.i(TAG,"initCompatibilityLayer()");
        // Parameter types of startIntentSender(IntentSender, Intent, flagsMask, flagsValues,
        // extraFlags).
        START_INTENT_SENDER_SIG = new Class[] {
                IntentSender.class, Intent.class, int.class, int.class, int.class
        };
        
        try {
            // Looked up on the runtime class of mContext. If it is not found, mStartIntentSender
            // stays null and the PendingIntent.send path is used.
            mStartIntentSender = mContext.getClass().getMethod("startIntentSender",
                    START_INTENT_SENDER_SIG);
        }
        catch (SecurityException e) {
            mStartIntentSender = null;
        }
        catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }
    
    /**
     * startBuyPageActivity()
     * Starts the buy page through startIntentSender() when the context has it,
     * otherwise through PendingIntent.send().
     */
    private static void startBuyPageActivity(PendingIntent pendingIntent, Intent intent, Context issueContext) {
       // mStartIntentSender only decides the path; the call itself goes straight to issueContext.
       if (mStartIntentSender != null) {
           try {
               // The three zeros leave the intent's flags unchanged and add no extra flags.
               issueContext.startIntentSender(pendingIntent.getIntentSender(), intent, 0,0,0);
           }
           catch (Exception e) {
                // Any failure is only logged; the caller is not told that the buy page did not
                // open.
                Log.e("BillingHelper","error starting activity",e);
           }
        }
        else {
            //Support for the old API.
            try {
                // Throws ClassCastException if issueContext is not an Activity, because only
                // CanceledException is caught.
                pendingIntent.send((Activity)issueContext,0,intent);
            }
            catch (PendingIntent.CanceledException e) {
                Log.e("BillingHelper","error starting activity",e);
            }
        }
        
    }
    
    /**
     * Only the first verified purchase is stored and confirmed; any further purchases in
     * signedData are not confirmed here.
     */
    protected static void verifyPurchase(String signedData, String signature) {
        ArrayList<BillingSecurity.VerifiedPurchase> purchases = BillingSecurity.verifyPurchase(signedData, signature);
        
        if (purchases == null || purchases.isEmpty()) {
            //verification failed
        }
        else {
            latestPurchase = purchases.get(0); //Store the info for later retrieval
            
            // Confirmation is sent before the handler is notified, so the handler runs with
            // latestPurchase already set.
            confirmTransaction(new String[] { latestPurchase.notificationId});
            
        }
        
        if (mCompletedHandler != null) {
            // Message 0 is sent whether verification succeeded or failed, and it carries no
            // result.
            mCompletedHandler.sendEmptyMessage(0); 
        }
    
    }

    
    /**
     * stopService()
     * Stops the service via the static context and destroys the instantiated object.
     */
    public static void stopService() {
        // Requires instantiateHelper to have run, since mContext is used before being cleared.
        mContext.stopService(new Intent(mContext, BillingService.class));
        mService = null;
        mContext = null;
        mCompletedHandler = null;
    }


}
