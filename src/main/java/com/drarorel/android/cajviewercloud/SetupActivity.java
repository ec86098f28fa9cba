/*
 * Settings screen for the reader: it shows and edits the root data directory, the extra document
 * directories, several on/off preferences, a default font per charset, and entry points for about,
 * help, feedback, device info, update checking and cache clearing. onCreate reads the current
 * values from UserData, fills the views and wires listeners; most changes write UserData static
 * fields at once or go through MainActivity static setters. Background work (update checks and
 * directory moves) reports back through the instance Handler, which is also published in the
 * static msHandler so SetupUpdateInfo can reach it. Directory picking goes through MyFileManager
 * with request code 0 (many document paths) or 1 (one new root), and onActivityResult acts on
 * each.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarorel.android.cnkireader.FontList;
import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.data.UpdateInfo;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.view.PopupMenu;
import com.drarorel.android.view.TouchDispatch;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Most clickable views share this activity as their listener, so onClick dispatches on the view
 * id; the add-directory button and the font rows use their own listeners.
 */
public class SetupActivity extends BaseActivity implements OnClickListener {
	private static String TAG = "SetupActivity";
	// dialog id
	private static final int DIALOG1_KEY = 0, ABOUT_DIALOG_KEY = 1, DEVICE_INFO_DIALOG_KEY = 2, CHECK_UPDATE_DIALOG_KEY = 3, NEW_VERSION_DIALOG_KEY = 4, NO_VERSION_DIALOG_KEY = 5;
	/**
	 * The row the user long-pressed in the document path list; DIALOG1_KEY's OK button removes
	 * this view from the list layout.
	 */
	private View curSelectedView;
	/**
	 * Text of the long-pressed row, removed from UserData.mDocumentPaths when the removal is
	 * confirmed.
	 */
	private String curSelectedItem;
	/**
	 * Message code handed to UserData.mUpdateInfo so its reply reaches handler under this what
	 * value; it must differ from MOVE_FILES_COMPLETE (6) and SETUP_UPDATE_INFO (7) because all
	 * three share one switch.
	 */
	private static final int HAS_A_NEW_VERSION = 0;
	/**
	 * Static so the static SetupUpdateInfo can post to the most recently created instance; until
	 * onCreate runs it is null and SetupUpdateInfo does nothing.
	 */
	private static Handler msHandler = null;
	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup);

		mContext = this.getApplicationContext();

		// handler is an instance field initialised when the object is constructed, so it is
		// already non-null when it is published here.
		msHandler = handler;

		TextView tvRootDir = (TextView) findViewById(R.id.tv_root_dir);
		tvRootDir.setText(UserData.getRootDir());

		// Shows the install row only if a complete update download is already present.
		setupUpdateInfo();

		setDirs();

		TextView view;
		Button btnAddDir = (Button) findViewById(R.id.btn_add_dir);
		btnAddDir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens with the current extra document paths preselected and allows
				// many selections; its result replaces the whole list (request code 0 in
				// onActivityResult).
				Intent intent = new Intent(SetupActivity.this, MyFileManager.class); 
				String spaths[]=UserData.mDocumentPaths.toArray(new String[0]);
				intent.putExtra("SelectedPaths", spaths); 
				intent.putExtra("SelectOne", false);
				startActivityForResult(intent, 0);
			}
		});
		// Both select-root buttons go through onClick, which opens the picker in single-selection
		// mode with request code 1.
		btnAddDir = (Button) findViewById(R.id.btn_select_dir);
		btnAddDir.setOnClickListener(this);
		findViewById(R.id.btn_select_dir1).setOnClickListener(this);

		TextView tvAbout = (TextView) findViewById(R.id.tv_about);
		tvAbout.setOnClickListener(this);

		TextView tvHelp = (TextView) findViewById(R.id.tv_help);
		tvHelp.setOnClickListener(this);

		TextView tvComment = (TextView) findViewById(R.id.tv_comment);
		tvComment.setOnClickListener(this);

		TextView tvDeviceInfo = (TextView) findViewById(R.id.tv_device_info);
		tvDeviceInfo.setOnClickListener(this);

		TextView tvCheckUpdate = (TextView) findViewById(R.id.tv_check_update);
		tvCheckUpdate.setOnClickListener(this);
		
		TextView tvDeleteCache = (TextView) findViewById(R.id.delete_cache);
		tvDeleteCache.setOnClickListener(this);
		
		view = (TextView) findViewById(R.id.tv10);

		// The toggles start from the UserData values and write back on each change; this one and
		// the next store straight into UserData fields.
		ToggleButton tbBlockIntoStandby = (ToggleButton) findViewById(R.id.tb_block_into_standby);
		tbBlockIntoStandby.setChecked(UserData.mBlockIntoStandby);
		tbBlockIntoStandby.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserData.mBlockIntoStandby = isChecked;
			}
		});

		ToggleButton tbSaveViewStatus = (ToggleButton) findViewById(R.id.tb_save_view_status);
		tbSaveViewStatus.setChecked(UserData.mSaveViewStatus);
		tbSaveViewStatus.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserData.mSaveViewStatus = isChecked;
			}
		});

		ToggleButton tbHomeSelect = (ToggleButton) findViewById(R.id.tb_home_select);
		tbHomeSelect.setChecked(UserData.mHomeVisible);
		tbHomeSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Home, subscribe and search visibility go through MainActivity setters rather
				// than writing UserData directly.
				MainActivity.SetHomeVisible(isChecked);
			}
		});

		ToggleButton tbSubscribeSelect = (ToggleButton) findViewById(R.id.tb_subscribe_select);
		tbSubscribeSelect.setChecked(UserData.moreOrderVisible);
		tbSubscribeSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainActivity.SetMoreOrderVisible(isChecked);
			}
		});

		ToggleButton tbSearchSelect = (ToggleButton) findViewById(R.id.tb_search_select);
		tbSearchSelect.setChecked(UserData.mSearchVisible);
		tbSearchSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainActivity.SetSearchVisible(isChecked);
			}
		});
		
		ToggleButton tbWifiSelect = (ToggleButton) findViewById(R.id.tb_wifi_select);
		tbWifiSelect.setChecked(UserData.isWifiDownloadImage());
		tbWifiSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserData.setWifiDownloadImage(isChecked);
			}
		});
		
		// The numbers 134, 136, 129 and 128 are charset codes used for each of the four font rows;
		// default_font_click and SetBaseFontEx use the same codes, so all three places must stay
		// in step.
		fontList = ReaderExLib.GetFontList();
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_zh_cn);
		// faceList is reused for each row in turn, so after onCreate it holds the list for code
		// 128 until a row is clicked.
		faceList = fontList.getFontList(134);		// 简体
		if (rl != null) {
			rl.setOnClickListener(default_font_click);
		}
		
		TextView tv = (TextView) findViewById(R.id.tv_zh_cn);
		tv.setText(UserData.mZh_cn_font);
			
		// A saved font name that is not among the fonts listed for its charset is shown in red;
		// choosing one from the popup turns it black.
		if (!faceList.contains(UserData.mZh_cn_font)) {
			tv.setTextColor(Color.RED);
		}
	
		rl = (RelativeLayout) findViewById(R.id.rl_zh_tw);
		faceList = fontList.getFontList(136);		//繁体
		if (rl != null) {
			rl.setOnClickListener(default_font_click);
		}
		tv = (TextView) findViewById(R.id.tv_zh_tw);
		tv.setText(UserData.mZh_tw_font);
		if (!faceList.contains(UserData.mZh_tw_font)) {
			tv.setTextColor(Color.RED);
		}
	
		rl = (RelativeLayout) findViewById(R.id.rl_ko_kr);
		faceList = fontList.getFontList(129);
		if (rl != null) {
			rl.setOnClickListener(default_font_click);
		}
		tv = (TextView) findViewById(R.id.tv_ko_kr);
		tv.setText(UserData.mKo_kr_font);
		if (!faceList.contains(UserData.mKo_kr_font)) {
			tv.setTextColor(Color.RED);
		}
	
		rl = (RelativeLayout) findViewById(R.id.rl_ja_jp);
		faceList = fontList.getFontList(128);
		if (rl != null) {
			rl.setOnClickListener(default_font_click);
		}
		
		tv = (TextView) findViewById(R.id.tv_ja_jp);
		tv.setText(UserData.mJa_jp_font);
		if (!faceList.contains(UserData.mJa_jp_font)) {
			tv.setTextColor(Color.RED);
		}
		
		findViewById(R.id.btn_back).setOnClickListener(this);
	}
	/**
	 * haveCompleteUpdate fills versionName as an out-parameter and returns a URI string, or null
	 * when no finished download exists. Only the non-null case changes anything: the row is shown,
	 * the version is appended to its label, and apkUri is stored for the install click. A null
	 * result never hides a row shown earlier.
	 */
	private void setupUpdateInfo() {
		StringBuffer versionName=new StringBuffer();
		String uri = UserData.mUpdateInfo.haveCompleteUpdate(versionName);
		if (uri != null) {
			TextView tvInstallUpdate = (TextView) findViewById(R.id.tv_install_update);
			tvInstallUpdate.setVisibility(View.VISIBLE);
			tvInstallUpdate.setText(getResources().getString(R.string.text_install_update) + versionName.toString());
			tvInstallUpdate.setOnClickListener(this);
			findViewById(R.id.install_update_view).setVisibility(View.VISIBLE);
			apkUri = Uri.parse(uri);
		}
	}
	/**
	 * Callable from any class; posting SETUP_UPDATE_INFO makes setupUpdateInfo run on the
	 * handler's thread, the thread that constructed the activity, instead of the caller's.
	 */
	public static void SetupUpdateInfo() {
		if (msHandler!=null) {
			msHandler.sendEmptyMessage(SETUP_UPDATE_INFO);
		}
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				// The on-screen back button does the same as the hardware back key.
				KeyBack();
				break;
			case R.id.tv_about:
				showDialog(ABOUT_DIALOG_KEY);
				break;
			case R.id.tv_help:
			{
				Intent intent = new Intent(SetupActivity.this, HelpActivity.class);
				intent.putExtra("manual", true);
				// Request code 5 has no branch in onActivityResult, so its results are
				// ignored.
				startActivityForResult(intent, 5);
				break;
			}
			case R.id.tv_comment:
				// startActivityForResult throws when no activity can handle ACTION_VIEW for the
				// URI, so the failure is logged and turned into a toast.
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://feedback.example/feedback/feedback.aspx?appkey=YOUR_APP_KEY"));
					startActivityForResult(i, 5);
				} catch (Exception e) {
					Log.e("Exception", e.toString());
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_browser_not_installed),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.tv_device_info:
				showDialog(DEVICE_INFO_DIALOG_KEY);
				break;
			case R.id.tv_check_update:
				checkUpdate();
				break;
			case R.id.tv_install_update:
				// Starts installing the downloaded package, then closes the app through
				// MainActivity.
				UpdateInfo.InstallApk(apkUri,SetupActivity.this);
				MainActivity.FinishDirect();
				break;
			case R.id.btn_select_dir:
			case R.id.btn_select_dir1:
			{
				Intent intent = new Intent(SetupActivity.this, MyFileManager.class); 
				// Preselects the current root so the picker opens there; only one directory can be
				// chosen.
				String spaths[]={UserData.getRootDir()};
				intent.putExtra("SelectedPaths", spaths);
				intent.putExtra("SelectOne", true);
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.delete_cache:
				showDeleteCacheDialog();
				break;
		}
	}
	 /**
	  * Static so other screens can call it; it hands navigation to PersonalActivity and always
	  * returns true, so onKeyDown reports the back key as consumed.
	  */
	 public static boolean KeyBack() {
		 PersonalActivity.BackToPersonalLastView();
		 return true;
	  }
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	return KeyBack();
	        }    
	        return super.onKeyDown(keyCode, event);
	 }	 
	 
	/**
	 * Order matters: the progress dialog is shown first, and mHandler and mMsg are set before
	 * checkUpdate(true) runs, so the reply arrives here as HAS_A_NEW_VERSION and can dismiss the
	 * dialog.
	 */
	public void checkUpdate() {
		showDialog(CHECK_UPDATE_DIALOG_KEY);
		UserData.mUpdateInfo.mHandler=handler;
		UserData.mUpdateInfo.mMsg=HAS_A_NEW_VERSION;
		UserData.mUpdateInfo.checkUpdate(true);
	}

	/**
	 * Runs on the thread that created the activity, so each branch may touch views and dialogs
	 * directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HAS_A_NEW_VERSION:
				dismissDialog(CHECK_UPDATE_DIALOG_KEY);
				// arg1 from the update check is passed through unchanged; this class does not read
				// it.
				UserData.mUpdateInfo.checkUpdateDownLoad(SetupActivity.this, msg.arg1, false);
				break;
			// arg1 is the move result posted by FileInformation.DirMove; this branch treats any
			// non-zero value as success.
			case MOVE_FILES_COMPLETE:
				MainActivity.DismissWaitDialog();
				if (msg.arg1 != 0) {
					TextView tvRootDir = (TextView) findViewById(R.id.tv_root_dir);
					tvRootDir.setText(newRootDir);
					// Only after a successful move are the label and UserData switched to the new
					// root and all data saved. The dialog cannot be cancelled, so OK, which
					// restarts the app, is the only way out. On failure the old root stays in
					// effect.
					UserData.setRootDir(newRootDir);	// 移动文件成功，则设置新目录，重启应用程序
					MainActivity.SaveAllData();
					new AlertDialog.Builder(SetupActivity.this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.text_prompt).setMessage(R.string.text_set_root_dir_success)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									MainActivity.RestartApp();
								}
							}).create().show();
				}else {
					Toast.makeText(SetupActivity.this, getResources().getString(R.string.text_move_file_error), Toast.LENGTH_SHORT).show();
				}
				break;
			case SETUP_UPDATE_INFO:
				setupUpdateInfo();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * showDialog calls this only the first time each id is shown and reuses the dialog afterwards,
	 * so the about title and the device-info text are built once per activity instance. Ids
	 * without a case get null.
	 */
	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case ABOUT_DIALOG_KEY: {
				String title = String.format("%s for Android (%s)", this.getResources().getString(R.string.app_name), UserData.mUpdateInfo.mCurrentVersionName);
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.about_dialog_view, null);
				TextView tv1 = (TextView) view.findViewById(R.id.textView1);
				tv1.setText(title);
				dialog = new AlertDialog.Builder(this).setView(view)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				break;
			}
			case DEVICE_INFO_DIALOG_KEY: {
				LayoutInflater inflater = LayoutInflater.from(this);
				View textEntryView = inflater.inflate(R.layout.dir_row, null);

				// Screen metrics come from MyFavorites.mdm; the copy button rebuilds the same
				// string at click time instead of reading it from the view.
				String info = "DisplayMetrics:\n density=" + MyFavorites.mdm.density + "\n width=" + MyFavorites.mdm.widthPixels 
								+ "\n height=" + MyFavorites.mdm.heightPixels + "\n scaledDensity=" + MyFavorites.mdm.scaledDensity 
								+ "\n xdpi=" + MyFavorites.mdm.xdpi + "\n ydpi=" + MyFavorites.mdm.ydpi  
								+ "\n densityDpi=" + MyFavorites.mdm.densityDpi;

				TextView v = (TextView) textEntryView.findViewById(R.id.text1);
				v.setText(info);
				v.setBackgroundColor(Color.BLACK);

				dialog = new AlertDialog.Builder(this).setView(textEntryView).setNegativeButton(R.string.text_copy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							String info = "DisplayMetrics:\n density=" + MyFavorites.mdm.density + "\n width=" + MyFavorites.mdm.widthPixels 
									+ "\n height=" + MyFavorites.mdm.heightPixels + "\n scaledDensity=" + MyFavorites.mdm.scaledDensity 
									+ "\n xdpi=" + MyFavorites.mdm.xdpi + "\n ydpi=" + MyFavorites.mdm.ydpi  
									+ "\n densityDpi=" + MyFavorites.mdm.densityDpi;
							ClipboardManager ClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipMan.setText(info);
					}
				}).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				break;
			}
			// The dialog is created once and reused, so the OK handler reads curSelectedView and
			// curSelectedItem at click time; they always refer to the latest long-pressed row.
			case DIALOG1_KEY:
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.text_remove_doc_dir)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								LinearLayout layout = (LinearLayout) findViewById(R.id.dirs);
								layout.removeView(curSelectedView);
								// List.remove(Object) drops the first equal entry, so with
								// duplicate paths one entry and one row go per confirmation.
								UserData.mDocumentPaths.remove(curSelectedItem);
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				break;
			case CHECK_UPDATE_DIALOG_KEY:
				// It cannot be cancelled, so only the HAS_A_NEW_VERSION message closes it.
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getResources().getString(R.string.text_check_update_msg));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(false);
				dialog = loadingDialog;
				break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself are reported as not handled.
		return false;
	}

	/**
	 * Maps the clicked row to its charset code, reloads faceList for it and opens a popup of those
	 * fonts. Unknown ids and charsets with no fonts return without a popup. mCurId is kept in a
	 * field because the popup callback runs later and must know which row opened it.
	 */
	View.OnClickListener default_font_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCurId = v.getId();
			Log.d(TAG, " " + mCurId);
			int charset = -1;
			switch (mCurId) {
				case R.id.rl_zh_cn:
					charset = 134;
					break;
				case R.id.rl_zh_tw:
					charset = 136;
					break;
				case R.id.rl_ko_kr:
					charset = 129;
					break;
				case R.id.rl_ja_jp:
					charset = 128;
					break;
				default:
					break;
			}
			if (charset == -1)
				return;
			faceList = fontList.getFontList(charset);
			if (faceList.size() == 0) {
				return;
			}
			
			// The popup is placed at x = the row's width and y = the row's bottom in window
			// coordinates; for example a row at y = 300 with height 60 gives a popup top of 360.
			int location[] = new int[2];
			v.getLocationInWindow(location);
			PopupMenu popup = new PopupMenu(getApplicationContext(), v, faceList);
			popup.setOnPopupItemClickListener(new PopupMenu.OnPopupItemClickListener() {				
				@Override
				public boolean onPopupItemClick(int id) {
					// id is an index into faceList, which this click just loaded for the same
					// charset, so index and font name match.
					String face = faceList.get(id);					
					switch (mCurId) {
					case R.id.rl_zh_cn:
						UserData.mZh_cn_font = face;
						// Each branch saves the font in UserData, applies it to the reader library
						// with the same charset code, and shows the name in black.
						ReaderExLib.SetBaseFontEx(face, 134);
						TextView v = (TextView) findViewById(R.id.tv_zh_cn);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						break;
					case R.id.rl_zh_tw:
						UserData.mZh_tw_font = face;
						ReaderExLib.SetBaseFontEx(face, 136);
						v = (TextView) findViewById(R.id.tv_zh_tw);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						break;
					case R.id.rl_ko_kr:
						UserData.mKo_kr_font = face;
						ReaderExLib.SetBaseFontEx(face, 129);
						v = (TextView) findViewById(R.id.tv_ko_kr);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						break;
					case R.id.rl_ja_jp:
						UserData.mJa_jp_font = face;
						ReaderExLib.SetBaseFontEx(face, 128);
						v = (TextView) findViewById(R.id.tv_ja_jp);
						v.setText(face);
						v.setTextColor(Color.BLACK);
						break;
					default:
						break;
					}
					return false;
				}
			});
			popup.setAnimationStyle(R.style.Animations_GrowFromTop);
			popup.show(Gravity.TOP | Gravity.LEFT, v.getMeasuredWidth(), location[1] + v.getMeasuredHeight());
		}
	};
	/**
	 * Rebuilds the whole list on each call. The first row is the documents directory and has no
	 * long-click listener, so it cannot be removed. Each mDocumentPaths entry follows in list
	 * order, and long-pressing one records it and opens the removal dialog.
	 */
	protected void setDirs() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.dirs);
		layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View v = inflater.inflate(R.layout.dir_row, null);
		// Colour 0 is fully transparent, so the row shows the layout behind it.
		v.setBackgroundColor(0);
		TextView tv = (TextView) v.findViewById(R.id.text1);
		tv.setTextColor(getResources().getColor(R.color.text_normal));
		tv.setText(UserData.getDocumentsDir());
		layout.addView(v);
		for (int i = 0; i < UserData.mDocumentPaths.size(); ++i) {
			v = inflater.inflate(R.layout.dir_row, null);
			v.setBackgroundColor(0);
			tv = (TextView) v.findViewById(R.id.text1);
			tv.setText(UserData.mDocumentPaths.get(i));
			tv.setTextColor(getResources().getColor(R.color.text_normal));
			tv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					TextView tv = (TextView) v;
					curSelectedItem = tv.getText().toString();
					curSelectedView = v;
					Log.d(TAG, curSelectedItem);
					showDialog(DIALOG1_KEY);
					return true;
				}
			});
			layout.addView(v);
		}
	}
	/**
	 * Request code 0 replaces mDocumentPaths wholesale with the picker's selection, so paths the
	 * user deselected drop out, then the list view is rebuilt. Request code 1 uses only the first
	 * returned path as the proposed new root.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String spaths[] = data.getStringArrayExtra("SelectedPaths");
			if (spaths != null) {
				UserData.mDocumentPaths.clear();
				UserData.mDocumentPaths.addAll(Arrays.asList(spaths));
				setDirs();
			}
		}
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String spaths[] = data.getStringArrayExtra("SelectedPaths");
			if (spaths != null) {
				newRootDir = spaths[0];
				String rootDir = UserData.getRootDir();
				//非包含关系，才允许设置
				if (!rootDir.startsWith(newRootDir) && !newRootDir.startsWith(rootDir)) {
					String prompt = String.format(getResources().getString(R.string.text_set_root_dir_confirm_formatter), rootDir, newRootDir);
					new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.text_prompt)
							.setMessage(prompt).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									MainActivity.ShowWaitDialogWithPrompt(R.string.text_move_files);
									// The current root is read again at click time; DirMove posts
									// MOVE_FILES_COMPLETE to handler, and that branch reads
									// newRootDir from the field.
									FileInformation.DirMove(UserData.getRootDir(), newRootDir, handler, MOVE_FILES_COMPLETE);
								}
							}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create().show();
				}else {
					Toast.makeText(this, getResources().getString(R.string.text_set_root_dir_cannot_mutually_inclusive), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Asks for confirmation and, on OK, deletes the cache directory tree recursively; the cancel
	 * button has a null listener, so it only closes the dialog.
	 */
	private void showDeleteCacheDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.text_prompt).setMessage(R.string.text_clear_cache_prompt)
				.setIcon(R.drawable.reader).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sDir = UserData.getCacheDir();
						FileInformation.RecursionDeleteFile(new File(sDir));
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();

	}
	/**
	 * Message codes for handler; they must stay distinct from HAS_A_NEW_VERSION.
	 */
	private static final int MOVE_FILES_COMPLETE = 6;
	private static final int SETUP_UPDATE_INFO = 7;
	
	/**
	 * Set in onActivityResult when a root is chosen and read again when the move reports back.
	 */
	private String newRootDir;
	/**
	 * Set by setupUpdateInfo when it makes the install row visible, and read by the install click.
	 */
	Uri apkUri;
	UpdateInfo mUpdateInfo=null;
	
	/**
	 * Font names for the charset currently in use, shared by onCreate, default_font_click and the
	 * popup callback.
	 */
	List<String> faceList;
	FontList fontList;
	/**
	 * Id of the font row that opened the current popup.
	 */
	int mCurId;
	PopupWindow popup;
	TouchDispatch mTouchDispatch;
}
