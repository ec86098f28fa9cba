/*
 * Keeps one user's login state, credentials, per-user storage folders and subscription set, and
 * runs the interactive login flow. isLoginWithPrompt asks the user to log in when they are not
 * logged in. showLoginDialog copies the typed name and password into the account held by
 * PersonalActivity and starts the login there. The result comes back to mHandler as a LOGIN_RESULT
 * message, and on success the handler closes the dialog. Folders are derived from the user name,
 * so setUserName should come before getUserDir and the subscription methods, and setContext before
 * initialSubscribeData.
 */
package com.drarorel.android.data.server;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

// 用户登录对象
public class MyCnkiAccount {
	public static final int MANUAL_LOGIN = 0; // 手工登录
	public static final int AUTO_LOGIN = 1; // 自动登录

	public static final String ROOT_DIR = "RootDir";

	public static final String USER_NAME = "UserName";
	public static final String USER_PWD = "";
	public static final String ENCRYPT_KEY = "";
	public static final String IS_AUTO_LOGIN = "AutoLogin";
	
	DialogInterface loginDialog;
	View loginView;
	private Context mContext;
	private Context mContext1;
	private String mName; // 用户姓名
	private String mPwd; // 用户密码
	private CnkiSearchSubscribeSet mSubscribeSet = null;
	private static final int LOGIN_RESULT = 0;
	private int mLogin = 0; // 关闭程序后，下次是否同步登录(自动登录) 0:手工登录, 1:自动登录

	public String getDownLoadId() {
		return "testuid";
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setLoginSaveStatus(int status) {
		mLogin = status;
	}

	public int getLoginSaveStatus() {
		return mLogin;
	}

	public boolean isAutoLogin() {
		return (AUTO_LOGIN == mLogin);
	}

	public boolean hasUserInfo() {
		return (mName != null && !mName.isEmpty());
	}

	/**
	 * Login state: 0 none, 1 in progress, 2 logged in, as read by isNoLogin, isLogining and
	 * isLogin.
	 */
	private int mStatus = 0; // 登录状态信息

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	public boolean isLogin() {
		return mStatus == 2;
	}

	/**
	 * Also treats an account set to auto-login as logged in, even before its login finishes;
	 * saveSubscribeData relies on this.
	 */
	public boolean isLogin1() {
		return mStatus == 2 || isAutoLogin();
	}

	public boolean isLogining() {
		return mStatus == 1;
	}

	public boolean isNoLogin() {
		return mStatus == 0;
	}

	/**
	 * Returns true only when already logged in. Otherwise it shows a non-cancelable prompt and
	 * returns false at once. Choosing login opens showLoginDialog with the context saved in
	 * mContext1, which the login toasts also use.
	 */
	public boolean isLoginWithPrompt(Context context) {
		boolean bLogin = false;
		if (mStatus != 2) {
			mContext1 = context;
			new AlertDialog.Builder(context)
					.setTitle(R.string.text_prompt)
					.setMessage(R.string.text_login_prompt)
					.setPositiveButton(R.string.alert_dialog_cancel,
							(DialogInterface.OnClickListener) null)
					.setNegativeButton(R.string.text_login_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									showLoginDialog(mContext1);
								}
							}).setIcon(R.drawable.reader)
					.setCancelable(false).create().show();
		} else {
			bLogin = true;
		}

		return bLogin;
	}

	/**
	 * Writes the flag into the private mShowing field declared on the dialog class's superclass,
	 * using reflection, and ignores any failure. The login button sets it false before validating;
	 * cancel and a successful login set it back to true.
	 */
	public static void CanCloseDialog(DialogInterface dialog, boolean tag) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, tag);

		} catch (Exception e) {
		}
	}

	@SuppressLint("InflateParams")
	private void showLoginDialog(Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		loginView = factory.inflate(R.layout.user_login_dialog_view,
				null);
		if (PersonalActivity.GetMyCnkiAccount().hasUserInfo()) {
			TextView name = (TextView) loginView.findViewById(R.id.name);
			name.setText(PersonalActivity.GetMyCnkiAccount().getUserName());
			TextView password = (TextView) loginView
					.findViewById(R.id.password);
			password.setText(PersonalActivity.GetMyCnkiAccount().getUserPwd());
		}
		new AlertDialog.Builder(context)
				.setView(loginView)
				.setTitle(R.string.text_login)
				.setPositiveButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CanCloseDialog(dialog, true);
							}
						})
				.setNegativeButton(R.string.text_login,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CanCloseDialog(dialog, false);
								TextView name = (TextView) loginView
										.findViewById(R.id.name);
								// An empty name shows a toast and returns without starting a
								// login, leaving the stored credentials unchanged.
								if (name.getText().length() == 0) {
									Toast.makeText(mContext1,
											R.string.text_account_cannot_empty,
											Toast.LENGTH_LONG).show();
									return;
								} else {
									// Kept so that mHandler can close this dialog when the login
									// result arrives.
									loginDialog = dialog;
									TextView password = (TextView) loginView
											.findViewById(R.id.password);

									PersonalActivity.GetMyCnkiAccount()
											.setUserName(name.getText().toString());
									PersonalActivity.GetMyCnkiAccount()
											.setUserPwd(
													password.getText()
															.toString());

									MainActivity
											.ShowWaitDialogWithPrompt(R.string.text_logining);
									// The login runs in PersonalActivity and reports back through
									// mHandler as LOGIN_RESULT, with the new status in arg1.
									PersonalActivity.StartLogin(mHandler,
											MANUAL_LOGIN);
								}

							}
						}).setIcon(R.drawable.reader).setCancelable(false)
				.create().show();

	}

	public void setUserName(String name) {
		mName = name;
	}

	public String getUserName() {
		return mName;
	}

	public void setUserPwd(String pwd) {
		mPwd = pwd;
	}

	public String getUserPwd() {
		return mPwd;
	}

	public String getUserPwdEncrypt() {
		return Encrypt(mPwd, ENCRYPT_KEY);
	}

	/**
	 * Each user gets a folder under the root named by the MD5 of the user name, created on first
	 * use. With no name set, the root itself is returned, so every derived path falls back to
	 * shared locations.
	 */
	public String getUserDir() {
		if (mName == null) {
			return UserData.getRootDir();
		} else {
			File file = new File(UserData.getRootDir(),
					GeneralUtil.CalcMd5(mName));
			if (!file.exists()) {
				file.mkdirs();
			}
			return file.getAbsolutePath();
		}
	}

	public String getUserDocumentsDir() {
		File file = new File(getUserDir(), "Documents");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public String getSubscribePath() {
		File file = new File(getUserDir(), "subscribe.xml");
		return file.getAbsolutePath();
	}

	public String getUserProfileDir() {
		File file = new File(getUserDir(), "Library/Profile");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public String getUserBookProfileDir() {
		File file = new File(getUserDir(), "Library/BookProfile");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public void initialData() {

	}

	public CnkiSearchSubscribeSet getSubscribeSet() {
		return mSubscribeSet;
	}

	public void setSubscribeSet(CnkiSearchSubscribeSet mSubscribeSet) {
		this.mSubscribeSet = mSubscribeSet;
	}

	/**
	 * Loads subscriptions from the user's subscribe.xml. When that yields none, it resets the sync
	 * time to 0 and loads the bundled allsubscribe.xml asset, which needs mContext from
	 * setContext.
	 */
	public void initialSubscribeData() {
		String path = getSubscribePath();
		mSubscribeSet = new CnkiSearchSubscribeSet();
		CnkiSearchSubscribeSet.readSubscribeSetFromLocal(path, mSubscribeSet);
		if (mSubscribeSet.size() == 0) {
			mSubscribeSet.setSyncTime(0);
			AssetManager am = mContext.getAssets();
			try {
				InputStream inputStream = am.open("allsubscribe.xml");
				CnkiSearchSubscribeSet.readSubscribeFromStream(inputStream,
						mSubscribeSet);
			} catch (IOException e) {
				Log.e("tag", e.getMessage());
			}
		}
	}

	/**
	 * Writes only for a logged-in or auto-login account that has a subscription set.
	 */
	public void saveSubscribeData() {
		if (isLogin1()) {
			String path = getSubscribePath();
			if (path != null && mSubscribeSet != null) {
				CnkiSearchSubscribeSet.saveSubscribeSetToLocal(path,
						mSubscribeSet);
			}
		}
	}

	/**
	 * Clears the name, the subscriptions and the login state, but leaves the password field as it
	 * is.
	 */
	public void exit() {
		setUserName(null);
		if (mSubscribeSet != null) {
			mSubscribeSet.clear();
			mSubscribeSet = null;
		}
		mLogin = MANUAL_LOGIN;
		mStatus = 0;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// view 的更新只能在主线程中更新，不要起工作线程去做view更新
			switch (msg.what) {
			case LOGIN_RESULT:
				MainActivity.DismissWaitDialog();
				// arg1 carries the resulting status; anything but 2 counts as a failure, and the
				// dialog is not dismissed.
				if (msg.arg1 != 2) {
					Toast.makeText(mContext1, R.string.text_login_failed,
							Toast.LENGTH_LONG).show();
				} else {
					CanCloseDialog(loginDialog, true);
					loginDialog.dismiss();
					Toast.makeText(mContext1, R.string.text_login_success,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	/**
	 * XORs the password bytes with the key bytes, repeating the key, then encodes the result as
	 * Base64 with the DEFAULT flag, which can add line breaks. Example: with a 3-byte key,
	 * password byte 4 is XORed with key byte 1 (4 % 3). Both strings are converted with the
	 * platform default charset.
	 */
	public static String Encrypt(String bstrPassword, String sKey) {
		byte[] pbSrc = bstrPassword.getBytes();
		byte[] pbKey = sKey.getBytes();
		final int n = pbSrc.length;
		final int nKeyLen = pbKey.length;
		byte[] pDest = new byte[n];
		for (int i = 0; i < n; i++) {
			int j = i % nKeyLen;
			pDest[i] = (byte) (pbSrc[i] ^ pbKey[j]);
		}

		String sResult = android.util.Base64.encodeToString(pDest,
				android.util.Base64.DEFAULT);

		return sResult;
	}

	/**
	 * Reverses Encrypt: it decodes the Base64, then XORs with the same repeating key, since XOR
	 * with the same byte restores the original. The key must match the one used to encrypt.
	 */
	public static String Decrypt(String bstrEncrptPassword, String sKey) {
		byte[] pbSrc = android.util.Base64.decode(bstrEncrptPassword,
				android.util.Base64.DEFAULT);
		byte[] pbKey = sKey.getBytes();
		int nKeyLen = pbKey.length;
		final int n = pbSrc.length;
		byte[] pDest = new byte[n];
		for (int i = 0; i < n; i++) {
			int j = i % nKeyLen;
			pDest[i] = (byte) (pbSrc[i] ^ pbKey[j]);
		}

		String sResult = new String(pDest);

		return sResult;
	}

}
