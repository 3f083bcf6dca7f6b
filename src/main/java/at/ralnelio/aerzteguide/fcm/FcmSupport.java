/*
 * Keeps an FCM device token registered with the app's backend and caches it in private shared
 * preferences together with the app's version code. register() reads the cache through
 * getRegistrationId(), which treats a missing token as empty, and also one saved under another
 * version code. Only then does registerInBackground() ask FirebaseInstanceId for a token. On
 * success the token is posted to the backend on an AsyncTask thread. It is stored only if that
 * post returns without an IOException, so a failed post leaves the cache empty and the next
 * register() call tries again.
 */
package at.ralnelio.aerzteguide.fcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import evolaris.platform.android.HttpCommunication;

import java.io.IOException;

public class FcmSupport {
	/**
	 * TAG also names the shared preferences file that both getRegistrationId and
	 * storeRegistrationId open, so renaming the class changes the file and loses the cached token.
	 */
	private static final String TAG = FcmSupport.class.getSimpleName();

	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	public static final String CLIENT_TYPE_JSON_KEY = "clientType";
	/**
	 * Parameter names passed with the token to HttpCommunication.postRequest in
	 * sendRegistrationIdToBackend.
	 */
	public static final String DEVICE_TOKEN_JSON_KEY = "deviceToken";
	public static final String RESULT = "result";
	public static final String RESULT_OK = "ok";
	public static final String RESULT_FAILED = "failed";
	public static final String REASON = "reason";
	public static final String RESULT_ERROR = "error";
	/**
	 * Preference keys; the stored version code is compared with the current one so that a token
	 * cached before an app update reads as empty.
	 */
	public static final String PROPERTY_REG_ID = "GCM_REGISTRATION_ID";
	public static final String PROPERTY_APP_VERSION = "APP_VERSION";
	
	/**
	 * Used for the preferences file and the package manager lookup of the version code.
	 */
	private Context mContext;

	public FcmSupport(Context context) {
		mContext = context;
	}

	/**
	 * Returns at once; the Firebase request and the backend post finish later on other threads.
	 */
	public void register() {
		final String regId = getRegistrationId();
		if (regId.isEmpty()) {
			registerInBackground();
		}
	}

	public String getRegistrationId() {
		final SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// The Integer.MIN_VALUE default means a token stored without a version never matches; e.g.
		// stored 5 and current 6 returns "" even though a token is saved.
		int currentVersion = getAppVersion(mContext);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Writes token and version code in one editor; the synchronous commit() runs on the AsyncTask
	 * thread, the only caller.
	 */
	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		int appVersion = getAppVersion(mContext);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Reads this app's own versionCode; a NameNotFoundException is rethrown as an unchecked
	 * RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void registerInBackground() {
		final FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
		instance.getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						// addOnSuccessListener without an executor runs this on the main thread,
						// so the network post is moved onto the thread pool below.
						final String regid = instanceIdResult.getToken();
						Log.i(TAG, "Device registered, registration ID=" + regid);
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... params) {
								try {
									sendRegistrationIdToBackend(regid);
									// Reached only if the post did not throw, so a token is cached
									// only after the backend has accepted the request.
									storeRegistrationId(regid);
								} catch (IOException e) {
									Log.e(TAG, e.getMessage(), e);
								}
								return null;
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
	}

	/**
	 * The IOException propagates to the caller; both the AsyncTask above and
	 * MyFirebaseMessagingService.onNewToken catch it and only log it.
	 */
	public static void sendRegistrationIdToBackend(String deviceToken) throws IOException {
		HttpCommunication.postRequest(
				"http://push.example:8080/aerztefuehrerapp_backend/client/register",
				FcmSupport.DEVICE_TOKEN_JSON_KEY, deviceToken,
				FcmSupport.CLIENT_TYPE_JSON_KEY, "ANDROID_FIREBASE",
				"app", "aerzte_stmk");
	}
}
