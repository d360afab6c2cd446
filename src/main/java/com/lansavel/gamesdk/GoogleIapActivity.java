/*
 * Runs one Google Play purchase for each launch. onCreate makes sure the shared Utils.mHelper
 * exists and starts its purchase flow with request code 10001. onActivityResult hands the Play
 * reply back to the helper, which then calls mPurchaseFinishedListener. The listener sets the
 * result and finishes the activity on both success and failure.
 */
package com.lansavel.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lansavel.gamesdk.google.IabHelper;
import com.lansavel.gamesdk.google.IabResult;
import com.lansavel.gamesdk.google.Purchase;

/**
 * Buys the extra "productId" with the extra "payLoad" through Utils.mHelper. A purchase is
 * consumed, notified to the server and returns RESULT_OK; a failure returns RESULT_CANCELED.
 */
public class GoogleIapActivity extends Activity {
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// mHelper is shared static state, so it is checked again here before the purchase is
			// consumed.
			if (result.isFailure() || Utils.mHelper == null) {
				setResult(RESULT_CANCELED, new Intent());
			} else {
				Utils.mHelper.consumeAsync(purchase, Utils.mConsumeFinishedListener);
				LansavelUtil.notifyGoogleIapPurchaseToLansavel(purchase);
				setResult(RESULT_OK, new Intent());
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Utils.mHelper == null) {
			LansavelUtil.initGoogleIapPurchase(this);
		}
		Utils.mHelper.launchPurchaseFlow(this, getIntent().getStringExtra("productId"), 10001,
				mPurchaseFinishedListener, getIntent().getStringExtra("payLoad"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When there is no helper, or the helper does not claim the request, the result gets
		// Activity's default handling.
		if (Utils.mHelper == null || !Utils.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
