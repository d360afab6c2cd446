// Stand-in for the PayPal SDK's payment screen. No PayPal account is reached: it answers unpaid
// (RESULT_CANCELED) unless a test's own call to setConfirming(true) lets it confirm the payment.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = RESULT_FIRST_USER + 1;
	private static boolean sConfirming = false;

	public static void setConfirming(boolean confirming) {
		sConfirming = confirming;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
		if (payment == null) {
			setResult(RESULT_EXTRAS_INVALID);
		} else if (sConfirming) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(payment)));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
