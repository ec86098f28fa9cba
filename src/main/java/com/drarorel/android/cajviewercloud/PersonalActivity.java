/*
 * Runs the personal-account screen: logging a user account in and out, showing user info and the
 * head image, sync settings, subscription entry points and a list of organisation accounts. Each
 * change of screen goes through the static mViewStatusId. Click handlers and messages set it,
 * refreshView() turns it into view visibility, and backToLast() maps each state to the one it
 * returns to. Login is asynchronous: a token request is started with mHandler and LOGIN_ID, and
 * login() reads the result from the reply's arg1. That result is then forwarded to any handler
 * registered through StartLogin. Other classes reach this screen through static methods that post
 * to msHandler, so onCreate must have run first.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.customwidget.SingInFragment;
import com.drarorel.android.data.OrgAccount;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.MessageHolder;
import com.drarorel.android.view.GeneralPopupMenuListAdapter;
import com.drarorel.android.view.PopupJar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account and view state live in static fields shared by every instance, while widgets, popups and
 * dialogs belong to the instance that onCreate set up.
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes handled by mHandler; they are public so other classes can post them through
	 * msHandler. They reuse small numbers that the view states below also use, but the two sets
	 * are never compared with each other.
	 */
	public static final int LOGIN_ID = 0;
	public static final int REFRESH = 1;
	public static final int KEY_BACK = 2;
	public static final int RESET_VIEW = 3;
	public static final int TEST_ORG_LOGIN = 4;
	public static final int START_LOGIN = 5;
	public static final int VIEW_PERSONAL_LAST_VIEW = 6;

	/**
	 * View states stored in mViewStatusId: NO_LOGIN and LOGINING describe the login form, and the
	 * values from 10 up select the page shown after or around login.
	 */
	private static final int NO_LOGIN = 0;
	private static final int LOGINING = 1;

	private static final int LOGIN_SUCCESS = 10;
	private static final int JOURNAL_SUBSCRIBE_MANAGER = 11;
	private static final int SEARCH_SUBSCRIBE_MANAGER = 12;
	private static final int SETUP = 13;
	private static final int SIGN_IN = 14;
	private static final int LOGIN_FAILED = 15;
	/**
	 * Equals LOGIN_SUCCESS + 6 (10 + 6 = 16), the value that onClick, refreshView and backToLast
	 * use for the organisation-account page.
	 */
	private static final int ORG_ACCOUNT = 16;

	/**
	 * Sent back by doAutoSyncAll when a manual sync ends, so the wait dialog can be closed.
	 */
	private static final int MANUAL_SYNC_RESULT = 17;

	private static final String TAG = "PersonalActivity";

	/**
	 * Created lazily by GetMyCnkiAccount and then kept, so a re-created activity reuses the same
	 * account object and its login status.
	 */
	private static MyCnkiAccount msAccount = null;
	/**
	 * Static, so it survives re-creation of the activity; refreshView() reads it to decide which
	 * panels are visible.
	 */
	private static int mViewStatusId = NO_LOGIN;
	/**
	 * Set by StartLogin. Each time a login result is handled, it is re-sent to this handler as
	 * message loginBackMsg with the result in arg1; nothing in this class clears it afterwards.
	 */
	private static Handler loginHandler = null;
	private static int loginBackMsg = 0;

	/**
	 * The view state saved when the setup page opens, restored by BackToPersonalLastView.
	 */
	private static int msLastViewid;

	public static Handler msHandler; // NOTE: 这个Handler可以用于其它类向本类中发送消息。

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the login result (0 failure, 2 success as handled in login()); the
			// screen is updated before the caller registered through StartLogin is told.
			case LOGIN_ID:
				login(msg.arg1);
				if (loginHandler != null) {
					loginHandler.sendMessage(loginHandler.obtainMessage(
							loginBackMsg, msg.arg1, 0));
				}
				break;

			case REFRESH:
				refreshView();
				break;

			case KEY_BACK:
				backToLast();
				break;

			case RESET_VIEW:
				reSetupBtnWidth();
				// The new Configuration travels in msg.obj, as ResetView packs it.
				reSetupTopImage((Configuration) msg.obj);
				reSetupLoginViews((Configuration) msg.obj);
				break;

			case TEST_ORG_LOGIN:
				// arg1 of 1 means the organisation login test passed; the test button disabled by
				// testOrgLogin is enabled again whatever the outcome.
				findViewById(R.id.org_account_test).setEnabled(true);
				new AlertDialog.Builder(PersonalActivity.this)
						.setTitle(R.string.text_prompt)
						.setMessage(
								(msg.arg1 == 1) ? R.string.text_login_success
										: R.string.text_login_failed)
						.setIcon(R.drawable.reader)
						.setPositiveButton(R.string.text_ok, null).create()
						.show();
				break;

			case START_LOGIN:
				startLogin();
				break;

			case VIEW_PERSONAL_LAST_VIEW:
				// Only top-level states bring back the navigation bar; a restored subpage keeps it
				// hidden.
				if ((mViewStatusId == LOGIN_SUCCESS)
						|| (mViewStatusId == LOGIN_FAILED)
						|| mViewStatusId == NO_LOGIN) {
					MainActivity.ShowNaviBar(View.VISIBLE);
				}
				break;

			case MANUAL_SYNC_RESULT:
				MainActivity.DismissWaitDialog();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * True while an automatic login for a stored account is still running, so callers can wait for
	 * its result; a manual login running while auto-login is off gives false.
	 */
	public boolean waitLogin() {
		MyCnkiAccount account = GetMyCnkiAccount();
		if (account.hasUserInfo() && account.isAutoLogin()
				&& (mViewStatusId == LOGINING)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs msHandler, which onCreate assigns. The handler and message given here receive every
	 * later login result, with the result in arg1.
	 */
	public static void StartLogin(Handler handler, int backmsg) {
		loginHandler = handler;
		loginBackMsg = backmsg;
		msHandler.sendEmptyMessage(START_LOGIN);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_personal);
		// Publishing the instance handler lets the static entry points post to this activity.
		msHandler = mHandler;
		MyCnkiAccount account = GetMyCnkiAccount();

		SyncUtility sync = MainActivity.GetSyncUtility();
		// The sync utility gets the book tree and manager here, before the delayed auto-login
		// below can start a sync.
		sync.setBookInfo(UserData.getBookClassRoot(),
				MyFavorites.GetBooksManager());

		// A stored auto-login account starts logging in 5000 ms later rather than at once;
		// START_LOGIN then runs startLogin().
		if (account.hasUserInfo() && account.isAutoLogin()) {
			msHandler.sendMessageDelayed(msHandler.obtainMessage(START_LOGIN),
					5000);
		}

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.user_logout).setOnClickListener(this);

		refreshView();

		reSetupTopImage(MainActivity.GetScreenInfomation().getConfiguration());
		reSetupLoginViews(null);
		// Each of the four feature buttons gets a quarter of the screen width, e.g. 1080 px gives
		// 270 px; reSetupBtnWidth repeats this after rotation.
		int screenwidth = MainActivity.GetScreenInfomation().getWidth();
		screenwidth = screenwidth / 4;

		Button btn = (Button) findViewById(R.id.journal_subscribe);
		int iconSize = getResources().getDimensionPixelSize(
				R.dimen.button_size_big);
		Drawable[] drawables = btn.getCompoundDrawables();
		// Index 1 of getCompoundDrawables is the top drawable, which the layout must supply or
		// this line throws. It is sized to a square of button_size_big, and setCompoundDrawables
		// is needed so the new bounds are used.
		drawables[1].setBounds(0, 0, iconSize, iconSize);
		btn.setCompoundDrawables(drawables[0], drawables[1], drawables[2],
				drawables[3]);
		btn.setOnClickListener(this);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btn
				.getLayoutParams();
		param.width = screenwidth;

		btn = (Button) findViewById(R.id.search_subscribe);
		drawables = btn.getCompoundDrawables();
		drawables[1].setBounds(0, 0, iconSize, iconSize);
		btn.setCompoundDrawables(drawables[0], drawables[1], drawables[2],
				drawables[3]);
		btn.setOnClickListener(this);
		btn.getLayoutParams().width = screenwidth;

		btn = (Button) findViewById(R.id.auto_sync);
		drawables = btn.getCompoundDrawables();
		drawables[1].setBounds(0, 0, iconSize, iconSize);
		btn.setCompoundDrawables(drawables[0], drawables[1], drawables[2],
				drawables[3]);
		btn.setOnClickListener(this);
		btn.getLayoutParams().width = screenwidth;

		btn = (Button) findViewById(R.id.contribute_relative);
		drawables = btn.getCompoundDrawables();
		drawables[1].setBounds(0, 0, iconSize, iconSize);
		btn.setCompoundDrawables(drawables[0], drawables[1], drawables[2],
				drawables[3]);
		btn.setOnClickListener(this);
		btn.getLayoutParams().width = screenwidth;

		findViewById(R.id.btn_back).setOnClickListener(this);

		findViewById(R.id.login_sync).setOnClickListener(this);
		findViewById(R.id.sync_option).setOnClickListener(this);
		findViewById(R.id.sync_manual).setOnClickListener(this);
		findViewById(R.id.btn_setup).setOnClickListener(this);
		findViewById(R.id.login_retry).setOnClickListener(this);
		findViewById(R.id.logout_and_remove).setOnClickListener(this);
		findViewById(R.id.pwd_modify).setOnClickListener(this);
		findViewById(R.id.btn_sign_in).setOnClickListener(this);
		findViewById(R.id.user_head_image).setOnClickListener(this);

		ToggleButton check = (ToggleButton) findViewById(R.id.use_org_account);
		// The toggle and the org widgets are set from the stored flag before the listener is
		// attached, so this setup does not trigger it.
		check.setChecked(UserData.mUseOrgAccount);
		setOrgUIEnable(UserData.mUseOrgAccount);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserData.mUseOrgAccount = isChecked;
				// The whole list is rebuilt because each row's enabled state is fixed when the row
				// is inflated.
				setOrgUIEnable(isChecked);
				setupOrgAccountList(UserData.mUseOrgAccount);
			}
		});

		setupOrgAccountList(UserData.mUseOrgAccount);

		findViewById(R.id.org_account_add).setOnClickListener(this);
		findViewById(R.id.org_account_test).setOnClickListener(this);
	}

	/**
	 * Clears and rebuilds the rows from UserData.mOrgAccountList on each call. Each row carries
	 * its list index as its tag, which the click and long-click listeners read back.
	 * UserData.mCurrentOrgAccount holds the selected index, and the radio listeners keep exactly
	 * one button of the rows in step with it.
	 */
	private void setupOrgAccountList(boolean enabled) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.org_account_list1);
		layout.removeAllViews();
		for (int i = 0; i < UserData.mOrgAccountList.size(); i++) {
			OrgAccount account = UserData.mOrgAccountList.get(i);
			View convertView = LayoutInflater.from(this).inflate(
					R.layout.org_list_row, null);

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(account.getTitle());
			RadioButton rb = (RadioButton) convertView
					.findViewById(R.id.radioButton1);
			rb.setChecked(i == UserData.mCurrentOrgAccount);

			convertView.setBackgroundResource(R.drawable.button_arrow1);
			convertView.setClickable(true);
			convertView.setTag(i);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking a row only checks that row's radio button, found by its offset tag;
					// the button's own listener then moves the selection.
					Integer tag = (Integer) v.getTag();
					if (tag != UserData.mCurrentOrgAccount) {
						LinearLayout layout = (LinearLayout) findViewById(R.id.org_account_list1);
						RadioButton rb = (RadioButton) layout.findViewWithTag(tag + 1000);
						if (rb != null) {
							rb.setChecked(true);
						}
					}
				}
			});

			// Radio buttons are tagged with the row index offset by 1000
			rb.setTag(i + 1000);
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Unchecks the previously selected button and stores this button's tag minus
					// 1000 as current, e.g. tag 1003 makes account 3 current. It returns early
					// when the previous button is this one.
					if (isChecked) {
						LinearLayout layout = (LinearLayout) findViewById(R.id.org_account_list1);
						RadioButton rb = (RadioButton) layout
								.findViewWithTag(UserData.mCurrentOrgAccount + 1000);
						if (rb != null) {
							if (rb.getTag() == buttonView.getTag()) {
								return;
							}
							rb.setChecked(false);
						}
						Integer tag = (Integer) buttonView.getTag();
						UserData.mCurrentOrgAccount = tag - 1000;
					}
				}
			});

			rb.setEnabled(enabled);

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Integer tag = (Integer) v.getTag();
					// Row 0 cannot be edited or deleted; returning false leaves the long press
					// unhandled. Index 0 is also what testOrgLogin treats as having no
					// organisation account.
					if (tag == 0) {
						return false;
					}

					// The long-pressed account is remembered for menuItemSelected, which runs only
					// after a popup item is chosen.
					curEditAccount = UserData.mOrgAccountList.get(tag);
					showOrgAccountMenu(v);
					return true;
				}
			});

			convertView.setEnabled(enabled);

			layout.addView(convertView);
		}
	}

	/**
	 * Builds the Delete and Edit items, pairing each label with the id that menuItemSelected
	 * switches on.
	 */
	private void showOrgAccountMenu(View v) {
		Resources res = getResources();
		List<Pair<String, Object>> listSetupData = new ArrayList<Pair<String, Object>>();
		listSetupData.add(new Pair<String, Object>(res
				.getString(R.string.text_delete), R.id.delete));
		listSetupData.add(new Pair<String, Object>(res
				.getString(R.string.text_edit), R.id.edit));

		showCustomPopupMenu(v, listSetupData);
	}

	/**
	 * Inflates a popup listing the given labels at org_account_popupwindow_width and shows it over
	 * the anchor. The popup is kept in mGeneralPopupWindow so the item listener can dismiss it.
	 */
	private void showCustomPopupMenu(View v, List<Pair<String, Object>> listSetupData) {
		PopupJar popupMenu = new PopupJar(this);
		BaseAdapter adapter;

		adapter = new GeneralPopupMenuListAdapter(this, listSetupData);

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.general_popup_menu_view, null);
		LinearLayout listLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.general_popup_menu_listview, null);

		LinearLayout contentLayout = (LinearLayout) contentView
				.findViewById(R.id.popup_in_view);

		ListView listView = (ListView) listLayout.findViewById(R.id.listView1);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(generalPopupWindow_item_click_listener);
		LinearLayout.LayoutParams popupParams = new LinearLayout.LayoutParams(
				this.getResources().getDimensionPixelSize(
						R.dimen.org_account_popupwindow_width),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.addView(listLayout, popupParams);

		popupMenu.setRootView(contentView);

		int[] location = new int[2];
		v.getLocationInWindow(location);

		// Centres the popup horizontally on the anchor, e.g. an anchor at x=100 that is 500 px
		// wide with a 200 px popup gives 100 + (500 - 200) / 2 = 250. The height is WRAP_CONTENT,
		// which is -2, so yPos is the anchor top plus (height + 2) / 2.
		int xPos = location[0] + (v.getWidth() - popupParams.width) / 2;
		int yPos = location[1] + (v.getHeight() - popupParams.height) / 2;

		popupMenu.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupMenu.showAsPopupMenu(v, xPos, yPos);
		mGeneralPopupWindow = popupMenu;
	}

	private PopupJar mGeneralPopupWindow;

	/**
	 * Account chosen by a long press; the edit and delete menu actions read it later.
	 */
	private OrgAccount curEditAccount;
	/**
	 * Account being changed by the add/edit dialog, or null when that dialog adds a new one.
	 */
	OrgAccount editAccount;
	/**
	 * Content view of the add/edit dialog, read by its button listeners.
	 */
	View account_view;

	public AdapterView.OnItemClickListener generalPopupWindow_item_click_listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mGeneralPopupWindow.dismiss();// 关闭PopupWindow
			// The adapter's item id is cast to int and used as the menu id, so the adapter must
			// return the resource id paired with each label.
			menuItemSelected((int) ((Adapter) parent.getAdapter()).getItemId(position));// 触发菜单选择事件
		}
	};

	/**
	 * Returns true whatever the id; ids other than edit and delete do nothing.
	 */
	public boolean menuItemSelected(int id) {
		switch (id) {
		case R.id.edit: {
			addOrEditOrgAccount(curEditAccount);
			break;
		}

		case R.id.delete: {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.text_delete_cur_account)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The current index is shifted so it keeps pointing at the
									// same account: with current 3, deleting index 1 makes current
									// 2. Deleting the current account falls back to 0.
									int id = UserData.mOrgAccountList.indexOf(curEditAccount);
									if (id == UserData.mCurrentOrgAccount) {
										UserData.mCurrentOrgAccount = 0;
									} else if (id >= 0 && id < UserData.mCurrentOrgAccount) {
										UserData.mCurrentOrgAccount--;
									}
									UserData.mOrgAccountList.remove(id);
									setupOrgAccountList(true);
								}
							}).setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
			break;
		}
		}

		return true;
	}

	/**
	 * Enables or disables the list container and its two buttons; rows are enabled one by one in
	 * setupOrgAccountList.
	 */
	private void setOrgUIEnable(boolean enable) {
		findViewById(R.id.org_account_list1).setEnabled(enable);
		findViewById(R.id.org_account_add).setEnabled(enable);
		findViewById(R.id.org_account_test).setEnabled(enable);
	}

	/**
	 * Subscription and book data are saved and the login statuses cleared before UserData and the
	 * account are reset. UserData and the book manager are then re-initialised from the exited
	 * account, and the document path is pointed at the resulting directory. Clearing the password
	 * and setting NO_LOGIN before refreshView brings back the login form, and HomeActivity is told
	 * to leave its subscription view.
	 */
	private void logout() {
		MainActivity.GetSyncUtility().logout();
		msAccount.saveSubscribeData();
		msAccount.setStatus(0);
		msAccount.setLoginSaveStatus(0);
		MyFavorites.GetBooksManager().saveBookList();
		UserData.logout();
		msAccount.exit();
		UserData.initial(msAccount);
		MyFavorites.GetBooksManager().initial(msAccount);
		MyFavorites.GetCnkiArticlesDownloadManager().clearDownloadList();
		MyFavorites.InitView();
		ReaderExLib.SetSysMetrics("DocumentPath", UserData.getDocumentsDir());
		MoreOrderActivity.KeyBackAll();

		EditText edit = (EditText) this.findViewById(R.id.user_pwd_text);
		edit.setText("");

		mViewStatusId = NO_LOGIN;
		refreshView();

		HomeActivity.msHandler.sendEmptyMessage(HomeActivity.LEAVE_MY_SUBSCRIBE);
	}

	private static final String USER_TOKEN = "usertoken";
	private static final String ORG_NAME = "orgname";
	private static final String ORG_PWD = "orgpwd";

	/**
	 * Sends the user token and the current organisation account's credentials as JSON through the
	 * sync utility; the reply comes back as TEST_ORG_LOGIN. Index 0 sends an empty name and
	 * password. The test button stays disabled until that reply.
	 */
	private void testOrgLogin() {
		findViewById(R.id.org_account_test).setEnabled(false);
		SyncUtility sync = MainActivity.GetSyncUtility();
		JSONObject json = new JSONObject();
		try {
			json.put(USER_TOKEN, sync.getToken());
			if (UserData.mCurrentOrgAccount == 0) {
				json.put(ORG_NAME, "");
				json.put(ORG_PWD, "");
			} else {
				json.put(ORG_NAME, UserData.getCurrentOrgAccountName());
				json.put(ORG_PWD, UserData.getCurrentOrgAccountPassword());
			}
			Log.d(TAG, "testOrgLogin");
			sync.doTestOrgLogin(json.toString(), msHandler, TEST_ORG_LOGIN);
		} catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * One dialog serves both adding (account null) and editing, and only editing pre-fills the
	 * fields. OK requires a non-empty title and name but allows an empty password. It then updates
	 * editAccount in place or appends a new OrgAccount, and rebuilds the list.
	 */
	private void addOrEditOrgAccount(OrgAccount account) {
		account_view = LayoutInflater.from(this).inflate(
				R.layout.org_account_add_dialog_view, null);
		if (account != null) {

			editAccount = account;
			TextView title = (TextView) account_view.findViewById(R.id.title);
			title.setText(editAccount.getTitle());

			TextView name = (TextView) account_view
					.findViewById(R.id.name);
			name.setText(editAccount.getName());

			TextView password = (TextView) account_view
					.findViewById(R.id.password);
			password.setText(editAccount.getPassword());
		} else {
			editAccount = null;
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.reader)
				.setTitle(R.string.text_org_account_add)
				.setNegativeButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {// 确认

								TextView title = (TextView) account_view
										.findViewById(R.id.title);
								TextView name = (TextView) account_view
										.findViewById(R.id.name);
								boolean canClose = true;
								if (title.getText().length() == 0) {
									canClose = false;
									Toast.makeText(
											getApplicationContext(),
											R.string.text_name_cannot_empty,
											Toast.LENGTH_LONG).show();
								}
								if (name.getText().length() == 0) {
									canClose = false;
									Toast.makeText(
											getApplicationContext(),
											R.string.text_account_cannot_empty,
											Toast.LENGTH_LONG).show();
								}
								TextView password = (TextView) account_view
										.findViewById(R.id.password);

								// Keep the dialog open when input is invalid
								try {
									// Dialog is the superclass of AlertDialog; setting its private
									// mShowing flag to false makes the dismissal that follows the
									// button click do nothing.
									Field field = dialog.getClass().getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, canClose);
								} catch (Exception e) {
								}

								if (canClose) {
									if (editAccount != null) {
										editAccount.setTitle(title.getText()
												.toString());
										editAccount.setName(name.getText()
												.toString());
										editAccount.setPassword(password
												.getText().toString());
									} else {
										UserData.mOrgAccountList
												.add(new OrgAccount(
														title.getText()
																.toString(),
														name.getText()
																.toString(),
														password.getText()
																.toString()));
									}

									setupOrgAccountList(true);
								}
							}
						})
				.setNeutralButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {// 关闭alertDialog

								try {
									// Sets mShowing back to true so Cancel closes the dialog even
									// after an invalid OK left the flag false.
									Field field = dialog.getClass().getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception e) {
								}

							}
						}).setView(account_view).create();
		dialog.show();
	}

	/**
	 * Set only by a manual login click, so a failure dialog appears for that attempt but not for
	 * automatic logins.
	 */
	private boolean mDoShowDialog = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			backToLast();
			break;

		case R.id.btn_setup:
			// The current state is saved so that BackToPersonalLastView can restore it when setup
			// closes.
			msLastViewid = mViewStatusId;
			mViewStatusId = SETUP;
			MainActivity.ShowNaviBar(View.GONE);
			MainActivity.ViewSwitch(7);
			break;

		case R.id.btn_login:
			EditText edit = (EditText) this.findViewById(R.id.user_name_text);
			String userName = edit.getEditableText().toString();
			edit = (EditText) this.findViewById(R.id.user_pwd_text);
			String userPwd = edit.getEditableText().toString();
			// Only the user name is required; an empty password is passed on as it is.
			if (userName.isEmpty()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.text_prompt)
						.setMessage(R.string.text_username_cannot_empty)
						.setIcon(R.drawable.reader)
						.setPositiveButton(R.string.text_ok, null).create()
						.show();
			} else {
				msAccount.setUserName(userName);
				msAccount.setUserPwd(userPwd);
				// The result returns through mHandler as LOGIN_ID; the inputs and the button stay
				// disabled until login() enables them again.
				MainActivity.GetCnkiToken().startGetUserTokenCloud(msAccount, MainActivity.GetSyncUtility(), mHandler, LOGIN_ID);
				v.setEnabled(false);
				findViewById(R.id.user_name_text).setEnabled(false);
				(edit).setEnabled(false);
				((Button) v).setText(getResources().getString(
						R.string.text_logining));
				mViewStatusId = LOGINING;
				mDoShowDialog = true;
				refreshView();
			}
			break;

		case R.id.btn_sign_in:
			MainActivity.ShowNaviBar(View.GONE);
			signIn();
			break;

		case R.id.user_head_image:
			selectImage();
			break;

		case R.id.user_logout:
			logout();
			break;

		case R.id.login_retry:
			// Retry fetches an app token before the user token. login() then refreshes the view,
			// which either hides the button or enables it again.
			findViewById(R.id.login_retry).setEnabled(false);
			MainActivity.GetCnkiToken().startGetAppToken();
			MainActivity.GetCnkiToken().startGetUserTokenCloud(msAccount, MainActivity.GetSyncUtility(), mHandler, LOGIN_ID);
			break;

		case R.id.journal_subscribe:
			mViewStatusId = JOURNAL_SUBSCRIBE_MANAGER;
			gotoJournalSubscribe();
			MainActivity.ShowNaviBar(View.GONE);
			break;

		case R.id.search_subscribe:
			mViewStatusId = SEARCH_SUBSCRIBE_MANAGER;
			gotoSearchSubscribe();
			MainActivity.ShowNaviBar(View.GONE);
			break;

		case R.id.auto_sync:
			mViewStatusId = SYNC_SETUP;
			refreshView();
			MainActivity.ShowNaviBar(View.GONE);
			break;
			
		case R.id.contribute_relative:
			MainActivity.ShowNaviBar(View.GONE);
			// LOGIN_SUCCESS + 6 is the organisation-account page state.
			mViewStatusId = LOGIN_SUCCESS + 6;
			refreshView();
			break;

		case R.id.pwd_modify:
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The page is opened with the SELECT_PICTURE request code, so an OK result from it
				// reloads the head image in onActivityResult. A missing browser is reported with a
				// toast.
				intent.setData(Uri.parse("http://account.example"));
				startActivityForResult(intent, SELECT_PICTURE);
			} catch (Exception ex) {
				Log.e("Exception", ex.toString());
				Toast.makeText(
						this.getApplicationContext(),
						this.getResources().getString(
								R.string.text_browser_not_installed),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.logout_and_remove:
			new AlertDialog.Builder(this)
					.setTitle(R.string.text_prompt)
					.setMessage(R.string.text_logout_and_remove_prompt)
					.setIcon(R.drawable.reader)
					.setPositiveButton(R.string.text_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The account folder's and its config folder's paths are read
									// before logout() while the account is still the logged-in one,
									// and both are deleted only afterwards.
									String path = msAccount.getUserDir();
									String config = UserData.getUserConfigDir(msAccount.getUserName());
									logout();
									FileInformation
											.RecursionDeleteFile(new File(path));
									FileInformation
											.RecursionDeleteFile(new File(config));
								}

							})
					.setNegativeButton(R.string.cancel, null).create().show();

			break;

		case R.id.login_sync:
		case R.id.sync_option:
			ToggleButton check = (ToggleButton) findViewById(R.id.sync_option);
			SyncUtility sync = MainActivity.GetSyncUtility();
			// The stored status is flipped and then copied onto the toggle, so tapping either
			// login_sync or the toggle itself leaves the toggle matching the stored value.
			boolean auto = !sync.getAutoSyncStatus();
			sync.setAutoSyncStatus(auto);
			check.setChecked(auto);
			break;

		case R.id.sync_manual:
			// The wait dialog is closed when MANUAL_SYNC_RESULT comes back on msHandler.
			MainActivity.ShowWaitDialogWithPrompt(R.string.text_syncing);
			MainActivity.GetSyncUtility().doAutoSyncAll(msHandler,
					MANUAL_SYNC_RESULT);
			break;
			
		case R.id.org_account_add:
			addOrEditOrgAccount(null);
			break;

		case R.id.org_account_test:
			testOrgLogin();
			break;

		default:
			break;
		}
	}
	
	/**
	 * SYNC_SETUP is a view state, while TAKE_PHOTO and SELECT_PICTURE are activity request codes;
	 * their equal values belong to different sets.
	 */
	private static final int SYNC_SETUP = 2;
	private static final int TAKE_PHOTO = 2;
	private static final int SELECT_PICTURE = 1;

	/**
	 * Item 0 asks a camera app, and item 1 a picker with square crop extras, to write head.jpg in
	 * the user's directory; any other item closes the list. onActivityResult reloads the image
	 * from that file.
	 */
	private void selectImage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.text_setup_head_image));
		builder.setItems(R.array.select_image_options,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent takePictureIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							takePictureIntent
									.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(
													msAccount.getUserDir(),
													"head.jpg")));
							startActivityForResult(takePictureIntent,
									TAKE_PHOTO);
						} else if (item == 1) {
							Intent choosePictureIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							choosePictureIntent.setType("image/*");

							choosePictureIntent.putExtra("crop", "true");
							// aspectX , aspectY :
							// 宽高的比例
							choosePictureIntent.putExtra("aspectX", 1);
							choosePictureIntent.putExtra("aspectY", 1);

							choosePictureIntent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
											msAccount.getUserDir(),
											"head.jpg")));
							choosePictureIntent.putExtra("outputFormat",
									"JPEG");

							startActivityForResult(
									Intent.createChooser(
											choosePictureIntent,
											getResources()
													.getString(
															R.string.text_select_picture)),
									SELECT_PICTURE);
						} else {
							dialog.dismiss();
						}
					}
				});
		builder.show();
	}

	/**
	 * Reads head.jpg from the user's directory on each call and falls back to the default head
	 * drawable when the file does not exist.
	 */
	private void setUserHeadImage() {
		ImageView headImage = (ImageView) findViewById(R.id.user_head_image);
		File f = new File(msAccount.getUserDir(), "head.jpg");
		if (f.exists()) {
			headImage.setImageDrawable(Drawable.createFromPath(f
					.getAbsolutePath()));
		} else {
			headImage.setImageResource(R.drawable.head);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 标识请求
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == SELECT_PICTURE) {
			setUserHeadImage();
		} else if (requestCode == TAKE_PHOTO) {
			setUserHeadImage();
		}
	}

	private SingInFragment mSignInfragment = null;

	/**
	 * Creates the sign-in fragment once and adds it over totalview, or shows its existing view
	 * again, then switches the state to SIGN_IN. When the fragment reports a sign-in, the listener
	 * restores the normal view and fills the login fields. It clicks the login button so the usual
	 * validation and login path runs, then removes the fragment and clears the field so the next
	 * call makes a new one.
	 */
	private void signIn() {
		if (mSignInfragment == null) {
			mSignInfragment = new SingInFragment();
			SingInFragment.SignInViewListener listener = new SingInFragment.SignInViewListener() {
				@Override
				public void signIn() {
					// Runs while the state is still SIGN_IN, so the login form is visible again
					// before the fields are filled.
					backToLast();
					MyCnkiAccount account = GetMyCnkiAccount();
					account.setUserName(mSignInfragment.getUserName());
					account.setUserPwd(mSignInfragment.getPassWord());
					EditText edit = (EditText) PersonalActivity.this
							.findViewById(R.id.user_name_text);
					edit.setText(account.getUserName());
					edit = (EditText) PersonalActivity.this
							.findViewById(R.id.user_pwd_text);
					edit.setText(account.getUserPwd());
					PersonalActivity.this.findViewById(R.id.btn_login)
							.performClick();
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.remove(mSignInfragment);
					fragmentTransaction.commitAllowingStateLoss();
					mSignInfragment = null;
				}
			};
			mSignInfragment.setOnListener(listener);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.totalview, mSignInfragment);
			// commitAllowingStateLoss lets the transaction go through even after the activity's
			// state has been saved.
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			mSignInfragment.getView().setVisibility(View.VISIBLE);
		}
		gotoSignInView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here in every case; backToLast decides whether to close a subpage or
		// finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "KEYCODE_BACK");
			backToLast();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only button widths and images are redone here; RESET_VIEW also resizes the login panel.
		Log.d(TAG, "onConfigurationChanged " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		reSetupBtnWidth();
		reSetupTopImage(newConfig);
	}

	private void reSetupTopImage(Configuration newConfig) {
		// Portrait picks one pair of background and no-login images, and every other orientation
		// picks the other pair.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			ImageView img = (ImageView) findViewById(R.id.personal_background);
			img.setImageResource(R.drawable.personal_background_pad);
			img = (ImageView) findViewById(R.id.imageView1);
			img.setImageResource(R.drawable.personal_no_login);
		} else {

			ImageView img = (ImageView) findViewById(R.id.imageView1);
			img.setImageResource(R.drawable.personal_no_login_landscope);
			img = (ImageView) findViewById(R.id.personal_background);
			img.setImageResource(R.drawable.personal_background_pad_big);
		}
	}

	private void reSetupLoginViews(Configuration newConfig) {
		// Caps the login panel at 480 dp on screens wider than 500 dp and otherwise leaves a 20 dp
		// margin, e.g. 360 dp gives 340 dp.
		int screenWidthDp = MainActivity.GetScreenInfomation().getWidthDP();
		View v = findViewById(R.id.personal_login1);
		if (screenWidthDp > 500) {
			v.getLayoutParams().width = MainActivity.GetScreenInfomation()
					.dpToPx(480);
		} else {
			v.getLayoutParams().width = MainActivity.GetScreenInfomation()
					.dpToPx(screenWidthDp - 20);
		}
	}

	private void reSetupBtnWidth() {
		int screenwidth = MainActivity.GetScreenInfomation().getWidth();
		screenwidth = screenwidth / 4;
		findViewById(R.id.journal_subscribe).getLayoutParams().width = screenwidth;
		findViewById(R.id.search_subscribe).getLayoutParams().width = screenwidth;
		findViewById(R.id.auto_sync).getLayoutParams().width = screenwidth;
		findViewById(R.id.contribute_relative).getLayoutParams().width = screenwidth;
	}

	private void gotoJournalSubscribe() {
		// View id 0 selects journal subscriptions; gotoSearchSubscribe passes 1 before the same
		// view switch.
		PersonalSubscribeActivity.SetViewId(0);
		MainActivity.ViewSwitch(5);
	}

	private void gotoSignInView() {
		// Hides the account panels and shows the back button so the sign-in fragment is what the
		// user sees; goneSignInView undoes each step.
		mViewStatusId = SIGN_IN;
		findViewById(R.id.user_note_view).setVisibility(View.GONE);
		findViewById(R.id.user_view).setVisibility(View.GONE);
		findViewById(R.id.logo_cnki).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
	}

	private void goneSignInView() {
		mViewStatusId = NO_LOGIN;
		findViewById(R.id.user_note_view).setVisibility(View.VISIBLE);
		findViewById(R.id.user_view).setVisibility(View.VISIBLE);
		findViewById(R.id.logo_cnki).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setVisibility(View.GONE);
		if (mSignInfragment != null) {
			mSignInfragment.getView().setVisibility(View.GONE);
		}
	}

	private void goneJournalSubscribe() {
		findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	private void gotoSearchSubscribe() {
		PersonalSubscribeActivity.SetViewId(1);
		MainActivity.ViewSwitch(5);
	}

	private void goneSearchSubscribe() {
		findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	/**
	 * Used for automatic login. It starts the sync thread, requests the user token with the stored
	 * credentials and shows them in the form while login runs. mDoShowDialog is not set, so a
	 * failure shows no dialog.
	 */
	private void startLogin() {
		Log.d(TAG, "startLogin");
		MyCnkiAccount account = GetMyCnkiAccount();
		MainActivity.GetSyncUtility().startSyncThread();
		MainActivity.GetCnkiToken().startGetUserTokenCloud(msAccount, MainActivity.GetSyncUtility(), mHandler, LOGIN_ID);
		Button btn = (Button) findViewById(R.id.btn_login);
		btn.setEnabled(false);
		btn.setText(getResources().getString(R.string.text_logining));
		mViewStatusId = LOGINING;
		EditText edit = (EditText) PersonalActivity.this
				.findViewById(R.id.user_name_text);
		edit.setText(account.getUserName());
		edit = (EditText) PersonalActivity.this
				.findViewById(R.id.user_pwd_text);
		edit.setText(account.getUserPwd());
	}

	/**
	 * A result of 0 is failure and 2 is success; any other value only re-enables the form. On
	 * failure an auto-login account still loads its local data and shows the failed state with a
	 * retry button, while other accounts get the login form back. Success loads the subscriptions,
	 * user data, books and org-account list, starts a sync if auto-sync is on and records today as
	 * the last login.
	 */
	private void login(int loginResult) {
		Button btn = (Button) findViewById(R.id.btn_login);
		btn.setEnabled(true);
		findViewById(R.id.user_name_text).setEnabled(true);
		findViewById(R.id.user_pwd_text).setEnabled(true);
		btn.setText(getResources().getString(R.string.text_login));

		switch (loginResult) {
		case 0: // login failed
			msAccount.setStatus(0);

			if (msAccount.isAutoLogin()) {
				mViewStatusId = LOGIN_FAILED;
				msAccount.getUserDir();
				setUserHeadImage();
				ReaderExLib.SetSysMetrics("DocumentPath",
						msAccount.getUserDocumentsDir());

				UserData.initial(msAccount);

				MyFavorites.GetBooksManager().initial(msAccount);
				MyFavorites.GetCnkiArticlesDownloadManager().clearDownloadList();
				MyFavorites.InitView();
			} else {
				mViewStatusId = NO_LOGIN;
			}
			if (mDoShowDialog) {
				String errorText = getResources().getString(
						R.string.text_login_failed)
						+ "(" + getLoginErrorMsg() + ")";
				mDoShowDialog = false;
				new AlertDialog.Builder(PersonalActivity.this)
						.setTitle(R.string.text_prompt)
						.setMessage(errorText).setIcon(R.drawable.reader)
						.setPositiveButton(R.string.text_ok, null).create()
						.show();
			}
			refreshView();
			break;

		case 2: // login succeeded
			msAccount.setStatus(2);

			msAccount.getUserDir();
			setUserHeadImage();

			msAccount.setLoginSaveStatus(1);
			msAccount.initialSubscribeData();
			PersonalSubscribeActivity.DataSync();
			ReaderExLib.SetSysMetrics("DocumentPath",
					msAccount.getUserDocumentsDir());

			UserData.initial(msAccount);
			((ToggleButton) findViewById(R.id.use_org_account)).setChecked(UserData.mUseOrgAccount);
			setupOrgAccountList(UserData.mUseOrgAccount);
			MyFavorites.GetBooksManager().initial(msAccount);
			MyFavorites.GetCnkiArticlesDownloadManager().clearDownloadList();
			MyFavorites.InitView();

			SyncUtility sync = MainActivity.GetSyncUtility();
			// The sync utility receives the subscription set before the sync below can run.
			sync.setSubscribe(msAccount.getSubscribeSet());
			if (sync.getAutoSyncStatus()) {
				sync.doAutoSyncAll(null, 0);
			}

			TextView text = (TextView) this.findViewById(R.id.user_info_last_time);
			text.setText(GeneralUtil.getTodayString());

			ToggleButton check = (ToggleButton) findViewById(R.id.sync_option);
			check.setChecked(sync.getAutoSyncStatus());

			// After this the flag is false in every case: either it is cleared here or it was
			// already false.
			if (!msAccount.isAutoLogin() || mDoShowDialog) {
				mDoShowDialog = false;
			}
			mViewStatusId = LOGIN_SUCCESS;
			refreshView();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the logged-in layout for both success and failure. With login false, the account
	 * actions are disabled, the retry button and error text appear, and the last-time field shows
	 * the failure text instead of a date.
	 */
	private void setLoginViewStatus(boolean login) {
		if (!login) {
			TextView text = (TextView) findViewById(R.id.user_info_last_time);
			text.setText(R.string.text_login_failed);
		}

		View view;

		view = findViewById(R.id.personal_login);
		view.setVisibility(View.GONE);

		findViewById(R.id.personal_user_info).setVisibility(View.VISIBLE);
		findViewById(R.id.login_info).setVisibility(View.VISIBLE);
		findViewById(R.id.subscribe_manager).setVisibility(View.VISIBLE);
		findViewById(R.id.edge).setVisibility(View.VISIBLE);

		view = findViewById(R.id.pwd_modify);
		view.setVisibility(View.VISIBLE);
		view.setEnabled(login);
		view = findViewById(R.id.logout_and_remove);
		view.setVisibility(View.VISIBLE);
		view.setEnabled(login);

		findViewById(R.id.journal_subscribe).setEnabled(login);
		findViewById(R.id.search_subscribe).setEnabled(login);
		findViewById(R.id.auto_sync).setEnabled(login);
		findViewById(R.id.contribute_relative).setEnabled(login);
		findViewById(R.id.logo_cnki).setVisibility(View.VISIBLE);

		findViewById(R.id.sync_setup).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.GONE);

		findViewById(R.id.org_account).setVisibility(View.GONE);

		view = findViewById(R.id.login_retry);
		view.setVisibility(login ? View.GONE : View.VISIBLE);
		view.setEnabled(!login);

		view = findViewById(R.id.login_error_msg);
		view.setVisibility(login ? View.GONE : View.VISIBLE);
		if (!login) {
			((TextView) view).setText(getLoginErrorMsg());
		}

		TextView text = (TextView) findViewById(R.id.user_info);
		text.setText(msAccount.getUserName());
	}

	/**
	 * Maps the sync utility's last error code to a string resource. When MessageHolder returns 0,
	 * meaning no mapping, the code itself is shown, e.g. 42 becomes "42".
	 */
	private String getLoginErrorMsg() {
		String msgcont = "";
		int errorcode = MainActivity.GetSyncUtility().getLoginErrorCode();
		int msgid = MessageHolder.getLoginErrorMsgId(errorcode);
		if (msgid != 0) {
			msgcont = getResources().getString(msgid);
		} else {
			msgcont = String.format("%d", errorcode);
		}
		return msgcont;
	}

	private void refreshView() {
		// LOGINING only disables sign-in, and SIGN_IN and SETUP change nothing here because other
		// code shows those views.
		switch (mViewStatusId) {
		case NO_LOGIN:
			findViewById(R.id.personal_user_info).setVisibility(View.GONE);
			findViewById(R.id.personal_login).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_sign_in).setEnabled(true);
			break;

		case LOGINING:
			findViewById(R.id.btn_sign_in).setEnabled(false);
			break;

		case LOGIN_SUCCESS:
			setLoginViewStatus(true);
			break;

		case LOGIN_FAILED:
			setLoginViewStatus(false);
			break;

		case JOURNAL_SUBSCRIBE_MANAGER:
			gotoJournalSubscribe();
			break;

		case SEARCH_SUBSCRIBE_MANAGER:
			gotoSearchSubscribe();
			break;

		case SIGN_IN:
			break;

		case SETUP: {
			break;
		}

		case SYNC_SETUP: {
			setViewsGone();
			findViewById(R.id.sync_setup).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			break;
		}
		
		// The organisation-account page (value 16).
		case LOGIN_SUCCESS + 6: {
			setViewsGone();
			findViewById(R.id.org_account).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Hides the shared account panels before a subpage such as sync setup or organisation accounts
	 * is shown; setLoginViewStatus makes them visible again.
	 */
	private void setViewsGone() {
		findViewById(R.id.login_info).setVisibility(View.GONE);
		findViewById(R.id.subscribe_manager).setVisibility(View.GONE);
		findViewById(R.id.edge).setVisibility(View.GONE);
		findViewById(R.id.pwd_modify).setVisibility(View.GONE);
		findViewById(R.id.logout_and_remove).setVisibility(View.GONE);
		findViewById(R.id.logo_cnki).setVisibility(View.GONE);
	}

	/**
	 * Returns from a subpage to LOGIN_SUCCESS, or from sign-in to the login form, and shows the
	 * navigation bar. Any other state finishes through MainActivity and returns false. When
	 * MainActivity reports IsNeedGoneNavibarMsg, nothing is done and true is returned.
	 */
	private boolean backToLast() {
		boolean handled = true;
		if (MainActivity.IsNeedGoneNavibarMsg()) {
			return true;
		}
		switch (mViewStatusId) {
		case JOURNAL_SUBSCRIBE_MANAGER:
			goneJournalSubscribe();
			mViewStatusId = LOGIN_SUCCESS;
			MainActivity.ShowNaviBar(View.VISIBLE);
			refreshView();
			break;

		case SEARCH_SUBSCRIBE_MANAGER:
			goneSearchSubscribe();
			mViewStatusId = LOGIN_SUCCESS;
			MainActivity.ShowNaviBar(View.VISIBLE);
			refreshView();
			break;

		case SIGN_IN:
			MainActivity.ShowNaviBar(View.VISIBLE);
			goneSignInView();
			break;
			
		case SYNC_SETUP: {
			mViewStatusId = LOGIN_SUCCESS;
			MainActivity.ShowNaviBar(View.VISIBLE);
			refreshView();
			break;
		}
		
		case LOGIN_SUCCESS + 6: {
			mViewStatusId = LOGIN_SUCCESS;
			MainActivity.ShowNaviBar(View.VISIBLE);
			refreshView();
			break;
		}

		default:
			MainActivity.Finish();
			handled = false;
			break;
		}
		return handled;
	}

	public static void KeyBack() {
		Log.d(TAG, "KeyBack");
		// Lets other classes run back handling on this activity's handler.
		msHandler.sendEmptyMessage(KEY_BACK);
	}

	/**
	 * Sets the state directly; unlike backToLast it does not call refreshView.
	 */
	public static void BackToPersonal() {
		MainActivity.ViewSwitch(4);
		mViewStatusId = LOGIN_SUCCESS;
		MainActivity.ShowNaviBar(View.VISIBLE);
	}

	/**
	 * Restores the state saved when setup opened, then posts VIEW_PERSONAL_LAST_VIEW so the
	 * handler decides whether to show the navigation bar.
	 */
	public static void BackToPersonalLastView() {
		MainActivity.ViewSwitch(4);
		mViewStatusId = msLastViewid;
		msHandler.sendEmptyMessage(VIEW_PERSONAL_LAST_VIEW);
	}

	public static boolean IsSubscribeView() {
		return (mViewStatusId == JOURNAL_SUBSCRIBE_MANAGER || (mViewStatusId == SEARCH_SUBSCRIBE_MANAGER));
	}

	public static boolean IsSetupView() {
		return (mViewStatusId == SETUP);
	}

	/**
	 * Creates and initialises the shared account on first use; later calls return the same object.
	 */
	public static MyCnkiAccount GetMyCnkiAccount() {
		if (msAccount == null) {
			msAccount = new MyCnkiAccount();
			msAccount.initialData();
		}
		return msAccount;
	}

	public static void ResetView(Configuration newConfig) {
		// The request is dropped when msHandler is still null, which is the case until onCreate
		// has run.
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = RESET_VIEW;
			msg.obj = newConfig;
			msHandler.sendMessage(msg);
		}
	}
}
