// Stand-in for the PayPal SDK's confirmation of a payment, as JSON.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {
	private final String mJson;

	PaymentConfirmation(PayPalPayment payment) {
		try {
			JSONArray items = new JSONArray();
			for (PayPalItem item : payment.mItems) {
				items.put(new JSONObject().put("name", item.mName).put("quantity", item.mQuantity)
						.put("price", item.mPrice.toPlainString()).put("currency", item.mCurrency).put("sku", item.mSku));
			}
			// The "PAY-" id is a random UUID made here and the state is always "approved"; in the
			// real SDK, PayPal's server supplies the payment id and state.
			mJson = new JSONObject()
					.put("response", new JSONObject().put("id", "PAY-" + UUID.randomUUID()).put("state", "approved"))
					.put("payment", new JSONObject().put("amount", payment.mAmount.toPlainString())
							.put("currency_code", payment.mCurrency).put("short_description", payment.mDescription)
							.put("intent", payment.mIntent).put("items", items))
					.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private PaymentConfirmation(String json) {
		mJson = json;
	}

	public JSONObject toJSONObject() {
		try {
			return new JSONObject(mJson);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJson);
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel in) {
			return new PaymentConfirmation(in.readString());
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
