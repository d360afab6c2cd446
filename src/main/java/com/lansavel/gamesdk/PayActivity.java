/*
 * Hosts the SDK's payment web page in a full-screen WebView and links it to native payment flows.
 * onCreate reads the ticket, server code and game extension from the launching intent, starts
 * in-app billing setup, and runs a thread that starts the PayPal service and loads the pay page
 * when the device is online and a ticket is present. Page scripts call the JavaScriptInterface
 * methods, exposed under the name "moblie", to start a PayPal payment, an SMS composer or a Google
 * in-app purchase. Results come back through onActivityResult. Request code 0 is PayPal: the
 * confirmation is reported to the server before the result page is shown. Every other request code
 * is handed to the billing helper.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansavel.gamesdk.google.IabHelper;
import com.lansavel.gamesdk.google.IabResult;
import com.lansavel.gamesdk.google.Inventory;
import com.lansavel.gamesdk.google.Purchase;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * nutz内购制造
 *
 */
@SuppressLint("JavascriptInterface")
public class PayActivity extends Activity {

	private WebView mWebView;
	private String TAG = "PayActivity";
	/**
	 * Set by the notify thread in onActivityResult, and true only when the server replies "1" to
	 * the PayPal notification. The delayed runnable there waits on it before loading the result
	 * page.
	 */
	private boolean notifyFinished = false;
	/**
	 * Outer-instance reference used inside the anonymous and inner classes, where plain this would
	 * name the inner object.
	 */
	private PayActivity thisActivity = PayActivity.this;//IAP要用的

	private String ticket;
	private String servercode;
	private String gameext;

	/**
	 * Static flag shared by callGoogleIap, which sets it to true, and the inventory listener. The
	 * listener clears it only after it starts consuming an owned purchase of the requested
	 * product.
	 */
	public static boolean queryProcessing = false;
	/**
	 * Product ID of the Google purchase in progress. Both billing listeners compare against it, so
	 * it must be set before the inventory query starts. Because it is static, every instance of
	 * this activity shares it.
	 */
	private static String localProductId = "";//internal IAP product to purchase


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout and view IDs are looked up by name at run time, so the nuts_paypage layout must
		// contain a view with the id webView.
		setContentView(GameResource.getIdByName(getApplication(), "layout",
				"nuts_paypage"));
		mWebView = (WebView) findViewById(getResources().getIdentifier(
				"webView", "id", getPackageName()));
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Page scripts reach the bridge under this exact name, for example moblie.callPaypal(...).
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "moblie");
		mWebView.setWebViewClient(new HelloWebViewClient());

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				view.requestFocus();
			}
		});

		// These extras may be null. Only ticket is checked, in runnable. servercode and gameext
		// are appended to the page URL as they are, so a missing value appears as the text "null".
		ticket = getIntent().getStringExtra("ticket");
		this.servercode = getIntent().getStringExtra("servercode");
		this.gameext = getIntent().getStringExtra("gameext");

		LansavelUtil.initGoogleIapPurchase(thisActivity);

		// The network check, PayPal service start and page load are started on a separate thread.
		new Thread(runnable).start();

	}

	public class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isPayPageUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// If no app can handle the URL, the error is only printed and the current page
					// stays.
					e.printStackTrace();
				}
			}
			return true;
		}
	}

	/**
	 * The host is compared case-insensitively with the host of Utils.baseURL. The scheme must
	 * match too, unless the base URL has none. For example, with an https base, an https link to
	 * the same host in upper case matches, while an http link to that host does not. If the base
	 * URL has no host, every URL is rejected.
	 */
	private boolean isPayPageUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(Utils.baseURL);
		Uri target = Uri.parse(url);
		String baseHost = base.getHost();
		String baseScheme = base.getScheme();
		return baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
				&& (baseScheme == null || baseScheme.equalsIgnoreCase(target.getScheme()));
	}

	// Runnable用于线程
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// With no network connection, only a message is shown: no ticket check, PayPal service
			// or page load happens.
			if (Utils.isNetworkConnected(getApplicationContext())) {
				Message msg2 = new Message();
				Bundle b = new Bundle();// 存放数据
				// An empty or missing ticket shows the login message, returns RESULT_CANCELED to
				// the caller and finishes before the PayPal service is started or any page is
				// loaded.
				if (ticket == null || "".equalsIgnoreCase(ticket)) {
					Utils.showMessage(handler,
							getApplicationContext(),
							GameResource.getStringResourceByName(
									getApplicationContext(),
									"login_at_first"));

					//失败就关闭PayActivity
					Intent intent = new Intent();
					setResult(Activity.RESULT_CANCELED, intent);
					finish();

					return;
				}

				// The PayPal service is started with this configuration before the page loads,
				// ahead of any callPaypal call from the page.
				PayPalConfiguration config = new PayPalConfiguration()
                .environment("sandbox")
                .clientId("PAYPAL_CLIENT_ID_PLACEHOLDER");

                // service that wants to use the PayPal API for payments
                Intent intent = new Intent(thisActivity, PayPalService.class);
                intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
                startService(intent);


				// The query carries the stored client ID and token plus this activity's ticket,
				// server code and game extension. The values are concatenated without URL
				// encoding, so they must not contain & or = characters.
				String url = Utils.baseURL
						+ "/SDK/payPage.do?" + "clientID="
						+ Utils.takeTicket(getApplicationContext(), "clientId")
						+ "&token="
						+ Utils.takeTicket(getApplicationContext(), "Token")
						+ "&ticket=" + ticket + "&servercode=" + servercode
						+ "&gameext=" + gameext;

				try {
					// A wide viewport honours the page's viewport meta tag, and an initial scale
					// of 100 shows the page at 100 percent.
					mWebView.getSettings().setUseWideViewPort(true);
					mWebView.setInitialScale(100);
					mWebView.loadUrl(url);
					try {
						String value = "成功！";
						b.putString("value", value);
					} catch (Exception e) {
						String value = e.getMessage();
						b.putString("value", value);
					}
				} catch (Exception ec) {
					ec.printStackTrace();
				}

				msg2.setData(b);
				// 向Handler发送消息
				handler.sendMessage(msg2);
			} else {
				Utils.showMessage(handler,
						getApplicationContext(),
						GameResource.getStringResourceByName(
								getApplicationContext(), "no_networking"));
			}
		}

	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	// 供页面js调用的接口
    final class JavaScriptInterface {
        /**
         * The page sends the order as Base64 of URL-encoded JSON, so it is decoded in that order
         * and then parsed. Every key read with getString must be present, or a JSONException is
         * thrown back through the bridge. An empty string only prints the value.
         */
        public void callPay(String value) throws JSONException,
        UnsupportedEncodingException {
            if(!value.equals("")){
                String clientId = Utils.takeTicket(getApplicationContext(),
                        "clientId");
                value = Utils.decryptBASE64(value);
                value = URLDecoder.decode(value, "utf-8");
                System.out.println("前台传来的值：" + value);
                JSONObject jsonObj = new JSONObject(value);
                Intent intent2Pay = new Intent();
                intent2Pay.setClassName(getApplication(), Utils.PAYACTIVITY_PATH);
                intent2Pay.putExtra("account", jsonObj.getString("account"));
                intent2Pay.putExtra("actor", jsonObj.getString("actor"));
                intent2Pay.putExtra("gameCode", jsonObj.getString("gameCode"));
                intent2Pay.putExtra("gameCoin", jsonObj.getString("gameCoin"));
                intent2Pay.putExtra("nutsValue", jsonObj.getString("nutsValue"));
                intent2Pay.putExtra("serverId", jsonObj.getString("serverId"));
                intent2Pay.putExtra("tradeValue", jsonObj.getString("tradeValue"));
                intent2Pay.putExtra("transactionId",
                        jsonObj.getString("transactionId"));
                intent2Pay.putExtra("clientID", clientId);
                intent2Pay.putExtra("Token", Utils.takeTicket(getApplicationContext(), "Token"));
            }else{
                System.out.println("前台传来的值：" + value);
            }
        }

        /**
         * PayPal使用
         * @param transactionId nutz交易流水
         * @param total 总金额
         * @param currency 币种
         * @param item 商品名
         */
        public void callPaypal(String transactionId, double total, String currency, String item) {
            // new BigDecimal(double) keeps the exact binary value of total: 1.5 stays 1.5, but 0.1
            // becomes a long decimal slightly above 0.1.
            PayPalPayment payment = new PayPalPayment(new BigDecimal(total), currency, item,
                    PayPalPayment.PAYMENT_INTENT_SALE);
            Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);

            // There is one line item with quantity 1, priced at the whole total and using the
            // transaction ID as its SKU, so the item sum equals the payment amount.
            PayPalItem[] items =
                {
                    new PayPalItem(item, 1, new BigDecimal(total), currency, ""+transactionId),
                };
            payment.items(items);


            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);

            // Request code 0 sends the result to the PayPal branch of onActivityResult.
            startActivityForResult(intent, 0);
        }

	    /**
	     * Opens the system SMS composer addressed to snsnum with smg filled in. The user still has
	     * to send the message.
	     */
	    public void callSMS(String snsnum,String smg){
	        // 调用系统发短信的功能:
	        Uri uri = Uri.parse("smsto:"+snsnum);
	        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
	        intent.putExtra("sms_body",smg);
	        startActivity(intent);
	    }


		/**
		 * GoogleIAP使用
		 * @param transactionId 游戏方交易流水
		 * @param productId GoogleIAP的商品ID
		 */
		public void callGoogleIap(String transactionId, String productId) {
			queryProcessing = true;

			// localProductId is set before the asynchronous inventory query because that query's
			// listener reads it to find an owned copy to consume.
			localProductId = productId;
			Utils.mHelper.queryInventoryAsync(false, mGotInventoryListener);

			// payload用于验证
			String payload = "" + transactionId;

			while (!queryProcessing) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Request code 10001 is not 0, so its result reaches the helper through the default
			// branch of onActivityResult.
			Utils.mHelper
					.launchPurchaseFlow(
							thisActivity,
							productId,
							10001, mPurchaseFinishedListener, payload);
		}
    }
    
    /**
     * Runs when the inventory query ends. Only when the user still owns localProductId does it
     * start consuming that purchase and clear queryProcessing. When there is none, or the query
     * fails, the flag stays true.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime?
			// If so, quit.
			if (Utils.mHelper == null)
				return;
			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			// An owned, unconsumed purchase of this product is consumed first
			Purchase ownedPurchase = inventory.getPurchase(localProductId);

			if (ownedPurchase != null) {

				Utils.mHelper.consumeAsync(ownedPurchase, Utils.mConsumeFinishedListener);

				queryProcessing = false;
			}
		}
	};
    
    /**
     * On success, a purchase whose SKU matches localProductId is consumed, so the product can be
     * bought again. Its receipt is then reported through LansavelUtil. A result for any other SKU
     * is ignored.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// if we were disposed of in the meantime, quit.
			if (Utils.mHelper == null)
				return;

			if (result.isFailure()) {
				return;
			}

			if (purchase.getSku().equals(localProductId)) {
				Utils.mHelper.consumeAsync(purchase, Utils.mConsumeFinishedListener);

				// 通知Google IAP收据给NutsPlay
				LansavelUtil.notifyGoogleIapPurchaseToLansavel(purchase);

			}
		}
	};

/**
 * Back returns RESULT_OK with the stored token and client ID. The not-logged-in path in runnable
 * returns RESULT_CANCELED instead.
 */
@Override
public void onBackPressed() {
    super.onBackPressed();
    System.out.println("PayPage  按下了back键   onBackPressed()");
    
    Intent intent = new Intent();
    intent.putExtra("Token", Utils.takeTicket(getApplicationContext(), "Token"));
    intent.putExtra("clientID", Utils.takeTicket(getApplicationContext(), "clientId"));
    setResult(Activity.RESULT_OK, intent);
    finish();
    
}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 0 is the PayPal payment started by callPaypal. Any other code, including
    	// 10001 from callGoogleIap, goes to the billing helper.
    	switch (requestCode) {
    		case 0:{
    			if (resultCode == Activity.RESULT_OK) {
     			PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
    
     			if (confirm != null) {
     				try {
     					Log.i("paymentExample", confirm.toJSONObject().toString(4));
    
     					String paymentString = confirm.toJSONObject().toString();

                        try {
                            // The confirmation JSON is URL-encoded into the query of the notify
                            // request. Utils.readUrl runs on its own thread, and only a trimmed
                            // reply of "1" sets notifyFinished.
                            final String sourceUrl = Utils.baseURL + "/Pay/Notify/paypalinsdk.do?paymentString="+URLEncoder.encode(paymentString, "utf-8");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String notifyToNutspower = Utils.readUrl(sourceUrl).trim();
                                    notifyFinished = "1".equalsIgnoreCase(notifyToNutspower);
                                    Log.i("notifyToNutspower", notifyToNutspower);
                                }
                            }).start();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

						// After 100 ms on this activity's thread, the runnable waits until
						// notifyFinished is true and then loads the server's payment result page.
						new Handler().postDelayed(
							new Runnable() {
								public void run() {
									while (!notifyFinished) {
										try {
											Thread.sleep(50);
											Log.i("notifyFinished", "sleeping 100ms");
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									String url = Utils.baseURL+ "/Pay/SDK/paymentshow.do";
									mWebView.loadUrl(url);
								}
							}, 100);
						notifyFinished = false;


                    } catch (JSONException e) {
    					Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
    				}
     			}

    		} 
    		else if (resultCode == Activity.RESULT_CANCELED) { // 取消
    			Log.i("paymentExample", "The user canceled.");
    		} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) { // 无效
    			Log.i("paymentExample",
    					"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
    		}
    	}
    	break;
    	
    	default: {
			Log.d(TAG, "Google IAP onActivityResult(" + requestCode + "," + resultCode
					+ "," + data);
			// With no helper, the result is dropped. When the helper does not recognise the
			// request code, the default Activity handling runs instead.
			if (Utils.mHelper == null)
				return;
			if (!Utils.mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
    	}
    	break;
    	}
	}
}
