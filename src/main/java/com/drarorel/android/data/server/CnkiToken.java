package com.drarorel.android.data.server;

import android.os.Handler;
import android.util.Log;

import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.util.Httputil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Tokens for the services: the application token from the OAuth endpoint and the user token, got
 * by logging the account in through SyncUtility. Account registration and the user-name check are
 * in UserManagerThread. Each request runs on its own thread.
 */
public class CnkiToken {
	private static final String TAG = "CnkiToken";

	// login results sent as arg1
	public static final int LOGIN_FAILED = 0;
	public static final int LOGIN_SUCCESS = 2;

	private volatile boolean mClosed = false;
	private volatile String mAppToken = null;

	/**
	 * Asks ServerAddr.URL_OAUTH_TOKEN for an application token ({"access_token": ...}).
	 */
	public void startGetAppToken() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				JSONTokener jsontoken = Httputil.httpPost(ServerAddr.URL_OAUTH_TOKEN, "grant_type=client_credentials");
				if (jsontoken == null) {
					return;
				}
				try {
					Object obj = jsontoken.nextValue();
					if (obj instanceof JSONObject) {
						mAppToken = ((JSONObject) obj).getString("access_token");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Logs the account's name and password in through sync (POST /users/login, then the sync
	 * configuration) and replies what with arg1 LOGIN_SUCCESS or LOGIN_FAILED. The account is
	 * marked as logging in meanwhile.
	 */
	public void startGetUserTokenCloud(final MyCnkiAccount account, final SyncUtility sync,
			final Handler h, final int what) {
		account.setStatus(1);
		Thread thread = new Thread() {
			@Override
			public void run() {
				boolean bLogin = sync.login(account.getUserName(), account.getUserPwd());
				Log.d(TAG, "login " + bLogin);
				if (!mClosed && h != null) {
					h.sendMessage(h.obtainMessage(what, bLogin ? LOGIN_SUCCESS : LOGIN_FAILED, 0));
				}
			}
		};
		thread.start();
	}

	/**
	 * Replies of requests still running are no longer sent.
	 */
	public void close() {
		mClosed = true;
	}

	/**
	 * Account requests to <URL_USER_TOKEN_CLOUD>/users/..., each on its own thread, replying to
	 * the caller's handler.
	 */
	public static class UserManagerThread extends Thread {
		private static final int REGISTER_USER = 0;
		private static final int CHECK_USER_NAME = 1;

		private int mJob;
		private Handler mHandler;
		private int mWhat;
		private String mUserName;
		private String mPassword;
		private String mEmail;

		private UserManagerThread(int job, Handler h, int what, String userName, String password, String email) {
			mJob = job;
			mHandler = h;
			mWhat = what;
			mUserName = userName;
			mPassword = password;
			mEmail = email;
		}

		/**
		 * POST /users/register {username, password, email} → {result, message}. Replies arg1 1
		 * on success, else 0, with the server's message (possibly empty) as obj.
		 */
		public static void registerUser(Handler h, int what, String userName, String password, String email) {
			new UserManagerThread(REGISTER_USER, h, what, userName, password, email).start();
		}

		/**
		 * POST /users/isexist {username} → {result:true, isexist}. Replies arg1 1 when the name is
		 * taken, 0 when it is free and -1 when the check failed, with the server's message
		 * (possibly empty) as obj.
		 */
		public static void checkUserNameExist(Handler h, int what, String userName) {
			new UserManagerThread(CHECK_USER_NAME, h, what, userName, null, null).start();
		}

		@Override
		public void run() {
			int result = mJob == REGISTER_USER ? 0 : -1;
			String message = "";
			try {
				JSONObject json = new JSONObject();
				json.put("username", mUserName);
				String path;
				if (mJob == REGISTER_USER) {
					json.put("password", mPassword);
					json.put("email", mEmail);
					path = "/users/register";
				} else {
					path = "/users/isexist";
				}
				JSONTokener jsontoken = Httputil.httpPost(ServerAddr.URL_USER_TOKEN_CLOUD + path, json.toString());
				if (jsontoken != null) {
					Object obj = jsontoken.nextValue();
					if (obj instanceof JSONObject) {
						JSONObject jsonObj = (JSONObject) obj;
						message = jsonObj.optString("message");
						if (jsonObj.getBoolean("result")) {
							if (mJob == REGISTER_USER) {
								result = 1;
							} else {
								result = jsonObj.getBoolean("isexist") ? 1 : 0;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(mWhat, result, 0, message));
			}
		}
	}
}
