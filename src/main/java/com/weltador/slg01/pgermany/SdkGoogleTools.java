/*
 * Runs Google Play in-app purchases for the game through IabHelper. init creates the helper and
 * starts setup, the setup listener queries inventory, and the inventory listener consumes every
 * owned product listed in STR_PAYNAMES. PayItem records the chosen index in s_PaySelector and
 * launches the purchase flow. A finished purchase whose SKU matches that index is consumed, and a
 * successful consume hands it to MainGame and to two tracking libraries. Activity results must be
 * routed through handleResult so the helper can complete the flow, and destroyGoogle nulls the
 * helper, which the setup, inventory and purchase listeners check before using it.
 */
package com.weltador.slg01.pgermany;

import android.content.Intent;
import android.util.Log;

import cn.performad.trackingcode.android.PerforMadTrackingCode;

import com.appsflyer.AppsFlyerLib;
import com.lansavel.gamesdk.google.IabHelper;
import com.lansavel.gamesdk.google.IabResult;
import com.lansavel.gamesdk.google.Inventory;
import com.lansavel.gamesdk.google.Purchase;

import java.util.HashMap;
import java.util.Map;

public class SdkGoogleTools {
	public static final String STR_GOOGLE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	public static final String TAG = "MyGoogle";
	/**
	 * Product IDs are addressed by the index PayItem receives, and index i pairs with the price at
	 * STR_PAYCOSTS[i], so both arrays must keep the same order.
	 */
	public static final String[] STR_PAYNAMES = { "warship_de_play_googleplay_1", "warship_de_play_googleplay_2",
			"warship_de_play_googleplay_3", "warship_de_play_googleplay_4", "warship_de_play_googleplay_5",
			"warship_de_play_googleplay_6", "warship_de_play_googleplay_7"};
	/**
	 * Index of the product from the last PayItem call, shared by the purchase and consume
	 * listeners; -1 means no purchase has been started since the class was loaded.
	 */
	public static int s_PaySelector = -1;
	
	IabHelper m_PayHelper = null;
	
	/**
	 * Prices reported to tracking, aligned by index with STR_PAYNAMES; for example, index 2
	 * reports "$7.99" for warship_de_play_googleplay_3.
	 */
	private static final String[] STR_PAYCOSTS = new String[] {
    	"0.99", "2.99", "7.99", "14.99", "49.99", "99.99", "4.99"
    };
	
	// Listener that's called when the billing setup has finished
    IabHelper.OnIabSetupFinishedListener mSetupListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
            	Log.d(TAG, "Problem setting up in-app billing: " + result);
                return;
            }
            Log.d(TAG, "Setup finished.");
            // Have we been disposed of in the meantime?  If so, quit.
            if (m_PayHelper != null)
            	m_PayHelper.queryInventoryAsync(mGotInventoryListener);
        }
    };
    
    // Listener that's called when we finish querying the items; owned items are consumed again
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Have we been disposed of in the meantime? If so, quit.
            if (m_PayHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            
            // Consuming each owned product makes it buyable again, but while s_PaySelector is
            // still -1 at startup the consume listener returns before reporting, so these restores
            // do not reach SendPurchaseToServer.
            for (int i = 0; i < STR_PAYNAMES.length; i++) {
            	if (inventory.hasPurchase(STR_PAYNAMES[i])) {
            		Purchase purchase = inventory.getPurchase(STR_PAYNAMES[i]);
            		m_PayHelper.consumeAsync(purchase, mConsumeFinishedListener);
            		
            		Log.d(TAG, "Restore:" + STR_PAYNAMES[i]);
            	}
            }

            Log.d(TAG, "Setup In successful. Querying inventory.");
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            if (m_PayHelper == null) {
            	Log.d(TAG, "PurchaseFinish null");
            	return;
            }
            
            // Checked before indexing STR_PAYNAMES, where -1 would throw
            // ArrayIndexOutOfBoundsException.
            if (s_PaySelector == -1) {
            	Log.d(TAG, "We Not Pay Any Thing");
            	return;
            }
            
        	// Only the product requested by the last PayItem is consumed here, and any other SKU
        	// stays owned until the next inventory query consumes it.
        	if (purchase.getSku().equals(STR_PAYNAMES[s_PaySelector])) {
                m_PayHelper.consumeAsync(purchase, mConsumeFinishedListener);
                Log.d(TAG, "PayWin: " + purchase.getOriginalJson());
           }
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
 
            // Reporting happens only after Google confirms consumption, so MainGame.J2CPayBack
            // sees only consumed purchases.
            if (result.isSuccess()) {
            	if (s_PaySelector == -1) {
            		Log.d(TAG, "We Not Pay Any Thing");
                	return;
                }
            	
            	if (purchase.getSku().equals(STR_PAYNAMES[s_PaySelector]))
            		SendPurchaseToServer(purchase, s_PaySelector);
            } else {
                Log.d(TAG, "Error while consuming: " + result);
            }
        }
    };
    
    /**
     * Expects "index,payload"; for example, "3,abc" buys warship_de_play_googleplay_4 with request
     * code 10004 and developer payload "abc". A non-numeric index, an index outside 0–6 or a
     * missing comma throws.
     */
    public void PayItem(String tStr) {
    	if (m_PayHelper == null) {
    		Log.d(TAG, "PayHelper NULL");
    		return;
    	}
    	String[] StrSp = tStr.split(",");
    	int tIndex = Integer.parseInt(StrSp[0]);
    	
    	// Before setup has finished the call does nothing, and s_PaySelector keeps its previous
    	// value.
    	if (m_PayHelper.isSetupDone()) {
    		s_PaySelector = tIndex;
    		
    		m_PayHelper.launchPurchaseFlow(MainGame.s_Game, STR_PAYNAMES[tIndex], tIndex + 10001, mPurchaseFinishedListener, StrSp[1]);
    	}

    }
    /**
     * Disposes the helper and nulls it, so later PayItem and handleResult calls return early and
     * pending listeners stop at their null checks.
     */
    public void destroyGoogle(){
    	
    	if (m_PayHelper != null) m_PayHelper.dispose();
    	m_PayHelper = null;
    }
    
    public void init(){
		m_PayHelper = new IabHelper(MainGame.s_Game, STR_GOOGLE_KEY);
		if (m_PayHelper != null)
			m_PayHelper.startSetup(mSetupListener);
    }
    
    /**
     * Sends payload, signature and original JSON joined with '|' to the native side, then reports
     * the price to both trackers only for an index inside STR_PAYCOSTS.
     */
    public void SendPurchaseToServer(Purchase purchase, int tSelector) {

    	MainGame.J2CPayBack(purchase.getDeveloperPayload() + "|" + purchase.getSignature() + "|" + purchase.getOriginalJson());
    	
    	if (tSelector < STR_PAYCOSTS.length && tSelector >= 0) {
    		PerforMadTrackingCode.onEvent(MainGame.s_Game, "Player", "$" + STR_PAYCOSTS[tSelector], 
    				"PaymentCost");
	    	
    		Map<String, Object> eventValue = new HashMap<String, Object>();
    		eventValue.put("af_price", STR_PAYCOSTS[tSelector]);
    		AppsFlyerLib.trackEvent(MainGame.s_AppContext, "af_purchase", eventValue);
    	}
    }
    
    /**
     * Returns false once the helper is gone; otherwise it returns whatever the helper answers
     * about whether the result belonged to its purchase flow.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        

        if (m_PayHelper == null) {
        	Log.d(TAG, "HandleResult Helper Null !");
    		return false;
    	} else {
    		return m_PayHelper.handleActivityResult(requestCode, resultCode, data);
    	}

    }
    
}
