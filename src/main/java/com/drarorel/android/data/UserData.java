package com.drarorel.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.ScreenInfomation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and folders, all static.
 *
 * - Settings that belong to the device (switches of the settings screen, sort order, fonts,
 *   folders, the saved account, ...) live in the SharedPreferences MainActivity hands to
 *   loadSetting/saveSetting.
 * - Per account (initial): in <user>/Library/Profile, the class tree (bookclass.xml) and the
 *   organisation accounts and the book sync time (user_config.json), so they go with the
 *   account's folder.
 */
public class UserData {
	private static final String TAG = "UserData";

	// device settings keys; the account keys are MyCnkiAccount's
	private static final String FIRST_RUN = "FirstRun";
	private static final String HOME_VISIBLE = "HomeVisible";
	private static final String MORE_ORDER_VISIBLE = "MoreOrderVisible";
	private static final String SEARCH_VISIBLE = "SearchVisible";
	private static final String BLOCK_INTO_STANDBY = "BlockIntoStandby";
	private static final String SAVE_VIEW_STATUS = "SaveViewStatus";
	private static final String PAGE_LAYOUT = "PageLayout";
	private static final String SHOW_AUTO_EPUB_PROMPT = "ShowAutoEpubPrompt";
	private static final String SORT_BY = "SortBy";
	private static final String SORT_AS = "SortAs";
	private static final String VERSION = "Version";
	private static final String ZH_CN_FONT = "ZhCnFont";
	private static final String ZH_TW_FONT = "ZhTwFont";
	private static final String KO_KR_FONT = "KoKrFont";
	private static final String JA_JP_FONT = "JaJpFont";
	private static final String LATEST_PATH = "LatestPath";
	private static final String DOCUMENT_PATHS = "DocumentPaths";
	private static final String SEARCH_HISTORY = "SearchHistory";
	private static final String WIFI_DOWNLOAD_IMAGE = "WifiDownloadImage";
	private static final String FOUCS_RECOMMEND_UPDATE_TIME = "FoucsRecommendUpdateTime";
	private static final String SPLASH_URL = "SplashUrl";
	private static final String SPLASH_LANDSCOPE_URL = "SplashLandscopeUrl";
	private static final String SPLASH_COLOR = "SplashColor";
	private static final String SPLASH_LANDSCOPE_COLOR = "SplashLandscopeColor";
	private static final String CHECK_UPDATE_DATE = "CheckUpdateDate";
	private static final String UPDATE_DOWNLOAD_ID = "UpdateDownloadId";

	// per-account keys
	private static final String USER_CONFIG_FILE = "user_config.json";
	private static final String USE_ORG_ACCOUNT = "UseOrgAccount";
	private static final String CURRENT_ORG_ACCOUNT = "CurrentOrgAccount";
	private static final String ORG_ACCOUNTS = "OrgAccounts";
	private static final String BOOK_INFO_LATEST_UPDATE_TIME = "BookInfoLatestUpdateTime";
	private static final String BOOK_CLASS_FILE = "bookclass.xml";

	public static UpdateInfo mUpdateInfo;

	public static boolean mFirstRun = true;
	public static boolean mHomeVisible = true;
	public static boolean moreOrderVisible = true;
	public static boolean mSearchVisible = true;
	public static boolean mBlockIntoStandby = false;
	public static boolean mSaveViewStatus = true;
	public static int mPageLayout = 0; // 1 = continuous pages
	public static boolean mShowAutoEpubPrompt = true;
	public static int mSortBy = 0; // 0 last read date, 1 title, 2 author
	public static int mSortAs = 0;
	public static String mVersion = null; // app version whose Resource/ was unzipped
	public static String mZh_cn_font = "";
	public static String mZh_tw_font = "";
	public static String mKo_kr_font = "";
	public static String mJa_jp_font = "";
	public static String mLatestPath = null;
	public static List<String> mDocumentPaths = new ArrayList<String>();
	public static List<String> mSearchHistoryList = new ArrayList<String>();
	public static String mFoucsRecommendUpdateTime = "";

	public static String mBookInfoLatestUpdateTime = null;
	public static boolean mUseOrgAccount = false;
	public static int mCurrentOrgAccount = 0;
	public static List<OrgAccount> mOrgAccountList = new ArrayList<OrgAccount>();

	private static Context mContext;
	private static String mRootDir;
	private static String mDocumentsDir;
	private static boolean mWifiDownloadImage = false;
	private static String mSplashUrl = "";
	private static String mSplashLandscopeUrl = "";
	private static String mSplashColor = "";
	private static String mSplashLandscopeColor = "";
	private static BookClassRoot mBookClassRoot;
	private static boolean mUserLoaded = false;
	private static String mUserName;

	private static final Map<String, String> FILE_ICONS = new HashMap<String, String>();
	static {
		FILE_ICONS.put(".caj", "ic_caj");
		FILE_ICONS.put(".kdh", "ic_kdh");
		FILE_ICONS.put(".nh", "ic_nh");
		FILE_ICONS.put(".teb", "ic_caj");
		FILE_ICONS.put(".pdf", "ic_pdf");
		FILE_ICONS.put(".epub", "ic_epub");
	}

	/**
	 * Must run first: keeps the context, sets the default root folder (the app's folder on the
	 * external storage, else its private files folder) and the running version.
	 */
	public static void init(Context context) {
		mContext = context.getApplicationContext();

		File root = mContext.getExternalFilesDir(null);
		if (root == null) {
			root = mContext.getFilesDir();
		}
		mRootDir = root.getAbsolutePath();

		mUpdateInfo = new UpdateInfo();
		mUpdateInfo.mDownloadId = -1;
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mUpdateInfo.mCurrentVersionName = info.versionName;
			mUpdateInfo.mCurrentVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the device settings and puts the saved account (name and auto-login) back into
	 * PersonalActivity's account. The password is not saved: the account keeps the one it has in
	 * memory, so a start in the same process logs in again, while a new process's auto-login
	 * fails and shows the account's local data with a retry.
	 */
	public static void loadSetting(SharedPreferences settings) {
		mRootDir = settings.getString(MyCnkiAccount.ROOT_DIR, mRootDir);

		MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
		account.setUserName(settings.getString(MyCnkiAccount.USER_NAME, null));
		account.setLoginSaveStatus(settings.getInt(MyCnkiAccount.IS_AUTO_LOGIN, MyCnkiAccount.MANUAL_LOGIN));

		mFirstRun = settings.getBoolean(FIRST_RUN, mFirstRun);
		mHomeVisible = settings.getBoolean(HOME_VISIBLE, mHomeVisible);
		moreOrderVisible = settings.getBoolean(MORE_ORDER_VISIBLE, moreOrderVisible);
		mSearchVisible = settings.getBoolean(SEARCH_VISIBLE, mSearchVisible);
		mBlockIntoStandby = settings.getBoolean(BLOCK_INTO_STANDBY, mBlockIntoStandby);
		mSaveViewStatus = settings.getBoolean(SAVE_VIEW_STATUS, mSaveViewStatus);
		mPageLayout = settings.getInt(PAGE_LAYOUT, mPageLayout);
		mShowAutoEpubPrompt = settings.getBoolean(SHOW_AUTO_EPUB_PROMPT, mShowAutoEpubPrompt);
		mSortBy = settings.getInt(SORT_BY, mSortBy);
		mSortAs = settings.getInt(SORT_AS, mSortAs);
		mVersion = settings.getString(VERSION, mVersion);
		mZh_cn_font = settings.getString(ZH_CN_FONT, mZh_cn_font);
		mZh_tw_font = settings.getString(ZH_TW_FONT, mZh_tw_font);
		mKo_kr_font = settings.getString(KO_KR_FONT, mKo_kr_font);
		mJa_jp_font = settings.getString(JA_JP_FONT, mJa_jp_font);
		mLatestPath = settings.getString(LATEST_PATH, mLatestPath);
		readStringList(settings.getString(DOCUMENT_PATHS, null), mDocumentPaths);
		readStringList(settings.getString(SEARCH_HISTORY, null), mSearchHistoryList);
		mWifiDownloadImage = settings.getBoolean(WIFI_DOWNLOAD_IMAGE, mWifiDownloadImage);
		mFoucsRecommendUpdateTime = settings.getString(FOUCS_RECOMMEND_UPDATE_TIME, mFoucsRecommendUpdateTime);
		mSplashUrl = settings.getString(SPLASH_URL, mSplashUrl);
		mSplashLandscopeUrl = settings.getString(SPLASH_LANDSCOPE_URL, mSplashLandscopeUrl);
		mSplashColor = settings.getString(SPLASH_COLOR, mSplashColor);
		mSplashLandscopeColor = settings.getString(SPLASH_LANDSCOPE_COLOR, mSplashLandscopeColor);
		mUpdateInfo.mCheckUpdateDate = settings.getString(CHECK_UPDATE_DATE, mUpdateInfo.mCheckUpdateDate);
		mUpdateInfo.mDownloadId = settings.getLong(UPDATE_DOWNLOAD_ID, mUpdateInfo.mDownloadId);
	}

	/**
	 * The account is kept only while it logs in automatically, so a start without auto-login
	 * shows the logged-out shelf.
	 */
	public static void saveSetting(SharedPreferences settings) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MyCnkiAccount.ROOT_DIR, mRootDir);

		MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
		if (account.hasUserInfo() && account.isAutoLogin()) {
			editor.putString(MyCnkiAccount.USER_NAME, account.getUserName());
			editor.putInt(MyCnkiAccount.IS_AUTO_LOGIN, account.getLoginSaveStatus());
		} else {
			editor.remove(MyCnkiAccount.USER_NAME);
			editor.remove(MyCnkiAccount.IS_AUTO_LOGIN);
		}

		editor.putBoolean(FIRST_RUN, mFirstRun);
		editor.putBoolean(HOME_VISIBLE, mHomeVisible);
		editor.putBoolean(MORE_ORDER_VISIBLE, moreOrderVisible);
		editor.putBoolean(SEARCH_VISIBLE, mSearchVisible);
		editor.putBoolean(BLOCK_INTO_STANDBY, mBlockIntoStandby);
		editor.putBoolean(SAVE_VIEW_STATUS, mSaveViewStatus);
		editor.putInt(PAGE_LAYOUT, mPageLayout);
		editor.putBoolean(SHOW_AUTO_EPUB_PROMPT, mShowAutoEpubPrompt);
		editor.putInt(SORT_BY, mSortBy);
		editor.putInt(SORT_AS, mSortAs);
		editor.putString(VERSION, mVersion);
		editor.putString(ZH_CN_FONT, mZh_cn_font);
		editor.putString(ZH_TW_FONT, mZh_tw_font);
		editor.putString(KO_KR_FONT, mKo_kr_font);
		editor.putString(JA_JP_FONT, mJa_jp_font);
		editor.putString(LATEST_PATH, mLatestPath);
		editor.putString(DOCUMENT_PATHS, new JSONArray(mDocumentPaths).toString());
		editor.putString(SEARCH_HISTORY, new JSONArray(mSearchHistoryList).toString());
		editor.putBoolean(WIFI_DOWNLOAD_IMAGE, mWifiDownloadImage);
		editor.putString(FOUCS_RECOMMEND_UPDATE_TIME, mFoucsRecommendUpdateTime);
		editor.putString(SPLASH_URL, mSplashUrl);
		editor.putString(SPLASH_LANDSCOPE_URL, mSplashLandscopeUrl);
		editor.putString(SPLASH_COLOR, mSplashColor);
		editor.putString(SPLASH_LANDSCOPE_COLOR, mSplashLandscopeColor);
		editor.putString(CHECK_UPDATE_DATE, mUpdateInfo.mCheckUpdateDate);
		editor.putLong(UPDATE_DOWNLOAD_ID, mUpdateInfo.mDownloadId);
		editor.commit();
	}

	private static void readStringList(String json, List<String> list) {
		if (json == null) {
			return;
		}
		list.clear();
		try {
			JSONArray ar = new JSONArray(json);
			for (int i = 0; i < ar.length(); i++) {
				list.add(ar.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the per-account data (class tree, organisation accounts, book sync time,
	 * documents folder) to the account. The data held so far is saved to its own account first.
	 * The class tree object stays the same, since the shelf and the sync keep it.
	 */
	public static void initial(MyCnkiAccount account) {
		if (mUserLoaded) {
			saveBookClass();
			saveUserConfig();
		}
		mUserName = account.getUserName();
		mDocumentsDir = account.getUserDocumentsDir();
		getBookClassRoot().readFromLocal(getBookClassPath());
		loadUserConfig();
		mUserLoaded = true;
	}

	/**
	 * Saves the account's data before the account is dropped; initial then loads the next one.
	 */
	public static void logout() {
		saveBookClass();
		saveUserConfig();
		mUserLoaded = false;
	}

	private static String getBookClassPath() {
		return new File(getUserProfileDir(mUserName), BOOK_CLASS_FILE).getAbsolutePath();
	}

	private static String getUserConfigPath() {
		return new File(getUserConfigDir(mUserName), USER_CONFIG_FILE).getAbsolutePath();
	}

	/**
	 * The app's own files, <files>/<md5(name)>, or <files>/Profile without a name, not the root
	 * that other apps may read: the config holds the organisation accounts' passwords.
	 */
	public static String getUserConfigDir(String userName) {
		return makeDir(new File(mContext.getFilesDir(), userName == null ? "Profile" : GeneralUtil.CalcMd5(userName)));
	}

	/**
	 * <root>/<md5(name)>/Library/Profile, or <root>/Library/Profile without a name, the same
	 * folder as MyCnkiAccount.getUserProfileDir, but under the current root.
	 */
	static String getUserProfileDir(String userName) {
		File dir;
		if (userName == null) {
			dir = new File(getRootDir());
		} else {
			dir = new File(getRootDir(), GeneralUtil.CalcMd5(userName));
		}
		return makeDir(new File(dir, "Library/Profile"));
	}

	public static void saveBookClass() {
		if (mUserLoaded) {
			getBookClassRoot().saveToLocal(getBookClassPath());
		}
	}

	public static void saveUserConfig() {
		if (!mUserLoaded) {
			return;
		}
		JSONObject config = new JSONObject();
		JSONArray ar = new JSONArray();
		try {
			config.put(USE_ORG_ACCOUNT, mUseOrgAccount);
			config.put(CURRENT_ORG_ACCOUNT, mCurrentOrgAccount);
			// row 0 is the built-in entry and is not stored
			for (int i = 1; i < mOrgAccountList.size(); i++) {
				OrgAccount account = mOrgAccountList.get(i);
				JSONObject obj = new JSONObject();
				obj.put("title", account.getTitle());
				obj.put("name", account.getName());
				obj.put("password", account.getPassword());
				ar.put(obj);
			}
			config.put(ORG_ACCOUNTS, ar);
			config.putOpt(BOOK_INFO_LATEST_UPDATE_TIME, mBookInfoLatestUpdateTime);
			FileOutputStream out = new FileOutputStream(getUserConfigPath());
			try {
				out.write(config.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "saveUserConfig", e);
		}
	}

	private static void loadUserConfig() {
		JSONObject config = new JSONObject();
		try {
			config = new JSONObject(new String(FileInformation.readSDFileToByteArray(getUserConfigPath()), "UTF-8"));
		} catch (IOException e) {
			// none yet: the defaults
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mUseOrgAccount = config.optBoolean(USE_ORG_ACCOUNT, false);
		mCurrentOrgAccount = config.optInt(CURRENT_ORG_ACCOUNT, 0);
		mBookInfoLatestUpdateTime = config.optString(BOOK_INFO_LATEST_UPDATE_TIME, null);

		mOrgAccountList.clear();
		mOrgAccountList.add(new OrgAccount(mContext.getString(R.string.text_ip_auto_login), "", ""));
		JSONArray ar = config.optJSONArray(ORG_ACCOUNTS);
		for (int i = 0; ar != null && i < ar.length(); i++) {
			JSONObject obj = ar.optJSONObject(i);
			mOrgAccountList.add(new OrgAccount(obj.optString("title"), obj.optString("name"), obj.optString("password")));
		}
	}

	public static BookClassRoot getBookClassRoot() {
		if (mBookClassRoot == null) {
			mBookClassRoot = new BookClassRoot(mContext.getString(R.string.text_all_class),
					mContext.getString(R.string.text_unclassified));
		}
		return mBookClassRoot;
	}

	public static String getCurrentOrgAccountName() {
		return mOrgAccountList.get(mCurrentOrgAccount).getName();
	}

	public static String getCurrentOrgAccountPassword() {
		return mOrgAccountList.get(mCurrentOrgAccount).getPassword();
	}

	/**
	 * The path of the record's file when it is an EPUB file, else null.
	 */
	public static String IsEpub(Map<String, Object> data) {
		String path = BooksManager.getPath(data);
		if (path != null && path.toLowerCase().endsWith(".epub")) {
			return path;
		}
		return null;
	}

	/**
	 * The icon name for a document file the app opens, e.g. "ic_pdf" for "a.PDF"; null for any
	 * other file.
	 */
	public static String getFileIcon(String path) {
		int n = path.lastIndexOf('.');
		if (n == -1) {
			return null;
		}
		return FILE_ICONS.get(path.substring(n).toLowerCase());
	}

	public static String getRootDir() {
		return mRootDir;
	}

	public static void setRootDir(String dir) {
		mRootDir = dir;
	}

	/**
	 * The current account's Documents folder, where downloads go.
	 */
	public static String getDocumentsDir() {
		return mDocumentsDir;
	}

	/**
	 * The extra folders the shelf scans for documents.
	 */
	public static List<String> getDocumentPaths() {
		return mDocumentPaths;
	}

	private static String makeDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static String getCacheDir() {
		return makeDir(new File(getRootDir(), "Cache"));
	}

	public static String getCoverCacheDir() {
		return makeDir(new File(getCacheDir(), "Cover"));
	}

	public static String getJournalCacheDir() {
		return makeDir(new File(getCacheDir(), "Journal"));
	}

	public static String getRecommendCacheDir() {
		return makeDir(new File(getCacheDir(), "Recommend"));
	}

	public static String getRecommendJournalCacheDir() {
		return makeDir(new File(getCacheDir(), "RecommendJournal"));
	}

	/**
	 * The PNG the reader's screen captures go to before sharing, OCR or image search.
	 */
	public static String getSharePngBakPath() {
		return new File(getCacheDir(), "share_bak.png").getAbsolutePath();
	}

	public static String getSplashImagePath() {
		return new File(mContext.getFilesDir(), "splash.png").getAbsolutePath();
	}

	public static String getSplashLandscopeImagePath() {
		return new File(mContext.getFilesDir(), "splash_landscope.png").getAbsolutePath();
	}

	/**
	 * The background colour sent with the start image; 0 when there is none.
	 */
	public static int getSplashBackColor(boolean landscape) {
		String s = landscape ? mSplashLandscopeColor : mSplashColor;
		if (s == null || s.length() == 0) {
			return 0;
		}
		try {
			if (s.startsWith("#")) {
				return Color.parseColor(s);
			}
			if (s.startsWith("0x") || s.startsWith("0X")) {
				s = s.substring(2);
			}
			return Color.parseColor("#" + s);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "splash color " + s);
			return 0;
		}
	}

	/**
	 * The downloaded start image, scaled down by powers of two while it still covers width x
	 * height; null when none was downloaded.
	 */
	public static Bitmap getSplashBitmap(boolean landscape, int width, int height) {
		String path = landscape ? getSplashLandscopeImagePath() : getSplashImagePath();
		if (!new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (width > 0 && height > 0 && opts.outWidth / (sample * 2) >= width
				&& opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Stores the start images announced by the server (portrait first, then landscape) and their
	 * background colours. Returns true when the images must be downloaded: new addresses, or a
	 * file still missing.
	 */
	public static boolean updateSplashUrl(String url, String landscopeUrl, String color, String landscopeColor) {
		boolean changed = !url.equals(mSplashUrl) || !landscopeUrl.equals(mSplashLandscopeUrl)
				|| !new File(getSplashImagePath()).exists()
				|| !new File(getSplashLandscopeImagePath()).exists();
		mSplashUrl = url;
		mSplashLandscopeUrl = landscopeUrl;
		mSplashColor = color;
		mSplashLandscopeColor = landscopeColor;
		return changed;
	}

	/**
	 * Asks the server for the next start images, for this screen size.
	 */
	public static void updateSplashImage(ScreenInfomation screen) {
		JSONObject json = new JSONObject();
		try {
			json.put("width", screen.getWidth());
			json.put("height", screen.getHeight());
			MainActivity.GetSyncUtility().getNoticePng(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean isWifiDownloadImage() {
		return mWifiDownloadImage;
	}

	public static void setWifiDownloadImage(boolean wifiOnly) {
		mWifiDownloadImage = wifiOnly;
	}

	/**
	 * Images (covers) are fetched always, or only over Wi-Fi when that switch is on.
	 */
	public static boolean canDownloadImage() {
		if (!mWifiDownloadImage) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
