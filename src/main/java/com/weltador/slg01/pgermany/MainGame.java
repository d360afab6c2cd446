/*
 * Runs the Cocos2d-x game activity and connects its native library to Android services. Many
 * static_ methods reach the activity or the app context through s_Game and s_AppContext, which
 * onCreate sets, so onCreate must run before they are called. J2C native callbacks are queued onto
 * the GL thread with Cocos2dxGLSurfaceView.queueEvent. Login state lives in s_GameSDKUID,
 * s_GameSessionID and s_IsLoginWin. initSdk fills it from a stored ticket, onActivityResult fills
 * or clears it, and static_SdkGetString reads it back. A web page overlay is opened by
 * static_OpenUrl and removed by CloseUrl, and s_WebViewParmsString serves both as its layout input
 * and as a "Done" handshake between the two.
 */
package com.weltador.slg01.pgermany;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.performad.trackingcode.android.PerforMadTrackingCode;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.lansavel.gamesdk.LansavelUtil;
import com.lansavel.gamesdk.Utils;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint({"SetJavaScriptEnabled", "InlinedApi", "NewApi", "ShowToast"})
public class MainGame extends Cocos2dxActivity {
	
	static {
		// Loads the native library named game when the class is initialized, before onCreate or
		// any native call in this class.
		System.loadLibrary("game");
		
	}

	// When this is non-empty, static_GetPackageVersion returns it in place of the version reported
	// by CJniToolkit.
	public static final String LOCK_VERSION = "";
	public static final String TAG = "OurGame";
	public static final boolean IS_CAN_PAY = true;
	// Set by static_OpenUrl before OpenUrl runs. The link handler reloads in place only a URL
	// equal to this one.
	public static String m_webUrl;

	// The single overlay WebView that CloseUrl and removeWebView act on, or null when none is
	// shown.
	protected WebView m_webView = null;
	protected FrameLayout m_webLayout = null;

	// Holds the login ticket that gameLogin passes to J2CLoginBack. It is cleared to empty on
	// logout.
	public static String s_GameSDKUID = "";
	public static String s_GameSessionID = "";

	// Holds the layout string "top,bottom,left,right,width,height" from static_OpenUrl until
	// OpenUrl applies it and overwrites it with "Done".
	public static String s_WebViewParmsString = "";

	public static boolean s_IsLoginWin = false;

	public static MainGame s_Game = null;
	public static Context s_AppContext = null;
	// Created in the constructor, so it exists before onCreate and before any update dialog uses
	// it.
	public static UpdateManager s_UpdateManager = null;
	

	public static SdkGoogleTools s_SdkGoogleTools = null;

	public MainGame() {
		s_UpdateManager = new UpdateManager();
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These static references must be set before any static_ entry point runs, because those
		// methods use them without null checks.
		s_Game = this;
		s_AppContext = getApplicationContext();


		Window tWindow = this.getWindow();
		tWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		tWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The full-screen frame layout sits above the game view. OpenUrl adds its web views here,
		// and setWebViewParams relies on their layout params being FrameLayout.LayoutParams.
		m_webLayout = new FrameLayout(this);
		addContentView(m_webLayout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tracking starts on resume and stops in onPause, so it is active only while the activity
		// is in the foreground.
		PerforMadTrackingCode.onStart(this);
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {

		super.onPause();

		PerforMadTrackingCode.onStop(this);
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The chooser below asks for RGB565 colour with no alpha, a 16-bit depth buffer and an
		// 8-bit stencil buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

		/* Set framebuffer pixel format */
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if (s_SdkGoogleTools != null) {
			s_SdkGoogleTools.destroyGoogle();
		}

		// Killing the process ends the app outright, so static state such as login data does not
		// survive into a later launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// Only J2CLoginBack and J2CGetStringByType are called in this class, and each call is made
	// from a runnable queued on the GL thread.
	public static native void J2CPayBack(String param);

	public static native void J2CLoginBack(String ticket);

	public static native String J2CGetStringByType(int param, String json);

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A first Back press opens the exit dialog and returns true, so the event is consumed.
		// Repeats and other keys go to the superclass.
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			CJniToolkit.ExitDialog(this);
		}
		else
		{
			bRet = super.onKeyUp(keyCode, event);
		}
		return bRet;

	}
	
	
	// Each call builds a new WebView on the UI thread. The URL and layout come from the static
	// fields that static_OpenUrl set beforehand.
	public void OpenUrl(final String tUrl) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {


				WebView tWebView = new WebView(s_Game);
				tWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				// A transparent background keeps the game view visible wherever the page draws
				// nothing.
				tWebView.setBackgroundColor(Color.TRANSPARENT);

				tWebView.getSettings().setJavaScriptEnabled(true);
				tWebView.getSettings().setSupportZoom(true);
				tWebView.getSettings().setBuiltInZoomControls(true);
				tWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						String LinkTag = "tel:";

						// Returning true means the WebView never navigates by itself. Only the
						// exact m_webUrl reloads in place, other URLs open through ACTION_VIEW
						// (dropped when no app takes them), and any URL containing "tel:" anywhere
						// is dropped.
						if (url.indexOf(LinkTag) < 0) {
							if (url.equals(m_webUrl)) {
								view.loadUrl(url);
							} else {
								try {
									view.getContext().startActivity(
											new Intent(Intent.ACTION_VIEW, Uri
													.parse(url)));
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
						return true;

					}
				});
				tWebView.loadUrl(m_webUrl);

				// The layout is applied after addView because only then does the view carry the
				// FrameLayout params that setWebViewParams casts and edits. "Done" is written
				// last, so removeWebView and static_IsOpenWebDone treat setup as finished only
				// after the view is live.
				m_webLayout.addView(tWebView);
					m_webView = tWebView;
					m_IsClosing = false;
					setWebViewParams(s_WebViewParmsString);
					s_WebViewParmsString = "Done";
			}
		});

	}

	// Makes CloseUrl post at most one removal. OpenUrl resets it when a new page opens.
	boolean m_IsClosing = false;

	// If no web view exists, the flag is still set, so later calls do nothing until OpenUrl runs
	// again.
	public void CloseUrl() {
		if (!m_IsClosing) {
			m_IsClosing = true;
			if (m_webView != null) {
				System.out.println("Close Once");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						s_Game.removeWebView();
					}
				});
			}
		}
	}

	// Polls up to 100 times at 100 ms, about 10 seconds, until OpenUrl has written "Done" and a
	// view exists, then detaches and destroys the view. The sleeps block the calling thread, and
	// if the limit is reached the view stays in place.
	public void removeWebView() {
		int tCount = 0;
		while (tCount < 100) {
			if (s_WebViewParmsString.equals("Done") && m_webView != null) {
				m_webView.setFocusable(false);
				m_webLayout.removeView(m_webView);
				m_webView.destroy();
				m_webView = null;
				System.out.println("Destroy WebView");
				break;
			} else {
				System.out.println("Waiting Remove ... ");
				tCount++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

    // Only the first ";" group is used, and it needs six integer fields. For example,
    // "10,20,0,0,800,600" gives top 10, bottom 20, left 0, right 0, width 800 and height 600.
    // Fewer fields throws ArrayIndexOutOfBoundsException, and non-numbers throw
    // NumberFormatException.
    private void setWebViewParams(String tParams) {
    	if(tParams == null || tParams.length() < 1 || m_webView == null){
    		return;
    	}
		String[] tSp = tParams.split(";");
		for (int i = 0; i < tSp.length; i++) {
			String[] tSp0 = tSp[i].split(",");
			if (i != 0) {
				break;
			} else {
				FrameLayout.LayoutParams params0 = (FrameLayout.LayoutParams) m_webView
						.getLayoutParams();
				params0.topMargin = Integer.parseInt(tSp0[0]);
				params0.bottomMargin = Integer.parseInt(tSp0[1]);
				params0.leftMargin = Integer.parseInt(tSp0[2]);
				params0.rightMargin = Integer.parseInt(tSp0[3]);
				params0.width = Integer.parseInt(tSp0[4]);
				params0.height = Integer.parseInt(tSp0[5]);
				if (i == 0) {
					m_webView.setLayoutParams(params0);
				}
			}
		}
	}

    public static String s_StrText = null;
	public static String s_StrUrl = null;
	public static String s_StrName = null;

	// tStrText is split on commas into title, message, positive label and negative label, so
	// "Update,New version,OK,Quit" needs exactly those four parts. The values go into static
	// fields because the UI-thread runnable reads them later.
	private void ShowNoticeUpdate(final String tStrText, final String tUrl,
			final String tName) {
		s_StrText = tStrText;
		s_StrUrl = tUrl;
		s_StrName = tName;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The download is prepared before the dialog appears, so the positive button's
				// showDownloadDialog already has its URL and name.
				s_UpdateManager.initDownload(s_StrUrl, s_StrName);

				String[] tSpStr = s_StrText.split(",");

				AlertDialog.Builder tBuilder = new AlertDialog.Builder(s_Game);
				tBuilder.setTitle(tSpStr[0]);
				tBuilder.setMessage(tSpStr[1]);
				tBuilder.setPositiveButton(tSpStr[2],
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								s_UpdateManager
										.showDownloadDialog(s_AppContext
												.getResources()
												.getString(
														R.string.notice_download_game));
							}
						});
				tBuilder.setNegativeButton(tSpStr[3],
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Declining the update ends the process.
								android.os.Process
										.killProcess(android.os.Process
												.myPid());
							}
						});
				AlertDialog dialog = tBuilder.create();
				dialog.show();

			}
		});


	}

	
	// Runs on the UI thread through static_AndroidInit. It creates s_SdkGoogleTools, which
	// onActivityResult's default case and static_SdkPayXM use without a null check.
	protected void initSdk() {
		System.out.println("WritePath:" + Cocos2dxHelper.getCocos2dxWritablePath());

		// log the signing key hash
        try {
            // Logs one Base64 SHA-1 digest for each signing certificate of the installed package.
            // Any failure is only printed.
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:",
                        Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        s_SdkGoogleTools = new SdkGoogleTools();
        s_SdkGoogleTools.init();
		LansavelUtil.init(this,"YOUR_APP_ID","YOUR_APP_KEY");
		String ticketAuto = LansavelUtil.getLocalTicket(this);
		// A non-empty stored ticket counts as logged in without showing any login screen. The
		// ticket goes to native code, and the account name is shown as a toast.
		if(ticketAuto.length()>0){
			s_GameSDKUID = ticketAuto;
			s_IsLoginWin = true;
			gameLogin();
			Toast.makeText(getApplicationContext(), LansavelUtil.getLocalAccount(this), Toast.LENGTH_SHORT).show();
		}


        PerforMadTrackingCode.setConversionId("conversionId");
        PerforMadTrackingCode.setMarketChannel("GooglePlay-En");
        PerforMadTrackingCode.setDispatchPolicy(0, true);
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.sendTracking(s_AppContext);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		System.out.println("OnActivityRes: "+requestCode+","+resultCode+","+data);
		switch (requestCode) {
		case 2131: 
			if (resultCode == RESULT_OK) {
				// A successful login result carries its ticket in the "ticket" extra. It becomes
				// the uid sent to native code.
				String token = data.getStringExtra("ticket");
				System.out.println("LoginWin Token: "+token);
				s_GameSDKUID = token;
				s_IsLoginWin = true;
				gameLogin();
			}
			break;
		case 2138:
			if (resultCode == RESULT_OK) {
				// On a successful logout result the state is cleared first, so gameLogin passes an
				// empty uid to native code.
				s_GameSDKUID = "";
				s_GameSessionID = "";
				s_IsLoginWin = false;
				gameLogin();
				//login logout UI change
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        J2CGetStringByType(0x77f,null);
                    }
                });
			}

			break;
		default:
			// Pass on the activity result to the helper for handling
			if (!s_SdkGoogleTools.handleResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
			

			break;
		}
		// After the switch, super.onActivityResult also runs for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	// J2CLoginBack receives the value of s_GameSDKUID at the moment the GL thread runs the event,
	// not at the moment it was queued.
	private void gameLogin() {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				J2CLoginBack(s_GameSDKUID);
			}
		});
	}
	
	// Moves SDK setup onto the UI thread, whatever thread calls it.
	static public void static_AndroidInit() {
		
		s_Game.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				s_Game.initSdk();
			}
		});
		
	}
	
	static public void static_DeleteForAll(String tStrPath) {
		System.out.println("Deleting Original Path: "+tStrPath);
		CJniToolkit.DeleteForAll(new File(tStrPath));
	}

	// The version string is returned as bytes in the platform default charset.
	public static byte[] static_GetPackageVersion() {
		if (LOCK_VERSION.length() == 0) {
			return CJniToolkit.getPackageVersion().getBytes();
		} else
			return LOCK_VERSION.getBytes();

	}

	public static void static_InstallApk(String tPath, String tName) {
		UpdateManager.installApk(s_Game, tPath, tName);
	}

	public static void static_ShowNoticeUpdate(String tStrText, String tUrl,
			String tName) {
		s_Game.ShowNoticeUpdate(tStrText, tUrl, tName);
	}

	// Returns true as soon as any network whose type name is exactly "WIFI" is connected. A
	// missing service or network list gives false.
	public static boolean static_IsWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) s_AppContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI")
							&& info[i].isConnected()) {

						System.out
								.println("NetWorkTest : Connect with Wifi !!");

						return true;
					}
				}
			}
		}
		System.out.println("NetWorkTest : Connect without Wifi  !!");
		return false;
	}

	public static void static_NotifyAdd(int specialID,
			String tTitle, String tContent, long plusTime) {
		// The title always comes from R.string.app_name, and tTitle is not used. The fire time is
		// absolute: plusTime 60000 fires one minute from now.
		CJniToolkit.SendNotificationService(new NotificationMessage(specialID,
				s_AppContext.getResources().getString(R.string.app_name), tContent,System.currentTimeMillis() + plusTime));
	}

	// An id of -1 sends null. Any other id sends a message that carries only that id, with no text
	// and a time of 0.
	public static void static_NotifyRemove(int specialID) {
		if (specialID == -1) {
			CJniToolkit.SendNotificationService(null);
		} else {
			CJniToolkit.SendNotificationService(new NotificationMessage(specialID, null,
					null,0));
		}
	}

	public static void static_CloseUrl() {
		s_Game.CloseUrl();
	}

	// Only URLs that URLUtil.isNetworkUrl accepts are opened, and others are ignored silently.
	// Both static fields are written before OpenUrl so that its UI-thread runnable reads them.
	public static void static_OpenUrl(String tUrl, String tParam) {

		if (URLUtil.isNetworkUrl(tUrl)) {
			m_webUrl = tUrl;
			s_WebViewParmsString = tParam;

			s_Game.OpenUrl(tUrl);
		}
	}

	public static int static_IsOpenWebDone() {
		if (s_WebViewParmsString.equals("Done")) {
			return 11;
		} else {
			// Callers get 11 only after OpenUrl has finished setup.
			return 0;
		}
	}

	// When logged in with uid "abc" and an empty session, this returns the bytes of "abc|". When
	// logged out, it returns a zero-length array.
	public static byte[] static_SdkGetString() {
		String tOut = "";
		if (s_IsLoginWin) {
			tOut = s_GameSDKUID + "|" + s_GameSessionID;
		}
		return tOut.getBytes();
	}

	// The first field selects the event, and only "0" is handled. For example, "0,u42" records a
	// registration for user u42 with both trackers. A "0" with no second field throws
	// ArrayIndexOutOfBoundsException.
	public static void static_SdkPayItemXM(String tStr){
		String[] sp = tStr.split(",");
		if(sp.length>0){
			if(sp[0].equals("0")){
				PerforMadTrackingCode.onEvent(getContext(), sp[1], "register");
				Map<String,Object> eventValue = new HashMap<String,Object>();
				eventValue.put("af_customer_user_id", sp[1]);
				AppsFlyerLib.trackEvent(s_AppContext,"af_complete_registration", eventValue);
			}
		}
	}
	public static void static_SdkPayXM(String tStr){
		s_SdkGoogleTools.PayItem(tStr);
	}
	public static void static_SdkLoginXM(){
	}

	// When online, a logged-in user is sent straight to native code, and anyone else is shown the
	// login UI. When offline, Utils.showMessage is called with the handler and the "SdkLogin" tag.
	public static void static_SdkLogin()  {

		if(Utils.isNetworkConnected(s_AppContext)){
			if(s_IsLoginWin){
				s_Game.gameLogin();
			}else{
				LansavelUtil.showLogin(s_Game);
			}

		}else{
			Utils.showMessage(handler,s_AppContext,"SdkLogin");
		}

	}

	// This only opens the login UI. The stored login state is cleared only when a 2138 result
	// arrives in onActivityResult.
	public static void static_SdkLogout() {

        if(Utils.isNetworkConnected(s_AppContext)){
            LansavelUtil.showLogin(s_Game);
        }else{
            Utils.showMessage(handler,s_AppContext,"SdkLogout");
        }
	}

	public static void static_SdkPayment(String tStrPayID,String tPayLoad) {

	}

	public static void static_SdkRecharge(String tServerID,String tGameExt)  {
		LansavelUtil.showRecharge(s_Game, tServerID, tGameExt);
	}

	public static void static_SdkContactUs(){
		LansavelUtil.showCustomService(s_Game);
	}

	public static void static_SdkBind(){
		if(Utils.isNetworkConnected(s_AppContext)){
			LansavelUtil.showLogin(s_Game);
		}else{
			Utils.showMessage(handler,s_AppContext,"SdkBinding");
		}
	}


	// The no-argument Handler binds to the looper of the thread that first initializes this class.
	// It only logs the "value" string from each message it receives.
	@SuppressLint("HandlerLeak")
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String val = data.getString("value");
			Log.i(TAG,"Sdk Request Back:"+ val);
		}
	};
	
}
