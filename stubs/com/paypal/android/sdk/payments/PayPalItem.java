// Stand-in for the PayPal SDK's line item of a payment.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable here, while the PayPal SDK's PayPalItem is Parcelable.
 */
public class PayPalItem implements Serializable {
	private static final long serialVersionUID = 1L;
	final String mName;
	final int mQuantity;
	final BigDecimal mPrice;
	final String mCurrency;
	final String mSku;

	public PayPalItem(String name, int quantity, BigDecimal price, String currency, String sku) {
		mName = name;
		mQuantity = quantity;
		mPrice = price;
		mCurrency = currency;
		mSku = sku;
	}
}
