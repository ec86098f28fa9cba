/*
 * A registration form fragment with username, password, confirm-password and email fields, a
 * license checkbox and a register button. A username is checked locally by checkUserName, and when
 * its field loses focus it is also sent to a background user-manager helper that answers through
 * mHandler. The TextWatchers are attached only while their field has focus. They track whether the
 * two passwords match in mPasswordOk and show a check icon taken from the username field's layout.
 * A register click runs all the checks again, disables the button and submits. The
 * REGISTER_USER_MSG reply re-enables the button and, on success, calls the listener's signIn.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiToken;
import com.drarorel.android.util.GeneralUtil;

import java.util.HashSet;
import java.util.Set;

public class SingInFragment extends Fragment implements View.OnClickListener,
		View.OnFocusChangeListener {
	/**
	 * These values are passed to the helper and come back in msg.what to choose the handler
	 * branch.
	 */
	private static final int CHECK_USERNAME_MSG = 0;
	private static final int REGISTER_USER_MSG = 1;
	/**
	 * Static reference to the live fragment's handler. It is set in onCreateView and cleared in
	 * onDestroyView only if it still points to this instance's handler.
	 */
	private static Handler msHandler;
	private EditText mUserName;
	private EditText mPassword;
	private EditText mPassword1;
	private EditText mEMail;
	private String userName;
	private String passWord;
	private String email;
	/**
	 * The name most recently sent for a remote check. Replies are recorded against this name, not
	 * against whatever the field holds when the reply arrives.
	 */
	private String lastUserName;
	private Context mContext;
	private View mRootView;
	/**
	 * mUserNameOk becomes true only on an "available" reply whose name still equals the field
	 * text, and any later edit resets it through mUserNameWatcher.
	 */
	private boolean mUserNameOk = false;
	private boolean mPasswordOk = false;
	SignInViewListener mListener;
	/**
	 * existedNames is consulted by checkUserName to reject taken names without asking again.
	 * canUsedNames collects names reported as available. Both are emptied when the view is
	 * destroyed.
	 */
	private Set<String> existedNames = new HashSet<String>();
	private Set<String> canUsedNames = new HashSet<String>();
	/**
	 * The check-mark drawable, saved in onCreateView from the username field's right slot. It is
	 * placed on a field to show it is valid.
	 */
	Drawable mRight;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_USERNAME_MSG:
				// arg1 1 means the name is taken. The name is recorded, and the icon, shake and
				// toast (with msg.obj appended) only happen while the field is on screen.
				if (msg.arg1 == 1) {
					existedNames.add(lastUserName);

					// 用户名已经注册
					if (mUserName.isShown()) {
						mUserName.setCompoundDrawables(null, null, null, null);
						setShakeAnimation(mUserName);
						Toast.makeText(
								mContext,
								mContext.getResources().getString(R.string.text_username_exist)
										+ msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == 0) {
					canUsedNames.add(lastUserName);
					// Guards against a late reply for an older name marking a field whose text has
					// since changed.
					if (lastUserName.equals(mUserName.getText().toString())) {
						mUserNameOk = true;
						mUserName
								.setCompoundDrawables(null, null, mRight, null);
					}
				} else {
					// Any arg1 other than 0 or 1 is treated as a failed check, with msg.obj
					// appended to the message.
					if (mUserName.isShown()) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.text_check_username_failed)
										+ msg.obj.toString(),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case REGISTER_USER_MSG:
				// The click handler disabled the button before submitting, so it is re-enabled
				// here for every reply.
				mRootView.findViewById(R.id.user_reg).setEnabled(true);
				if (msg.arg1 == 1) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_register_success),
							Toast.LENGTH_SHORT).show();

					if (mListener != null) {
						mListener.signIn();
					}
				} else if (msg.arg1 == 0) {
					Toast.makeText(mContext, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
			default:
				break;
			}
		}
	};
	
	/**
	 * Caps the form width at 490dp on wide screens and otherwise leaves a 10dp margin. For
	 * example, a 600dp screen gives 490dp and a 360dp screen gives 350dp. It relies on
	 * MainActivity.mScreenInfomation being initialized.
	 */
	public void reSetupViewWidth(){
		// register view width
		View view = mRootView.findViewById(R.id.user_reg_layout);
		int screenWidthDP = MainActivity.mScreenInfomation.getWidthDP();
		if(screenWidthDP > 500){
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = MainActivity.mScreenInfomation.dpToPx(490);
			view.setLayoutParams(params);
		}else{
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = MainActivity.mScreenInfomation.dpToPx(screenWidthDP-10);
			view.setLayoutParams(params);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();

		mRootView = inflater.inflate(R.layout.fragment_sign_in, container,
				false);
		mRootView.findViewById(R.id.accept_user_license_agreement)
				.setOnClickListener(this);
		mRootView.findViewById(R.id.user_license_agreement).setOnClickListener(
				this);
		mRootView.findViewById(R.id.user_reg).setOnClickListener(this);
		
		reSetupViewWidth();

		mUserName = (EditText) mRootView.findViewById(R.id.username);
		mUserName.setOnFocusChangeListener(this);
		// A name given through setUserName before the view exists is shown selected, so typing
		// replaces it.
		if (userName != null) {
			mUserName.setText(userName);
			mUserName.selectAll();
		}
		mUserName.setFocusable(true);
		mUserName.setFocusableInTouchMode(true);
		mUserName.requestFocus();
		InputMethodManager imm = (InputMethodManager) mUserName.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}

		mPassword = (EditText) mRootView.findViewById(R.id.password);
		mPassword.setOnFocusChangeListener(this);
		mPassword1 = (EditText) mRootView.findViewById(R.id.password1);
		mPassword1.setOnFocusChangeListener(this);
		mEMail = (EditText) mRootView.findViewById(R.id.email);

		// 保存右侧图标
		Drawable[] draw = mUserName.getCompoundDrawables();
		mRight = draw[2];
		// 去除右侧图标
		mUserName.setCompoundDrawables(null, null, null, null);
		msHandler = mHandler;
		return mRootView;
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		// 开启用户注册服务条款
		case R.id.accept_user_license_agreement: {
			CheckBox cb = (CheckBox) mRootView
					.findViewById(R.id.accept_user_license_agreement);
			// The register button is enabled exactly when the license checkbox is checked.
			mRootView.findViewById(R.id.user_reg).setEnabled(cb.isChecked());
			break;
		}
		// 用户注册服务条款查看
		case R.id.user_license_agreement:
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("http://portal.example/register/terms.htm"));
				// If no activity can handle the VIEW intent, the exception is caught and a
				// "browser not installed" toast is shown.
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				Log.e("Exception", e.toString());
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.text_browser_not_installed),
						Toast.LENGTH_SHORT).show();
			}
			break;
		// 点击注册按钮
		case R.id.user_reg:
			view.setEnabled(false);// 使其变灰,防止重复提交

			userName = mUserName.getText().toString();
			passWord = mPassword.getText().toString();
			email = mEMail.getText().toString();

			// A name already confirmed by the server skips the local check. Otherwise, passing the
			// local check alone lets submission continue.
			if (!mUserNameOk) {
				if (!checkUserName(userName)) {
					requestFocus(mUserName);
					view.setEnabled(true);
					break;
				}
			}

			// mPasswordOk is set only by the watchers. When it is false, the confirm field is
			// cleared and the message depends on whether the password itself is empty.
			if (!mPasswordOk) {
				mPassword1.setText("");

				if (passWord.isEmpty()) {
					requestFocus(mPassword);
					setShakeAnimation(mPassword);
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_password_empty),
							Toast.LENGTH_SHORT).show();
				} else {
					requestFocus(mPassword1);
					setShakeAnimation(mPassword1);
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_password_no_match),
							Toast.LENGTH_SHORT).show();
				}
				view.setEnabled(true);
				break;
			}

			// 检查邮箱格式的正确性
			if (!email
					.matches("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")) {
				requestFocus(mEMail);
				setShakeAnimation(mEMail);
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.text_check_email_failed),
						Toast.LENGTH_SHORT).show();
				view.setEnabled(true);
				break;
			}

			// The request runs off this thread. The button stays disabled until the
			// REGISTER_USER_MSG reply arrives, and it is re-enabled at once only when offline.
			if (GeneralUtil.isNetworkConnected(getActivity())) {
				CnkiToken.UserManagerThread.registerUser(mHandler, REGISTER_USER_MSG,
						userName, passWord, email);
			} else {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.text_please_open_network_connnect)
								+ ","
								+ mContext.getResources().getString(
										R.string.text_retry_later),
						Toast.LENGTH_SHORT).show();
				view.setEnabled(true);
			}
		default:
			break;
		}
	}
	
	public void setOnListener(SignInViewListener listener){
		mListener = listener;
	}

	/**
	 * Watchers live only while their field is focused, so text changes made while a field is
	 * unfocused do not update mUserNameOk or mPasswordOk.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();

		if (hasFocus) {
			if (id == R.id.username) {
				mUserName.addTextChangedListener(mUserNameWatcher);
			} else if (id == R.id.password) {
				mPassword.addTextChangedListener(mPasswordWatcher);
			} else if (id == R.id.password1) {
				mPassword1.addTextChangedListener(mPassword1Watcher);
			}
		} else {
			if (id == R.id.username) {
				mUserName.removeTextChangedListener(mUserNameWatcher);
				// Skips the checks and toasts for a field that is not on screen, such as during
				// teardown.
				if (!v.isShown())
					return;

				userName = mUserName.getText().toString();
				// Recorded before the request so the reply can be matched against the name that
				// was actually sent.
				lastUserName = userName;
				if (!checkUserName(userName))
					return;

				if (GeneralUtil.isNetworkConnected(getActivity())) {
					CnkiToken.UserManagerThread.checkUserNameExist(mHandler,
							CHECK_USERNAME_MSG, lastUserName);
				} else {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_please_open_network_connnect)
									+ ","
									+ mContext.getResources().getString(
											R.string.text_retry_later),
							Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.password) {
				mPassword.removeTextChangedListener(mPasswordWatcher);
				if (!v.isShown())
					return;

				passWord = mPassword.getText().toString();

				// Only emptiness is checked here; whether the passwords match is tracked by the
				// watchers.
				if (passWord.isEmpty()) {
					setShakeAnimation(mPassword);
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_password_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (id == R.id.password1) {
				mPassword1.removeTextChangedListener(mPassword1Watcher);
				if (!v.isShown())
					return;
				// The confirm field is compared only if the watchers have not already confirmed a
				// match. A mismatch clears it after its watcher was removed, so mPasswordOk stays
				// false.
				if (!mPasswordOk) {
					String passWord1 = mPassword1.getText().toString();

					if (!passWord1.equals(passWord)) {
						mPassword1.setText("");
						setShakeAnimation(mPassword1);
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.text_password_no_match),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}
	}

	/**
	 * Slides 10 pixels along x and back over 500 ms. CycleInterpolator repeats that counts times,
	 * so 5 gives five swings of 100 ms each.
	 */
	public static Animation shakeAnimation(int counts) {
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(500);
		return translateAnimation;
	}

	public void setShakeAnimation(EditText editText) {
		editText.setAnimation(shakeAnimation(5));
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getPassWord() {
		return this.passWord;
	}

	/**
	 * The checks run in order: null or empty, characters outside letters, digits and _@., fewer
	 * than 6 characters, more than 64, then already known to be taken. Only the first failure is
	 * reported, with one toast plus a shake. For example, "ab" fails on length, while "ab cd"
	 * fails on its characters first.
	 */
	public Boolean checkUserName(String userName) {
		Boolean isError = false;
		if (userName != null) {
			if (!userName.isEmpty()) {
				if (!userName.matches("[0-9a-zA-Z_@.]+")) {
					isError = true;
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_username_check_error1),
							Toast.LENGTH_LONG).show();
				} else if (userName.length() < 6) { // 小于6个字符的用户名
					isError = true;
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_username_check_error2),
							Toast.LENGTH_SHORT).show();
				} else if (userName.length() > 64) { // 大于64个字符的用户名
					isError = true;
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_username_check_error3),
							Toast.LENGTH_SHORT).show();
				} else if (existedNames.contains(userName)) { // 已经存在的用户名
					isError = true;
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.text_username_exist),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				isError = true;
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.text_username_empty),
						Toast.LENGTH_LONG).show();
			}
		} else {
			isError = true;
			Toast.makeText(
					mContext,
					mContext.getResources().getString(
							R.string.text_username_empty), Toast.LENGTH_LONG)
					.show();
		}

		if (isError) {
			setShakeAnimation(mUserName);
			return false;
		} else {
			return true;
		}
	}

	TextWatcher mUserNameWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Any edit cancels the server's confirmation and removes the icon. The name is checked
			// again only on the next focus loss.
			mUserNameOk = false;
			Drawable[] draw = mUserName.getCompoundDrawables();
			if (draw[2]!=null)
				mUserName.setCompoundDrawables(null, null, null, null);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	TextWatcher mPasswordWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Both password watchers compare the two fields and put the icon on the confirm field.
			// Equal non-empty text such as "abc"/"abc" sets mPasswordOk, while ""/"" does not.
			Drawable[] draw = mPassword1.getCompoundDrawables();
			if (s.toString().equals(mPassword1.getText().toString())
					&& s.toString().length() > 0) {
				mPasswordOk = true;
				if (draw[2] == null)
				mPassword1.setCompoundDrawables(null, null, mRight, null);
			} else {
				mPasswordOk = false;
				if (draw[2]!=null)
					mPassword1.setCompoundDrawables(null, null, null, null);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	TextWatcher mPassword1Watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			Drawable[] draw = mPassword1.getCompoundDrawables();
			if (s.toString().equals(mPassword.getText().toString()) && s.toString().length() > 0) {				
				mPasswordOk = true;
				if (draw[2] == null)
					mPassword1.setCompoundDrawables(null, null, mRight, null);
			} else {
				mPasswordOk = false;
				if (draw[2]!=null)
					mPassword1.setCompoundDrawables(null, null, null, null);
			}			
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	public interface SignInViewListener {
		public abstract void signIn();
	}

	/**
	 * Acts only on a view that is shown. It also requests focus from touch so the field gets focus
	 * in touch mode.
	 */
	public void requestFocus(View view) {
		if (view != null && view.isShown()) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			view.requestFocusFromTouch();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The static handler is cleared only when it is this fragment's own, so the handler of a
		// newer instance is left in place.
		existedNames.clear();
		canUsedNames.clear();
		if (msHandler == mHandler) {
			msHandler = null;
		}
	}
}
