// Stand-in for Google Play billing's purchase. Its JSON has the fields of the store's receipt;
// with no store key to sign it, the signature is the Base64 SHA-256 digest of that JSON.
package com.lansavel.gamesdk.google;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	public static final int PURCHASED = 0;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String packageName, String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		try {
			mOriginalJson = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
					.put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", PURCHASED)
					.put("developerPayload", developerPayload)
					.put("purchaseToken", UUID.randomUUID().toString()).toString();
			mSignature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
					.digest(mOriginalJson.getBytes(StandardCharsets.UTF_8)));
		} catch (JSONException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getSignature() {
		return mSignature;
	}

	public int getPurchaseState() {
		return PURCHASED;
	}
}
