/*
 * Shows the user's document library as a list that can be filtered by class and view, searched and
 * sorted, and carries out the open, download, delete and class-edit actions for it. Most work goes
 * through one main-thread Handler: static helpers, the Timer and background threads post message
 * codes to msHandler, and handleMessage passes each one to a private method, so callers never
 * touch the views directly. The book list and the download manager are static and created lazily.
 * mCurBooks is the list the current adapter shows; switchClass rebuilds it from the current class,
 * the mCurViewId filter and the sort settings in UserData. onCreate must run first, because
 * msHandler, the views, the download manager's handler and the polling Timer are all set up there.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarorel.android.cnkireader.CAJObject;
import com.drarorel.android.cnkireader.PixmapObject;
import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.cnkireader.ReaderMessageObj;
import com.drarorel.android.customwidget.CommentsFragment;
import com.drarorel.android.data.BookClassObject;
import com.drarorel.android.data.BookClassRoot;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.ReadStatus;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiArticlesDownloadManager;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.GetArticleData;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.note.AnnotationObject;
import com.drarorel.android.note.Bookmark;
import com.drarorel.android.note.NoteObject;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.HanziToPinyin;
import com.drarorel.android.util.PinYin;
import com.drarorel.android.util.SwipeEvent;
import com.drarorel.android.util.SwipeGestureFavorites;
import com.drarorel.android.view.BookClassMyAdapter;
import com.drarorel.android.view.BookListAdapter;
import com.drarorel.android.view.BookListBaseAdapter;
import com.drarorel.android.view.CheckTitleListAdapter;
import com.drarorel.android.view.GeneralPopupMenuListAdapter;
import com.drarorel.android.view.OverScrollView;
import com.drarorel.android.view.PopupJar;
import com.drarorel.android.view.SearchOrderPopupWindowListAdapter;
import com.drarorel.android.view.SegmentedButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.fbreader.library.Author;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.core.image.ZLLoadableImage;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageData;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import zxing.com.zxing.activity.CaptureActivity;

@SuppressLint("DefaultLocale")
public class MyFavorites extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set to this activity's handler in onCreate. Every static sender below checks it for null, so
	 * a call made before onCreate is dropped without notice.
	 */
	public static Handler msHandler = null;
	/**
	 * onCreate sets this to true when the computed screen diagonal is under 6; no shown code sets
	 * it back to false.
	 */
	public static boolean mSmallScreen = false;
	public static boolean mIsPortrait = false;
	/**
	 * Copied from the display's scaledDensity in onCreate; showPopupWindowView multiplies a fixed
	 * popup width by it.
	 */
	public static float mScaleDensity = 1.0f;
	
	/**
	 * Colors are packed ARGB ints. COLOR_NULL and COLOR_TOP_BAR_SELECTED both have alpha 0, so
	 * using either as a background makes it fully transparent.
	 */
	public static final int MINI_COLOR = 0x88000000;
	public static final int NORMAL_COLOR = 0xff000000;
	public static final int COLOR_TOP_BAR_SELECTED = 0x000000;
	public static final int COLOR_NULL = 0x00000000;
	public static final int COLOR_BALCK = 0xff111111;
	
	/**
	 * Shared book list, created by the first GetBooksManager call. Many methods here read this
	 * field directly, so GetBooksManager must have run before them.
	 */
	private static BooksManager msBooksManager = null;
	/**
	 * Filled in onCreate. createFileThumbnail reads densityDpi from it, also on background
	 * threads.
	 */
	public static DisplayMetrics mdm = new DisplayMetrics();
	
    /**
     * Shared download manager, created lazily by GetCnkiArticlesDownloadManager; onCreate rebinds
     * its handler and context to the newest instance of this activity.
     */
    private static CnkiArticlesDownloadManager mArticlesDownloadManager = null;
    public static DownloadManager msDownloadManager = null;
	protected String TAG = "MyFavorites";
	
	/**
	 * Pixel sizes read from dimension resources in onCreate; getDimensionPixelSize rounds each one
	 * to whole pixels.
	 */
	public static int text_select_anchor_width, text_select_anchor_hittest_width, resize_box_width, arrow_margin, mTapBoxWidth;
	
	/**
	 * Ids for the dialogs that onCreateDialog builds. They are used only with showDialog and
	 * dismissDialog, so they can share values with the Handler message codes below without
	 * clashing.
	 */
	private final static int REFRESH_DIALOG_KEY = 0;
	private final static int NO_ROOT_DIR_DIALOG_KEY = 1;
	private final static int DELETE_CONFIRM_DIALOG_KEY = 2;
	private final static int OPEN_FILE_DIALOG_KEY = 3;
	private final static int CONTINUE_DOWNLOAD_DIALOG_KEY = 4;
	private final static int DELETE_CONFIRM_DIALOG_KEY1 = 5;
	private final static int DELETE_CONFIRM_DIALOG_KEY2 = 6;
	private final static int FILE_NOT_EXIST_DIALOG_KEY = 7;
	private final static int REFRESH_PROGRESS_DIALOG_KEY = 8;
	private final static int NO_WIFI_DIALOG_KEY = 10;
	
	private OverScrollView mOldBookView;
	private PopupJar mPopupWindow;

	private Button mClassButton;
	private Button btn_new_class, btn_edit_class;
	
	private ListView mClassListView;
	
	private BookListBaseAdapter mAda;
	private BookClassMyAdapter mClassAda;

	private SyncUtility mSyncUtility;
	private BookClassRoot mClassTree;
	
	/**
	 * Position in mClassTree last chosen from the class popup or by INIT_VIEW; the swipe handlers
	 * find the current class with indexOf instead of reading this index.
	 */
	private int mCurClassIndex;
	
	/**
	 * Holds one of the view filter ids (all_doc, local_doc, download, downloading, my_favorites).
	 * getBooks passes it to BooksManager.bookIs, and refreshAllDownload redraws only for all_doc
	 * and downloading.
	 */
	private int mCurViewId;
	
	private PopupJar mGeneralPopupWindow;
	private ListView mGeneralPopupWindowListView;
	private BaseAdapter mGeneralPopupWindowAdapter;
	
	/**
	 * True while the clear icon is shown on the right of the search box; the text watcher uses it
	 * so the icon is added or removed only once per change.
	 */
	private boolean cancel_btn = false;
	/**
	 * Set by clearSearch so that the next touch on the search box is consumed once.
	 */
	private boolean close_input = false;
	/**
	 * True while the class being edited was just added, so finishing with an empty name removes
	 * the last class instead of keeping a blank one.
	 */
	private boolean is_new_class = false;
	private boolean mInClassEditMode = false;

	/**
	 * Class whose books are listed. switchClass sets it to null for a moment to force a reload and
	 * marks the shown class as checked.
	 */
	private BookClassObject mCurClass = null;
	/**
	 * Number of maps in mCurBooks whose Selected is true. The click, select-all, move and delete
	 * paths keep it up to date by hand, and enableBookEditButtons compares it with
	 * mCurBooks.size().
	 */
	private int selected_book_count = 0;
	
	private boolean in_book_edit_mode = false;
	
	public boolean mBeginDownload = false;
	public boolean mHasMenuKey = false;
	
	private EditText mSearchBox;
	/**
	 * The list that mAda shows. Adapters are built on this same list object, so changes to it need
	 * notifyDataSetChanged. During a class slide it still holds the outgoing class.
	 */
	List<Map<String, Object>> mCurBooks = new ArrayList<Map<String, Object>>();

	/**
	 * Message codes for the main handler; each case label in handleMessage must be unique.
	 * OPEN_EPUB_CODE, HELPVIEW_RESULT_CODE and SELECTFILE_RESULT_CODE below are activity request
	 * codes, so their values may overlap with these.
	 */
	public static final int ON_ORDER_WINDOW_DISMISS = 21;
	public static final int REFESH_FAVORITY_ADAPTER = 20;
	
	public static final int OPEN_BOOK_EXTERNAL = 19;
	public static final int DOWNLOAD_COMPLETE = 32;
	public static final int DOWNLOAD_QR_FILE = 33;
	public static final int DOWNLOAD_EPUB_FILE = 34;
	public static final int FETCH_DOWNLOAD_URL = 35;
	public static final int SHOW_DOC_DETAIL = 36;
	public static final int SHOW_COMMENTS = 37;
	public static final int TOGGLE_DOWNLOAD = 38;
	public static final int REFRESH_ITEM_IMAGE = 39;
	
	public static final int KEY_BACK = 30;
	public static final int MENU_MSG = 31;

	public static final int REFRESH_VIEW = 16;
	
	public static final int SET_ADDCLASS_FOCUSE_KEYBOARD = 14;
	public static final int PEEK_MESSAGE = 9;
	public static final int CLOSE_FILE = 8;
	public static final int ARTICLE_DOWNLOAD_MANAGER_BACK = 17;
	
	public static final int TIMER_TEST = 2;
	/**
	 * Handle last passed to the reader. readermsg forwards progress only for this handle,
	 * onFileDownloadComplete does not close it, and CLOSE_FILE sets it back to null.
	 */
	private CAJObject mCurOpenedHandle = null;
	/**
	 * Handle that the continue-download dialog works on. The dialog's buttons read it when
	 * pressed, so it must be set before showDialog.
	 */
	private CAJObject mCurHandleForDialog = null;
	
	public static final int SHOW_CONTINUE_DOWNLOAD_DIALOG = 7;
	public static final int REFRESH_ALL_DOWNLOAD = 10;
	public static final int OPEN_URL_DONE = 5;
	public static final int OPEN_URL_DONE1 = 6;
	public static final int OPEN_URL_DONE2 = 11;
	public static final int OPEN_URL_QUEUE_EMPTY = 12;
	public static final int OPEN_FILE = 4;
	public static final int OPEN_EPUB_CODE = 7;
	
    public static final int REFRESH_DONE = 1;
	public static final int DOWNLOAD_FILE = 3;
	
	public static final int HELPVIEW_RESULT_CODE = 5;
	public static final int SELECTFILE_RESULT_CODE = 6;
	
	public static final int INIT_VIEW = 28;
	public static final int OPENBOOK_BOOKDATA = 29;
	
	public static final int UPDATE_CLASS_DATA = 23;
	public static final int DELETE_FILES = 24;
	public static final int UPDATE_BOOK_LIST = 25;
	public static final int NEED_SYNC = 26;
	public static final int TOAST = 27;
	
	public static final int FONT_SIZE_BIG = 20;
	public static final int FONT_SIZE_MIDDLE = 16;
	public static final int FONT_SIZE_SMALL = 12;
	
	/**
	 * Counts timer ticks while downloads are pending; only the Timer thread writes it.
	 */
	private int mTimerCallCount = 0;
	
	/**
	 * Runs on the Timer's own thread, so it only posts messages and the handler does the polling
	 * and the list refresh on the main thread. Example: with a download pending at 1.0, 1.5, 2.0
	 * and 2.5 s, PEEK_MESSAGE is posted at each tick and REFRESH_ALL_DOWNLOAD once, at the fourth
	 * tick.
	 */
	TimerTask mUpdateTask = new TimerTask() {
		@Override
		public void run() {
			// Ticks with no download pending are not counted, so the four-tick cycle picks up
			// where it stopped.
			if (mArticlesDownloadManager.size() > 0) {
				handler.sendEmptyMessage(PEEK_MESSAGE);
				mTimerCallCount++;
				if (mTimerCallCount >= 4) {
					handler.sendEmptyMessage(REFRESH_ALL_DOWNLOAD);
					mTimerCallCount = 0;
				}
			}
		}
	};
	
	/**
	 * Created in onCreate, first run after 1000 ms and then every 500 ms; onDestroy cancels it.
	 */
	Timer mUpdateTimer;
	
	/**
	 * The download manager refreshes every entry first; the list is redrawn only in the two views
	 * that show downloads.
	 */
	private void refreshAllDownload() {
		mArticlesDownloadManager.refreshAll();
		if (mCurViewId == R.id.all_doc || mCurViewId == R.id.downloading) {
			mAda.notifyDataSetChanged();
		}
		Log.d(TAG, "download notifyDataSetChanged");
	}
	
	/**
	 * Callback given both to ReaderExLib.PeekMessage and to SetNotifyMessageCallback. It maps the
	 * library's numeric handle back to the CAJObject the download manager holds, and ignores
	 * handles the manager does not know.
	 */
	ReaderMessageObj readermsg = new ReaderMessageObj(new ReaderMessageObj.ReaderMessageListener(){
		@Override
		public void onReaderMessage(int nMsgId, int handle, int param) {
			CAJObject fileHandle = mArticlesDownloadManager.getDownloadForHandle(handle);
			if (fileHandle != null) {
				// 正打开的文件，通知分析进度
				if (mCurOpenedHandle == fileHandle) {
					PageRender.ReaderMessage(nMsgId, param);
				}
				// 8: download complete
				if (8 == nMsgId) {
					onFileDownloadComplete(fileHandle);
				}
			}
		}
	});
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// While the personal page is still waiting for login, the request is posted again
				// every 100 ms. copyFrom is needed because msg is recycled once handleMessage
				// returns. If that page is not found, the request is dropped.
				case OPEN_BOOK_EXTERNAL: {
					PersonalActivity mypage = (PersonalActivity)MainActivity.msLocalActivityManager.getActivity("Personal");
					if (mypage != null) {
						if (mypage.waitLogin()) {
							Message msg1 = msHandler.obtainMessage();
							msg1.copyFrom(msg);
							msHandler.sendMessageDelayed(msg1, 100);
						} else {
							openBookExternal(msg.obj.toString(), msg.peekData());
						}
					}
					break;
				}
				// Both download kinds report through this case. arg1 selects the stage, arg2 gives
				// the outcome of a stage-0 report, and msg.obj is the DownloadUtility whose data
				// item names the book.
				case DOWNLOAD_EPUB_FILE:
				case DOWNLOAD_QR_FILE: {
					DownloadUtility download = (DownloadUtility)msg.obj;
					
					Map<String,Object> dataItem = (Map<String, Object>) download.getDataItem();
					// Stage 1 registers the new item: it joins the book list, the download manager
					// stores it under the DownloadUtility, the list is saved, and the main screen
					// switches to view 2.
					if (msg.arg1 == 1) {
						msBooksManager.addAllBooks(dataItem);
						mArticlesDownloadManager.put(msg.obj, dataItem);
						msBooksManager.saveBookList();
						MyFavorites.RefreshView();	
						MainActivity.ViewSwitch(2);
						
					} else if (msg.arg1 == 3) {
						
						// Stage 3 finishes the download. The handle is found by data item and
						// passed on, so the book map gets its completed status before the toast is
						// shown.
						onFileDownloadComplete(mArticlesDownloadManager.lookupFileFromDownloadList(dataItem));
						
						String s = String.format("'%s'%s", dataItem.get("Name").toString(), getResources().getString(R.string.text_download_success));
						Toast.makeText(MyFavorites.this, s, Toast.LENGTH_SHORT).show();
						
						// Only the download-and-open button in openEpub sets this flag. It is
						// cleared before opening, so a later download does not open the book
						// again.
						if (mDownloadAndOpen) {
							mDownloadAndOpen = false;
							openEpub(dataItem);
						}
						
					} else if (msg.arg1 == 0) {
						// Stage 0 first drops the item from the download list, then arg2 decides:
						// 2 restarts the download, 1 reads a JSON error reply, 3 shows nothing,
						// and any other value shows the failure toast.
						mArticlesDownloadManager.removeFromDownloadList(dataItem);
						
						if (msg.arg2 == 2) {
							mArticlesDownloadManager.continueToDownloadList1(dataItem, MyFavorites.msHandler, DOWNLOAD_QR_FILE);
						} else if (msg.arg2 == 1) {
							final byte[] data = download.getDownloadStream();
							if (data != null) {
								try {
									// The reply body is decoded as UTF-8. Only the Error field of
									// a JSON object is shown; decoding and parse errors are
									// printed and otherwise ignored.
									JSONTokener jsonParser = new JSONTokener(new String(data, "utf-8"));
									if (jsonParser != null) {
										Object obj = jsonParser.nextValue();
										if (obj != null) {
											Log.d(TAG, obj.toString());
											
											if (JSONObject.class.isInstance(obj)) {
												JSONObject jobj = (JSONObject) obj;
												int code = jobj.getInt("Error");
												HomeActivity.ShowQrErrorMsg(code);
											}
										}
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else if (msg.arg2 == 3) {
							// user cancel
						} else {
							String s = String.format("'%s'%s", dataItem.get("Name").toString(), getResources().getString(R.string.text_download_failed));
							Toast.makeText(MyFavorites.this, s, Toast.LENGTH_SHORT).show();
						}
						
						// The list is reloaded after every stage-0 outcome, the restart included.
						RefreshView();	
					}
					break;
				}
				case FETCH_DOWNLOAD_URL: {
					SyncUtility.FetchDownloadUrl fetch = (SyncUtility.FetchDownloadUrl)msg.obj;
					checkFetchDownloadUrlResult(fetch);
					break;
				}
				case SHOW_DOC_DETAIL:
					showDocumentDetail((String) msg.obj);
					break;
				case SHOW_COMMENTS:
					showComments((Map<String,Object>)msg.obj);
					break;
				case TOGGLE_DOWNLOAD:
					toggleDownload((Map<String,Object>)msg.obj);
					break;
				// Only the row on screen is updated: the book's index minus the first visible
				// position gives the child, so index 12 with position 9 first gives child 3. A
				// book not in mCurBooks gives -1, getChildAt returns null for that, and nothing
				// happens.
				case REFRESH_ITEM_IMAGE: {
					Map<String, Object> data = (Map<String, Object>) msg.obj;
					String path = NoteObject.getNotePath(data);
					if (path != null) {
						int index = mCurBooks.indexOf(data);
						int first = mBookView1.getFirstVisiblePosition();
						View item = mBookView1.getChildAt(index - first);
						if (item != null) {
							ImageView image = (ImageView) item.findViewById(R.id.icon);
							if (image != null) {
								ImageLoader.getInstance().displayImage("file://" + path + "/thumbnail.png", image, MainActivity.msDisplayImageOptions, null);
							}
						}
					}
					break;
				}
				case ON_ORDER_WINDOW_DISMISS:
					onOrderWindowDismissMsg();
					break;
				case KEY_BACK:
					keyBack();
					break;
				// The handle is stored before showDialog because the dialog's buttons read
				// mCurHandleForDialog only when pressed.
				case SHOW_CONTINUE_DOWNLOAD_DIALOG:
					mCurHandleForDialog = (CAJObject)msg.obj;
					showDialog(CONTINUE_DOWNLOAD_DIALOG_KEY);
					break;
				case DOWNLOAD_COMPLETE:
					onFileDownloadComplete(msg.obj);
					break;
				case REFRESH_ALL_DOWNLOAD:
					refreshAllDownload();
					break;
				// Polling here runs on the main thread, so readermsg's callbacks,
				// PageRender.ReaderMessage and the completion handling included, run there too.
				case PEEK_MESSAGE:
					ReaderExLib.PeekMessage(readermsg);
					break;
				case MENU_MSG:
					openMenu();
					break;
				case DELETE_FILES:
					deleteFiles((List<Map<String, Object>>) msg.obj);
					break;
				case SET_ADDCLASS_FOCUSE_KEYBOARD:
					set_addClass_focuse_keyboard();
					break;
				case ARTICLE_DOWNLOAD_MANAGER_BACK:
					articleDownloadMsg(msg);
					break;
				// arg1 is 1 only when the scan added files or removed records; then the list is
				// saved and the current class reloaded in place. The progress dialog is dismissed
				// in both cases.
				case REFRESH_DONE:
					if(msg.arg1 == 1) {
						GetBooksManager().saveBookList();
						switchClass(null, false);
					}
					
					dismissDialog(REFRESH_PROGRESS_DIALOG_KEY);
					break;
				// The mBeginDownload check keeps dismissDialog from being called for a dialog that
				// was never shown; the framework throws for an unknown dialog id.
				case OPEN_URL_QUEUE_EMPTY:
					if (mBeginDownload) {
						dismissDialog(OPEN_FILE_DIALOG_KEY);
						mBeginDownload = false;
					}
					break;
				// A handle the download manager still tracks stays open and is kept for the
				// dialog. Any other handle is closed, and if the book at the given path is fully
				// downloaded its thumbnail is made on a new thread, only when missing because
				// force is false.
				case CLOSE_FILE: {
					mCurOpenedHandle = null;
					Map<String,Object> file = mArticlesDownloadManager.get((CAJObject)msg.obj);
					if (file != null) {
						mCurHandleForDialog = (CAJObject)msg.obj;
						break;
					}
					
					((CAJObject)msg.obj).close();
					Bundle bundle = msg.getData();
					String path = bundle.getString("Path");
					final Map<String,Object> dataItem = msBooksManager.lookupBookForPathName(path);
					
					if (dataItem != null && BooksManager.isDownloadComplete(dataItem)) {
						new Thread(new Runnable(){
							  @Override
							  public void run() {
								  createFileThumbnail(dataItem, false, BooksManager.getPath(dataItem), BooksManager.getMD5(dataItem));
							  }
						  }).start();
					}
					break;
				}
				case REFRESH_VIEW:
					refreshView();
					break;
				// Selects class 0, then refreshView reloads it in place without the slide
				// animation, because switchClass is given null.
				case INIT_VIEW:
					mCurClassIndex = 0;
					mCurClass = mClassTree.get(mCurClassIndex);
					refreshView();
					
					break;
				case OPENBOOK_BOOKDATA:
					openBook((Map<String, Object>) msg.obj);
					
					break;
				case TOAST:
					Toast.makeText(MyFavorites.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					
					break;
				case UPDATE_BOOK_LIST:
					refreshView();
					break;
				case NEED_SYNC:
					// Hands the changed book map to the sync utility on the main thread.
					mSyncUtility.doSyncBookInfo((Map<String, Object>)msg.obj);
					break;
				case UPDATE_CLASS_DATA:
					mClassAda.notifyDataSetChanged();
					break;
				default:
					break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Carries on a download once the server has returned its URL. When iscaj is set, the URL goes
	 * into Url and the book manager resumes the download with open set; otherwise it goes into
	 * EPubUrl and completion comes back as DOWNLOAD_EPUB_FILE. A failed fetch, or a reply without
	 * downurl, calls openOrDownloadMsg with a null handle, which only shows a failure toast;
	 * foropen picks the open-failed or the download-failed text.
	 */
	public void checkFetchDownloadUrlResult(SyncUtility.FetchDownloadUrl fetch) {
		if (fetch.isok) {
			try {
				
				String url = fetch.json.getString("downurl");
				if (fetch.iscaj) {
					fetch.dataItem.put("Url", url);
					mArticlesDownloadManager.continueToDownloadList(fetch.dataItem, GetBooksManager(), true);
				} else {
					fetch.dataItem.put("EPubUrl", url);
					mArticlesDownloadManager.continueToDownloadList2(fetch.dataItem, MyFavorites.msHandler, DOWNLOAD_EPUB_FILE);
				}
				
			} catch (JSONException e) {
				openOrDownloadMsg(fetch.foropen, null);
			}
		} else {
			openOrDownloadMsg(fetch.foropen, null);
		}
	}
	
	/**
	 * Item ids for the context menu. menuItemSelected handles them together with the R.id values
	 * that popup items carry.
	 */
	protected final int DELETE_CUR_FILE = 0;
	protected final int DELETE_ALL_FILE = 1;
	protected final int START_DOWNLOAD_CUR_FILE = 2;
	protected final int STOP_DOWNLOAD_CUR_FILE = 3;
	protected final int START_DOWNLOAD_ALL_FILE = 4;
	protected final int STOP_DOWNLOAD_ALL_FILE = 5;
	protected final int REFRESH_CUR_FILE = 6;
	protected final int RENAME_CUR_FILE = 11;
	protected final int CLOUD_SHARE_FILE = 12;
	
	/**
	 * Can be called from any thread; onFileDownloadComplete then runs on the main thread. Does
	 * nothing before onCreate has set msHandler.
	 */
	public static void SendDownloadCompleteMsg(CAJObject handle) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = DOWNLOAD_COMPLETE;
			msg.obj = handle;
		
			msHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Records a finished download in its book map and saves the list. Handles the download manager
	 * does not know are ignored, since the map comes from it. removeNoClose takes the handle off
	 * the manager without closing it; the handle is closed below, and only when the reader is not
	 * showing it.
	 */
	private void onFileDownloadComplete(Object handle) {
		Map<String, Object> data = mArticlesDownloadManager.get(handle);
		if (data != null) {
			mArticlesDownloadManager.removeNoClose(handle);
				
			BooksManager books_mgr = GetBooksManager();
			// A CAJObject handle sets DownloadStatus. Other handle types set either DownloadStatus
			// or the Epub fields, chosen by isCajTouch. Both branches write status 2 and today's
			// date.
			if (CAJObject.class.isInstance(handle)) {
				data.put("DownloadStatus", 2);
				data.put("DownloadDate", GeneralUtil.getTodayString());
				
				// 在refreshDataItemImage之前文件要是关闭的
				if (handle != mCurOpenedHandle) {
					((CAJObject)handle).close();
					// The thumbnail is rebuilt only after the close above, because the existing
					// comment requires the file to be closed first.
					refreshDataItemImage(data);
				}
			} else {
				if (BooksManager.isCajTouch(data)) {
					data.put("DownloadStatus", 2);
					data.put("DownloadDate", GeneralUtil.getTodayString());
				} else {
					data.put("EpubDownloadStatus", 2);
					data.put("EpubDownloadDate", GeneralUtil.getTodayString());
				}
			}
				
			books_mgr.saveBookList();
	        // The visible row, if there is one, is invalidated so its status is redrawn; it is
	        // found the same way as in REFRESH_ITEM_IMAGE.
	        int index = mCurBooks.indexOf(data);
	        int first = mBookView1.getFirstVisiblePosition();
	        View item = mBookView1.getChildAt(index - first);
	        if (item != null) {
	        	item.invalidate();
	        }
		}
	}
	
	/**
	 * Builds the thumbnail on a new thread, and only if it is missing, since force is false. No
	 * view is touched on that thread.
	 */
	public void refreshDataItemImage(final Map<String, Object> data) {
		new Thread(new Runnable(){
			  @Override
			  public void run() {
				createFileThumbnail(data, false, BooksManager.getPath(data), BooksManager.getMD5(data));
				
				String path = NoteObject.getNotePath(data);
				if (path != null) {
					// the visible row is looked up and its image updated on the UI thread
					Message msg = msHandler.obtainMessage();
					msg.what = REFRESH_ITEM_IMAGE;
					msg.obj = data;
					msHandler.sendMessage(msg);
				}
		  }}).start();
	}
	
	/**
	 * Empties the download manager's list; the stop-all actions and onDestroy call it.
	 */
	private void clearDownloadList() {
		mArticlesDownloadManager.clearDownloadList();
	}
	
	/**
	 * Narrows the manager's lookup to CAJObject handles. Any other handle type, like a missing
	 * entry, gives null, so callers treat it as not downloading.
	 */
	public CAJObject lookupFileFromDownloadList(Map<String, Object> data) {
		Object handle = mArticlesDownloadManager.lookupFileFromDownloadList(data);
		
		if (CAJObject.class.isInstance(handle)) {
			return ((CAJObject)handle);
		} else {
			return null;
		}
	}
	
    /**
     * Accepts folders, so the scan enters them, and names whose last extension is .pdf, .caj,
     * .kdh, .epub, .teb or .nh in any letter case; other names without a dot are rejected.
     * Example: "a.b.PDF" passes, "a.pdf.bak" does not.
     */
    public class ExtFilter implements FileFilter {
        //the ext to filter
        @SuppressLint("DefaultLocale")
		@Override
        public boolean accept(File pathname) {
           String Name = pathname.getName();
           if (pathname.isDirectory()) {
               return true;
           }
           if (Name == null) {
               return false;
           }
           
           int n = Name.lastIndexOf('.');
           if (n != -1) {
        	   // The extension keeps its leading dot. A name ending in a dot gives "." and is
        	   // rejected.
        	   String ext = Name.substring(n).toLowerCase();
        	   if (ext.compareToIgnoreCase(".pdf") == 0 ||
        			   ext.compareToIgnoreCase(".caj") == 0 ||
        			   ext.compareToIgnoreCase(".kdh") == 0 ||
        			   ext.compareToIgnoreCase(".epub") == 0 ||
        			   ext.compareToIgnoreCase(".teb") == 0 ||
        			   ext.compareToIgnoreCase(".nh") == 0)
        	   {
        		   return true;
        	   }
           }
           
           return false;
        }
     }
	
	/**
	 * List view that currently gets taps. switchClass replaces it with a new instance on every
	 * animated switch and keeps the old one in mOldBookView until the slide ends.
	 */
	private OverScrollView mBookView1;
	/**
	 * Parent layout of both list views during a slide; only switchClass assigns it.
	 */
	RelativeLayout bookview_layout2;
	
	/**
	 * Builds the first list view inside the bookview layout and binds it to an adapter over the
	 * mCurBooks list itself. An earlier view is removed and unregistered first, so only one view
	 * is registered for the context menu. Every current book's Selected flag is reset to false.
	 */
	private void createBookList() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.bookview);
		layout.setLongClickable(true);
		
		layout.setOnLongClickListener(bookview_longclick_listener);
		
		if (mBookView1 != null) {
			layout.removeView(mBookView1);
	        
	        unregisterForContextMenu(mBookView1);
		}
		
        mBookView1 = new OverScrollView(this);
        layout.addView(mBookView1);
        layout.setBackgroundColor(Color.argb(255, 245, 245, 245));

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT, 
        		RelativeLayout.LayoutParams.FILL_PARENT);
		
		mBookView1.setLayoutParams(param);
		
		final List<Map<String, Object>> backup_books = mCurBooks;
		
		for(Map<String, Object> o : backup_books) {
			o.put("Selected", false);
		}
		
		mAda = new BookListAdapter(this, backup_books);
		mBookView1.setAdapter(mAda);
		
		mBookView1.setAdapter(mAda);
	    if (mBookView1 != null) {
	    	mBookView1.setOnItemClickListener(bookview_click_listener);
	    }
	    
	    mBookView1.setLongClickable(true);
	    mBookView1.setOnLongClickListener(bookview_longclick_listener);
	    mBookView1.setOnItemLongClickListener(bookview_itemlongclick_listener);
	    
        // With this registration, a long-pressed row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mBookView1);
	}
	
	/**
	 * Connects the toolbar, the search box and the edit buttons and builds the first list. It must
	 * run after setContentView and before switchClass, which writes to mClassButton.
	 */
	private void initUI() {

		findViewById(R.id.order_btn).setOnClickListener(this);
		// The sort adapter is made only once. Its three icon pairs line up with UserData.mSortBy
		// as SortBooks.compare uses it: 0 read date, 1 title, 2 author. bOrder true stands for
		// mSortAs 0.
		if (mOrderAdapter == null) {
			String[] sTypes = getResources().getStringArray(R.array.read_type_sort_list);
			int[] imageIdNormal = {
					R.drawable.doc_order_readdate,
					R.drawable.doc_order_title,
					R.drawable.doc_order_author
			};
			int[] imageIdHightLight = {
					R.drawable.doc_order_readdate_select,
					R.drawable.doc_order_title_select,
					R.drawable.doc_order_author_select
			};

			boolean bOrder;
			if (UserData.mSortAs == 0) {
				bOrder = true;
			} else {
				bOrder = false;
			}
			mOrderAdapter =  new SearchOrderPopupWindowListAdapter(MyFavorites.this, 
					imageIdNormal, 
					imageIdHightLight, 
					sTypes, UserData.mSortBy, bOrder);
		}
		
		ImageView v = (ImageView)findViewById(R.id.order_show);
		v.setImageDrawable(mOrderAdapter.getImageNormal(UserData.mSortBy, 0));
		v.setOnClickListener(this);
		mSearchBox = (EditText) findViewById(R.id.edit_search);
		
		mSearchBox.addTextChangedListener(searchbox_text_watcher);
		mSearchBox.setOnTouchListener(searchbox_touch_listener);
		
		
		createBookList();

		book_edit = (ImageView) findViewById(R.id.book_edit);
		book_edit.setOnClickListener(book_edit_ocl);
		
		btn_book_selectall = (Button) findViewById(R.id.selectall_book);
		btn_book_selectall.setOnClickListener(btn_book_selectall_ocl);
		
		btn_book_move = (Button) findViewById(R.id.move_book);
		btn_book_move.setOnClickListener(btn_book_move_ocl);
		
		btn_book_delete = (Button) findViewById(R.id.delete_book);
		btn_book_delete.setOnClickListener(btn_book_delete_ocl);
		
		mClassButton = (Button) findViewById(R.id.select_class);
		mClassButton.setOnClickListener(classbutton_ocl);
		updateClassButton();
		
		findViewById(R.id.more).setOnClickListener(this);
		
		findViewById(R.id.search_scan).setOnClickListener(this);
	}
	
	/**
	 * Shows the class name and the number of listed books, followed by a space: a class named
	 * "Math" with 12 books gives "Math(12) ". Nothing changes while mCurClass is null.
	 */
	void updateClassButton() {
		if (mCurClass != null) {
			String text = String.format("%s(%d) ", 
					mCurClass.getName(),
					mCurBooks.size());
			mClassButton.setText(text);
		}
	}
	
	/**
	 * Passing null makes switchClass reload the current class in place.
	 */
	private void refreshView() {
		switchClass(null, false);
	}
	
	/**
	 * Static entry for other screens; keyBack runs later on the main thread.
	 */
	public static void KeyBack() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(KEY_BACK);
		}
	}
	
	/**
	 * Screen diagonal computed in onCreate; 6 or more takes the large-screen branch.
	 */
	public static float mScreenSize;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mClassTree = UserData.getBookClassRoot();
		
		mSyncUtility = MainActivity.GetSyncUtility();
		mSyncUtility.setFavorites(this);
		
		msHandler = handler;
		// A manager left over from an earlier instance still points at that instance's handler and
		// context until these two calls.
		CnkiArticlesDownloadManager downManager = GetCnkiArticlesDownloadManager();
		downManager.setHandler(handler);
		downManager.setContext(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScaleDensity = dm.scaledDensity;

        // The client id is handed to the reader library before this class opens any file with it.
        ReaderExLib.SetKey(MainActivity.mClientId);
        
  		// When external storage is not mounted, the dialog warns if the root dir is not configured
  		// or cannot be written. onCreate carries on in both cases.
  		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
  			
  			if(UserData.getRootDir() == null) {
  				showDialog(NO_ROOT_DIR_DIALOG_KEY);
  			} else {
  	  			File file = new File(UserData.getRootDir());
  	  			if (!file.canWrite()) {
  	  				showDialog(NO_ROOT_DIR_DIALOG_KEY);
  	  			}
  			}
  		}
        
		getWindowManager().getDefaultDisplay().getMetrics(mdm);
		
        // Both divisions are done in float, so the fractions are kept.
        // Example: 720×1280 at 320 dpi gives 2.25 and 4, a diagonal of about 4.59, so the
        // small-screen branch is taken.
        float x = ((float)mdm.widthPixels/mdm.densityDpi);
        float y = (float)mdm.heightPixels/mdm.densityDpi;
        mScreenSize = (float)Math.sqrt(x*x+y*y);
        
		if(mScreenSize >= 6){
			setContentView(R.layout.myfavorites_vertical);
		}
		else{
			setContentView(R.layout.myfavorites_vertical); // small screen
			mSmallScreen = true;
		}

		ReaderExLib.SetNotifyMessageCallback(readermsg);
		Bookmark.icon = BitmapFactory.decodeResource(getResources(), R.drawable.bookmark);
		AnnotationObject.icon = BitmapFactory.decodeResource(getResources(), R.drawable.annotation);

		text_select_anchor_width = getResources().getDimensionPixelSize(R.dimen.text_select_anchor_width);
		text_select_anchor_hittest_width = getResources().getDimensionPixelSize(R.dimen.text_select_anchor_hittest_width);

		resize_box_width = getResources().getDimensionPixelSize(R.dimen.resize_box_width);

		arrow_margin = getResources().getDimensionPixelSize(R.dimen.arrow_margin);
		
		mTapBoxWidth = getResources().getDimensionPixelSize(R.dimen.tap_box_width);
		
		// Reader resources are unpacked from the APK's assets/Resource/ into the private data dir
		// when the folder is missing, when no version was stored, or when the stored version
		// differs from the current one. The version is stored, so later starts skip the unzip.
		String RootPath = getApplicationContext().getDir("data", MODE_PRIVATE).getAbsolutePath();
		File file = new File(RootPath + "/Resource");
		
		String version = UserData.mUpdateInfo.mCurrentVersionName;
		if (!file.exists() || UserData.mVersion == null) {
			ReaderExLib.UnZip(getPackageCodePath(), "assets/Resource/", RootPath + "/Resource");
			UserData.mVersion = version;
		} else if (UserData.mVersion != null) {
			if (!UserData.mVersion.equals(version)) {
				UserData.mVersion = version;
				ReaderExLib.UnZip(getPackageCodePath(), "assets/Resource/", RootPath + "/Resource");
			}
		}
		
		// The fallback font name is looked up only while the stored name is empty; a null result
		// is stored as an empty string. Empty names are never passed to SetBaseFontEx, and each
		// language slot is registered with its own code.
		if (UserData.mZh_cn_font.isEmpty()) {
			UserData.mZh_cn_font = ReaderExLib.GetFontName("/system/fonts/DroidSansFallback.ttf");
			if (UserData.mZh_cn_font == null) {
				UserData.mZh_cn_font = "";
			}
		}
		if (!UserData.mZh_cn_font.isEmpty()) {
			ReaderExLib.SetBaseFontEx(UserData.mZh_cn_font, 0x86);
		}
		if (!UserData.mZh_tw_font.isEmpty()) {
			ReaderExLib.SetBaseFontEx(UserData.mZh_tw_font, 0x88);
		}
		if (!UserData.mKo_kr_font.isEmpty()) {
			ReaderExLib.SetBaseFontEx(UserData.mKo_kr_font, 0x81);
		}
		if (!UserData.mJa_jp_font.isEmpty()) {
			ReaderExLib.SetBaseFontEx(UserData.mJa_jp_font, 0x80);
		}
		
		// One class adapter over mClassTree serves every class popup; showClassView re-initialises
		// it each time.
		mClassAda = new BookClassMyAdapter(this, mClassTree);

		initUI();
		
		// The list starts on class 0. switchClass finds mCurClass null, so it loads in place and
		// the next flag has no effect.
		mCurClassIndex = 0;
		switchClass(mClassTree.get(mCurClassIndex), true);
		
		mUpdateTimer = new Timer();
		// The first tick comes after 1000 ms, so the views and adapters built above already exist
		// when it posts.
		mUpdateTimer.schedule(mUpdateTask, 1000, 500);

		View finish = findViewById(R.id.finish);
		finish.setOnClickListener(this);
		
		// The refresh dialog's option to remove records of missing files starts checked.
		mRmoveNotExistRecord = true;
		
		mCurViewId = R.id.all_doc;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// The scanner's result comes back through onActivityResult with request code 0 and a
		// result extra.
		case R.id.search_scan:
			Intent openCameraIntent = new Intent(MyFavorites.this,
					CaptureActivity.class);
			startActivityForResult(openCameraIntent, 0);
			break;
		case R.id.order_btn:
		case R.id.order_show:
			showOrderWindow(arg0);
			break;
		case R.id.more:
			List<Pair<String, Object>> listData = getMoreWindowData();
			showPopupWindowView(arg0, listData);
			break;
		// Leaves book edit mode, then redraws the rows with editing off.
		case R.id.finish:
			endBookEdit();
			mAda.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		

		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	/**
	 * In edit mode the edit bar replaces the search box; outside it the search box is shown.
	 */
	private void searchBoxRefresh() {
		if (!in_book_edit_mode) {
			findViewById(R.id.book_edit_view).setVisibility(View.GONE);
			findViewById(R.id.edit_search).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.book_edit_view).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_search).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows or hides the whole search view; does nothing if the layout has no searchview.
	 */
	private void toggleSearchBox() {
		View v;

		v = findViewById(R.id.searchview);
		if (v != null) {
			if (v.getVisibility() != View.VISIBLE) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Log.e(TAG, "onLowMemory");
	}
	
	/**
	 * Back closes the main activity through MainActivity and reports the key as handled.
	 */
	private boolean keyBack() {
		MainActivity.Finish();
		return true;
	}
	
	/**
	 * Menu opens the options menu only on the first press, not on repeats; search toggles the
	 * search view; back closes the app. Other keys are logged and go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			super.openOptionsMenu();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			toggleSearchBox();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			return keyBack();
		} else {
			Log.d(TAG, "onKeyDown" + String.valueOf(keyCode));
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public static void MenuMsg() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(MENU_MSG);
		}
	}
	
	private void openMenu() {
		openOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}
	
	/**
	 * Opens the file picker at the last used path. The chosen PathName comes back under
	 * SELECTFILE_RESULT_CODE, is added to the list if new, and is opened.
	 */
	protected void openFileFromBroswer() {
    	Intent intent = new Intent(this, MyFileManager.class);
		intent.putExtra("LatestPath", UserData.mLatestPath);
		intent.putExtra("SelectFile", true);
		
		startActivityForResult(intent, SELECTFILE_RESULT_CODE);
	}
	
	/**
	 * One dispatch point for context menu, options menu and popup items. The per-file cases read
	 * mCurBooks at mLongClickItem, so they need a row that was long-pressed in the current list.
	 * The view filter cases set mCurViewId, attach mAda again and reload the current class.
	 */
	public boolean menuItemSelected(int id) {
		switch (id) {
		case REFRESH_CUR_FILE:
			// Only a fully downloaded file gets a forced thumbnail rebuild, which runs on its own
			// thread.
			Map<String, Object> data = mCurBooks.get(mLongClickItem);
			if (BooksManager.isDownloadComplete(data)) {
				refreshFile(data);
				Toast.makeText(this, getResources().getString(R.string.text_refresh_complete), Toast.LENGTH_SHORT).show();
				mAda.notifyDataSetChanged();
			}
			break;
			
		// The dialog edits the Name value of the long-pressed map directly. An empty entry leaves
		// the name as it was, and Cancel only clears the field.
		case RENAME_CUR_FILE:
			final EditText inputServer = new EditText(this);
			inputServer.setFocusable(true);
			inputServer.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_background));
			
			data = mCurBooks.get(mLongClickItem);
			inputServer.setText(data.get("Name").toString());
			inputServer.selectAll();
			inputServer.setTextColor(0xff000000);
			
            AlertDialog.Builder builders = new AlertDialog.Builder(this);
            builders.setTitle(R.string.text_raname_confirm);
            builders.setView(inputServer);
            builders.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog,
                                    int whichButton) {
                    	String inputName = inputServer.getText().toString();
                    	// The map is read again when OK is pressed, so it is whatever row
                    	// mLongClickItem points to at that moment.
                    	Map<String, Object> data1 = mCurBooks.get(mLongClickItem);
                    	if(!inputName.isEmpty()){
                    		data1.put("Name", inputName);
                    		mAda.notifyDataSetChanged();
                    	}
                    }

            });
            builders.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog,
                                    int whichButton) {
                    	inputServer.setText("");
                    }

            });

            builders.create().show();
            
			break;
		
		// Marks only the long-pressed book, so deleteSelectedFiles removes just that one unless
		// others were already selected. Cancel removes the Selected key from every listed book.
		case DELETE_CUR_FILE:
			Map<String, Object> data2 = mCurBooks.get(mLongClickItem);
			data2.put("Selected", (Boolean)true);
			showDialog(DELETE_CONFIRM_DIALOG_KEY1);
			break;
		// Marks every listed book; confirming deletes them all, and cancel removes the marks.
		case DELETE_ALL_FILE:
			for (int i = 0; i < mCurBooks.size(); i++) {
				data2 = mCurBooks.get(i);
				data2.put("Selected", (Boolean)true);
			}
			showDialog(DELETE_CONFIRM_DIALOG_KEY2);
			break;
		case START_DOWNLOAD_CUR_FILE:
			Map<String, Object> data4 = mCurBooks.get(mLongClickItem);
			lookupFileFromDownloadList(data4);
			break;
		case STOP_DOWNLOAD_CUR_FILE:
			Map<String, Object> data3 = mCurBooks.get(mLongClickItem);
			mArticlesDownloadManager.removeFromDownloadList(data3);
			break;
		// Both stop-all entries empty the whole download list.
		case STOP_DOWNLOAD_ALL_FILE:
			clearDownloadList();
			break;
		case R.id.downloading:
			mCurViewId = R.id.downloading;
			searchBoxRefresh();
			mBookView1.setAdapter(mAda);
			switchClass(null, false);
			break;
		case R.id.stop_all:
			clearDownloadList();
			break;
		case R.id.all_doc:
			mCurViewId = R.id.all_doc;
			searchBoxRefresh();
			mBookView1.setAdapter(mAda);
			switchClass(null, false);
			break;
		case R.id.download:
			mCurViewId = R.id.download;
			searchBoxRefresh();
			mBookView1.setAdapter(mAda);
			switchClass(null, false);
			break;
		case R.id.local_doc:
			mCurViewId = R.id.local_doc;
			searchBoxRefresh();
			mBookView1.setAdapter(mAda);
			switchClass(null, false);
			break;
		case R.id.my_favorites:
			mCurViewId = R.id.my_favorites;
			searchBoxRefresh();
			mBookView1.setAdapter(mAda);
			switchClass(null, false);
			break;
		// open_caj and open_epub come from showSelectOpenMenu. mOpenEpub steers openBook to the
		// epub branch, and mWillOpen holds the tapped book.
		case R.id.open_caj:
			mOpenEpub = false;
			openBook(mWillOpen);
			break;
		case R.id.open_epub:
			mOpenEpub = true;
			openBook(mWillOpen);
			break;
		// The scan starts only after the confirm dialog's OK, with mForceRefresh false.
		case R.id.refresh:
			mForceRefresh = false;
			refreshBookList();
			break;
		case R.id.open:
			openFileFromBroswer();
			break;
		case R.id.show_search:
			toggleSearchBox();
			break;
		case R.id.help:
			showHelp();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Returns false where onMenuItemClick below returns true; both hand the id to
	 * menuItemSelected.
	 */
	public boolean onPopupItemClick(int id) {
		menuItemSelected(id);
		return false;
	}
	
	public boolean onMenuItemClick(MenuItem item){
		menuItemSelected(item.getItemId());
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Log.d(TAG, item.toString());
		
		menuItemSelected(item.getItemId());
		return true;
	}
	
	/**
	 * The item is handled here and then still passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, item.toString());

		menuItemSelected(item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Row index stored by the item long-click listener outside edit mode. It is -1 until then,
	 * which leaves only delete-all in the context menu.
	 */
	protected int mLongClickItem = -1;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (mLongClickItem != -1) {
			menu.add(0, REFRESH_CUR_FILE, 0, R.string.text_refresh_cur);
			menu.add(0, DELETE_CUR_FILE, 0, R.string.text_delete_cur);
		}
			
		menu.add(0, DELETE_ALL_FILE, 0,R.string.text_delete_all);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		Log.d(TAG, "onContextItemSelected " + String.valueOf(item.getItemId()));
		
		menuItemSelected(item.getItemId());
		return super.onContextItemSelected(item);
	}
	
	private void showHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivityForResult(intent, HELPVIEW_RESULT_CODE);
	}
	
	/**
	 * The activity calls this once per id and reuses the dialog on later showDialog calls. Values
	 * read here, such as the checkbox state in the refresh dialog, are the ones current when the
	 * dialog was first built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// OK starts the background scan. The checkbox writes mRmoveNotExistRecord, which the scan
		// reads to decide whether to drop records of missing files.
		case REFRESH_DIALOG_KEY:
			dialog = new AlertDialog.Builder(MyFavorites.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.text_refresh_confirm)
				.setMultiChoiceItems(new String[]{getResources().getString(R.string.text_clear_booklist)}, 
						new boolean[]{mRmoveNotExistRecord},
						new DialogInterface.OnMultiChoiceClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton, boolean isChecked) {
								mRmoveNotExistRecord = isChecked;
							}
						})
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						refreshBookList1();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
					}
				})
				.create();
			break;

		case NO_ROOT_DIR_DIALOG_KEY:
			dialog = new AlertDialog.Builder(MyFavorites.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.text_no_sdcard)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			}).create();
			break;
		// Opened by the toolbar delete button and deletes whatever is selected. Cancel keeps the
		// selection, so editing can go on.
		case DELETE_CONFIRM_DIALOG_KEY:
			dialog = new AlertDialog.Builder(MyFavorites.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.text_delete_confirm)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteSelectedFiles();
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
				}
			})
			.create();	
			break;
		// Cannot be cancelled by the user; OPEN_URL_QUEUE_EMPTY closes it when mBeginDownload is
		// set.
		case OPEN_FILE_DIALOG_KEY:
			ProgressDialog progressdailog = new ProgressDialog(this);
			dialog = progressdailog;
			progressdailog.setMessage(getResources().getString(R.string.text_open_file));
			progressdailog.setIndeterminate(true);
			progressdailog.setCancelable(false);
			
			break;
		// Continue only forgets the handle; Stop first removes it from the download list.
		case CONTINUE_DOWNLOAD_DIALOG_KEY:
			dialog = new AlertDialog.Builder(MyFavorites.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.text_continue_download_confirm)
				.setPositiveButton(R.string.text_continue_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.d(TAG, "continue download " + String.valueOf(mCurHandleForDialog));
						
						mCurHandleForDialog = null;
					}
				})
				.setNegativeButton(R.string.text_stop_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						
						mArticlesDownloadManager.removeFromDownloadList(mCurHandleForDialog);
						Log.d(TAG, "stop download " + String.valueOf(mCurHandleForDialog));
						mCurHandleForDialog = null;
					}
				})
				.create();
			break;
		case DELETE_CONFIRM_DIALOG_KEY1:
			dialog = new AlertDialog.Builder(MyFavorites.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.text_delete_cur_confirm)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteSelectedFiles();
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					for (int i = 0; i < mCurBooks.size(); i++) {
						Map<String, Object> data2 = mCurBooks.get(i);
						data2.remove("Selected");
					}
				}
			}).create();	
			break;
		case DELETE_CONFIRM_DIALOG_KEY2:
			dialog = new AlertDialog.Builder(MyFavorites.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.text_delete_all_confirm)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteSelectedFiles();
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					for (int i = 0; i < mCurBooks.size(); i++) {
						Map<String, Object> data2 = mCurBooks.get(i);
						data2.remove("Selected");
					}
				}
			})
			.create();	
			break;
		case FILE_NOT_EXIST_DIALOG_KEY:
			dialog = new AlertDialog.Builder(MyFavorites.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.text_file_not_exist)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					
				}
			}).create();
			break;
		// Cannot be cancelled; the REFRESH_DONE message closes it when the scan finishes.
		case REFRESH_PROGRESS_DIALOG_KEY:
			ProgressDialog refreshDialog = new ProgressDialog(this);
			dialog = refreshDialog;
			refreshDialog.setMessage(getResources().getString(R.string.text_refresh_message));
			refreshDialog.setIndeterminate(true);
			refreshDialog.setCancelable(false);
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private boolean mRmoveNotExistRecord;
	private void refreshBookList() {
		showDialog(REFRESH_DIALOG_KEY);
	}

	/**
	 * The scan loops check mStopRefresh and stop once it is true; mForceRefresh is passed to
	 * getBooksFromDir.
	 */
	Thread mRefreshBookListThread = null;
	boolean mStopRefresh = false;
	boolean mForceRefresh = false;
	/**
	 * Scans, on a background thread, each configured document path that exists and can be read,
	 * then the user documents dir, adding new files to the book list. The outcome returns to the
	 * main thread as REFRESH_DONE.
	 */
	private void refreshBookList1() {
		showDialog(REFRESH_PROGRESS_DIALOG_KEY);
		
		mRefreshBookListThread = new Thread()
		{
			@Override
			public void run()
			{
				// The thread gets a Looper before scanning; loop() at the end runs the messages
				// already pending after REFRESH_DONE is posted, then returns.
				Looper.prepare();

				boolean isChange = false;
				
				List<String> docPaths = UserData.getDocumentPaths();
				for (int i = 0; i < docPaths.size() && !mStopRefresh; i++) {
					File documents = new File(docPaths.get(i));
					if (documents.exists() && documents.canRead()) {
						if (getBooksFromDir(documents.getPath(), new ExtFilter(), mForceRefresh)) {
							isChange = true;
						}
					}
				}
				// The user documents dir is scanned after the configured paths whether or not they
				// existed.
				if (getBooksFromDir(UserData.getDocumentsDir(), new ExtFilter(), mForceRefresh)) {
					isChange = true;
				}
				
				// Missing records are removed only when the dialog option is on; the && keeps
				// removeNotExistRecordFromLocal from being called otherwise.
				if (mRmoveNotExistRecord && msBooksManager.removeNotExistRecordFromLocal()) {
					isChange = true;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = REFRESH_DONE;
				msg.arg1 = isChange ? 1 : 0;
				handler.sendMessage(msg);
				
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		mRefreshBookListThread.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Setting the text fires the box's TextWatcher, which reloads the current class and removes
	 * the clear icon. close_input then makes the search box consume its next touch.
	 */
	public void clearSearch() {
		if (mSearchBox != null) {
			mSearchBox.setTextKeepState("");
			close_input = true;
		}
	}
	
	/**
	 * Renders page 1 of a document into a PNG at name and returns true only if the file was
	 * written. A book with a cam value is opened with cam, blocksize and FilePwd, which must then
	 * all be present; other books and a null map open without a password. Out-of-memory and I/O
	 * errors are logged and give false.
	 */
	private boolean createFileThumbnail(Map<String, Object> data, String path, String name) {
		boolean result = false;
		try {
			CAJObject file = null;
			
			if (data != null) {
				if (data.get("cam") != null) {
					int cam = (Integer) data.get("cam");
					int blocksize = (Integer) data.get("blocksize");
					String FilePwd = data.get("FilePwd").toString();

					file = ReaderExLib.OpenExPwd(path, cam, blocksize, FilePwd);
				} else {
					file = ReaderExLib.OpenEx(path);
				}
			} else {
				file = ReaderExLib.OpenEx(path);
			}
			
            if (file == null) {
            	// file open failed
            } else if (file.isOpened()) {
            	int[] sizes = ReaderExLib.GetPageSize(file.getFileHandle(), 1);
            	
            	// Each page size value is multiplied by 0.1 × densityDpi / 7200 and truncated.
            	// Example: 59500 at 320 dpi gives 59500 × 0.1 × 320 / 7200 = 264.4, so 264 pixels.
            	int width = (int) (sizes[0] * 0.1 * mdm.densityDpi / 7200.0);
            	int height = (int) (sizes[1] * 0.1 * mdm.densityDpi / 7200.0);
            	PixmapObject pixmap = ReaderExLib.DrawPageSlice1(file.getFileHandle(), 1, 0, 0, 10, 0, 0, 
            			width, height, 0, 0, mdm.densityDpi);
            	
        		if(pixmap != null && pixmap.getBitmap() != null && name != null && !name.isEmpty()) {
        			// Nothing is written when there is no bitmap or the target name is empty. The
        			// PNG is encoded into memory first and then copied to the file in one write.
        			FileOutputStream osf = new FileOutputStream(name);
        			ByteArrayOutputStream os = new ByteArrayOutputStream();
        			if(pixmap.getBitmap() != null) {
        				pixmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
        				os.writeTo(osf);
        			}
        			
        			osf.close();
        			result = true;
        		}
        		
        		file.close();
            }
		} catch (OutOfMemoryError outError) {
			Log.d(TAG, "OutOfMemoryError");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The target is thumbnail.png in a folder named by md5 under the user's book profile dir,
	 * created if needed; md5 "ab12" maps to <profile dir>/ab12/thumbnail.png. The page is rendered
	 * only when force is set or the file is missing.
	 */
	public void createFileThumbnail(Map<String, Object> data, boolean force, String path, String md5) {
		File rootDir = new File(PersonalActivity.GetMyCnkiAccount().getUserBookProfileDir() + "/" + md5);
        if (!rootDir.exists()){
        	rootDir.mkdirs();
        }
        
        File file = new File(rootDir, "thumbnail.png");
		
		if (force || !file.exists()) {
			createFileThumbnail(data, path, file.getAbsolutePath());
		}
	}
	
	/**
	 * Rebuilds the thumbnail on a new thread with force set; a book without md5 is skipped.
	 */
	public void refreshFile(Map<String, Object> data) {
		final Map<String, Object> dataItem = data;
		final String filePath = BooksManager.getPath(dataItem);
		final String md5 = BooksManager.getMD5(dataItem);
		if (md5 != null) {
			new Thread(new Runnable(){
				  @Override
				  public void run() {
					  createFileThumbnail(dataItem, true, filePath, md5);
				  }
			  }).start();
		}
	}
	
	
	/**
	 * Walks path depth-first with the filter and adds every file not yet in the book list,
	 * returning true if one was added anywhere below. Epub files take their cover, title and
	 * authors from the FBReader library; other files get a page-1 thumbnail. Files already listed
	 * are left alone. It runs on the scan thread, so it changes data only, never views.
	 */
	public boolean getBooksFromDir(String path, FileFilter filter, boolean force) {
		boolean havenew = false;
		File dir = new File(path);
        // listFiles returns null for a path that is not a readable directory, and the method then
        // returns false.
        File[] files = dir.listFiles(filter);
        if (files != null) {
        	for(int i = 0;i < files.length; i++){
        		if (mStopRefresh) {
        			break;
        		} else if ((files[i]).isDirectory() == true) {
                	if (getBooksFromDir(files[i].getAbsolutePath(), filter, force)) {
                		havenew = true;
                	}
                } else {
	                String filePath = (files[i]).getAbsolutePath();
	                Map<String, Object> bookdata = msBooksManager.lookupBookForPathName(filePath);
	                if (bookdata == null) {
	                	havenew = true;
	                	bookdata = msBooksManager.addBookToList(filePath, true);
	                	
	                	// IsEpub returns a path for an epub book and null otherwise.
	                	if (UserData.IsEpub(bookdata) != null) {
	                		// A database instance is created once, when none exists, before the
	                		// library calls below.
	                		if (SQLiteBooksDatabase.Instance() == null) {
	                			new SQLiteBooksDatabase(this, "READER");
	                		}

	                		
	                		ZLFile myFile = ZLFile.createFileByPath(filePath);
	                		ZLImage myImage = Library.getCover(myFile);
	                		if (myImage != null) {
	                    		File rootDir = new File(PersonalActivity.GetMyCnkiAccount().getUserBookProfileDir() + "/" + BooksManager.getMD5(bookdata));
	                            if (!rootDir.exists()){
	                            	rootDir.mkdirs();
	                            }
	                            
	                            File file = new File(rootDir, "thumbnail.png");
	                            // An existing thumbnail is kept. A cover that loads lazily is
	                            // synchronized before its bitmap is read at 100 by 200.
	                            if (!file.exists()) {
	                            	if (myImage instanceof ZLLoadableImage) {
	                            		ZLLoadableImage loadable = (ZLLoadableImage) myImage;
	                            		if (!loadable.isSynchronized()) {
	                            			loadable.synchronize();
	                            		}
	                            	}
	                            	ZLAndroidImageData data = ((ZLAndroidImageManager) ZLAndroidImageManager.Instance()).getImageData(myImage);
			                		Bitmap bmp = data == null ? null : data.getBitmap(100, 200);
			                    	if (bmp != null) {
						        		try {
											FileOutputStream osf = new FileOutputStream(file);
											ByteArrayOutputStream os = new ByteArrayOutputStream();
											
											bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
											os.writeTo(osf);
											
											osf.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
			                    	}
	                            }
	                		}
	                		
	                		Book book = Book.getByFile(myFile);
	                		if (book != null) {
		                		String title = book.getTitle();
		                		if (title != null) {
		                			bookdata.put("Name", title);
		                		}
		                		// Authors are joined with commas and no spaces, so A and B give
		                		// "A,B"; an empty author list gives an empty Author.
		                		List<Author> authors = book.authors();
		                		if (authors != null) {
		                			StringBuffer s = new StringBuffer();
		                			for (Author a : authors) {
		    							if (s.length() != 0) {
		    								s.append(',');
		    							}

		    							s.append(a.DisplayName);
		    						}
		                			
		                			bookdata.put("Author", s.toString());
		                		}
	                		}
	                	} else {
		                	createFileThumbnail(bookdata, false, filePath, BooksManager.getMD5(bookdata));
	                	}
	                }
                }
            }
        }
        
        return havenew;
	}
	
	/**
	 * Returns the text from the last dot on, dot included: "a.b.pdf" gives ".pdf", and a name
	 * without a dot gives null. With a full path the last dot can lie in a folder name.
	 */
	public static String GetFileExt(String fileName) {
		int n = fileName.lastIndexOf('.');
		if (n != -1) {
			return fileName.substring(n);
		}
		return null;
	}
	
	/**
	 * Cuts at the last dot: "a.b.pdf" gives "a.b"; a name without a dot comes back unchanged.
	 */
	public static String RemoveFileExt(String fileName) {
		int n = fileName.lastIndexOf('.');
		if (n != -1) {
			return fileName.substring(0, n);
		}
		return fileName;
	}

	/**
	 * Deletes the books posted through DELETE_FILES: stops their downloads, removes them from the
	 * book list, deletes each file that can be written, and empties and removes its md5 profile
	 * folder. Unlike deleteSelectedFiles, it queues no deletion with the sync utility. It ends by
	 * resetting the selection count and reloading the class in place.
	 */
	public void deleteFiles(List<Map<String, Object>> deleted)
	{
		for (Map<String, Object> data : deleted) 
		{
			CAJObject sublist = lookupFileFromDownloadList(data);
			if (sublist != null) {
				mArticlesDownloadManager.removeFromDownloadList(sublist);
			}
			
			msBooksManager.removeDoc(data);
			
			String path = BooksManager.getPath(data);
			if (path != null) {
	    	    File file = new File(path);
	    	    if (file.canWrite()) {
	    	    	file.delete();
	    	    }
	    	    
	    	    String md5 = BooksManager.getMD5(data);
	    	    if (md5 != null) {
		    		File profileDir = new File(msBooksManager.getBookProfile(md5));
		    		if (profileDir.canWrite()) {
		    			File[] files = profileDir.listFiles();
		    			if (files != null) {
		    				// Only the folder's direct entries are deleted before the folder
		    				// itself, and File.delete fails on a folder that still has entries.
		    				for (File file1 : files) {
		    					file1.delete();
		    				}
		    			}
		    			profileDir.delete();
		    		}
	    	    }
			}
		}
		selected_book_count = 0;
		
		enableBookEditButtons();
		switchClass(null, false);
	}
	
	/**
	 * Deletes every listed book whose Selected is true. A book with fn is queued for deletion with
	 * the sync utility by fn, otherwise by fileid if it has one, and doDeleteBookInfo sends the
	 * queue after the loop. The book's note folder is emptied and removed, and the document is
	 * deleted if it can be written.
	 */
	private void deleteSelectedFiles() {
		for(int i=0;i<mCurBooks.size();i++)
		{
			String fn = null;
			Map<String, Object> data = mCurBooks.get(i);
			Boolean isSelect = (Boolean)data.get("Selected");
			if(isSelect != null && isSelect) {
				CAJObject sublist = lookupFileFromDownloadList(data);
				if (sublist != null) {
					mArticlesDownloadManager.removeFromDownloadList(sublist);
				}
				
				msBooksManager.removeDoc(data);
				
				fn = (String) data.get("fn");
				if(fn != null) {
					mSyncUtility.willDeleteBookInfo(fn);
				} else {
					Object fileid = data.get("fileid");
					if (fileid != null) {
						mSyncUtility.willDeleteLocalBook(fileid.toString());
					}
				}
				
				String notePath = NoteObject.getNotePath(data);
				File noteDir = notePath == null ? null : new File(notePath);
				if (noteDir != null && noteDir.canWrite()) {
					File[] files = noteDir.listFiles();
					if (files != null) {
						for (File file1 : files) {
							file1.delete();
						}
					}
					noteDir.delete();
				}
				
				String path = BooksManager.getPath(data);
				if (path != null) {
		    	    File file = new File(path);
		    	    if (file.canWrite()) {
		    	    	file.delete();
		    	    }
				}
			}
		}
		selected_book_count = 0;
		
		enableBookEditButtons();
		switchClass(null, false);
		mSyncUtility.doDeleteBookInfo();
	}
	

	
	/**
	 * An empty key lists the current class under the view filter. A non-empty key searches the
	 * whole book list and ignores both the class and the view filter. In both cases the result is
	 * sorted and redrawn.
	 */
	private void performSearch(String searchKey) {
		mCurBooks.clear();
		if (searchKey == null || searchKey.length() == 0) {
			if (mCurClass != null)
				getBooks(mCurClass, mCurBooks);
		} else {
			
			searchBooks(searchKey);

		}
		sortBooks();
	}
	
	/**
	 * Matches the lower-cased key against the lower-cased name followed directly by the author, so
	 * a key can span both: name "Foo" and author "Bar" give "foobar", which "oba" matches. Every
	 * book needs a non-null Name here.
	 */
	private void searchBooks(String key) {
		key = key.toLowerCase();
		List<Map<String, Object>> backup_books = msBooksManager.getBookDataClone();
		for(int i=0;i<backup_books.size();i++) {
			Map<String, Object> data = backup_books.get(i);
		    String name = new String((String)data.get("Name"));
		    name=name.toLowerCase();
		    String author = (String)data.get("Author");
		    if (author != null) {
		    	author=author.toLowerCase();
		    	name = name.concat(author);
		    }
		    
			if (name.indexOf(key) >= 0) {
				mCurBooks.add(data);
			}
		}
	}
	
	/**
	 * Appends, in book-list order, the books that pass the mCurViewId filter and belong to cl. The
	 * all class takes every such book, the unclassified class takes books without a Class value,
	 * and any other class takes books whose Class matches its uid.
	 */
	private void getBooks(BookClassObject cl, List<Map<String, Object>> books) {
		List<Map<String, Object>> backup_books = msBooksManager.getBookDataClone();
		
		for(int i=0;i<backup_books.size();i++)
		{
			Map<String, Object> data = backup_books.get(i);
			if (BooksManager.bookIs(data, mCurViewId)) {
				if (cl.isAll()) {
					books.add(data);
				} else {
					Object cls = data.get("Class");
			        String class_str;
			        if(cls==null){
			        	class_str = "";
			        }else{
			        	class_str = cls.toString();
			        }
				    if(class_str.isEmpty() && cl.isUnclassified()) {
				    	books.add(data);
				    } else if (!class_str.isEmpty() && cl.isClassByUid(class_str)) {
				    	books.add(data);
					}
				}
			}
		}
	}
	
	/**
	 * If the removed class is the one shown, the list first slides to class 0. Then the class is
	 * removed, the tree flagged as modified and the popup list redrawn.
	 */
	public void removeClass(int pos) {
		BookClassObject cl = mClassTree.get(pos);
		if (cl == mCurClass) {
			switchClass(mClassTree.get(0), true);
		}
		
		mClassTree.remove(pos);
		mClassTree.setModified(true);
		mClassAda.notifyDataSetChanged();
	}
	
	/**
	 * Sorts mCurBooks in place, then redraws the list.
	 */
	protected void sortBooks() {
        Collections.sort(mCurBooks, new SortBooks());
        mAda.notifyDataSetChanged();
	}
	
	/**
	 * Orders book maps by UserData.mSortBy, read again on every compare. The title comparison
	 * writes Name_PinYin into the maps as a cache.
	 */
	private class SortBooks implements Comparator<Map<String, Object>> {

		/**
		 * A missing name on either side counts as equal, and an empty name sorts first. Names that
		 * don't start with a Hanzi sort before those that do and compare among themselves with
		 * compareTo. Two names that start with a Hanzi compare by their pinyin, computed once and
		 * cached in Name_PinYin.
		 */
		public int compareByTitle(Map<String, Object> obj1, Map<String, Object> obj2) {


			String s1 = (String)obj1.get("Name");
			String s2 = (String)obj2.get("Name");

			if (s1 == null || s2 == null) {
				return 0;
			}

			if (s1.length() == 0) {
				return s2.length() == 0 ? 0 : -1;
			} else if (s2.length() == 0) {
				return 1;
			}
			
		    if (!HanziToPinyin.isHanzi(s1.charAt(0))) {
		    	return HanziToPinyin.isHanzi(s2.charAt(0)) ? -1 : s1.compareTo(s2);
		    } else if (!HanziToPinyin.isHanzi(s2.charAt(0))) {
		    	return 1;
			}

			String v1 = (String)obj1.get("Name_PinYin");
			if (v1 == null) {
				v1 = PinYin.getPinYin(s1);
				obj1.put("Name_PinYin", v1);
			}
			String v2 = (String) obj2.get("Name_PinYin");
			if (v2 == null) {
				v2 = PinYin.getPinYin(s2);
				obj2.put("Name_PinYin", v2);
			}

			return v1.compareTo(v2);
		}
		
		/**
		 * A missing author sorts before any author; two missing authors are equal.
		 */
		public int compareByAuthor(Map<String, Object> obj1, Map<String, Object> obj2) {
			String a1 = (String) obj1.get("Author");
			String a2 = (String) obj2.get("Author");
			return a1 == null ? (a2 == null ? 0 : -1) : (a2 == null ? 1 : a1.compareTo(a2));
		}
		
		/**
		 * The literal "N/A" sorts before any date. Both keys must be present, since compareTo on a
		 * null string throws. Dates that GeneralUtil cannot parse compare as equal.
		 */
		public int compareByDate(Map<String, Object> obj1, Map<String, Object> obj2) {
			String s1 = (String)obj1.get("Latest Read Time");
			String s2 = (String)obj2.get("Latest Read Time");

			if(s1.compareTo("N/A") == 0) {
				return s2.compareTo("N/A") != 0 ? -1 : 0;
			} else if (s2.compareTo("N/A") == 0) {
				return 1;
			}
			
			Date date1 = GeneralUtil.FormatParse(s1);
			Date date2 = GeneralUtil.FormatParse(s2);
			
			if (date1 == null || date2 == null) {
				return 0;
			}
			
			return date1.compareTo(date2);
		}

		/**
		 * mSortBy 0, 1 and 2 pick date, title and author. Any other value makes every pair equal,
		 * so Collections.sort keeps the current order. mSortAs 1 flips the sign: dates then run
		 * newest first, with "N/A" last.
		 */
		@Override
		public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
			// 当前排序标准
			int as = 0;
			
			if (UserData.mSortBy == 1) {
				as = compareByTitle(obj1, obj2);
			} else if (UserData.mSortBy == 2) {
				as = compareByAuthor(obj1, obj2);
			} else if (UserData.mSortBy == 0){
				as = compareByDate(obj1, obj2);
			}

			if(UserData.mSortAs == 1){
				as = -as;
			}
			
			return as;
		}
		
	}
	
	/**
	 * With a null class it reloads the current class into mCurBooks in place and notifies mAda,
	 * which needs a current class. With a different class it fills a new list and slides a new
	 * list view in over 800 ms, from the right when next is true and from the left otherwise.
	 * Passing the class already shown changes nothing beyond the reload that clearSearch triggers.
	 */
	public void switchClass(BookClassObject cl, boolean next) {
		clearSearch();
		if (cl == null) {
			cl = mCurClass;
			mCurClass = null;
		}
		
		// Coming from no current class reuses mCurBooks and skips the animation; only a change
		// between two real classes builds a new view.
		if (cl != mCurClass) {
			List<Map<String, Object>> backup_books = mCurBooks;
			boolean is_switch = false;
			if (mCurClass != null) {
				is_switch = true;
				mCurClass.checked = false;
				
				backup_books = new ArrayList<Map<String, Object>>();
			}
			
			backup_books.clear();
			
			getBooks(cl, backup_books);
			Collections.sort(backup_books, new SortBooks());
			String text = String.format("%s(%d) ", 
					cl.getName(),
					backup_books.size());

			mClassButton.setText(text);
			mCurClass = cl;
			mCurClass.checked = true;
	    	
			// mAda and mCurBooks keep pointing at the old list until the slide-in ends 800 ms
			// later. Taps on the incoming list are ignored until then; taps on the outgoing list,
			// selection and menu actions during the animation still act on the old class.
			if (is_switch) {				
				// A slide still running is cancelled and its old view removed, so the layout never
				// holds more than two list views.
				if (mSlideInAnimation != null && !mSlideInAnimation.hasEnded()) {
					mSlideInAnimation.cancel();
					bookview_layout2.removeView(mOldBookView);
				}
				
				newbooks = backup_books;
				bookview_layout2 = (RelativeLayout) findViewById(R.id.bookview);
				
				// The outgoing class's books are deselected before the new list takes over.
				for(Map<String, Object> o : mCurBooks) {
					o.put("Selected", false);
				}
				
				newada = new BookListAdapter(this, backup_books);
				if (bookview_layout2 != null) {
					mOldBookView = mBookView1;
					
					mBookView1 = new OverScrollView(this);
			        bookview_layout2.addView(mBookView1);
			    	bookview_layout2.setBackgroundColor(Color.argb(255, 245, 245, 245));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			        		RelativeLayout.LayoutParams.FILL_PARENT, 
			        		RelativeLayout.LayoutParams.FILL_PARENT);
					
					mBookView1.setLayoutParams(params);
					mBookView1.setOnItemClickListener(bookview_click_listener);
					
					mBookView1.setAdapter(newada);
					
					newada.notifyDataSetChanged();
					
					// The width of the old view sets the slide distance. With a 720 px view and
					// next true, the old list moves from 0 to -720 while the new one moves from
					// 720 to 0.
					int width = mOldBookView.getWidth();
					if (next) {
						Animation slideOut = new TranslateAnimation(0, -width, 0, 0);  
						slideOut.setDuration(800);  
						slideOut.setInterpolator(new LinearInterpolator());
						Animation slideIn = new TranslateAnimation(width, 0, 0, 0); 
						slideIn.setDuration(800);  
						slideIn.setInterpolator(new LinearInterpolator());
						mOldBookView.startAnimation(slideOut); 
						
						mSlideInAnimation = slideIn;
						
						// Once the old view is gone, its context menu registration and the
						// long-press listeners move to the new view.
						mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation arg0) {
								bookview_layout2.removeView(mOldBookView);
								unregisterForContextMenu(mOldBookView);
								registerForContextMenu(mBookView1);
								mBookView1.setOnLongClickListener(bookview_longclick_listener);
								mBookView1.setOnItemLongClickListener(bookview_itemlongclick_listener);
								mAda = newada;
								mCurBooks = newbooks;
								enableEditButton();
							}
						
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
	
							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						mBookView1.startAnimation(mSlideInAnimation);
					} else {
						Animation slideOut = new TranslateAnimation(0, width, 0, 0);  
						slideOut.setDuration(800);  
						slideOut.setInterpolator(new LinearInterpolator());
						
						Animation slideIn = new TranslateAnimation(-width, 0, 0, 0); 
						slideIn.setDuration(800);  
						slideIn.setInterpolator(new LinearInterpolator());
						mOldBookView.startAnimation(slideOut); 
						
						mSlideInAnimation = slideIn;
	
						mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation arg0) {
								bookview_layout2.removeView(mOldBookView);
								unregisterForContextMenu(mOldBookView);
								registerForContextMenu(mBookView1);
								mBookView1.setOnLongClickListener(bookview_longclick_listener);
								mBookView1.setOnItemLongClickListener(bookview_itemlongclick_listener);

								mAda = newada;
								mCurBooks = newbooks;
								enableEditButton();
							}
						
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
	
							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						mBookView1.startAnimation(mSlideInAnimation);
					}
				}
			} else {
				// An in-place reload only needs a redraw, since mAda wraps mCurBooks.
				mAda.notifyDataSetChanged();
			}
		}
		
		enableEditButton();
	}
	
	Animation mSlideInAnimation = null;
	List<Map<String, Object>> newbooks;
	BookListBaseAdapter newada;
	
	/**
	 * An empty list disables the edit button and ends edit mode if it is on.
	 */
	private void enableEditButton() {
		if (mCurBooks.size() == 0) {
			book_edit.setEnabled(false);
			if (in_book_edit_mode) {
				endBookEdit();
			}
		} else {
			book_edit.setEnabled(true);
		}
	}
	
	/**
	 * Writes the target class uid into each selected book, sets BookInfoUpdate and deselects the
	 * book.
	 */
	private void moveSelectedFileToClass(BookClassObject cl) {
		for (int i = 0; i < mCurBooks.size(); i++) {
			Map<String, Object> data = mCurBooks.get(i);
			Boolean isSelect = (Boolean) data.get("Selected");
			if (isSelect != null && isSelect) {
				data.put("Selected", false);
				data.put("Class", cl.getClassOwnUid());
				data.put("BookInfoUpdate", true);
			}
		}
		selected_book_count = 0;
		
		// force switchClass to reload the current class
		BookClassObject current = mCurClass;
		// Clearing mCurClass makes switchClass reload in place without animation, so moved books
		// leave the list at once; if the list ends up empty, edit mode ends.
		mCurClass = null;
		switchClass(current, true);
		
		if (mCurBooks.size() == 0) {
			endBookEdit();
		}
		enableBookEditButtons();
	}
	
	private Button btn_book_selectall, 
	btn_book_move, btn_book_delete;
	private ImageView book_edit;
	
	/**
	 * Every text change runs performSearch again. The first non-empty text adds a clear icon on
	 * the right, 10 px smaller than the left icon's height, so a 48 px icon gives 38 × 38; empty
	 * text removes it. The box needs a left compound drawable, since d[0] is read.
	 */
	TextWatcher searchbox_text_watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				if (!cancel_btn) {
					cancel_btn = true;
					Drawable[] d = mSearchBox.getCompoundDrawables();
					Rect r = new Rect(d[0].getBounds());
					Drawable drawable = getResources().getDrawable(R.drawable.btn_close);
					drawable.setBounds(0, 0, r.height() - 10, r.height() - 10);
					mSearchBox.setCompoundDrawables(d[0], null, drawable, null);
				}
			} else if (cancel_btn) {
				cancel_btn = false;
				Drawable[] d = mSearchBox.getCompoundDrawables();
				mSearchBox.setCompoundDrawables(d[0], null, null, null);
			}
			performSearch(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	
	View.OnTouchListener searchbox_touch_listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Focus in touch mode is switched on with every touch on the box.
			mSearchBox.setFocusableInTouchMode(true);
			Drawable[] d = mSearchBox.getCompoundDrawables();
			if (d[2] != null) {
				// a tap on the clear icon empties the search box
				int padding = mSearchBox.getCompoundPaddingRight();
				int h = v.getHeight();
				int w = v.getWidth();
				Rect r = new Rect(d[2].getBounds());
				// The hit box is the right padding strip, centred vertically on the icon: width
				// 400, padding 60, height 80 and a 40 px icon give x from 340 to 400 and y from 20
				// to 60.
				Rect hit = new Rect();
				hit.left = w - padding;
				hit.top = (h - r.height()) / 2;
				hit.right = w;
				hit.bottom = hit.top + r.height();
				if (hit.contains((int) event.getX(0), (int) event.getY(0))) {
					clearSearch();
					return true;
				}
			}
			// After a clear, the next touch is consumed once and the flag reset.
			if (close_input) {
				close_input = false;
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Switches book edit mode on or off and redraws, so the rows show the new editing state.
	 */
	public View.OnClickListener book_edit_ocl = 
		new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!in_book_edit_mode) {
					beginBookEdit();
				} else {
					endBookEdit();
				}
				mAda.notifyDataSetChanged();
			}
	};
	
	/**
	 * With fewer than all selected it selects all, otherwise it clears all: with 3 of 5 selected a
	 * press selects all 5, and with 5 of 5 it clears them.
	 */
	public View.OnClickListener btn_book_selectall_ocl = 
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selected_book_count < mCurBooks.size()) {
					selected_book_count = mCurBooks.size();
					for(int i=0;i<mCurBooks.size();i++) {
						Map<String, Object> data = mCurBooks.get(i);
						data.put("Selected", true);
					}
				} else {
					selected_book_count = 0;
					for(int i=0;i<mCurBooks.size();i++) {
						Map<String, Object> data = mCurBooks.get(i);
						data.put("Selected", false);
					}
				}
				
				enableBookEditButtons();
				mAda.notifyDataSetChanged();
			}
	};
	
	public View.OnClickListener btn_book_move_ocl = 
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showClassView(v);
			}
	};
	
	public View.OnClickListener btn_book_delete_ocl = 
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DELETE_CONFIRM_DIALOG_KEY);
			}
	};
	
	/**
	 * Sorts again only when a different index is picked.
	 */
	SegmentedButton.OnClickListenerSegmentedButton sort_by_click_listener =
		new SegmentedButton.OnClickListenerSegmentedButton() {

			@Override
			public void onClick(int index) {
				if (index != UserData.mSortBy) {
					UserData.mSortBy = index;
					sortBooks();
				}
			}
	};
	
	boolean mOpenEpub;
	
	/**
	 * Taps on the incoming view during a slide, and indexes past the list, are dropped by the
	 * first check. In edit mode a tap toggles the book's selection. Otherwise a book that is not a
	 * favorite and has an epub opens a choice menu on the row, with the book kept in mWillOpen,
	 * and any other book opens directly with mOpenEpub reset to false.
	 */
	AdapterView.OnItemClickListener bookview_click_listener = 
		new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				Map<String, Object> data;
				if (index < mCurBooks.size() && (arg0 != mBookView1 || newbooks == null || newbooks == mCurBooks)) {
					data = mCurBooks.get(index);
				} else {
					return;
				}
				
				if (in_book_edit_mode) {
					Boolean isSelect = (Boolean) data.get("Selected");
					if (isSelect != null && isSelect) {
						selected_book_count--;
						data.put("Selected", false);
					} else {
						selected_book_count++;
						data.put("Selected", true);
					}
					
					enableBookEditButtons();
				} else {
					mOpenEpub = false;
					if (!BooksManager.isFavorites(data) && BooksManager.haveEpub(data)) {
						mWillOpen = data;
						showSelectOpenMenu(arg1);
					} else {
						openBook(data);
					}

				}
				
				mAda.notifyDataSetChanged();
			}
	};
	
	/**
	 * Outside edit mode it records the row and returns false, so the list goes on to show the
	 * context menu. In edit mode it returns true, which consumes the press, and no menu appears.
	 */
	AdapterView.OnItemLongClickListener bookview_itemlongclick_listener =
			new AdapterView.OnItemLongClickListener() {
		
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				boolean ret = true;
				
				if (!in_book_edit_mode) {
					mLongClickItem = index;
					ret = false;
				}
				
				return ret;
			}
		};
	
	View.OnLongClickListener bookview_longclick_listener = 
		new View.OnLongClickListener() {
			
			 @Override
			 public boolean onLongClick(View v) {
				 Log.e(TAG, "OnLongClickListener");
				 return false;
			 }
	};
	
	/**
	 * Move and delete need at least one selection. The select-all button reads unselect-all when
	 * the count equals the list size, which is also the case for an empty list with nothing
	 * selected.
	 */
	private void enableBookEditButtons() {
		if (selected_book_count > 0) {
	    	btn_book_move.setEnabled(true);
	    	btn_book_delete.setEnabled(true);
		} else {
			btn_book_move.setEnabled(false);
			btn_book_delete.setEnabled(false);
		}
		
		if (selected_book_count == mCurBooks.size()) {
			btn_book_selectall.setText(R.string.text_unselectall);
		} else {
			btn_book_selectall.setText(R.string.text_selectall);
		}
	}
	

	/**
	 * Leaves edit mode: brings back the sort button and search box, shrinks the select-all button
	 * to width 0, enables the class button, and clears every Selected flag and the count. Does
	 * nothing when edit mode is off.
	 */
	protected void endBookEdit() {
		if (in_book_edit_mode) {
			in_book_edit_mode = false;
			book_edit.setBackgroundColor(COLOR_NULL);
			
			
			findViewById(R.id.order_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.book_edit_view).setVisibility(View.GONE);
			findViewById(R.id.edit_search).setVisibility(View.VISIBLE);
			
			ViewGroup.LayoutParams p1 = btn_book_selectall.getLayoutParams(); 
			p1.width = 0;

			mClassButton.setEnabled(true);
			
			mAda.editing = false;
			
			if(mCurBooks.size() > 0) {
				for(int i=0;i<mCurBooks.size();i++) {
					Map<String, Object> data = mCurBooks.get(i);
					data.put("Selected", false);
				}
			} else {
				book_edit.setEnabled(false);
			}
			
			selected_book_count = 0;
		}
	}

	/**
	 * Enters edit mode with nothing selected: hides sort and search, shows the edit bar with move
	 * and delete disabled, and disables the class button. Swipes check in_book_edit_mode and
	 * ignore themselves while it is set.
	 */
	protected void beginBookEdit() {
		if (!in_book_edit_mode) {
			in_book_edit_mode = true;
			book_edit.setBackgroundColor(COLOR_NULL);
			
			
			findViewById(R.id.order_btn).setVisibility(View.GONE);
			findViewById(R.id.book_edit_view).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_search).setVisibility(View.GONE);
			
			btn_book_selectall.setText(R.string.text_selectall);
	    	btn_book_move.setEnabled(false);
	    	btn_book_delete.setEnabled(false);
	    	
	    	ViewGroup.LayoutParams p1 = btn_book_selectall.getLayoutParams(); 
	    	p1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			mClassButton.setEnabled(false);

			mAda.editing = true;
		}
	}
	
	/**
	 * The delayed message gives the list time to show the new row before
	 * set_addClass_focuse_keyboard looks it up; if the row is not a visible child by then, no
	 * field gets focus.
	 */
	public View.OnClickListener new_class_btn_ocl = 
	new View.OnClickListener() {
			@Override
			public void onClick(View last_view) {
				mInClassEditMode = true;
				is_new_class = true;

				btn_edit_class.setText(R.string.text_complete);
				btn_new_class.setEnabled(false);

				mClassAda.addClass();
				mClassAda.notifyDataSetChanged();
				mClassListView.smoothScrollToPosition(mClassAda.in_edit_position);
				
				if (msHandler != null) {
					Message msg = msHandler.obtainMessage();
					msg.what = SET_ADDCLASS_FOCUSE_KEYBOARD;
					msg.arg1 = 0;

					msHandler.sendMessageDelayed(msg, 500);
				
				}
		}
	};
	
	/**
	 * The first press turns class editing on at the current class; the second press ends it.
	 */
	public View.OnClickListener edit_class_btn_ocl = 
		new View.OnClickListener() {

		  @Override
		  public void onClick(View last_view) {
			  if (!mClassAda.editing) {
				  mClassAda.editing = true;
				  mClassAda.in_edit_position = mCurClassIndex;
				  btn_edit_class.setText(R.string.text_complete);
				  mInClassEditMode = true;
				  btn_new_class.setEnabled(false);
			  } else {
				  // Ending reads the name from the visible row being edited. An empty name removes
				  // the last class, but only if that class was just added. A name that setName
				  // refuses shows the duplicate-name alert, and editing is still turned off below.
				  if (mClassAda.text_editing) {
					  int first = mClassListView.getFirstVisiblePosition();
					  View v = mClassListView.getChildAt(mClassAda.in_edit_position - first);
					  if (v != null) {
						  EditText e = (EditText) v.findViewById(R.id.edit_class_title);
						  String name = null;
						  if (e != null) {
							  name = e.getEditableText().toString().trim();
						  }
						  if (name == null || name.length() == 0) {
							  if (is_new_class) {
								  mClassTree.remove(mClassTree.size() - 1);
							  }
						  } else {
							  if (!mClassTree.setName(name, mClassAda.in_edit_position)) {
								  AlertDialog.Builder builder = new AlertDialog.Builder(
											MyFavorites.this);

									builder.setTitle(R.string.text_classify)
											.setMessage(name + ":" + getResources().getString(R.string.text_dup_class_name))
											.setIcon(R.drawable.reader)
											.setPositiveButton(R.string.text_ok, null)
											.create().show();
							  } else if (is_new_class) {
								  mClassAda.endAddClass();
							  }
						  }
						  
						  InputMethodManager m = (InputMethodManager)
								  	e.getContext().
								  	getSystemService(Context.INPUT_METHOD_SERVICE);
						    m.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
				  }

					// Edit state is reset whether or not a row was being renamed.
					is_new_class = false;
					mClassAda.endEdit();
					updateClassButton();
					btn_edit_class.setText(R.string.text_edit);
					btn_new_class.setEnabled(true);
					mInClassEditMode = false;
			  }
			  
			  mClassAda.notifyDataSetChanged();
		  }
	  };
	  
	public View.OnClickListener classbutton_ocl = 
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showClassView(v);
			}
	};
	  
	/**
	 * Focuses the title field of the row being edited and toggles the soft keyboard; returns false
	 * when that row is not visible.
	 */
	private boolean set_addClass_focuse_keyboard() {
		int first = mClassListView.getFirstVisiblePosition();
		View v = mClassListView.getChildAt(mClassAda.in_edit_position - first);
		if (v != null) {
			EditText e = (EditText) v.findViewById(R.id.edit_class_title);

			e.setCursorVisible(true);
			e.setFocusable(true);
			e.setFocusableInTouchMode(true);

			e.requestFocus();
			InputMethodManager m = (InputMethodManager) (e.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			m.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * Closing the class popup ends any class edit, and a changed class tree is passed to
	 * doUpdateClassficationLocalToCloud.
	 */
	PopupJar.OnDismissListener onDismissListener = 
		new PopupJar.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if (mInClassEditMode) {
					mClassAda.endEdit();
					if (is_new_class) {
						is_new_class = false;
					}
					mInClassEditMode = false;
				}
				
				if (mClassTree.isChanged()) {
					mSyncUtility.doUpdateClassficationLocalToCloud(mClassTree);
				}
			}
		};
	
	/**
	 * Builds a new class popup on every call. The same popup is used both to switch class and to
	 * move selected books.
	 */
	private void showClassView(View v) {
		View contextView;
		
		LinearLayout classview;
		LinearLayout layout1;
		
		LinearLayout.LayoutParams p;
		
		mPopupWindow = new PopupJar(this);
		
		contextView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_view1, null);
		classview = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.classview1, null);
		
		layout1 = (LinearLayout) contextView.findViewById(R.id.popup_in_view);
		
		mClassListView = (ListView) classview.findViewById(R.id.listView1);
		mClassAda.initial(mClassTree);
		mClassListView.setAdapter(mClassAda);
		mClassListView.setOnItemClickListener(item_click_listener);
		
		p = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.class_popupwindow_width),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout1.addView(classview, p);
		
		contextView.setPadding(5, contextView.getTop(), contextView.getRight() + 5, contextView.getBottom());
		
		btn_new_class = (Button) contextView.findViewById(R.id.new_book_class_btn);
		btn_edit_class = (Button) contextView.findViewById(R.id.edit_book_class_btn); 
		btn_new_class.setOnClickListener(new_class_btn_ocl);
		btn_edit_class.setOnClickListener(edit_class_btn_ocl);
		

		mPopupWindow.setRootView(contextView);
		
		mPopupWindow.setOnDismissListener(onDismissListener);
		
		mPopupWindow.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupWindow.show(v);
	}
	
	/**
	 * In class edit mode, rows from position 2 on start an inline rename with delayed keyboard
	 * focus; positions 0 and 1, and taps during a rename, are ignored. Otherwise the popup closes,
	 * and the tap moves the selected books in book edit mode or switches class.
	 */
	public AdapterView.OnItemClickListener item_click_listener = 
		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				
				if (mInClassEditMode) {
					if (!mClassAda.text_editing) {
						if (index > 1) {
							mClassAda.text_editing = true;
							mClassAda.in_edit_position = index;
							mClassListView.smoothScrollToPosition(mClassAda.in_edit_position);
							mClassAda.notifyDataSetChanged();
							if (msHandler != null) {
								Message msg = msHandler.obtainMessage();
								msg.what = SET_ADDCLASS_FOCUSE_KEYBOARD;
								msg.arg1 = 0;
								msHandler.sendMessageDelayed(msg, 500);
							}
						}
					}
				} else {
					mPopupWindow.dismiss();

					if (in_book_edit_mode) {
						moveSelectedFileToClass(mClassTree.get(index));
					} else {
						mCurClassIndex = index;
						
						switchClass(mClassTree.get(mCurClassIndex), true);
					}
				}
		}
	};
	
	PopupJar.OnDismissListener onGeneralPopupWindowDismissListener = 
		new PopupJar.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// 当菜单消失时调用此处
			}
		};
	
	/**
	 * Closes the popup, then passes the adapter's item id, an R.id value, to menuItemSelected.
	 */
	public AdapterView.OnItemClickListener generalPopupWindow_item_click_listener = 
		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				mGeneralPopupWindow.dismiss();
			
		        menuItemSelected((int)((Adapter)arg0.getAdapter()).getItemId(index));
			}
		};
	
		/**
		 * Bundle from an external open request. readerHandle reads NotePath from it, and
		 * onActivityResult reads backmode and then clears it.
		 */
		Bundle mOpenExternalBundle = null;
		
		/**
		 * Opens a file path or one of the app's links, accepted only in all-lowercase or
		 * all-uppercase scheme, on behalf of another screen. A link names a book and an operation;
		 * a plain path is looked up in the book list or added to it. Always returns true.
		 */
		public boolean openBookExternal(String filename, Bundle data) {
			if (filename != null) {
				Log.d(TAG, "open file " + filename);
				
				Map<String,Object> dataItem;
				
				boolean isurl = false;
				String fs = null;
				String op = null;
				
				if (filename.startsWith("cnki://") || filename.startsWith("CNKI://")) {
					isurl = true;
					
					// instanceid wins over fn and is URL-decoded and lower-cased; op falls back to
					// type. Without both, nothing happens. Colons in the key become underscores
					// for the lookup, so "ab:cd" is looked up as "ab_cd".
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(filename);
					fs = sanitizer.getValue("instanceid");
					if (fs == null) {
						fs = sanitizer.getValue("fn");
					} else {
						fs = Uri.decode(fs).toLowerCase();
					}
					
					op = sanitizer.getValue("op");
					if (op == null) {
						op = sanitizer.getValue("type");
					}
					
					if (fs == null || op == null) {
						return true;
					}
					dataItem = msBooksManager.lookupBookForFileSign(fs.replace(':', '_'));
				} else {
					mOpenExternalBundle = data;
					dataItem = msBooksManager.lookupBookForPathName(filename);
				}
				
				if (dataItem == null) {
					if (isurl) {
						// A link to an unknown book queues it for download and opens it on
						// completion only when op is open. A key with a colon also fetches the
						// article record, and a single result is written into the matching map.
						mArticlesDownloadManager.addToDownloadList_OData(fs, filename, null, msBooksManager, op.equals("open"));
						if (fs.contains(":")) {
							GetArticleData getData = new GetArticleData();

							getData.searchDataByInstance(fs, new GetArticleData.OnRevDataListener() {

								@Override
								public void onRevData(CnkiServerDataSet dataSet, String sCnki) {
									if (dataSet == null || dataSet.size() != 1) {
										return;
									}
									
									CnkiServerData data = (CnkiServerData) dataSet.getData().get(0);
									Map<String, Object> mapItem = msBooksManager.lookupBookByInstance(data.getInstanceIdEx());
									if (mapItem != null) {
										CnkiArticlesDownloadManager.writeArticleData(mapItem, data);
										mAda.notifyDataSetChanged();
									}
								}
							});
						} 
	
					} else {
						dataItem = msBooksManager.addBookToList(filename, false);
					}
				} else {
					// A known book opens if it is fully downloaded and op is open; an unfinished
					// one goes on downloading.
					if (isurl) {
						if (BooksManager.isDownloadComplete(dataItem)) {
							if (op.equals("open")) {
								openBook(dataItem, null);
							}
						} else {
							mArticlesDownloadManager.continueToDownloadList(dataItem, msBooksManager, op.equals("open"));
						}
					}
				}
				
				// Plain paths always go on to openBook, with the map that was found or just added.
				if (!isurl) {
					openBook(dataItem, null);
				}
			}
			
			return true;
		}
	
		/**
		 * These senders post to the main handler, so callers on other threads can use them; the
		 * work runs later in handleMessage.
		 */
		public void sendUpdateClassMessage() {
			if (handler != null) {
				handler.sendEmptyMessage(UPDATE_CLASS_DATA);
			}
		}
		
		public void sendDeleteFileMessage(List<Map<String, Object>> deleted) {
			if (handler != null) {
				Message msg = handler.obtainMessage(DELETE_FILES);
				msg.obj = deleted;
				handler.sendMessage(msg);
			}
		}
		
		public void sendUpdateBookListMessage(){
			if (handler != null) {
				handler.sendEmptyMessage(UPDATE_BOOK_LIST);
			}
			
		}
		
		public void sendSyncMessage(Map<String, Object> data) {
			if (msHandler != null) {
				Message msg = handler.obtainMessage(NEED_SYNC);
				msg.obj = data;
				
				handler.sendMessage(msg);
			}
		}
		
		public void toastMessage(String message) {
			if (msHandler != null) {
				Message msg = handler.obtainMessage(TOAST);
				msg.obj = message;
				
				handler.sendMessage(msg);
			}
		}

		/**
		 * Static entry points for other screens; each one is dropped if no instance has set
		 * msHandler yet.
		 */
		public static void RefreshView() {
			if (msHandler != null) {
				msHandler.sendEmptyMessage(REFRESH_VIEW);
			}
		}
		public static void InitView(){
			if (msHandler != null) {
				msHandler.sendEmptyMessage(INIT_VIEW);
			}
		}
		public static void OpenBookData(Map<String, Object> data){
			if(msHandler!=null){
				Message msg = msHandler.obtainMessage();
				msg.what = OPENBOOK_BOOKDATA;
				msg.obj =data;
				
				msHandler.sendMessage(msg);
			}
		}
		
		public static void ShowDocumentDetail(String instance) {
			if (msHandler != null) {
				Message msg = msHandler.obtainMessage();
				msg.what = SHOW_DOC_DETAIL;
				msg.obj = instance;
				msHandler.sendMessage(msg);
			}
		}
		
		public static void ShowComments(Map<String, Object> dataItem) {
			if (msHandler != null) {
				Message msg = msHandler.obtainMessage();
				msg.what = SHOW_COMMENTS;
				msg.obj = dataItem;
				msHandler.sendMessage(msg);
			}
		}
		
		public static void ToggleDownload(Map<String, Object> dataItem) {
			if (msHandler != null) {
				Message msg = msHandler.obtainMessage();
				msg.what = TOGGLE_DOWNLOAD;
				msg.obj = dataItem;
				msHandler.sendMessage(msg);
			}
		}
		
		public static void OpenExternal(String filename, Bundle data) {
			if (msHandler != null) {
				Message msg = msHandler.obtainMessage();
				msg.what = OPEN_BOOK_EXTERNAL;
				msg.obj = filename;
				msg.setData(data);
				msHandler.sendMessage(msg);
			}
		}
		
		/**
		 * The path travels in the data bundle because msg.obj already carries the handle.
		 */
		public static void CloseFile(Object obj, String path) {
			if (msHandler != null) {
				Message msg = msHandler.obtainMessage();
				msg.what = CLOSE_FILE;
				msg.obj = obj;
				Bundle data = new Bundle();
				data.putString("Path", path);
				msg.setData(data);
				msHandler.sendMessage(msg);
			}
		}
		  
		  @Override  
		    protected void onSaveInstanceState(Bundle outState) {  
		      
		        super.onSaveInstanceState(outState);  
		    }
		  
		  @Override
		  protected void onStop() {
			  super.onStop();
		  }
		  
		  /**
		   * Closes the wait dialog and reloads the list. An opened handle is handed to the reader
		   * when foropen is set. A null or unopened handle shows the open-failed or
		   * download-failed toast.
		   */
		  private void openOrDownloadMsg(boolean foropen, CAJObject handle) {
			  MainActivity.DismissWaitDialog();
			  refreshView();
			  
			  if (handle != null && handle.isOpened()) {
				  if (foropen) {
					  Map<String,Object> data = mArticlesDownloadManager.lookupMapFromDownloadList(handle);
					  openBook(data, handle);
				  }
			  } else {
				  Toast.makeText(MyFavorites.this, 
						  getResources().getString(
								  (foropen ? R.string.text_online_open_failed : R.string.text_download_failed)),
								  Toast.LENGTH_SHORT).show();
			  }
		  }
		  
		  /**
		   * arg1 from the download manager selects the action: 0 reload, 1 download finished, 2
		   * open finished, 3 and 4 show and hide the wait dialog, 5 show msg.obj as a toast, 6
		   * open the map in msg.obj.
		   */
		  private void articleDownloadMsg(Message msg) {
			switch (msg.arg1) {
				case 0:
					// Case 0 reloads only when the all class or the unclassified class is shown;
					// mCurClass must be set.
					if (!mCurClass.isAll() && !mCurClass.isUnclassified()) {
						break;
					}
					switchClass(null, false);
					break;
				case 1: {
					CAJObject handle = (CAJObject)msg.obj;
					openOrDownloadMsg(false, handle);
					break;
				}
				case 2: {
					CAJObject handle = (CAJObject)msg.obj;
					openOrDownloadMsg(true, handle);
					break;
				}
				case 3:
					MainActivity.ShowWaitDialog();
					break;
				case 4:
					MainActivity.DismissWaitDialog();
					break;
				case 5:
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 6: {
					Map<String,Object> dataItem = (Map<String, Object>) msg.obj;
					openBook(dataItem);
					break;
				}
				default:
					break;
			}
		}
		  
		 private SearchOrderPopupWindowListAdapter mOrderAdapter = null;
		 /**
		  * Builds a new sort popup around the shared adapter each time. Its list clicks go to this
		  * activity's onItemClick, and closing it posts ON_ORDER_WINDOW_DISMISS.
		  */
		 private void showOrderWindow(View v) {
			 findViewById(R.id.order_btn).setBackgroundColor(COLOR_NULL);
				PopupJar orderPopupWindow = new PopupJar(this);
				
				View contextView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.general_popup_window_view, null);
				LinearLayout classview1 = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.general_popup_window_classview, null);
				
				LinearLayout layout2 = (LinearLayout) contextView.findViewById(R.id.popup_in_view);
				
				ListView mPopupWindowListView2 = (ListView) classview1.findViewById(R.id.listView1);
				mPopupWindowListView2.setAdapter(mOrderAdapter);
				mPopupWindowListView2.setOnItemClickListener(this);
				LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.order_popupwindow_width),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout2.addView(classview1, p1);
				
				orderPopupWindow.setRootView(contextView);
				orderPopupWindow.setOnDismissListener(new PopupJar.OnDismissListener() {
					@Override
					public void onDismiss() {
						//当菜单消失时调用此处
						if (msHandler != null) {
							msHandler.sendEmptyMessage(ON_ORDER_WINDOW_DISMISS);
						}
					}
				});
				orderPopupWindow.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				
				orderPopupWindow.show(v);
			}
		 
		/**
		 * Clears the sort button's background once the sort popup has closed.
		 */
		private void onOrderWindowDismissMsg() {
			View view = findViewById(R.id.order_btn);
			
			view.setBackgroundColor(COLOR_NULL);
			view.invalidate();
		}

		/**
		 * A different row selects that sort key and keeps the current direction; tapping the
		 * highlighted row flips the direction. getOrder true maps to mSortAs 0, so tapping title
		 * again while sorted by title ascending sets mSortAs 1 and reverses the list.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
			switch (arg0.getId()) {
			case R.id.listView1:
				if (index != mOrderAdapter.getHightId()) {
					boolean bOrder = mOrderAdapter.getOrder();

					mOrderAdapter.setHighLightId(index, bOrder);
					ImageView v = (ImageView)findViewById(R.id.order_show);
					v.setImageDrawable(mOrderAdapter.getImageNormal(index, 0));
					
					UserData.mSortBy = index;
					if(mOrderAdapter.getOrder()){
						UserData.mSortAs=0;
					}else{
						UserData.mSortAs=1;
					}
					sortBooks();
					
				} else {
					mOrderAdapter.changeOrder(index);
					if(mOrderAdapter.getOrder()){
						UserData.mSortAs=0;
					}else{
						UserData.mSortAs=1;
					}
					sortBooks();
					
				}
				
				break;
			default:
				break;
		}
		}
		
		/**
		 * Creates the shared book list on the first call and initialises it for the current
		 * account; later calls return the same object.
		 */
		public static BooksManager GetBooksManager() {
			
			if (msBooksManager == null) {
				msBooksManager = new BooksManager();
				msBooksManager.initial(PersonalActivity.GetMyCnkiAccount());
			}
			
			return msBooksManager;
		}
		
		/**
		 * The manager takes msHandler as it is at the first call; onCreate rebinds it afterwards
		 * with setHandler.
		 */
		public static CnkiArticlesDownloadManager GetCnkiArticlesDownloadManager() {
			
			if (mArticlesDownloadManager == null) {
				mArticlesDownloadManager = new CnkiArticlesDownloadManager(msHandler, ARTICLE_DOWNLOAD_MANAGER_BACK);
			}
			
			return mArticlesDownloadManager;
		}

	private CommentsFragment mCommentsFragment  = null;
	private CommentsFragment.FragmentListener mCommentsFragmentListener = null;
	ArticleComments mComments = null;
	/**
	 * Sets up the comments object and the comments fragment once and reuses both, changing only
	 * the article info and title on each call. The fragment reaches FragmentLoadActivity through a
	 * static field. instance must contain a colon: "X:Y" calls setArticleInfo("Y", "X").
	 */
	private void showComments(Map<String, Object> dataItem) {
		if (mComments == null) {
			mComments = new ArticleComments();
			mComments.initial(ServerAddr.URL_USER_TOKEN_CLOUD, MainActivity.GetSyncUtility().getToken());
		}
		
		Object obj = dataItem.get("instance");
		String[] str = obj.toString().split(":");
		mComments.setArticleInfo(str[1], str[0]);
		mComments.setTitle((String) dataItem.get("Name"));
		
		if (mCommentsFragment == null) {
			mCommentsFragment = new CommentsFragment();

			mCommentsFragmentListener = new CommentsFragment.FragmentListener() {
				
				@Override
				public void onBackToLast() {
					mCommentsFragment.getActivity().finish();
				}
			};

			mCommentsFragment.setListener(mCommentsFragmentListener);
			mCommentsFragment.setAticleComments(mComments);
		}
		
		FragmentLoadActivity.msFragment = mCommentsFragment;
		Intent intent = new Intent(this, FragmentLoadActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Stops a book that is in the download list; otherwise starts it, with completion reported as
	 * DOWNLOAD_QR_FILE.
	 */
	private void toggleDownload(Map<String, Object> data) {
		if (mArticlesDownloadManager.lookupFileFromDownloadList(data) != null) {
			mArticlesDownloadManager.removeFromDownloadList(data);
		} else {
			mArticlesDownloadManager.continueToDownloadList1(data, msHandler, DOWNLOAD_QR_FILE);
		}
	}
	
	/**
	 * Set by the download-and-open button; stage 3 of an epub download clears it and opens the
	 * book.
	 */
	boolean mDownloadAndOpen = false;
	Map<String, Object> mWillOpen = null;
	/**
	 * If the epub file exists but is unfinished, a logged-in user resumes the download and sees a
	 * prompt. A finished epub opens, first behind an optional notice whose checkbox switches the
	 * notice off; its OK button opens mWillOpen. A missing file offers download, download and
	 * open, or cancel.
	 */
	private void openEpub(Map<String, Object> dataItem) {
		String fn = BooksManager.getEpubPath(dataItem);
		if (fn != null && new File(fn).exists()) {
			if (!BooksManager.isEpubDownloadComplete(dataItem)) {
				
				if (PersonalActivity.GetMyCnkiAccount().isLoginWithPrompt(this)) {
					mArticlesDownloadManager.continueToDownloadList2(dataItem, msHandler, DOWNLOAD_EPUB_FILE);
					Toast.makeText(this, getResources().getString(R.string.text_open_caj_touch_file_prompt), Toast.LENGTH_SHORT).show();
				}
			} else {
				if (UserData.mShowAutoEpubPrompt) {
					View contentView = LayoutInflater.from(this).inflate(R.layout.auto_epub_prompt, null);
					CheckBox check = (CheckBox) contentView.findViewById(R.id.check);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
							UserData.mShowAutoEpubPrompt = !arg1;
							Log.d(TAG, "mShowAutoEpubPrompt " + arg1);
						}});

					(new AlertDialog.Builder(this))
						.setTitle(R.string.text_prompt)
						.setIcon(R.drawable.reader)
						.setView(contentView)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									openEpub(MyFavorites.this, BooksManager.getEpubPath(mWillOpen), mWillOpen);
								}
							}).show();
				} else {
					openEpub(this, fn, dataItem);
				}
			}
		} else {
			if (PersonalActivity.GetMyCnkiAccount().isLoginWithPrompt(this)) {
				(new AlertDialog.Builder(this))
					.setTitle(R.string.text_prompt)
					.setIcon(R.drawable.reader)
					.setMessage(R.string.text_download_epub_prompt)
					.setPositiveButton(R.string.text_download, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							downloadEpub();
						}
					})
					.setNeutralButton(R.string.text_download_and_open, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mDownloadAndOpen = true;
							downloadEpub();
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, null).show();
			}
		}
	}
	
	/**
	 * Records the open in the book's read data, then starts the epub reader with request code 0.
	 */
	public void openEpub(Activity activity, String path, Map<String, Object> data) {
		BeforeOpen(data);
		Intent intent = new Intent(activity, FBReader.class);
		intent.putExtra("BookPath", path);
		activity.startActivityForResult(intent, 0);
	}
	
	/**
	 * The epub goes to the user documents dir as fn plus ".epub", so fn "abc" gives <documents
	 * dir>/abc.epub, stored in variable form under EPubPath. Needs mWillOpen with an fn value.
	 */
	private void downloadEpub() {
		String fn = new File(PersonalActivity.GetMyCnkiAccount().getUserDocumentsDir(), mWillOpen.get("fn").toString() + ".epub").getAbsolutePath(); 
		mWillOpen.put("EPubPath", BooksManager.makeVariablePath(fn));
		
		mArticlesDownloadManager.continueToDownloadList2(mWillOpen, msHandler, DOWNLOAD_EPUB_FILE);
	}
	
	/**
	 * Fetches the record for an instance behind a wait dialog, which closes as soon as a reply
	 * arrives. Only exactly one result opens the detail screen; anything else shows a toast.
	 */
	private void showDocumentDetail(String instance) {
		MainActivity.ShowWaitDialog();
		GetArticleData getData = new GetArticleData();

		getData.searchDataByInstance(instance, new GetArticleData.OnRevDataListener() {

			@Override
			public void onRevData(CnkiServerDataSet dataSet, String sCnki) {
				MainActivity.DismissWaitDialog();
				if (dataSet == null || dataSet.size() != 1) {
					Toast.makeText(MyFavorites.this, 
							getResources()
							.getString(R.string.text_not_get_doc_info),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					CnkiServerData data = (CnkiServerData) dataSet.getData()
							.get(0);
					Intent intent = new Intent(MyFavorites.this,
							DetailDocumentActivity.class);
					intent.putExtra("data", data);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Chooses how to open a book: the epub when it was picked, the detail screen for a favorite,
	 * the local file when fully downloaded, the live handle while downloading, and otherwise a
	 * download URL fetch.
	 */
	private void openBook(Map<String, Object> dataItem) {
		if (BooksManager.haveEpub(dataItem) && mOpenEpub) {
			openEpub(dataItem);
			return;
		}
		
		boolean isdownloadcomplete = BooksManager.isDownloadComplete(dataItem);
		if (BooksManager.isFavorites(dataItem)) {
	    	String instance = dataItem.get("instance").toString();

	    	showDocumentDetail(instance);
		} else if (isdownloadcomplete) {
			openBook(dataItem, null);
		} else {
			CAJObject handle = lookupFileFromDownloadList(dataItem);
			if (handle != null) {
				openBook(dataItem, handle);
			} else {
				// Reached only for an unfinished book that is not in the download list. A
				// non-touch book fetches a download URL and opens when it arrives; a touch book
				// goes to openBook with a null handle, which restarts its download.
				if (!BooksManager.isCajTouch(dataItem) && !isdownloadcomplete) {
					MainActivity.ShowWaitDialogWithPrompt(R.string.text_online_opening);
					Log.d(TAG, "continueToDownloadList");
					
					mArticlesDownloadManager.fetchDownloadUrl(dataItem, true, true, msHandler, FETCH_DOWNLOAD_URL);
				} else {
					openBook(dataItem, null);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
		// For reader and epub results while an external request is pending, backmode "exit"
		// finishes the main activity at once; the bundle is cleared in every case.
		if ((requestCode == 0 || requestCode == OPEN_EPUB_CODE) && mOpenExternalBundle != null) {
			String backmode = mOpenExternalBundle.getString("backmode");
			mOpenExternalBundle = null;
			if (backmode != null && backmode.equals("exit")) {
				MainActivity.FinishDirect();
				return;
			}
		}
		
		// Request code 0 also starts the reader and the epub view, so only resultCode and the
		// extras mark a scan result. A link that yields an instance shows its detail; anything
		// else goes to HomeActivity's scan handling.
		if (resultCode == RESULT_OK && requestCode == 0) {
			if (data == null) {
				Log.d(TAG, "doResult data is null");
				return;
			}
			String result = data.getStringExtra("result");
			String instance = CnkiArticlesDownloadManager.getInstanceByUrl(result);
			if (instance == null) {
				instance = CnkiArticlesDownloadManager.getInstanceByCAJViewer(result);
			}
			if (instance != null) {
				showDocumentDetail(instance);
			} else {
				HomeActivity.DoScanResult(result);
			}
		}
		
		// A file picked in the browser is added to the list if new and then opened.
		if (requestCode == SELECTFILE_RESULT_CODE && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra("PathName");
			Map<String, Object> dataItem = msBooksManager.lookupBookForPathName(path);
			if (dataItem == null) {
				dataItem = msBooksManager.addBookToList(path, false);
			}
			if (dataItem != null) {
				openBook(dataItem, null);
			}
		}
		
		if (requestCode == OPEN_EPUB_CODE && resultCode == 1 && data != null) {
			data.getStringExtra("BookPath");
		}
	}
	
	/**
	 * Saves the list before the download manager closes. The timer is cancelled before the list is
	 * cleared, so no more ticks are posted, and the reader library shuts down last.
	 */
	@Override
	protected void onDestroy() {
		GetBooksManager().saveBookList();
		mArticlesDownloadManager.close();
		mUpdateTimer.cancel();
		clearDownloadList();
		ReaderExLib.Shutdown();
		super.onDestroy();
	}
	
	/**
	 * Opens a touch file only inside its validity period: the interval between DownloadDate and
	 * today is divided by 3,600,000 and must stay below validity × 24, so validity 3 allows
	 * quotients up to 71. The book also needs cam, blocksize, FilePwd, DownloadDate and validity;
	 * without the first three, a prompt toast is shown instead.
	 */
	protected boolean openTouchFile(Map<String, Object> dataItem) {
		boolean bresult = false;
		Integer cam = (Integer) dataItem.get("cam");
		Integer block = (Integer) dataItem.get("blocksize");
		String pwd = (String) dataItem.get("FilePwd");
		if(cam != null && block != null && pwd != null) {
			String time2 = dataItem.get("DownloadDate").toString();
			String time1 = GeneralUtil.getTodayString();
			long interval = GeneralUtil.TimeInterval(time1,time2);
			int validity = (Integer) dataItem.get("validity");
			Log.d(TAG,"validity="+validity+", interval="+interval/(3600 * 1000));
			if (interval / (3600 * 1000) < validity * 24) {
				CAJObject doc = ReaderExLib.OpenExPwd(BooksManager.getPath(dataItem), cam, block, pwd);
				readerHandle(dataItem, doc, false);
				bresult = true;
			} else {
				Toast.makeText(this, getResources()
						.getString(R.string.text_file_unvalidity),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getResources()
					.getString(R.string.text_open_caj_touch_file_prompt1),
					Toast.LENGTH_SHORT).show();
		}
		
		return bresult;
	}
	/**
	 * A book with an epub path opens in the epub reader. A touch book downloads first if it is
	 * unfinished. Any other book opens through readerHandle.
	 */
	public void openBook(Map<String,Object> dataItem, CAJObject doc) {
		String fn = UserData.IsEpub(dataItem);
		
		if (fn != null) {
			openEpub(this, fn, dataItem);
		} else if (BooksManager.isCajTouch(dataItem)) {
			if (!BooksManager.isDownloadComplete(dataItem)) {
				mArticlesDownloadManager.continueToDownloadList1(dataItem, msHandler, DOWNLOAD_QR_FILE);
				Toast.makeText(this, getResources()
						.getString(R.string.text_open_caj_touch_file_prompt),
						Toast.LENGTH_SHORT).show();
			} else {
				openTouchFile(dataItem);
			}
		} else {
			boolean bOpenExternal = false;
			
			// Without a handle, the file must exist at the book's path and is opened here. A
			// handle passed in is used as is and flagged as online.
			if (doc == null) {
				String fnp = BooksManager.getPath(dataItem);
				if (fnp == null) {
					showDialog(FILE_NOT_EXIST_DIALOG_KEY);
					return;
				}
				
				File file = new File(fnp);
				if (!file.exists()) {
					showDialog(FILE_NOT_EXIST_DIALOG_KEY);
					return;
				}
				
				doc = ReaderExLib.OpenEx(fnp);
			} else {
				bOpenExternal = true;
			}
			
			readerHandle(dataItem, doc, bOpenExternal);
		}
	}
	
	/**
	 * Adds one to fileOpenTimes, starting at 1, so 4 becomes 5; a missing ReadStatus_Android entry
	 * is created empty first.
	 */
	public static void AddOpenTimes(Map<String, Object> data) {
		Object nFileOpenTimes = data.get("fileOpenTimes");
		if (nFileOpenTimes == null) {
			data.put("fileOpenTimes", 1);
		} else {
			data.put("fileOpenTimes", ((Integer)nFileOpenTimes).intValue() + 1);
		}
		
		Object statusObject = data.get("ReadStatus_Android");
		if (statusObject == null) {
			statusObject = new ReadStatus("android", 0, 0, "N/A");
			data.put("ReadStatus_Android", statusObject);
		}
		
		ReadStatus r = (ReadStatus) statusObject;
		r.addOpenTimes(1);
	}
	
	/**
	 * Stamps today as both the read and the sync time, flags the read status for upload and counts
	 * the open.
	 */
	public static void BeforeOpen(Map<String, Object> data) {
		String nowDate = GeneralUtil.getTodayString();
		data.put("Latest Read Time", nowDate);
		data.put("SyncTime", nowDate);
		data.put("ReadStatusUpdate", true);
		
		AddOpenTimes(data);
	}
	
	/**
	 * A duration of -1 means nothing to record. Otherwise the duration is added to the total, so
	 * 120 plus 30 gives 150, and the read and sync times are stamped as in BeforeOpen.
	 */
	public static void AddReadDuration(Map<String, Object> data, int nReadDuration) {
		if (nReadDuration != -1) {
			Object durObject = data.get("ReadDuration");
			int nCurDuration;
			if (durObject == null) {
				nCurDuration = 0;
			} else {
				nCurDuration = ((Integer)durObject).intValue();
			}
			
			data.put("ReadDuration", nCurDuration + nReadDuration);
			
			String nowDate = GeneralUtil.getTodayString();
			
			data.put("Latest Read Time", nowDate);
			data.put("SyncTime", nowDate);
			data.put("ReadStatusUpdate", true);
			
			Object statusObject = data.get("ReadStatus_Android");
			if (statusObject == null) {
				statusObject = new ReadStatus("android", 0, 0, "N/A");
				data.put("ReadStatus_Android", statusObject);
			}
			
			ReadStatus r = (ReadStatus) statusObject;
			r.addReadDuration(nReadDuration);
			r.setLatestRead(nowDate);
		}
	}

	/**
	 * Starts the page reader for an opened document, passing its fn, path, name, handle and MD5,
	 * and makes the handle mCurOpenedHandle. A failed open shows a toast with the library's error
	 * code when there is a handle, followed by the book name.
	 */
	@SuppressWarnings("deprecation")
	private void readerHandle(Map<String, Object> dataItem, CAJObject doc, boolean bOpenExternal) {
		if (doc != null && doc.isOpened()) {
			BeforeOpen(dataItem);
			
			Intent intent = new Intent(this, PageRender.class);
			intent.putExtra("fn", dataItem.get("fn").toString());
			String fnp = BooksManager.getPath(dataItem);
			intent.putExtra("Path", fnp);
			intent.putExtra("Name", dataItem.get("Name").toString());
			
			intent.putExtra("FileHandle", doc);
			mCurOpenedHandle = doc;
			intent.putExtra("IsOnline", bOpenExternal);
			intent.putExtra("FileMD5", BooksManager.getMD5(dataItem));
			// Only external requests pass note settings; NotePath turns notes on.
			if (mOpenExternalBundle != null) {
				intent.putExtra("External", true);
				String notePath = mOpenExternalBundle.getString("NotePath");
				if (notePath != null) {
					intent.putExtra("EnableNote", true);
					intent.putExtra("NotePath", notePath);
				} else {
					intent.putExtra("EnableNote", false);
				}
			}
			
			// Last page and page mode are passed only when saving the view state is turned on and
			// the values exist.
			if (UserData.mSaveViewStatus) {
				if (dataItem.get("LastReadPage") != null) {
					intent.putExtra("LastReadPage", ((Integer) dataItem.get("LastReadPage")).intValue());
				}
				if (dataItem.get("LastPageMode") != null) {
					intent.putExtra("LastPageMode", ((Integer) dataItem.get("LastPageMode")).intValue());
				}
			}
			
			// BeforeOpen changed Latest Read Time, so a list sorted by date is sorted again.
			if (UserData.mSortBy == 0) {
				sortBooks();
			}
			
			startActivityForResult(intent, 0);
		} else {
			String prompt = getResources().getString(R.string.text_open_file_failed);
			if (doc != null) {
				prompt += "(" + doc.getErrorCode() + ")";
			}
			prompt += dataItem.get("Name").toString();
			Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Swipes step through classes and wrap around: with 5 classes, a left swipe on the last class
	 * goes to class 0 and a right swipe on class 0 goes to class 4. Both are ignored in edit mode.
	 */
	private class SwipeCallback implements SwipeGestureFavorites.OnSwipeGestureListener {
        @Override
        public void swipeLeft(SwipeEvent e) {
            if (!in_book_edit_mode) {
            	int index = mClassTree.indexOf(mCurClass);
            	index++;
            	if (index >= mClassTree.size()) {
            		index = 0;
            	}
            	switchClass(mClassTree.get(index), true);
            }
        }

        @Override
        public void swipeRight(SwipeEvent e) {
            if (!in_book_edit_mode) {
            	int index = mClassTree.indexOf(mCurClass);
            	index--;
            	if (index < 0) {
            		index = mClassTree.size() - 1;
            	}
            	switchClass(mClassTree.get(index), false);
            }
        }
    }
	
	 /**
	  * Offers the two ways to open the book kept in mWillOpen; the choice comes back through
	  * menuItemSelected.
	  */
	 private void showSelectOpenMenu(View v) {
		Resources res = getResources();
	 	List<Pair<String,Object>> listSetupData = new ArrayList<Pair<String,Object>>();

		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_open_caj), R.id.open_caj));
		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_open_epub), R.id.open_epub));
		
		showCustomPopupMenu(v, listSetupData);
	}
	
	/**
	 * Entries for the more menu. Each pair holds a label and the R.id that menuItemSelected
	 * handles.
	 */
	private List<Pair<String,Object>> getMoreWindowData() {
		Resources res = getResources();
	 	List<Pair<String,Object>> listSetupData = new ArrayList<Pair<String,Object>>();

		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_all_doc), R.id.all_doc));
		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_local_doc), R.id.local_doc));
		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_download_history), R.id.download));
		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_downloading), R.id.downloading));
		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_my_favorites), R.id.my_favorites));
		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_refresh), R.id.refresh));
		listSetupData.add(new Pair<String, Object>(res.getString(R.string.text_open_external_file), R.id.open));
		
		return listSetupData;
	}
	
	/**
	 * Stop-all is listed only while downloads are pending, and start-all only when
	 * noneNeedDownload is false.
	 */
	private List<Pair<String,Object>> getSetupPopupWindowData() {
		Resources res = getResources();
	 	List<Pair<String,Object>> listSetupData = new ArrayList<Pair<String,Object>>();
	 	
	 	listSetupData.add(new Pair<String, Object>(
	 			res.getString(R.string.text_search),
	 			R.id.show_search));
	 	listSetupData.add(new Pair<String, Object>(
	 			res.getString(R.string.text_refresh), 
	 			R.id.refresh));
	 	listSetupData.add(new Pair<String, Object>(
	 			res.getString(R.string.text_help), 
	 			R.id.help));
	 	listSetupData.add(new Pair<String, Object>(
	 			res.getString(R.string.text_showas_thumbnail), 
	 			R.id.showas_thumbnail));
	 	listSetupData.add(new Pair<String, Object>(
	 			res.getString(R.string.text_showas_list), 
	 			R.id.showas_list));
	 	
		if (mArticlesDownloadManager.size() > 0) {
	 		listSetupData.add(new Pair<String, Object>(
		 			res.getString(R.string.text_stop_all), 
		 			R.id.stop_all));
		}
		if (!mArticlesDownloadManager.noneNeedDownload()) {
	 		listSetupData.add(new Pair<String, Object>(
	 					res.getString(R.string.text_start_all), 
	 					R.id.start_all));
		}
	    return listSetupData;
	}
	
	/**
	 * Keeps the popup and its adapter in fields. CheckTitleListAdapter gets mCurViewId, so the
	 * current view can be marked.
	 */
	private void showPopupWindowView(View v, List<Pair<String, Object>> listData) { 
		
		mGeneralPopupWindow = new PopupJar(this);
		mGeneralPopupWindowAdapter =  new CheckTitleListAdapter(MyFavorites.this, listData, mCurViewId);
		
		View contextView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.general_popup_window_view, null);
		LinearLayout classview1 = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.general_popup_window_classview, null);
		
		LinearLayout layout2 = (LinearLayout) contextView.findViewById(R.id.popup_in_view);
		
		mGeneralPopupWindowListView = (ListView) classview1.findViewById(R.id.listView1);
		mGeneralPopupWindowListView.setAdapter(mGeneralPopupWindowAdapter);
		mGeneralPopupWindowListView.setOnItemClickListener(generalPopupWindow_item_click_listener);
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
				(int)this.getResources().getDimension(R.dimen.class_popupwindow_width),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The width from resources is replaced by 125 × scaled density, so 2.0 gives 250 px.
		p1.width = (int) (125 * mScaleDensity);
		layout2.addView(classview1, p1);
		
		contextView.setPadding(5, contextView.getTop(), contextView.getRight() + 5, contextView.getBottom());
		
		mGeneralPopupWindow.setRootView(contextView);
		mGeneralPopupWindow.setOnDismissListener(onGeneralPopupWindowDismissListener);
		mGeneralPopupWindow.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		mGeneralPopupWindow.show(v);
	}
	
	/**
	 * Shows a small menu centred on v and keeps it in mGeneralPopupWindow; clicks go through the
	 * same listener as the more menu.
	 */
	private void showCustomPopupMenu(View v, List<Pair<String, Object>> listData) {
		View contextView;

		LinearLayout classview;

		LinearLayout layout2;

		BaseAdapter adapter;
		LinearLayout.LayoutParams p1;

		PopupJar generalPopupMenu = new PopupJar(this);

		adapter = new GeneralPopupMenuListAdapter(this, listData);

		contextView = LayoutInflater.from(this).inflate(R.layout.general_popup_menu_view, null);
		classview = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.general_popup_menu_listview, null);

		layout2 = (LinearLayout) contextView.findViewById(R.id.popup_in_view);

		ListView listView = (ListView) classview.findViewById(R.id.listView1);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(generalPopupWindow_item_click_listener);

		p1 = new LinearLayout.LayoutParams(
					this.getResources().getDimensionPixelSize(R.dimen.opentype_popupwindow_width),
					LinearLayout.LayoutParams.WRAP_CONTENT);
		
		layout2.addView(classview, p1);

		generalPopupMenu.setRootView(contextView);

		int windowWidth = p1.width;
		int windowHeight = p1.height;
		
		int xPos;
		int yPos;

		int[] location = new int[2];
		v.getLocationInWindow(location);

		// The offset centres the menu on v. The height is WRAP_CONTENT, which is -2, so with v at
		// (100, 300), 400 by 80, and a 300 px wide menu, x = 100 + 50 = 150 and y = 300 + (80 + 2)
		// / 2 = 341.
		xPos = location[0] + (v.getWidth() - windowWidth) / 2;
		yPos = location[1] + (v.getHeight() - windowHeight) / 2;

		generalPopupMenu.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		generalPopupMenu.showAsPopupMenu(v, xPos, yPos);
		
		mGeneralPopupWindow = generalPopupMenu;
	}
}
