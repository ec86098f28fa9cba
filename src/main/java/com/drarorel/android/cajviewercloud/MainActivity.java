/*
 * Hosts the app's main screen as an ActivityGroup: embedded activities (home, more-order,
 * favorites, search, personal, subscribe, setup) are started through a LocalActivityManager, and
 * their decor views are stacked in one FrameLayout, with one made visible at a time. onCreate
 * reads an optional server-address override, loads settings and account data, and builds the
 * bottom navigation bar in initView. initActivity then fills the container; it must run after
 * initView has created the ViewStatus slots. Other classes reach this screen through static
 * methods that post message codes to one Handler, so view switches, dialogs, toasts and exits run
 * on the main thread. The class also sends a periodic heartbeat whose interval the server can
 * change, and runs a forced-update dialog that polls DownloadManager while the APK downloads.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UpdateInfo;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiToken;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.ErrorUtil;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.Httputil;
import com.drarorel.android.util.ScreenInfomation;
import com.drarorel.android.util.SwipeEvent;
import com.drarorel.android.util.SwipeGesture;
import com.drarorel.android.util.UncaughtExceptionHandler;
import com.drarorel.android.view.TouchFling;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class MainActivity extends ActivityGroup implements View.OnClickListener {
	/**
	 * View indices into mViewGroupStatus and the navigation bar. Several names share a value:
	 * VIEW_SWITCH and VIEW_HOME are 0, and VIEW_PERSONAL and VIEW_MESSAGE are 4. VIEW_SWITCH is
	 * also passed to viewSwitchover as the animation type, where 0 means NO_SWITCH_ANIM, and it is
	 * used as the handler's message code for a view switch.
	 */
	public static final int VIEW_SWITCH = 0;
	public static final int VIEW_HOME = 0;
	public static final int VIEW_MORE_ORDER = 1;
	public static final int VIEW_MYFAVORITES = 2;
	public static final int VIEW_SEARCH = 3;
	public static final int VIEW_PERSONAL = 4;
	public static final int VIEW_MESSAGE = 4;
	public static final int VIEW_SUBSCRIBE = 5;
	public static final int VIEW_SETUP = 7;

	/**
	 * SharedPreferences file that holds the UserData settings and the persisted heartbeat interval
	 * under the key "mLocalInterval".
	 */
	public static final String PREFS_NAME = "cnki_cajviewercloud";
	static final String TAG = "MainActivity";
	/**
	 * Length of mViewGroupStatus, so the valid slot indices are 0 through 7.
	 */
	static final int VIEW_COUNT = 8;
	static final int VIEW_COUNT1 = 5;

	private FrameLayout mContainer;

	public static final int PAGERENDER_RESULT_CODE = 0;
	public static final int WEBVIEW_RESULT_CODE = 1;

	/**
	 * Application-wide statics filled in onCreate; GetResourcesStatic and the heartbeat thread
	 * read mContext, so both need onCreate to have run first.
	 */
	private static Context mContext;
	public static ScreenInfomation mScreenInfomation = null;
	/**
	 * Timestamp taken at the first heartbeat of a session and sent unchanged with every later beat
	 * until resetHeartBeat sets it back to 0.
	 */
	private static long mSign = 0;
	/**
	 * Heartbeat intervals in milliseconds: 10 * 60 * 1000 = 600000, ten minutes. postHeartBeat
	 * compares the server's value with mLastInterval to decide whether the timer must be
	 * rescheduled.
	 */
	public static int mLocalInterval = 10 * 60 * 1000;
	private static int mLastInterval = mLocalInterval;
	private static int mRemoteInterval = 10 * 60 * 1000;
	private static boolean isFirstHeartBeat = true;

	private static CnkiToken msCnkiToken;
	private static SyncUtility msSync;
	public static LocalActivityManager msLocalActivityManager;
	public static String mClientId;

	/**
	 * mViewCountCur is the index of the visible view and mViewLast the one shown before it, which
	 * VIEW_BACK_TO_LAST switches back to; initActivity starts mViewLast at -1.
	 */
	private int mViewLast;
	private int mViewCountCur;
	private ViewStatus[] mViewGroupStatus = new ViewStatus[VIEW_COUNT];

	/**
	 * Time of the last back press that showed the quit toast; a second press soon after it exits
	 * the app.
	 */
	private long mBackTime = 0;

	private ProgressDialog mWaitprogressDialog;

	/**
	 * Slide-in animation of the view being switched to, kept so that a new switch can cancel one
	 * still running.
	 */
	private Animation mAnim2 = null;

	// ///////////////////////異步消息處理///////////////////////////
	public static final int CHECK_UPDATE = 1;
	public static final int FINISH = 3;

	public static final int TOAST = 15;

	public static final int VIEW_BACK_TO_LAST = 5;
	public static final int VIEW_DETAIL_JOURNAL = 6;
	public static final int FLING_MSG = 6;
	public static final int STOP_SPLASH = 8;

	public static final int WAIT_DIALOG = 13;
	public static final int DISSMISS_WAIT_DIALOG = 14;

	public static final int VIEW_VISIBLE = 16;

	public static final int VIEW_VISIBLE_REFRESH = 17;
	public static final int DOWNLOAD_APK_PROGRESS = 21;

	public static final int RESTART_APP = 24;
	public static final int SAVE_ALL_DATA = 25;

	public static final int POSTHEARTBEAT = 28;

	// //////////////////////////////////////////////////////////////////////
	private int mNaviBtnId;
	/**
	 * mDrawableButton holds two drawables per button, normal then highlighted, so the index is
	 * nNormalOrPush + button * 2.
	 */
	final int NAVI_BUTTON_DRAWABLE_COUNT = 12;
	final int NAVI_BUTTON_NORMAL = 0;
	final int NAVI_BUTTON_PUSH = 1;

	/**
	 * Animation types for viewSwitchover: none, current view leaves to the left, or current view
	 * leaves to the right.
	 */
	private final int NO_SWITCH_ANIM = 0;
	private final int SWITCH_ANIM_TO_LEFT = 1;
	private final int SWITCH_ANIM_TO_RIGHT = 2;

	private Drawable[] mDrawableButton;

	private static TouchFling mNaviSwipeGestureListener;
	SwipeGesture mSwipeGestureListener;
	GestureDetector mGestureDetector;

	private static int msNaviStatus;
	public static final int WAIT_DIALOG_ID = 0;
	public static Handler msHandler;

	/**
	 * Set by initActivity so that a small screen turning to portrait fills the container only
	 * once.
	 */
	private boolean mIsInitActivity = false;
	/**
	 * Records whether the last keep-alive request sent was start (1) or stop (0), so repeated
	 * calls send nothing.
	 */
	boolean mKeepAlive = false;

	public static DisplayImageOptions msDisplayImageOptions;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// The default crash handler is installed first so that failures in the rest of startup
		// reach it.
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));

		// The DownloadManager is shared through MyFavorites and is also polled by
		// updateDownloadProgressBar during a forced update.
		if (MyFavorites.msDownloadManager == null) {
			MyFavorites.msDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
		msLocalActivityManager = getLocalActivityManager();
		// Exposes the instance Handler to the static helpers; mHandler is a field initialised at
		// construction, so it is already non-null here.
		msHandler = mHandler;

		// 读取debug配置，这里如果能读取成功，就会改变默认 的connect登录地址
		readDebugConfig();
		Log.d(TAG, "onCreate 2");
		// 計算屏幕信息
		mScreenInfomation = new ScreenInfomation(MainActivity.this);
		// Screen size and orientation must be measured before isLarge and getWidth are read below
		// and in refreshNaviMenu.
		mScreenInfomation.refresh();

		mContext = this;

		UserData.init(this);
		Log.d(TAG, "onCreate 3");
		msSync = new SyncUtility();
		// Device serial used as the client id for sync calls and heartbeat posts.
		mClientId = GeneralUtil.GetSerialNumber(this);
		msSync.setClientId(mClientId);

		// Settings are loaded from PREFS_NAME before any view is built.
		loadSetting();

		Log.d(TAG, "onCreate 4");
		// 秀中間層的contrainerView外體
		if (mScreenInfomation.isLarge()) {
			setContentView(R.layout.activity_main);
			msNaviStatus = 1;
			mContainer = (FrameLayout) findViewById(R.id.containerBody);
		} else {
			setContentView(R.layout.activity_main_small);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mContainer = (FrameLayout) findViewById(R.id.containerBody);
		}
		Log.d(TAG, "onCreate 5");
		// This first pass only detects an ACTION_VIEW launch so that the splash is skipped; the
		// document is opened by the second call, after the views exist.
		if (!externalCall(false)) {
			showSplash();
		}
		Log.d(TAG, "onCreate 6");
		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024) // 50
																										// Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Configures a 50 MB disk cache with MD5 file names, LIFO task order so the most recently
		// requested image loads first, and worker threads below normal priority.
		ImageLoader.getInstance().init(config);

		L.writeLogs(false);

		// The book cover drawable is the placeholder image for loading, empty URIs and failed
		// loads.
		initDisplayImageOptions(R.drawable.bookcover);
		Log.d(TAG, "onCreate 7");
		/**
		 * 開始在主庫內加載帳戶數據
		 */
		MyCnkiAccount myCnkiAccount = PersonalActivity.GetMyCnkiAccount();

		// Account data is given this context and handed to UserData before the token and views are
		// created.
		myCnkiAccount.setContext(this);
		UserData.initial(myCnkiAccount);

		// 初始化令牌
		msCnkiToken = new CnkiToken();

		// 初始化視圖
		initView();

		Log.d(TAG, "onCreate 8");
		// 如果是平板，則直接初始化
		if (mScreenInfomation.isLarge()
				|| mScreenInfomation.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// initView has already filled mViewGroupStatus. A small screen started in landscape
			// defers this step to onConfigurationChanged, which runs it on the first turn to
			// portrait.
			initActivity();
		}
		// For a normal launch the splash closes after 3000 ms via STOP_SPLASH; for an external
		// open this call opens the file in MyFavorites and switches to it.
		if (!externalCall(true)) {
			mHandler.sendEmptyMessageDelayed(STOP_SPLASH, 3000);
		}

		// 开始检测版本升级
		UserData.mUpdateInfo.mHandler = mHandler;
		// The update checker reports back by posting CHECK_UPDATE to this activity's handler.
		UserData.mUpdateInfo.mMsg = CHECK_UPDATE;
		UserData.mUpdateInfo.checkUpdate(false);
		msSync.getVersionForce();
		Log.d(TAG, "onCreate 9");
	}

	/**
	 * Uses the static context set in onCreate; calling it earlier would dereference null.
	 */
	public static Resources GetResourcesStatic() {
		return mContext.getResources();
	}

	/**
	 * Looks for cajviewer.xml in the app's private files directory. For each direct child of its
	 * root named URL_USER_TOKEN_CLOUD, CAJVIEWER_ANDROID or OCR_SEVER, it replaces the matching
	 * ServerAddr field with that element's text. Other children, including whitespace text nodes,
	 * fall through, and parse or read errors are only printed, so the defaults stay in place.
	 */
	private void readDebugConfig() {
		File configFile = new File(getFilesDir(),
				"cajviewer.xml");
		if (configFile.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// Entity references are not expanded while parsing the file.
				factory.setExpandEntityReferences(false);
				Element root = factory.newDocumentBuilder().parse(configFile)
						.getDocumentElement();
				NodeList nodes = root.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					String nodeName = node.getNodeName();
					if (nodeName.equals("URL_USER_TOKEN_CLOUD")) {
						ServerAddr.URL_USER_TOKEN_CLOUD = node.getTextContent();
					} else if (nodeName.equals("CAJVIEWER_ANDROID")) {
						ServerAddr.CAJVIEWER_ANDROID = node.getTextContent();
					} else if (nodeName.equals("OCR_SEVER")) {
						ServerAddr.OCR_SEVER = node.getTextContent();
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "onLowMemory");
	}

	/**
	 * Forwards to the embedded activity registered under the id "Home", which initActivity or
	 * addNewView must already have started.
	 */
	public static void OnOutOfMemory() {
		if (msLocalActivityManager != null) {
			HomeActivity ha = (HomeActivity) msLocalActivityManager
					.getActivity("Home");
			ha.onOutOfMemory();
		}
	}

	/*
	 * 设置首页，搜索与"更多"栏的访问状态
	 */
	protected void viewVisibleRefresh() {
		// Runs for VIEW_VISIBLE_REFRESH after the visibility flags were changed elsewhere; each
		// call rebuilds the navigation bar from those flags.
		viewVisible(VIEW_MORE_ORDER, UserData.moreOrderVisible);
		viewVisible(VIEW_HOME, UserData.mHomeVisible);
		viewVisible(VIEW_SEARCH, UserData.mSearchVisible);

	}

	/**
	 * Every index falls to the default branch, which re-lays out the navigation bar from the
	 * UserData visibility flags.
	 */
	private void viewVisible(int viewIndex, boolean isVisible) {
		switch (viewIndex) {
		default:
			refreshNaviMenu();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 小屏切換到豎屏且沒有初始化視圖
		if (!mScreenInfomation.isLarge()
				&& mScreenInfomation.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& !mIsInitActivity) {
			// Covers a small screen started in landscape, whose views are built only once portrait
			// is reached.
			initActivity();
		}
		// Button widths depend on the new screen width, and the embedded views receive the new
		// configuration through their ResetView calls.
		refreshNaviMenu();
		HomeActivity.ResetView(newConfig);
		SearchActivity.ResetView(newConfig);
		PersonalActivity.ResetView(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WAIT_DIALOG_ID:
			mWaitprogressDialog = new ProgressDialog(this);
			mWaitprogressDialog.setIndeterminate(true);
			mWaitprogressDialog.setCancelable(false);
			dialog = mWaitprogressDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Prompt string for the next wait dialog, set by the WAIT_DIALOG message; 0 selects the
	 * default please-wait text.
	 */
	int mWaitMessageResId = 0;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case WAIT_DIALOG_ID:
			if (mWaitMessageResId == 0) {
				mWaitMessageResId = R.string.text_please_wait;
			}
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getResources().getString(
					mWaitMessageResId));
			// Reset after use so that a later ShowWaitDialog without a prompt falls back to the
			// default text.
			mWaitMessageResId = 0;
			break;
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	/**
	 * Only the favorites view reacts to the menu event.
	 */
	private void dispatchMenuMsg() {
		switch (mViewCountCur) {
		case VIEW_MYFAVORITES:
			MyFavorites.MenuMsg();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		dispatchMenuMsg();
		// Returning false stops the framework from showing a menu; the call serves only to forward
		// the menu event.
		return false;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		if (msLocalActivityManager == null) {
			msLocalActivityManager = getLocalActivityManager();
		}
		// Embedded activities are resumed through the manager, which is fetched again if the
		// static has been cleared.
		msLocalActivityManager.dispatchResume();

		super.onResume();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only while the home view is current, and results for any other
		// view are dropped.
		switch (mViewCountCur) {
		case VIEW_HOME:
			HomeActivity.GetResult(requestCode, resultCode, data);
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isOurActivityRun() {
		boolean bfisturn = false;

		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager
				.getRunningTasks(1);
		if (RunningTask != null && RunningTask.size() > 0) {
			ActivityManager.RunningTaskInfo runningTaskInfo = RunningTask
					.get(0);
			String MyPackageName = runningTaskInfo.topActivity.getClassName()
					.toString();
			Log.d(TAG, MyPackageName);
			if (MyPackageName.contains("com.drarorel.android.cajviewercloud")
					|| MyPackageName.contains("org.geometerplus.android.fbreader.FBReader")) {
				bfisturn = true;
			}
		} else {
			bfisturn = true;
		}

		return bfisturn;
	}

	@Override
	public void onPause() {

		if (msLocalActivityManager == null) {
			msLocalActivityManager = getLocalActivityManager();
		}
		// Pauses the embedded activities and tells them whether this activity is finishing.
		msLocalActivityManager.dispatchPause(isFinishing());

		super.onPause();
		Log.d(TAG, "onPause");
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Cycles the five main tabs on a swipe. data 1 goes to the previous tab and data 0 to the
	 * next. Nothing happens while the navigation bar is hidden, or while the home view refuses the
	 * swipe.
	 */
	private void flingMsg(int data, SwipeEvent object) {
		if (!isNaviBarVisibility()
				|| (mViewCountCur == VIEW_HOME && !((HomeActivity) msLocalActivityManager
						.getActivity("Home")).canSwipe(object))) {
			return; // 目前的Navi Bar不可見或當前是HomePage，並且現在不允許翻頁
		} // 若不是homePage, 允許翻頁

		if (data == 1) // previous page, wraps to the personal view
		{
			if (mViewCountCur <= VIEW_HOME) {
				viewSwitchover(VIEW_PERSONAL, SWITCH_ANIM_TO_RIGHT);
			} else {
				// From subscribe (5) or setup (7), min(cur - 1, 4) lands on personal (4); from
				// search (3) it gives favorites (2).
				viewSwitchover(Math.min(mViewCountCur - 1, VIEW_PERSONAL), SWITCH_ANIM_TO_RIGHT);
			}
		} else if (data == 0) // next page, wraps to the home view
		{
			// Personal, subscribe and setup (4, 5, 7) all wrap forward to home; for example,
			// search (3) moves on to personal (4).
			if (mViewCountCur >= VIEW_PERSONAL) {
				viewSwitchover(VIEW_HOME, SWITCH_ANIM_TO_LEFT);
			} else {
				viewSwitchover(mViewCountCur + 1, SWITCH_ANIM_TO_LEFT);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void dispathKeyBackMsg(int currentView) {
		switch (currentView) {
		case VIEW_MYFAVORITES:
			MyFavorites.KeyBack();
			break;
		case VIEW_SEARCH:
			SearchActivity.KeyBack();
			break;
		case VIEW_PERSONAL:
			PersonalActivity.KeyBack();
			break;
		case VIEW_SUBSCRIBE:
			PersonalSubscribeActivity.KeyBack();
			break;
		case VIEW_DETAIL_JOURNAL:
			DetailJournalActivity.KeyBack();
			break;
		case VIEW_SETUP:
			SetupActivity.KeyBack();
			break;
		case VIEW_HOME:
			HomeActivity.KeyBack();
			break;
		case VIEW_MORE_ORDER:
			MoreOrderActivity.KeyBack();
			break;
		default:
			if (System.currentTimeMillis() - mBackTime < 1000) {
				finish();
				CAJViewerCloudApplication.finishActivitys();
				return;
			}
			mBackTime = System.currentTimeMillis();
			String exitString = String.format(
					getResources().getString(R.string.text_quit_cajviewer),
					getResources().getString(R.string.app_name));
			Toast.makeText(this, exitString, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed; other keys go to the superclass, but false is returned
		// for them.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			dispathKeyBackMsg(mViewCountCur);
			return true;
		}
		}
		super.onKeyDown(keyCode, event);
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Background query and update threads are stopped and the token and sync helpers closed
		// before data is saved and the embedded activities are destroyed.
		Log.d(TAG, "onDestroy");
		UpdateInfo.StopCheckThread();
		UpdateInfo.IsDownloadCAJViewerQueryThreadRunning(true);
		DataQueryWebApi.closeQueryThread();

		msCnkiToken.close();
		msSync.close();
		PersonalActivity.GetMyCnkiAccount().saveSubscribeData();
		MyFavorites.GetBooksManager().saveBookList();
		UserData.saveBookClass();
		UserData.saveUserConfig();
		if (msLocalActivityManager == null) {
			msLocalActivityManager = getLocalActivityManager();
		}
		msLocalActivityManager.dispatchDestroy(isFinishing());

		super.onDestroy();
	}

	/**
	 * Saves settings, subscriptions, the book list, book classes and user config on the calling
	 * thread.
	 */
	public void saveAllData() {
		saveSetting();
		PersonalActivity.GetMyCnkiAccount().saveSubscribeData();
		MyFavorites.GetBooksManager().saveBookList();
		UserData.saveBookClass();
		UserData.saveUserConfig();
	}

	/**
	 * Posts SAVE_ALL_DATA so that the save runs on the main thread; it does nothing before
	 * onCreate has set msHandler.
	 */
	public static void SaveAllData() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(SAVE_ALL_DATA);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Settings are written on every stop, so a process killed in the background keeps them.
		saveSetting();
		if (msLocalActivityManager == null) {
			msLocalActivityManager = getLocalActivityManager();
		}
		msLocalActivityManager.dispatchStop();
	}

	@SuppressWarnings("deprecation")
	private void initActivity() {
		mIsInitActivity = true;
		// The app token request starts here, before any embedded view needs it.
		GetCnkiToken().startGetAppToken();
		PersonalActivity.GetMyCnkiAccount();
		View view = msLocalActivityManager.startActivity("Personal",
				new Intent(this, PersonalActivity.class)).getDecorView();
		view.setVisibility(View.GONE);
		mContainer.addView(view);
		mViewGroupStatus[VIEW_PERSONAL].set(view);

		view = msLocalActivityManager.startActivity("Home",
				new Intent(this, HomeActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		mContainer.addView(view);
		mViewGroupStatus[VIEW_HOME].set(view);

		view = msLocalActivityManager.startActivity("MYFAVORITES",
				new Intent(this, MyFavorites.class)).getDecorView();
		mContainer.addView(view);
		mViewGroupStatus[VIEW_MYFAVORITES].set(view);

		// Home and favorites are both added visible, so the one not chosen as the starting view is
		// hidden here.
		if (UserData.mHomeVisible) {
			mViewCountCur = VIEW_HOME;
			mNaviBtnId = VIEW_HOME;
			mViewGroupStatus[VIEW_MYFAVORITES].getView().setVisibility(
					View.GONE);
		} else {
			mViewGroupStatus[VIEW_HOME].getView()
					.setVisibility(View.GONE);
			mViewCountCur = VIEW_MYFAVORITES;
			mNaviBtnId = VIEW_MYFAVORITES;
		}
		mViewLast = -1;

		// Highlights the button of the starting view; the other buttons were set to normal in
		// initView.
		setNaviButtonStatus(mNaviBtnId, NAVI_BUTTON_PUSH);
	}

	public static TouchFling GetNaviSwipeGestureListener() {
		return mNaviSwipeGestureListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Swipes recognised by the gesture detector are consumed here, and the child views never
		// see those events.
		if (mGestureDetector.onTouchEvent(event))
			return true;
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Moves the highlight to nButtonId. Personal, subscribe and setup (4, 5, 7) share the personal
	 * button, so switching among them changes nothing. For example, from subscribe (5) to setup
	 * (7) the highlight stays, while from home (0) to search (3) button 0 goes normal and button 3
	 * is pushed.
	 */
	private void refreshNaviButton(int nButtonId) {
		boolean b = (mNaviBtnId == VIEW_SUBSCRIBE || VIEW_PERSONAL == mNaviBtnId || mNaviBtnId == VIEW_SETUP)
				&& (nButtonId == VIEW_SUBSCRIBE || VIEW_PERSONAL == nButtonId || nButtonId == VIEW_SETUP);
		if (!b && nButtonId != mNaviBtnId
				&& setNaviButtonStatus(nButtonId, NAVI_BUTTON_PUSH) == true) {
			setNaviButtonStatus(mNaviBtnId, NAVI_BUTTON_NORMAL);
			mNaviBtnId = nButtonId;
		}
	}

	/**
	 * Sets the drawable and text colour of one navigation button. The drawable index is
	 * nNormalOrPush + id * 2, so search (3) pushed uses index 7, bottomsearch_h. Indices without a
	 * button return false.
	 */
	private boolean setNaviButtonStatus(int nButtonId, int nNormalOrPush) {
		Button btn = null;
		switch (nButtonId) {
		case VIEW_HOME:
			btn = (Button) findViewById(R.id.button_home);
			btn.setCompoundDrawables(
					null,
					mDrawableButton[NAVI_BUTTON_NORMAL + nNormalOrPush
							+ (nButtonId * 2)], null, null);
			break;
		case VIEW_MORE_ORDER:
			btn = (Button) findViewById(R.id.button_more);
			btn.setCompoundDrawables(
					null,
					mDrawableButton[NAVI_BUTTON_NORMAL + nNormalOrPush
							+ (nButtonId * 2)], null, null);
			break;
		case VIEW_MYFAVORITES:
			btn = (Button) findViewById(R.id.button_bookshelf);
			btn.setCompoundDrawables(
					null,
					mDrawableButton[NAVI_BUTTON_NORMAL + nNormalOrPush
							+ (nButtonId * 2)], null, null);
			break;
		case VIEW_SEARCH:
			btn = (Button) findViewById(R.id.button_search);
			btn.setCompoundDrawables(
					null,
					mDrawableButton[NAVI_BUTTON_NORMAL + nNormalOrPush
							+ (nButtonId * 2)], null, null);
			break;
		case VIEW_PERSONAL:
			btn = (Button) findViewById(R.id.button_user);
			btn.setCompoundDrawables(
					null,
					mDrawableButton[NAVI_BUTTON_NORMAL + nNormalOrPush
							+ (nButtonId * 2)], null, null);
			break;
		}
		// Subscribe and setup have no button of their own, so false is returned and
		// refreshNaviButton keeps the current highlight.
		if (btn == null)
			return false;
		if (nNormalOrPush == NAVI_BUTTON_NORMAL)
			btn.setTextColor(getResources()
					.getColor(R.color.button_text_normal));
		else
			btn.setTextColor(getResources().getColor(
					R.color.button_text_highlight));
		return true;
	}

	private void loadSetting() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		UserData.loadSetting(settings);
	}

	private void saveSetting() {
		Log.d(TAG, "saveSetting");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		UserData.saveSetting(settings);
	}

	/**
	 * Target of the running slide animation, read by its end listener.
	 */
	private int tmpIndex = 0;

	// 視圖切換
	private boolean viewSwitchover(int viewSwitch, int changeAnimeType) {
		if (viewSwitch == mViewCountCur) {
			return false;
		}
		View currentView;

		boolean isSuccess = false;
		// A slot that has never held a view is filled by starting its activity.
		if (!mViewGroupStatus[viewSwitch].getVisibleStatus()) {
			isSuccess = addNewView(viewSwitch);
		}

		// 非動畫效果切
		if (changeAnimeType == NO_SWITCH_ANIM) {
			// Passing VIEW_SWITCH (0) as the type takes this branch, so button clicks and handler
			// switches happen without animation.
			isSuccess = refreshView(viewSwitch);

			// 切換成功，按紐更新
			if (isSuccess == true) {
				refreshNaviButton(viewSwitch);
				mViewLast = mViewCountCur;
				mViewCountCur = viewSwitch;
			}
		} else {
			// 存在其他移出前一個的动画,則立即结束
			if (mAnim2 != null && !mAnim2.hasEnded()) {
				mAnim2.cancel();
			}

			currentView = mViewGroupStatus[mViewCountCur].getView();
			// With a width of 1080 and TO_LEFT, the current view moves from 0 to -1080 while the
			// new one enters from 1080 to 0; TO_RIGHT negates both.
			int outofScreen = currentView.getWidth();
			if (changeAnimeType == SWITCH_ANIM_TO_RIGHT) {
				outofScreen = -outofScreen;
			}

			Animation anim1 = new TranslateAnimation(0, -outofScreen, 0, 0f);
			anim1.setDuration(500);
			anim1.setInterpolator(new LinearInterpolator());
			Animation anim2 = new TranslateAnimation(outofScreen, 0, 0f, 0f);
			anim2.setDuration(500);
			anim2.setInterpolator(new LinearInterpolator());
			currentView.startAnimation(anim1);

			anim2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// refreshView hides the view at mViewCountCur, so it must run before
					// mViewCountCur is moved to the new index.
					refreshView(tmpIndex);
					refreshNaviButton(tmpIndex);
					mViewLast = mViewCountCur;
					mViewCountCur = tmpIndex;
				}
			});
			tmpIndex = viewSwitch;

			// The target must be visible before its slide-in starts, or it would animate unseen.
			mViewGroupStatus[viewSwitch].getView().setVisibility(View.VISIBLE);
			mViewGroupStatus[viewSwitch].getView().startAnimation(anim2);
			mAnim2 = anim2;
		}
		// On the animated path the result comes only from addNewView, so it is true only when a
		// view had to be created.
		return isSuccess;
	}

	@SuppressWarnings("deprecation")
	private boolean addNewView(int viewSwitch) {
		View newView;
		switch (viewSwitch) {
		case VIEW_HOME:
			newView = msLocalActivityManager.startActivity("Home",
					new Intent(this, HomeActivity.class)).getDecorView();
			break;
		case VIEW_MORE_ORDER:
			newView = msLocalActivityManager.startActivity("More Order",
					new Intent(this, MoreOrderActivity.class)).getDecorView();
			break;
		case VIEW_MYFAVORITES:
			newView = msLocalActivityManager.startActivity("MYFAVORITES",
					new Intent(this, MyFavorites.class)).getDecorView();
			break;
		case VIEW_SEARCH:
			newView = msLocalActivityManager.startActivity("SEARCH",
					new Intent(this, SearchActivity.class)).getDecorView();
			break;
		case VIEW_PERSONAL:
			newView = msLocalActivityManager.startActivity("Personal",
					new Intent(this, PersonalActivity.class)).getDecorView();
			break;
		case VIEW_SUBSCRIBE:
			newView = msLocalActivityManager.startActivity("Subscribe",
					new Intent(this, PersonalSubscribeActivity.class))
					.getDecorView();
			break;
		case VIEW_SETUP:
			newView = msLocalActivityManager.startActivity("Setup",
					new Intent(this, SetupActivity.class)).getDecorView();
			break;
		default:
			return false;
		}
		// A view can belong to only one ViewGroup, so the decor view is detached from any previous
		// parent before it is added.
		ViewGroup parent = (ViewGroup) newView.getParent();
		if (parent != null) {
			parent.removeView(newView);
		}

		mContainer.addView(newView);

		mViewGroupStatus[viewSwitch].set(newView);
		return true;
	}

	/**
	 * Shows the new view and hides the one at mViewCountCur; callers update mViewCountCur only
	 * afterwards. Entering the more-order view also refreshes its content.
	 */
	private boolean refreshView(int nCurIndex) {
		mViewGroupStatus[nCurIndex].getView().setVisibility(View.VISIBLE);
		View view = mViewGroupStatus[mViewCountCur].getView();
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		if (nCurIndex == VIEW_MORE_ORDER) {
			MoreOrderActivity.Refresh();
		}

		return true;
	}

	/**
	 * Collapses table columns for hidden tabs (0 home, 1 more, 3 search) and divides the screen
	 * width among the rest. For example, 1080 px with search hidden gives 4 tabs of 270 px each.
	 */
	private void refreshNaviMenu() {
		int count = 5;
		TableLayout navi = (TableLayout) findViewById(R.id.TableLayout1);
		navi.setColumnCollapsed(0, !UserData.mHomeVisible);
		navi.setColumnCollapsed(1, !UserData.moreOrderVisible);
		navi.setColumnCollapsed(3, !UserData.mSearchVisible);
		TableRow tableRow = (TableRow) findViewById(R.id.TableRow1);
		tableRow.forceLayout();

		if (!UserData.mHomeVisible)
			count--;
		if (!UserData.moreOrderVisible)
			count--;
		if (!UserData.mSearchVisible)
			count--;
		count = mScreenInfomation.getWidth() / count;
		findViewById(R.id.button_bookshelf).getLayoutParams().width = count;
		if (UserData.mHomeVisible)
			findViewById(R.id.button_home).getLayoutParams().width = count;
		if (UserData.mSearchVisible)
			findViewById(R.id.button_search).getLayoutParams().width = count;
		findViewById(R.id.button_user).getLayoutParams().width = count;
		if (UserData.moreOrderVisible)
			findViewById(R.id.button_more).getLayoutParams().width = count;
	}

	public void initView() {
		// 初始化文库和插件模块
		ReaderExLib.SetLogPath(
				UserData.getRootDir() + "/Documents/main.log",
				3);
		// System fonts are searched first, then the Fonts folder under the user root directory.
		String fontPath[] = { "/system/fonts", UserData.getRootDir() + "/Fonts" };
		// The reader library receives private data and tmp directories from getDir, and its
		// document path points under the user root.
		ReaderExLib.Init(this.getDir("data", MODE_PRIVATE).getAbsolutePath(),
				fontPath, this.getDir("tmp", MODE_PRIVATE).getAbsolutePath());
		ReaderExLib.SetSysMetrics("DocumentPath", UserData.getRootDir()
				+ "/Documents");

		int i = 0;
		// Order must match the view indices: normal then highlighted for home, more, favorites,
		// search and personal.
		Drawable[] drawableButton = new Drawable[10];
		drawableButton[i++] = getResources().getDrawable(R.drawable.bottomhome);
		drawableButton[i++] = getResources().getDrawable(
				R.drawable.bottomhome_h);
		drawableButton[i++] = getResources().getDrawable(R.drawable.bottommore);
		drawableButton[i++] = getResources()
				.getDrawable(R.drawable.bottommore_h);
		drawableButton[i++] = getResources().getDrawable(
				R.drawable.bottomdocument);
		drawableButton[i++] = getResources().getDrawable(
				R.drawable.bottomdocument_h);
		drawableButton[i++] = getResources().getDrawable(
				R.drawable.bottomsearch);
		drawableButton[i++] = getResources().getDrawable(
				R.drawable.bottomsearch_h);
		drawableButton[i++] = getResources().getDrawable(
				R.drawable.bottompersonal);
		drawableButton[i++] = getResources().getDrawable(
				R.drawable.bottompersonal_h);
		mDrawableButton = drawableButton;

		int nItem = getResources().getDimensionPixelSize(
				R.dimen.nav_bar_icon_size);
		for (i = 0; i < 10; i++) {
			// setCompoundDrawables uses each drawable's bounds, so every icon gets a square bounds
			// box sized from nav_bar_icon_size.
			drawableButton[i].setBounds(0, 0, nItem, nItem);
		}

		// Applies the visibility flags to the bar before the buttons are set to their normal
		// state.
		refreshNaviMenu();

		Button btn = (Button) findViewById(R.id.button_bookshelf);
		setNaviButtonStatus(VIEW_MYFAVORITES, NAVI_BUTTON_NORMAL);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewSwitchover(VIEW_MYFAVORITES, VIEW_SWITCH);
			}
		});
		btn = (Button) findViewById(R.id.button_home);
		setNaviButtonStatus(VIEW_HOME, NAVI_BUTTON_NORMAL);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewSwitchover(VIEW_HOME, VIEW_SWITCH);
			}
		});
		btn = (Button) findViewById(R.id.button_search);
		setNaviButtonStatus(VIEW_SEARCH, NAVI_BUTTON_NORMAL);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewSwitchover(VIEW_SEARCH, VIEW_SWITCH);
			}
		});
		btn = (Button) findViewById(R.id.button_more);
		setNaviButtonStatus(VIEW_MORE_ORDER, NAVI_BUTTON_NORMAL);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewSwitchover(VIEW_MORE_ORDER, VIEW_SWITCH);
			}
		});
		btn = (Button) findViewById(R.id.button_user);
		setNaviButtonStatus(VIEW_PERSONAL, NAVI_BUTTON_NORMAL);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the personal view is loaded and currently showing its subscribe or setup
				// page, the button returns to that page instead of the personal root.
				if (mViewGroupStatus[VIEW_PERSONAL].mIsLoad) {
					if (PersonalActivity.IsSubscribeView()) {
						viewSwitchover(VIEW_SUBSCRIBE, VIEW_SWITCH);
						return;
					} else if (PersonalActivity.IsSetupView()) {
						viewSwitchover(VIEW_SETUP, VIEW_SWITCH);
						return;
					}
				}
				viewSwitchover(VIEW_PERSONAL, VIEW_SWITCH);
			}
		});

		// 设置fling手势
		mNaviSwipeGestureListener = new TouchFling(mHandler, FLING_MSG);
		// The detector passes flings to SwipeGesture, which forwards them to a TouchFling built
		// with mHandler and FLING_MSG; the handler routes that code to flingMsg.
		mSwipeGestureListener = new SwipeGesture(mNaviSwipeGestureListener);
		mGestureDetector = new GestureDetector(mSwipeGestureListener);
		// The slots are created at the end of initView, so initActivity and viewSwitchover can
		// only run after this point.
		for (i = 0; i < VIEW_COUNT; i++) {
			mViewGroupStatus[i] = new ViewStatus();
		}
	}

	/**
	 * Flings are ignored while the navigation layout is hidden.
	 */
	private boolean isNaviBarVisibility() {
		return (findViewById(R.id.main_navi_layout).getVisibility() == View.VISIBLE);
	}

	public void showNaviBar(int visibility) {
		findViewById(R.id.main_navi_layout).setVisibility(visibility);
	}

	/**
	 * Posts SHOW_NAVI_BAR with the View visibility constant in arg1, so that the bar changes on
	 * the main thread.
	 */
	public static void ShowNaviBar(int visibility) {
		if (msHandler != null) {
			Message message = msHandler.obtainMessage();
			message.what = SHOW_NAVI_BAR;
			message.arg1 = visibility;
			msHandler.sendMessage(message);
		}
	}

	/**
	 * Returns true when the launch intent is ACTION_VIEW with a usable file name. For the one
	 * custom scheme tested, the whole URI string is used; otherwise only the path. The file is
	 * opened and favorites shown only when isNeedOpenAutoInMyFavorites is true.
	 */
	private boolean externalCall(boolean isNeedOpenAutoInMyFavorites) {
		// ///////////////////外部调用////////////////////
		boolean isExternalCall = false;
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri data = intent.getData();
				String scheme = data.getScheme();
				String vFilename;
				if (scheme != null && scheme.equals("cnki")) {
					vFilename = data.toString();
				} else {
					vFilename = data.getPath();
				}

				if (vFilename != null) {
					if (isNeedOpenAutoInMyFavorites) {
						MyFavorites.OpenExternal(vFilename, intent.getExtras());
						viewSwitchover(VIEW_MYFAVORITES, VIEW_SWITCH);
					}
					isExternalCall = true;
				}
			}
		}
		return isExternalCall;
	}

	/**
	 * Reads the first three characters of the release string: "4.4.2" gives 4.4, which is above
	 * 2.3. On such versions the thread policy only logs, while the VM policy logs and then kills
	 * the process.
	 */
	private void strictMode() {
		float fv = 0;
		fv = Float.valueOf(Build.VERSION.RELEASE.substring(0, 3).trim());
		if (fv > 2.3) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.penaltyLog().penaltyDeath().build());
		}
	}

	public static ScreenInfomation GetScreenInfomation() {
		return mScreenInfomation;
	}

	public static CnkiToken GetCnkiToken() {
		return msCnkiToken;
	}

	public static SyncUtility GetSyncUtility() {
		return msSync;
	}

	/**
	 * VIEW_DETAIL_JOURNAL has the same value as FLING_MSG (6), so the handler treats this as a
	 * fling with arg1 0, the next page.
	 */
	public static void SwipeLeft() {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = VIEW_DETAIL_JOURNAL;
			msg.arg1 = 0;
			msHandler.sendMessage(msg);
		}
	}

	/**
	 * Same route as SwipeLeft with arg1 1, the previous page, and the message is posted after
	 * delay milliseconds.
	 */
	public static void SwipeRight(int delay) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = VIEW_DETAIL_JOURNAL;
			msg.arg1 = 1;
			msHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Prompt id 0 makes onPrepareDialog use the default please-wait text.
	 */
	public static void ShowWaitDialog() {
		ShowWaitDialogWithPrompt(0);
	}

	public static void ShowWaitDialogWithPrompt(int promptResId) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = WAIT_DIALOG;
			msg.arg1 = promptResId;
			msHandler.sendMessage(msg);
		}
	}

	public static void DismissWaitDialog() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(DISSMISS_WAIT_DIALOG);
		}
	}

	public static boolean IsNeedGoneNavibarMsg() {
		return false;
	}

	/**
	 * Large screens always report -1; small screens report the stored status.
	 */
	public static int GetNavibarStatus() {
		return mScreenInfomation.isLarge() ? -1 : msNaviStatus;
	}

	public static void ToastMessage(String message) {
		if (msHandler != null) {
			Message mess = msHandler.obtainMessage();
			mess.what = TOAST;
			mess.obj = message;
			msHandler.sendMessage(mess);
		}
	}

	/**
	 * Posts VIEW_SWITCH with the index in arg1; the handler checks the range and runs
	 * viewSwitchover without animation.
	 */
	public static void ViewSwitch(int viewIndex) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = VIEW_SWITCH;
			msg.arg1 = viewIndex;
			msHandler.sendMessage(msg);
		}
	}

	public static void ViewSwitch(int viewIndex, int isReturnToOldView,
			String savePath) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = VIEW_SWITCH;
			msg.arg1 = viewIndex;
			msg.arg2 = isReturnToOldView;
			msg.obj = savePath;
			msHandler.sendMessage(msg);
		}
	}

	public static void Finish() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(FINISH);
		}
	}

	/**
	 * Exits at once, without the double-press check used by Finish.
	 */
	public static void FinishDirect() {
		if(msHandler != null){
			msHandler.sendEmptyMessage(FINISH_DIRECT);
		}
	}

	public static void SetViewVisible(int viewIndex, boolean isVisible) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = VIEW_VISIBLE;
			msg.arg1 = viewIndex;
			msg.obj = isVisible;
			msHandler.sendMessage(msg);
		}
	}

	/**
	 * The flag changes immediately on the calling thread, while the bar is re-laid out later on
	 * the main thread.
	 */
	public static void SetHomeVisible(boolean isVisible) {
		UserData.mHomeVisible = isVisible;
		SetViewVisible(VIEW_HOME, isVisible);
	}

	public static void SetMoreOrderVisible(boolean isVisible) {
		UserData.moreOrderVisible = isVisible;
		SetViewVisible(VIEW_MORE_ORDER, isVisible);
	}

	public static void SetSearchVisible(boolean isVisible) {
		UserData.mSearchVisible = isVisible;
		SetViewVisible(VIEW_SEARCH, isVisible);
	}

	public static void RefreshVisible() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(VIEW_VISIBLE_REFRESH);
		}
	}

	/**
	 * arg1 1 tells the handler that this install ends a forced update, so the dialog is closed and
	 * the app finished after the installer starts.
	 */
	public static void InstallApk(String APKpath) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage(INSTALL_APK,
					Uri.parse(APKpath));
			msg.arg1 = 1;
			msHandler.sendMessage(msg);
		}
	}

	/**
	 * The handler shows the forced-update dialog only if the installed version code is lower than
	 * device_versionCode.
	 */
	public static void ForceVersion(int device_versionCode) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = FORCE_VERSION;
			msg.arg1 = device_versionCode;
			msHandler.sendMessage(msg);
		}
	}

	public static void RestartApp() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(RESTART_APP);
		}
	}

	/**
	 * Reuses the launch intent with NEW_TASK, CLEAR_TOP and NO_ANIMATION. It finishes this
	 * activity and every tracked activity, then starts the intent again. Both transition overrides
	 * are 0 so the restart shows no animation.
	 */
	private void restartApp() {
		new Handler().post(new Runnable() {
			public void run() {
				Intent intent = MainActivity.this.getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);

				MainActivity.this.overridePendingTransition(0, 0);
				MainActivity.this.finish();
				CAJViewerCloudApplication.finishActivitys();

				MainActivity.this.overridePendingTransition(0, 0);

				MainActivity.this.startActivity(intent);
			}
		});

	}

	/**
	 * Posts VIEW_BACK_TO_LAST, which switches to mViewLast without animation.
	 */
	public static void KeyBack() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(VIEW_BACK_TO_LAST);
		}
	}

	public static final int INIT_ACTIVITY = 11;
	public static final int FORCE_VERSION = 18;

	public static final int FINISH_DIRECT = 19;
	public static final int INSTALL_APK = 20;

	public static final int DOWNLOAD_APK_FAILED = 22;
	public static final int SHOW_NAVI_BAR = 23;
	public static final int RESTART_KEEPALIVE = 26;

	public static final int RESETHEARTBEAT = 27;

	/**
	 * Main-thread dispatcher for every code posted through msHandler; the codes reuse small
	 * integers, so each name must keep a distinct value to reach its own branch.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_UPDATE:
				UserData.mUpdateInfo.checkUpdateDownLoad(MainActivity.this,
						msg.arg1, true);
				break;
			case FINISH:
				// Two FINISH requests within 1500 ms exit the app; a single one only shows the
				// quit toast.
				if (System.currentTimeMillis() - mBackTime < 1500) {
					MainActivity.this.finish();
					CAJViewerCloudApplication.finishActivitys();
					return;
				}
				mBackTime = System.currentTimeMillis();
				String exitString = String.format(getResources().getString(
						R.string.text_quit_cajviewer), getResources()
						.getString(R.string.app_name));
				Toast.makeText(MainActivity.this, exitString, Toast.LENGTH_SHORT).show();
				break;
			case TOAST:
				Toast.makeText(MainActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case VIEW_SWITCH: {
				// A successful switch to a loaded view triggers a follow-up for that view; the
				// subscribe view is told to refresh its content.
				if (msg.arg1 <= VIEW_COUNT && msg.arg1 >= 0) {
					if (viewSwitchover(msg.arg1, VIEW_SWITCH)) // switch
																// success and
																// not the same
																// view
					{
						if (mViewGroupStatus[msg.arg1].mIsLoad) {
							switch (msg.arg1) {
							case VIEW_MYFAVORITES:
								break;
							case VIEW_SEARCH:
								if (mViewGroupStatus[VIEW_SEARCH].mIsLoad) {
									viewSwitchover(VIEW_SEARCH, VIEW_SWITCH);
								}
								break;
							case VIEW_SUBSCRIBE:
								PersonalSubscribeActivity.RefreshView();
								break;
							}
						}
					}
				}
			}
				break;
			case VIEW_BACK_TO_LAST: {
				viewSwitchover(mViewLast, VIEW_SWITCH);
			}
				break;
			case FLING_MSG: {
				flingMsg(msg.arg1, (SwipeEvent) msg.obj);
			}
				break;
			case FINISH_DIRECT:{
				MainActivity.this.finish();
				CAJViewerCloudApplication.finishActivitys();
			}
				break;
			case STOP_SPLASH: {
				// Closes the splash and refreshes the splash image. On the first run the cleared
				// flag is saved before the help screen opens, so help appears only once.
				SplashActivity.Finish();
				UserData.updateSplashImage(mScreenInfomation);
				if (UserData.mFirstRun) {
					UserData.mFirstRun = false;
					MainActivity.this.saveSetting();

					// 显示帮助页面
					MainActivity.this.showHelp();
				}
				break;
			}

			case INIT_ACTIVITY:
				MainActivity.this.initActivity();
				break;

			case WAIT_DIALOG:
				// No dialog is shown while the activity is finishing.
				if (!isFinishing()) {
					mWaitMessageResId = msg.arg1;
					MainActivity.this.showDialog(WAIT_DIALOG_ID);
				}
				break;
			case DISSMISS_WAIT_DIALOG:
				// Dismissal is skipped if the dialog was never created.
				if (mWaitprogressDialog != null) {
					MainActivity.this.dismissDialog(WAIT_DIALOG_ID);
				}
				break;

			case DOWNLOAD_APK_PROGRESS: {
				if (force_version_prompt_view != null) {
					ProgressBar bar = (ProgressBar) force_version_prompt_view
							.findViewById(R.id.progressBar1);
					// The maximum is set once, from the first message that carries a positive
					// total size; later messages only move the progress.
					if (bar.getMax() == 0 && msg.arg1 > 0) {
						bar.setMax(msg.arg1);
					}
					bar.setProgress(msg.arg2);
				}
				break;
			}
			case DOWNLOAD_APK_FAILED:
				dismissForceVersionDlg();
				break;
			case VIEW_VISIBLE:
				viewVisible(msg.arg1, (Boolean) msg.obj);
				break;
			case VIEW_VISIBLE_REFRESH:
				viewVisibleRefresh();
				break;
			case FORCE_VERSION:
				forceVersion(msg.arg1);
				break;
			case INSTALL_APK: {
				Uri uri = (Uri) msg.obj;
				UpdateInfo.InstallApk(uri, MainActivity.this);
				// arg1 1 comes from InstallApk and closes the forced-update dialog before exiting.
				if (msg.arg1 == 1) {
					dismissForceVersionDlg();
					MainActivity.FinishDirect();
				}
				break;
			}

			case SHOW_NAVI_BAR:
				showNaviBar(msg.arg1);
				break;

			case RESTART_APP:
				restartApp();
				break;

			case SAVE_ALL_DATA:
				saveAllData();
				break;

			case RESETHEARTBEAT:
				resetHeartBeat();
				break;
			case POSTHEARTBEAT: {
				postHeartBeat();
			}
				break;

			}
		}

	};

	/**
	 * The network call runs on a new thread, while the flag flips at once so a second call before
	 * it finishes sends nothing.
	 */
	public void startKeepAlive() {
		if (!mKeepAlive) {
			Thread loct = new Thread() {
				public void run() {
					Log.d(TAG, "startKeepAlive");
					msSync.keepAlive(1);
				}
			};
			loct.start();
			mKeepAlive = true;
		}
	}

	public void stopKeepAlive() {
		if (mKeepAlive) {
			Thread loct = new Thread() {
				public void run() {
					Log.d(TAG, "stopKeepAlive");
					msSync.keepAlive(0);
				}
			};
			loct.start();
			mKeepAlive = false;
		}
	}

	/**
	 * Timer task that sends one heartbeat per run.
	 */
	public static class HeartBeatTimerTask extends TimerTask {
		public void run() {
			postHeartBeat();
		}
	}

	/**
	 * Replaced by a new timer and task whenever the server reports a different interval.
	 */
	public static Timer mHeartBeatTimer;
	public static TimerTask mHeartBeatTimeTask = new HeartBeatTimerTask();

	/**
	 * Does nothing without a network connection. Otherwise a background thread posts usertoken,
	 * clientid, platform, appinfo, status and sign as JSON to the heartbeat endpoint. A true
	 * result clears the first-beat flag and may reschedule the timer with the interval the server
	 * returns.
	 */
	public static void postHeartBeat() {
		if (!GeneralUtil.isNetworkConnected(mContext)) {
			return;
		}

		Thread th = new Thread() {
			@Override
			public void run() {
				JSONObject jsob = new JSONObject();
				try {
					jsob.put("usertoken", GetSyncUtility().getToken());
					jsob = jsob.put("clientid", mClientId);
					jsob = jsob.put(
							"platform",
							String.format("android-%s-%s-%s",
									Build.VERSION.RELEASE,
									Build.MANUFACTURER, Build.MODEL));

					ErrorUtil eu = new ErrorUtil(mContext);
					jsob = jsob.put("appinfo", eu.getVersionName());
					jsob = jsob
							.put("status", isFirstHeartBeat ? 1 : 0);
					mSign = isFirstHeartBeat ? System.currentTimeMillis()
							: mSign;
					jsob = jsob.put("sign", mSign);

					String url = ServerAddr.URL_USER_TOKEN_CLOUD + "/users/"
							+ "heartbeat";

					JSONTokener jsont = Httputil.httpPost(url, jsob.toString());

					if (jsont != null) {
						Object o = jsont.nextValue();
						if (o != null) {
							if (JSONObject.class.isInstance(o)) {
								JSONObject jso = (JSONObject) o;
								// Only a response whose result is true ends the first-beat state;
								// any other outcome sends status 1 again next time.
								if (jso.getBoolean("result")) {
									isFirstHeartBeat = false;
									String interval = jso
											.getString("interval");
									try {
										int remoteInterval = Integer
												.parseInt(interval);

										// Interval fields are shared with resetHeartBeat, so they
										// are updated under the class lock.
										synchronized (MainActivity.class) {
											mRemoteInterval = remoteInterval;
											// For example, a server value of "300000" against a
											// last interval of 600000 saves 300000, then schedules
											// beats every 5 minutes, starting 5 minutes from now.
											if (mRemoteInterval != mLastInterval) {
												mLastInterval = mRemoteInterval;
												mLocalInterval = mRemoteInterval;

												if (mContext != null) {
													SharedPreferences settings = mContext
															.getSharedPreferences(
																	PREFS_NAME,
																	Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = settings
															.edit();
													editor.putInt("mLocalInterval",
															mLocalInterval);
													editor.apply();
												}
												// A cancelled Timer cannot schedule again, and a
												// TimerTask can be scheduled only once, so both are
												// created anew.
												mHeartBeatTimer.cancel();
												mHeartBeatTimer = new Timer();
												mHeartBeatTimeTask = new HeartBeatTimerTask();
												mHeartBeatTimer.schedule(
														mHeartBeatTimeTask, mRemoteInterval,
														mRemoteInterval);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		th.start();

	}

	/**
	 * Posts RESETHEARTBEAT so the reset runs on the main thread.
	 */
	public static void resetHeartBeatHandler() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(RESETHEARTBEAT);
		}
	}

	/**
	 * Starts a new heartbeat session. It clears the sign, restores the interval saved in
	 * preferences (default 600000 ms), sets the first-beat flag and sends one beat at once.
	 */
	public void resetHeartBeat() {
		// 先将之前重置
		mSign = 0;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		mLocalInterval = settings.getInt("mLocalInterval", 10 * 60 * 1000);

		mRemoteInterval = mLocalInterval;
		mLastInterval = mLocalInterval;
		isFirstHeartBeat = true;
		postHeartBeat();
	}

	public static void postHeartBeatHandler() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(POSTHEARTBEAT);
		}
	}

	/**
	 * Help and splash both use request code 0; their results reach onActivityResult, which
	 * forwards them only while home is current.
	 */
	private void showHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		this.startActivityForResult(intent, PAGERENDER_RESULT_CODE);
	}

	private void showSplash() {
		Intent intent = new Intent(this, SplashActivity.class);
		this.startActivityForResult(intent, PAGERENDER_RESULT_CODE);
	}

	// /////////////////////对话框定义//////////////////////////
	Thread force_version_thread = null;

	/**
	 * Stops the polling thread and closes the dialog, clearing the view reference that
	 * DOWNLOAD_APK_PROGRESS checks.
	 */
	void dismissForceVersionDlg() {
		if (force_version_thread != null && force_version_thread.isAlive()) {
			force_version_thread.interrupt();
		}
		if (forceVersionDlg != null) {
			forceVersionDlg.dismiss();
			forceVersionDlg = null;
			force_version_prompt_view = null;
		}
	}

	/**
	 * Runs on the forced-update thread. Every 2 seconds it queries DownloadManager for mDownloadId
	 * and posts progress with total size in arg1 and bytes so far in arg2. It stops on success,
	 * where it installs the APK, on failure, or when the thread is interrupted.
	 */
	void updateDownloadProgressBar() {
		DownloadManager downloadManager = MyFavorites.msDownloadManager;
		while (true) {
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(UserData.mUpdateInfo.mDownloadId);
			Cursor cursor = downloadManager.query(downloadQuery);
			// A missing row is not an error; the loop just sleeps and queries again.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int totalFileSize = cursor.getInt(columnIndex);
				Log.d(TAG, "file size " + totalFileSize);

				columnIndex = cursor
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				int fileSize = cursor.getInt(columnIndex);

				columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);
				Log.d(TAG, "download status " + status);
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					// 下载完成,安装apk
					columnIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					String apkUri = cursor.getString(columnIndex);
					cursor.close();
					InstallApk(apkUri);
					break;
				} else if (DownloadManager.STATUS_FAILED == status) {
					mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_APK_FAILED));
					cursor.close();
					break;
				}
				mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_APK_PROGRESS,
						totalFileSize, fileSize));
				Log.d(TAG, "cur file size " + fileSize);
			}

			cursor.close();

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The interrupt flag is restored after sleep clears it, so the check below ends
				// the loop.
				Thread.currentThread().interrupt();
			}
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
		}
	}

	AlertDialog forceVersionDlg;
	View force_version_prompt_view;

	@SuppressLint("InflateParams")
	private void forceVersion(int contentVersionCode) {
		if (UserData.mUpdateInfo.mCurrentVersionCode < contentVersionCode) {
			force_version_prompt_view = LayoutInflater.from(this).inflate(
					R.layout.force_version_prompt, null);
			force_version_prompt_view.findViewById(R.id.cancel_button)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 将app关闭掉
							dismissForceVersionDlg();
							MainActivity.FinishDirect();
						}
					});
			force_version_prompt_view.findViewById(R.id.download_button)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setEnabled(false);
							ProgressBar bar = (ProgressBar) force_version_prompt_view
									.findViewById(R.id.progressBar1);
							bar.setVisibility(View.VISIBLE);

							force_version_thread = new Thread() {
								public void run() {
									if (UserData.mUpdateInfo
											.checkUpdateDownLoad()) {
										if (!UserData.mUpdateInfo.isDownloading(UserData.mUpdateInfo.mVersionName)) {
											UserData.mUpdateInfo.mDownloadId = UpdateInfo
													.DownloadCAJViewer(
															UserData.mUpdateInfo.mDownloadUrl,
															UserData.mUpdateInfo.mVersionName);
										}
										updateDownloadProgressBar();
									} else {
										mHandler.sendEmptyMessage(DOWNLOAD_APK_FAILED);
									}
								}
							};
							force_version_thread.start();
						}
					});

			// The dialog cannot be cancelled by the user; if cancelled in code, it clears its
			// references, stops the polling thread and exits the app.
			forceVersionDlg = new AlertDialog.Builder(this)
					.setTitle(R.string.text_prompt)
					.setView(force_version_prompt_view).setCancelable(false)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							forceVersionDlg = null;
							force_version_prompt_view = null;
							if (force_version_thread != null
									&& force_version_thread.isAlive()) {
								force_version_thread.interrupt();
							}
							// 将app关闭掉
							MainActivity.FinishDirect();
						}
					}).show();
		}
	}

	/**
	 * Shared image options use nResId as the placeholder for loading, empty URIs and failures,
	 * cache in memory and on disk, honour EXIF orientation and decode to ARGB_8888. The decoding
	 * options also turn off density scaling and mark bitmaps purgeable.
	 */
	private void initDisplayImageOptions(int nResId) {
		msDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(nResId) // resource or drawable
				.showImageForEmptyUri(nResId) // resource or drawable
				.showImageOnFail(nResId) // resource or drawable
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		BitmapFactory.Options opt = msDisplayImageOptions.getDecodingOptions();
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		opt.inScaled = false;
	}

	/**
	 * Per-index record of an embedded view. mIsLoad tells viewSwitchover whether the view must
	 * still be created, and mView is the decor view shown or hidden in the container.
	 */
	class ViewStatus {
		boolean mIsLoad;
		View mView;
		int mViewIndex;
		int mReturnResultIndex;

		public ViewStatus() {
			mIsLoad = false;
			mReturnResultIndex = -1;
		}

		/**
		 * A null view stores null but leaves mIsLoad unchanged.
		 */
		public void set(View view) {
			if (view != null) {
				mIsLoad = true;
			}
			mView = view;
		}

		public void set(int viewIndex) {
			mIsLoad = true;
			mViewIndex = viewIndex;
		}

		public void set(View view, int viewIndex) {
			mIsLoad = true;
			mViewIndex = viewIndex;
			mView = view;
		}

		public void setReturnResultIndex(int viewIndex) {
			mReturnResultIndex = viewIndex;
		}

		public boolean getVisibleStatus() {
			return mIsLoad;
		}

		public int getViewIndex() {
			return mViewIndex;
		}

		public View getView() {
			return mView;
		}

		public void clear() {
			mIsLoad = false;
			mView = null;
		}
	}
}
