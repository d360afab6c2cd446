// Stand-in for the PayPal SDK's configuration: it only carries its settings.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
	String mEnvironment;
	String mClientId;

	public PayPalConfiguration environment(String environment) {
		mEnvironment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		mClientId = clientId;
		return this;
	}
}
