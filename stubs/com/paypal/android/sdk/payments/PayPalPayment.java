// Stand-in for the PayPal SDK's payment: amount, currency, description, intent and items.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable here, while the PayPal SDK's PayPalPayment is Parcelable.
 */
public class PayPalPayment implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String PAYMENT_INTENT_SALE = "sale";
	final BigDecimal mAmount;
	final String mCurrency;
	final String mDescription;
	final String mIntent;
	PayPalItem[] mItems = new PayPalItem[0];

	public PayPalPayment(BigDecimal amount, String currency, String description, String intent) {
		mAmount = amount;
		mCurrency = currency;
		mDescription = description;
		mIntent = intent;
	}

	public PayPalPayment items(PayPalItem[] items) {
		mItems = items;
		return this;
	}
}
