/*
 * Wraps a game SDK's account, login and Google in-app billing calls behind static methods that
 * share state through static fields and values saved with Utils.storageTicket. init must run
 * first: it stores the client id, the secret key and sourceActivity, then fetches an access token
 * on a worker thread. The signin, signup and bind calls build a request URL into temp_action and
 * then block in backendService until a worker thread has fetched and parsed the reply. Screens
 * such as login, recharge and binding are opened by class name with startActivityForResult, and
 * each uses its own request code.
 */
package com.lansavel.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansavel.gamesdk.google.IabHelper;
import com.lansavel.gamesdk.google.IabResult;
import com.lansavel.gamesdk.google.Purchase;

import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LansavelUtil extends Activity {
    
    private static String TAG = "LansavelUtil";
    
    /**
     * Request state shared by the synchronized backend calls and the worker thread started in
     * backendService; temp_ticket and temp_waiting are volatile so that the polling loop sees the
     * worker's writes.
     */
    private static String temp_action;
    private static volatile String temp_ticket;
    private static volatile boolean temp_waiting;
    /**
     * Set to true while backendOauthSignup's request is running; package-visible so other classes
     * in the package can poll it.
     */
    static volatile boolean oauth_waiting;
    private static String temp_account;
    private static String temp_passwd;
    
    public static String image_url;
    /**
     * Set by init's worker thread to the view whose resource id is named "image" in
     * sourceActivity's layout.
     */
    public static ImageView backgroundImage;
    
    private static String secretKey;
    /**
     * showLogin, showRecharge, showCustomService and purchaseGoogleIapByLansavel read stored
     * values through this activity's context, so init or backendOauthSignup must set it before any
     * of them is called.
     */
    private static Activity sourceActivity;


    /**
     * Always returns true, even with no network; without a connection nothing is fetched, but
     * clientId, the secret key and sourceActivity are still stored.
     */
    public static boolean init(final Activity baseActivity, final String clientId, final String inputSecretKey) {
        Utils.storageTicket(baseActivity.getApplicationContext(), "clientId", clientId);
        secretKey = inputSecretKey;

        sourceActivity = baseActivity;
        if (Utils.isNetworkConnected(sourceActivity.getApplicationContext())) {
            new Thread() {
                public void run() {
                    
                    // Reads back the clientId saved under the same key a moment earlier on the
                    // calling thread.
                    String clientId = Utils.takeTicket(sourceActivity.getApplicationContext(), "clientId");
                    backgroundImage = (ImageView) sourceActivity.findViewById(sourceActivity.getResources().getIdentifier("image", "id", sourceActivity.getPackageName()));
                    long time = System.currentTimeMillis();
                    if (clientId != null && secretKey != null) {
                        // The mac ties the request to the secret key and the current time:
                        // clientId "c1", time 1000 and key "k" hash the string "c1" + "1000" +
                        // "k".
                        String encryptmd5 = Utils.getMD5(clientId + time + secretKey);
                        String url = Utils.baseURL + "/SDK/init.do?clientID=" + clientId + "&time=" + time + "&mac=" + encryptmd5;
                        // The init reply is cached in Utils.initCache, so once it is set, later
                        // init calls skip the HTTP request and only parse the cached JSON again.
                        if (Utils.initCache == null) {
                            try {
                                HttpGet httpGet = new HttpGet(url);
                                HttpClient httpClient = new DefaultHttpClient();
                                HttpResponse response = httpClient.execute(httpGet);
                                // The reply body is Base64-decoded by Utils.decryptBASE64 and then
                                // URL-decoded as UTF-8 before it is cached; any failure leaves the
                                // cache null and is only printed.
                                Utils.initCache = URLDecoder.decode(Utils.decryptBASE64(EntityUtils.toString(response.getEntity())), "utf-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (Utils.initCache != null && !"".equalsIgnoreCase(Utils.initCache)) {
                            try {
                                JSONObject jsonObj = new JSONObject(Utils.initCache);
                                // The accessToken is saved under "Token", which the oauth, signin,
                                // signup and bind requests later send as their token parameter.
                                Utils.storageTicket(sourceActivity.getApplicationContext(), "Token", jsonObj.getString("accessToken"));
                                Utils.FacebookAppID = jsonObj.getString("facebookAppId");
                            } catch (JSONException e) {
                            }
                        }

                    }
                }
            }.start();
        }

        return true;
    }

    /**
     * Records the oauth id on the server and saves the returned ticket; oauth_waiting stays true
     * from before the thread starts until the request ends or its JSON fails to parse.
     */
    public static void backendOauthSignup(final Activity baseActivity, final String oauthId, final String oauthSource) {
        sourceActivity = baseActivity;
        if (Utils.isNetworkConnected(sourceActivity.getApplicationContext())) {
            oauth_waiting = true;
            new Thread() {
                public void run() {
                    String clientId = Utils.takeTicket(sourceActivity.getApplicationContext(), "clientId");
                    
                    String url = Utils.baseURL + "/SDK/oauth.do?clientID=" + clientId + "&token=" + Utils.takeTicket(sourceActivity.getApplicationContext(), "Token") + "&oauthSource=" + oauthSource + "&oauthId=" + oauthId;
                    HttpGet httpGet = new HttpGet(url);
                    HttpClient httpClient = new DefaultHttpClient();
                    
                    try {
                        HttpResponse response = httpClient.execute(httpGet);
                        String st = EntityUtils.toString(response.getEntity());
                        st = URLDecoder.decode(Utils.decryptBASE64(st),"utf-8");


                        try {
                            JSONObject jsonObj = new JSONObject(st);
                            // Only a non-empty userid counts as success; the account is then saved
                            // as oauthId + "@" + oauthSource, for example "123@facebook".
                            if(!"".equals(jsonObj.getString("userid"))) {
                            	Utils.storageTicket(sourceActivity.getApplicationContext(), "ticket", jsonObj.getString("ticket"));
                            	Utils.storageTicket(sourceActivity.getApplicationContext(), "account", oauthId + "@" + oauthSource);
                            	// Toast needs a Looper on the thread that shows it, so this worker
                            	// thread prepares one before showing the message.
                            	Looper.prepare();
							   	Toast.makeText(sourceActivity.getApplicationContext(), GameResource.getStringResourceByName(sourceActivity.getApplicationContext(), "facebook_login_success"), Toast.LENGTH_LONG).show();
							   	Looper.loop();
                            }
                            
                        } catch (JSONException e) {
                        	// A reply that is not valid JSON, or that lacks userid or ticket, ends
                        	// up here and shows the login_fail message.
                        	oauth_waiting = false;
                        	Looper.prepare();
						   	Toast.makeText(sourceActivity.getApplicationContext(), GameResource.getStringResourceByName(sourceActivity.getApplicationContext(), "login_fail"), Toast.LENGTH_LONG).show();
						   	Looper.loop();
                        }



                    } catch (Exception e) {
                		e.printStackTrace();
                	}
                    oauth_waiting = false;
                }
            }.start();
        }
    }

    /**
     * Reports a Google purchase to the server without waiting: the signature, developer payload
     * and purchase state go into a JSON object, and both it and the purchase's original JSON are
     * Base64-encoded into the query string.
     */
    public static void notifyGoogleIapPurchaseToLansavel(final Purchase purchase) {
    	JSONObject purchaseJson =new JSONObject();
    	
    	try {
    		  purchaseJson.put("mSignature", purchase.getSignature());
    		  purchaseJson.put("mDeveloperPayload", purchase.getDeveloperPayload());
    		  purchaseJson.put("mPurchaseState", purchase.getPurchaseState());
    		  
    		} catch (JSONException e) {
    		  e.printStackTrace();
    		}
    		String paymentString=purchaseJson.toString();
    	
 
		final String sourceUrl = Utils.baseURL + "/Pay/Notify/googleiap.do?paymentString=" + Utils.encryptBASE64(paymentString) + "&payload=" + Utils.encryptBASE64(purchase.getOriginalJson());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The server's reply is not read by anything here.
				Utils.readUrl(sourceUrl);
			}
			
		}).start();
    }

    /**
     * Needs Utils.base64EncodedPublicKey to be set first, as initGoogleIapLocal does; the helper
     * is kept in Utils.mHelper for later billing calls.
     */
    public static void initGoogleIapPurchase(Activity baseActivity) {
        Utils.baseActivity = baseActivity;
        
        try
        {
            Utils.mHelper = new IabHelper(Utils.baseActivity, Utils.base64EncodedPublicKey);
            
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes. 
            Utils.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                // On failure the listener only returns; nothing is retried or reported to the
                // caller.
                public void onIabSetupFinished(IabResult result) {
                  if (!result.isSuccess() || Utils.mHelper == null) {
                    // There was a problem setting up in-app billing.
                    return;
                  }
                }
             });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the key without setting up billing, so purchaseGoogleIapLocal's key check passes, but
     * Utils.mHelper is not created here.
     */
    public static void initGoogleIapWeb(String base64EncodedPublicKey) {
        Utils.base64EncodedPublicKey = base64EncodedPublicKey;
    }
    
    public static void initGoogleIapLocal(Activity baseActivity, String base64EncodedPublicKey) {
        Utils.base64EncodedPublicKey = base64EncodedPublicKey;
        initGoogleIapPurchase(baseActivity);
    }
    
    public static void purchaseGoogleIapLocal(Activity baseActivity, String productId, String payLoad) {
        try {
            // The purchase screen opens only with a network connection and a non-empty public key;
            // otherwise the call does nothing.
            if(Utils.isNetworkConnected(baseActivity.getApplicationContext()) && Utils.base64EncodedPublicKey != null && !"".equalsIgnoreCase(Utils.base64EncodedPublicKey)) {
                Intent intent = new Intent();
                intent.putExtra("productId", productId);
                intent.putExtra("payLoad", payLoad);
                                    
                intent.setClassName(baseActivity.getApplication(), Utils.GOOGLEIAPACTIVITY_PATH);
                baseActivity.startActivityForResult(intent, 2136);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike purchaseGoogleIapLocal, this checks neither the network nor the key; any exception,
     * including one from sourceActivity being unset, is caught and printed.
     */
    public static void purchaseGoogleIapByLansavel(Activity baseActivity, String serverCode, String productId) {
        try {
            Intent intent = new Intent();
            
            String clientID = Utils.takeTicket(sourceActivity.getApplicationContext(), "clientId");
            String userID = Utils.takeTicket(sourceActivity.getApplicationContext(), "ticket");

            // The payload joins its parts with underscores: clientID "c1", serverCode "s2",
            // productId "gem" and ticket "t9" give "GoogleIapByLansavel_c1_s2_gem_t9".
            String payLoad = "GoogleIapByLansavel_" + clientID + "_" + serverCode + "_" + productId + "_" + userID;
        
            intent.putExtra("productId", productId);
            intent.putExtra("payLoad", payLoad);
        
            intent.setClassName(baseActivity.getApplication(), Utils.GOOGLEIAPACTIVITY_PATH);
            baseActivity.startActivityForResult(intent, 2136);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    
    /**
     * A stored non-empty ticket means a user is already logged in, so that screen opens with
     * request code 2138; otherwise the login screen opens with 2131.
     */
    public static void showLogin(Activity baseActivity) {
        Intent intent = new Intent();
       
        String userID = Utils.takeTicket(sourceActivity.getApplicationContext(), "ticket");           
        if(userID !=null && !"".equalsIgnoreCase(userID)) {
            intent.setClassName(baseActivity.getApplication(), Utils.NUTSPLAYSHOWMAINACTIVITY_PATH);
            baseActivity.startActivityForResult(intent, 2138);
        } else {
            intent.setClassName(baseActivity.getApplication(), Utils.GAMEMAINACTIVITY_PATH);
            baseActivity.startActivityForResult(intent, 2131);   
        }
        
    }
    
    /**
     * Turns a missing ticket into "", so callers only need to check for an empty string.
     */
    public static String getLocalTicket(Activity baseActivity) {
        
        final String localTicket = Utils.takeTicket(baseActivity.getApplicationContext(), "ticket");
        if(localTicket == null || "".equalsIgnoreCase(localTicket)){
              return "";
        } else {
                return localTicket;
        }
    }
    
    public static String getLocalAccount(Activity baseActivity) {
         String localAccount;
         localAccount = Utils.takeTicket(baseActivity.getApplicationContext(), "account");
         if(localAccount == null || "".equalsIgnoreCase(localAccount)) {
               localAccount = "";
         }
         // Tourist accounts are saved with the "@android" suffix and are shown as the localized
         // tourist label plus the first eight characters, so "abcdef0123456789@android" becomes
         // label + "@abcdef01".
         if(localAccount.endsWith("@android")){
              localAccount = GameResource.getStringResourceByName(baseActivity.getApplicationContext(), "lansavel_viewstring_touristaccount") + "@" + localAccount.substring(0, 8);
         }
         return localAccount;
    }
    
    /**
     * synchronized on the class, as are signup and bind, so only one of them at a time can fill
     * the shared temp_ fields and wait in backendService.
     */
    public static synchronized String backendSignin (Activity baseActivity, String account, String password) {
           Utils.baseActivity = baseActivity;
           temp_account = account;
           // Only the SHA-1 of the password is sent, as the "second" parameter.
           temp_passwd = Utils.getSHA1(password);
           temp_action = Utils.baseURL + "/SDK/backendSignin.do?clientID=" + Utils.takeTicket(Utils.baseActivity.getApplicationContext(), "clientId") + "&token=" + Utils.takeTicket(Utils.baseActivity.getApplicationContext(), "Token") + "&account=" + Uri.encode(temp_account) + "&second=" + temp_passwd;
        
           return backendService ();
    }
    
    public static synchronized String backendTouristBind (Activity baseActivity, String account, String password) {
           Utils.baseActivity = baseActivity;
           temp_account = account;
           temp_passwd = Utils.getSHA1(password);
           // Binds the device's tourist identity, with oauthSource android, to the new account; a
           // null ANDROID_ID becomes the text "null" through the string concatenation.
           String oauthId = "" + Settings.Secure.getString(baseActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                
                    temp_action = Utils.baseURL + "/SDK/bind.do?clientID=" + Utils.takeTicket(Utils.baseActivity.getApplicationContext(), "clientId") + "&token=" + Utils.takeTicket(Utils.baseActivity.getApplicationContext(), "Token") + "&account=" + Uri.encode(temp_account) + "&passwd=" + temp_passwd + "&oauthSource=android&oauthId=" + oauthId + "&time=" + System.currentTimeMillis();
           return backendService ();
    }

    public static synchronized String backendSignup (Activity baseActivity, String account, String password) {
           Utils.baseActivity = baseActivity;
           temp_account = account;
           temp_passwd = Utils.getSHA1(password);
           temp_action = Utils.baseURL + "/SDK/backendSignup.do?clientID=" + Utils.takeTicket(Utils.baseActivity.getApplicationContext(), "clientId") + "&token=" + Utils.takeTicket(Utils.baseActivity.getApplicationContext(), "Token") + "&account=" + Uri.encode(temp_account) + "&second=" + temp_passwd;
        
           return backendService ();
    }

    // Runs the prepared request on a worker thread and blocks until it ends; "" when it failed.
    private static String backendService () {
           // Cleared first so that no connection, an exception or an unexpected reply all make the
           // call return "".
           temp_ticket = "";
           // With no connection, temp_waiting is not set and no thread starts, so the loop below
           // exits at once.
           if (Utils.isNetworkConnected(Utils.baseActivity.getApplicationContext())) {
                  temp_waiting = true;
                  new Thread(new Runnable() {
                         public void run() {
                                try {
                                       HttpGet httpGet = new HttpGet(temp_action);
                                       HttpClient httpClient = new DefaultHttpClient();
                                       HttpResponse response = httpClient.execute(httpGet);
                                       String st = EntityUtils.toString(response.getEntity());
                                       // Reply format: "1:xyz" means success, and xyz is Base64-
                                       // and URL-decoded to JSON holding the ticket; "0:..."
                                       // returns just the code "0"; a body without a colon is
                                       // returned whole. Only the text between the first and
                                       // second colon is read as msg.
                                       if(st.contains(":")) {
                                              String code = st.split(":")[0];
                                              String msg = st.split(":")[1];
                                              if("1".equalsIgnoreCase(code)) {
                                                     st = URLDecoder.decode(Utils.decryptBASE64(msg), "utf-8");
                                                     if (st.startsWith("{")) {
                                                            JSONObject jsonObj = new JSONObject(st);
                                                            temp_ticket = jsonObj.getString("ticket");
                                                     }                                            
                                              } else {
                                                     temp_ticket = code; 
                                              }
                                       } else {
                                              temp_ticket = st;
                                       }
                                } catch (Exception e) {
                                       e.printStackTrace();
                                } finally {
                                       // Cleared in finally so that the caller's polling loop ends
                                       // even when the request or parsing throws.
                                       temp_waiting = false;
                                }
                         }
                  }).start();
           }
           // Polls every 20 ms, blocking the calling thread until the worker finishes; an
           // interrupt is printed and polling continues.
           while(temp_waiting) {
                  try {
                         Thread.sleep(20);
                  } catch (InterruptedException e) {
                         e.printStackTrace();
                  }
           }

           return temp_ticket;
    }
    
    public static void showBind(Activity baseActivity) {
        
        String localAccount = getLocalAccount(baseActivity);
        
         // getLocalAccount gives tourist accounts the tourist label followed by "@", so only those
         // accounts open the bind screen (request code 2137); any other account gets a toast.
         if(localAccount.startsWith(GameResource.getStringResourceByName(baseActivity.getApplicationContext(), "lansavel_viewstring_touristaccount") + "@")){
              Intent intent = new Intent();
              intent.setClassName(baseActivity.getApplication(),Utils.BINDACTIVITY_PATH);
              baseActivity.startActivityForResult(intent, 2137);
         } else{
              Toast.makeText(baseActivity.getApplicationContext(), GameResource.getStringResourceByName(baseActivity.getApplicationContext(),"only_tourist_need_bind"), Toast.LENGTH_LONG).show();
    
         }
    }
    
    public static void markLogout(Activity baseActivity){
    
         // Storing "" makes getLocalTicket return "" and makes showLogin open the login screen
         // again.
         Utils.storageTicket(baseActivity, "ticket", "");
    
    }
    
    public static void showRecharge(Activity baseActivity, String serverId, String gameEXT) {
        Intent intent = new Intent();
        intent.putExtra("servercode", serverId);
        intent.putExtra("gameext", gameEXT);
        // The ticket is read through sourceActivity's context, not baseActivity's, so init must
        // have run.
        intent.putExtra("ticket", Utils.takeTicket(sourceActivity.getApplicationContext(), "ticket"));
        intent.setClassName(baseActivity.getApplication(), Utils.PAYACTIVITY_PATH);
        baseActivity.startActivityForResult(intent, 2132);
    }
    
    public static void showCustomService(Activity baseActivity){
           Intent intent = new Intent();
           // As in showRecharge, the screen receives the stored ticket and is opened with its own
           // request code, 2133.
           intent.putExtra("ticket", Utils.takeTicket(sourceActivity.getApplicationContext(), "ticket"));
           intent.setClassName(baseActivity.getApplication(), Utils.CUSTOMSERVICEACTIVITY_PATH);
           baseActivity.startActivityForResult(intent, 2133);
                
    }
}
