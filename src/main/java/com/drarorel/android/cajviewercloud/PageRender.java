/*
 * Full-screen document reader activity. It opens the document handle passed in the intent, lays
 * out its pages with a single-page or continuous PageLayout, and shows them in MyView, a
 * FrameLayout of TiledView children inside a vertical and a horizontal scroll view. Page bitmaps
 * are rendered by a worker thread that drains a small priority queue of ImageCacheObject jobs into
 * a CacheQueue and posts a repaint back to the UI thread. Touch gestures drive text selection,
 * note creation, note moving and resizing, and popup toolbars. Notes are held both in a flat list
 * and per page, and are saved with read time and last page in onDestroy. A static handler lets
 * reader callbacks, OCR, image search, sharing and word segmentation post work to the UI thread
 * while the activity lives.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.netease.microblog.NetEaseMicroBlog;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.sohu.microblog.SohuMicroBlog;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.drarorel.android.cnkireader.CAJObject;
import com.drarorel.android.cnkireader.CatalogItem;
import com.drarorel.android.cnkireader.PageLayout;
import com.drarorel.android.cnkireader.PageTextObject;
import com.drarorel.android.cnkireader.PixmapObject;
import com.drarorel.android.cnkireader.PixmapObjectCache;
import com.drarorel.android.cnkireader.ReaderExLib;
import com.drarorel.android.cnkireader.SelectTextObject;
import com.drarorel.android.cnkireader.SelectedTextObject;
import com.drarorel.android.cnkireader.TextLineObject;
import com.drarorel.android.customwidget.CommentsFragment;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiArticle;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.note.Bookmark;
import com.drarorel.android.note.NoteObject;
import com.drarorel.android.note.PageNoteObjects;
import yuku.ambilwarna.AmbilWarnaDialog;
import com.drarorel.android.pageview.CacheQueue;
import com.drarorel.android.pageview.CatalogElement;
import com.drarorel.android.pageview.CatalogListAdapter;
import com.drarorel.android.pageview.ContinuousPageLayout;
import com.drarorel.android.pageview.DrawView;
import com.drarorel.android.pageview.ImageCacheObject;
import com.drarorel.android.pageview.LayoutObject;
import com.drarorel.android.pageview.ListViewArrayStringsAdapter;
import com.drarorel.android.pageview.MyLinearLayout;
import com.drarorel.android.pageview.MyScrollView;
import com.drarorel.android.pageview.MyTranslateAnimation;
import com.drarorel.android.pageview.NoteListAdapter;
import com.drarorel.android.pageview.PageBox;
import com.drarorel.android.pageview.PageSize;
import com.drarorel.android.pageview.SinglePageLayout;
import com.drarorel.android.pageview.TiledView;
import com.drarorel.android.util.CloudOCR;
import com.drarorel.android.util.ImageSearch;
import com.drarorel.android.util.IntervalLimit;
import com.drarorel.android.util.ScreenShot;
import com.drarorel.android.util.words.WordsTool;
import com.drarorel.android.view.PopupJar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each message code below is a case in handler1's switch. READER_MESSAGE and WAIT_DIALOG_ID are
 * both 0, but one is a msg.what value and the other a dialog id passed to showDialog, so they are
 * never compared with each other.
 */
@SuppressWarnings("deprecation")
@SuppressLint("InflateParams")
public class PageRender extends BaseActivity implements TabHost.OnTabChangeListener {
	protected String TAG = "PageRender";
	protected TextView page_num = null;
	protected TextView doc_title = null;
	public static final int SHARE_VIEW_DIALOG = 1;
	public static final int SHARE_MiCROBLOG = 2;
	public static final int SHARE_MICROBLOG_BACK_SUCESS = 3;
	public static final int SHARE_MICROBLOG_BACK_FAILURE = 4;
	public static final int SHARE_MICROBLOG_BACK_CANCEL = 5;
	public static final int PREVIEW_UPDATE = 6;
	public static final int REFRESH_PRE_VIEW = 7;
	public static final int SHOW_TOOL_BAR = 8;
	public static final int OCR_VIEW_DIALOG = 9;
	public static final int OCR_RESULT_SHOW = 10;
	public static final int SHOW_SEG_WORD_WINDOW = 11;
	public static final int SET_WORD_INTERPRETATION = 12;
	public static final int READER_MESSAGE = 0;
	public static final int PICTURE_SEARCH = 13;
	public static final int PICTURE_SEARCH_RESULT = 14;
	public static final int WAIT_DIALOG_ID = 0;
	/**
	 * Vertical scroll offset in continuous mode, as a fraction of the total layout height.
	 * onScrollChanged records it, and onMeasure uses it to put the view back at the same relative
	 * place after the content height changes. For example, scrollY 3000 in a 12000 px layout gives
	 * 0.25.
	 */
	private double mPostionPercent = 0;
	/**
	 * Static so that the static ReaderMessage and SendMessage can reach the live activity from any
	 * thread. It is set in onCreate and cleared in onDestroy, and while it is null those posts are
	 * dropped.
	 */
	static private Handler msHandler;
	/**
	 * mStartTime is stamped in onStart. mDurTime adds up visible time in milliseconds over each
	 * onStart/onStop pair and is turned into whole seconds in setReaultData.
	 */
	private long mStartTime;
	private long mDurTime = 0;
	/**
	 * Native document handle from the CAJObject, passed to every ReaderExLib call. It stays 0 when
	 * the intent carried no handle.
	 */
	private int FileHandle = 0;
	private CAJObject mCaj = null;
	private List<CatalogElement> catalogElements = new ArrayList<CatalogElement>();
	private List<NoteObject> noteObjects = new ArrayList<NoteObject>();
	/**
	 * Notes grouped by 1-based page number. The NoteObject instances are the same as in
	 * noteObjects, so every add or delete in this class updates both collections.
	 */
	private SparseArray<PageNoteObjects> pageObjects = new SparseArray<PageNoteObjects>();
	/**
	 * The initial 5 is replaced in getFileInfo by the library's page count when a handle was
	 * passed. onCreate finishes the activity when the count is 0.
	 */
	public int mPageCount = 5;
	/**
	 * Largest page width and height over all pages, in the library's page units, filled by
	 * MaxWidth. The pixel formula used elsewhere, cx * scale * dpi / 7200, makes these units
	 * 1/7200 inch.
	 */
	public int mMaxPageWidth = 0;
	public int mMaxPageHeight = 0;
	/**
	 * All three are 1-based. mTopPage..mLastPage is the range of pages currently in view, set by
	 * the layout's calcViewPage. pageInView, refreshNote and pageHitTest only look inside this
	 * range.
	 */
	public int mCurPage = 1;
	public int mTopPage = 1;
	public int mLastPage = 1;
	/**
	 * Scroll target computed in onMeasure after a zoom changes the content size: oldX/oldY for
	 * continuous mode and SingleOldX/SingleOldY for single mode. onSizeChanged scrolls back to
	 * them.
	 */
	public int oldX = 0;
	public int oldY = 0;
	public int SingleOldX = 0;
	public int SingleOldY = 0;
	/**
	 * One PageBox per page at index page-1, created in the MyView constructor. It holds the page's
	 * layout rectangle plus its scale and scaleF, which getScaleF and getPageScale read.
	 */
	public List<PageBox> pageRects = new ArrayList<PageBox>();
	/**
	 * Same indexing as pageRects. readerMessage replaces an entry when a page's real size becomes
	 * known.
	 */
	public List<PageSize> pageSizes = new ArrayList<PageSize>();
	public PageSize PageMarge = new PageSize(20, 20);
	/**
	 * True from a touch-down that starts or extends a text selection until the matching touch-up.
	 * While it is set, moves extend the selection and canSwipe refuses swipes.
	 */
	private boolean inTextSelectProcess = false;
	/**
	 * -1 when no resize handle is held; otherwise the handle index from resizeBoxHitTest, passed
	 * to moveOrResize while dragging.
	 */
	private int resizeBoxHit = -1;
	/**
	 * Root mean square of page width and height, computed in MaxWidth.
	 */
	public int mRMSPageWidth;
	public int mRMSPageHeight;
	/**
	 * myview is the page canvas. myview1 scrolls it vertically and myview2 horizontally, so the
	 * vertical offset is read from one and the horizontal from the other, and scrolling always
	 * calls both.
	 */
	public MyView myview;
	protected MyScrollView myview1;
	protected HorizontalScrollView myview2;
	/**
	 * mScaleF is always mScale * deviceDPI; setScale keeps the two in step.
	 */
	public float mScale = 1.0F;
	protected float mScaleF = 1.0F;
	/**
	 * Single-mode counterpart of mPostionPercent. When switching from continuous mode it holds the
	 * scroll position as a fraction of the current page's height.
	 */
	private float YpagePosition=0;
	public int scaleMode;
	public int deviceDPI;
	/**
	 * doubleTap toggles this between FITWIDTH and FITWIDTH2; zoomIn, zoomOut and onScale set
	 * NUMBER.
	 */
	public SCALE_MODE ScaleMode = SCALE_MODE.FITWIDTH;
	private PageLayout pageLayout;
	/**
	 * PLM_SINGLE or PLM_CONTINUOUS. Every assignment in this class also replaces pageLayout with
	 * the matching layout class.
	 */
	public int layoutMode = 1;
	private boolean mDoublePage = false;
	private boolean toolbar_is_visible = false;
	private boolean note_changed = false;
	/**
	 * Page to open at, taken from the intent. The first onSizeChanged jumps to it and resets it to
	 * 0 so it is used once.
	 */
	private int mLastReadPage = 0;
	/**
	 * -1 when the intent has no mode; onCreate then falls back to the user's default layout.
	 */
	private int mLastPageMode = -1;
	private boolean mDownloadComplete = false;
	/**
	 * While true, opening the catalog reads it again from the library. readCatalog clears it once
	 * the file is local or fully downloaded.
	 */
	private boolean mReadCatalog = true;
	/**
	 * Ids of notes deleted in this session. setReaultData hands them to sync when the book is
	 * synced.
	 */
	public ArrayList<String> mDeletedNotes = new ArrayList<String>();
	/**
	 * True only when the document reported pages. It gates reading-time counting and saving of
	 * results.
	 */
	private Boolean parseFlag = false;
	/**
	 * String resource for the next showing of wait dialog 0. onPrepareDialog resets it to 0, so
	 * each showing without a prior set falls back to the please-wait text.
	 */
	int mWaitMessageResId = 0;
	public TabHost mTabHost;
	/**
	 * Read through reflection in onCreate; it stays 0 when the lookup fails. The share overlay
	 * uses it for its height and position.
	 */
	private int statusBarHeight;
	PowerManager.WakeLock mWakeLock;
	/**
	 * Forces layoutTiledView to lay out TiledViews again even when their page and scale match.
	 * layoutTiledView clears it at the end of each pass.
	 */
	public Boolean isConfigurationChanged = false;

	PageTextObject curPageText; // 当前页的文字结构信息
	/**
	 * The current text selection. There is at most one, and it lies on a single page.
	 */
	SelectedTextObject selectedTextObject;
	/**
	 * curSelectedObject is the note selected for moving or resizing. curHitObject is the note the
	 * long-press toolbar or the note editor acts on.
	 */
	NoteObject curSelectedObject;
	NoteObject curHitObject;
	private int curHitPage;
	PageBox mCurPos;
	/**
	 * Last raw touch position, in view coordinates, used to compute drag deltas during a move or
	 * resize.
	 */
	float mLastTouchX;
	float mLastTouchY;
	public EditText mText;

	/**
	 * UI-thread dispatcher for the activity. msg.obj depends on the code: a Vector<Integer> of
	 * four selection coordinates for the share, OCR and picture-search codes, and a String for the
	 * OCR result and the word interpretation.
	 */
	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case READER_MESSAGE:
				// arg1 is the reader event code and arg2 the page it concerns.
				readerMessage(msg.arg1, msg.arg2);
				break;
			case SHARE_VIEW_DIALOG:
				showShareViewDialog((Vector<Integer>) msg.obj);

				break;
			case SHARE_MiCROBLOG:
				showShareMicroblog(msg);
				break;
			case SHARE_MICROBLOG_BACK_SUCESS:
				Toast.makeText(
						PageRender.this,
						PageRender.this.getResources().getString(
								R.string.text_share_success),
						Toast.LENGTH_SHORT).show();
				break;
			case SHARE_MICROBLOG_BACK_FAILURE:
				Toast.makeText(
						PageRender.this,
						PageRender.this.getResources().getString(
								R.string.text_share_failed),
						Toast.LENGTH_SHORT).show();
				break;
			case SHARE_MICROBLOG_BACK_CANCEL:
				Toast.makeText(
						PageRender.this,
						PageRender.this.getResources().getString(
								R.string.text_share_cancel),
						Toast.LENGTH_SHORT).show();
				break;
			case PREVIEW_UPDATE:
				previewUpdate(msg.arg1);
				break;
			case REFRESH_PRE_VIEW:
				refreshPreView();
				break;
			case SHOW_TOOL_BAR:
				showToolbar();
				break;
			case OCR_VIEW_DIALOG:
				ocrDialog((Vector<Integer>) msg.obj);
				break;
			case OCR_RESULT_SHOW:
				// mText is null once the OCR dialog has been closed, so a result that arrives
				// later is dropped.
				if (mText != null) {
					mText.setEnabled(true);
					if (msg.obj != null) {
						mText.setText(msg.obj.toString());
					} else {
						mText.setText("");
					}
					// Selects the recognized text so it can be copied at once.
					mText.selectAll();
				}
				break;
			case SHOW_SEG_WORD_WINDOW:
				showSegWordsWindow(msg.arg1);
				break;
			case SET_WORD_INTERPRETATION:
				setWordInterpretation(msg.obj.toString());
				break;
			case PICTURE_SEARCH://选区和发图片出来
				// The screenshot is written to the share backup path, and the search thread reads
				// that same file. It reports back to handler1 with PICTURE_SEARCH_RESULT, carrying
				// a URL or null.
				Bitmap bitmap = getSelectedImage((Vector<Integer>) msg.obj);
				if (bitmap != null) {
					PageRender.this.showDialog(0);
					ImageSearch.ImageSearchThread(UserData.getSharePngBakPath(),
							handler1, PICTURE_SEARCH_RESULT);
				}
				break;
			case PICTURE_SEARCH_RESULT:
				// Removes the selection rectangle just drawn on the overlay.
				mSharedraw.eraseLast();
				// dismissDialog throws for an id whose dialog was never shown, so it is called
				// only once the wait dialog exists.
				if (mWaitProgressDialog != null) {
					PageRender.this.dismissDialog(0);
				}
				if (msg.obj != null) {
					String url = (String) msg.obj;
					// An empty URL means no result, and nothing is opened.
					if (url.length() > 0) {
						try {
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setData(Uri.parse(url));
							// Opens the result URL in an external viewer. If no activity handles
							// the intent, the catch shows the browser-not-installed toast.
							PageRender.this.startActivityForResult(intent, 1); // 启动浏览器

						} catch (Exception e) {
							Log.e("Exception", e.toString());
							Toast.makeText(
									PageRender.this.getApplicationContext(),
									PageRender.this
											.getResources()
											.getString(
													R.string.text_browser_not_installed),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}

			super.handleMessage(msg);
		}
	};
	String mNotePath = null;

	/**
	 * Code 5 re-reads one page's size from the library, stores it, asks for a new layout and
	 * repaints the page if it is visible. Code 8 records that the download is complete, which
	 * readCatalog checks.
	 */
	public void readerMessage(int msg, int page) {
		Log.d(TAG, "readerMessage");
		if (msg == 5) {
			if (page > mPageCount)
				return;

			PageSize size = new PageSize();

			int[] pageSize = ReaderExLib.GetPageSize(FileHandle, page);

			size.cx = pageSize[0];
			size.cy = pageSize[1];

			// set replaces the placeholder entry created in the MyView constructor, so the list
			// keeps exactly one size per page.
			pageSizes.set(page - 1, size);

			// requestLayout leads to onMeasure, which runs layoutPages again with the new size.
			myview.recalcLayout();

			if (pageInView(page))
				myview.updateView(page);
		}
		if (msg == 8) {
			mDownloadComplete = true;
		}
	}

	/**
	 * Entry point for callbacks from other threads. It turns the pair into a READER_MESSAGE so
	 * readerMessage runs on the UI thread, and drops it when no activity is live.
	 */
	public static void ReaderMessage(int arg1, int arg2) {
		if (msHandler != null) {
			android.os.Message msg1 = msHandler.obtainMessage(READER_MESSAGE,
					arg1, arg2);
			msHandler.sendMessage(msg1);
		}
	}

	/**
	 * Pixel offset added to every note dirty rectangle in refreshNote and refreshRect.
	 */
	public int t_offset = 5;
	/**
	 * False for an external file opened without a note path.
	 */
	boolean mCanEditNote = true;

	/**
	 * Order matters: getFileInfo must run before new MyView, whose constructor reads mPageCount,
	 * FileHandle and mFileName and starts the render thread. finish() only schedules closing, so
	 * the rest of onCreate still runs for an unparsable file.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set first so reader callbacks arriving during setup can already be delivered.
		msHandler = handler1;
		setContentView(R.layout.page_render);
		mDurTime = 0;
		getFileInfo();
		if (mPageCount == 0) {
			parseFlag = false;
			Toast.makeText(this, "解析文件失败！", Toast.LENGTH_SHORT).show();
			finish();

		} else {
			parseFlag = true;
		}

		// The wake lock exists only under this setting; onResume and onPause acquire and release
		// it under the same flag.
		if (UserData.mBlockIntoStandby) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PageRender");
		}

		Display d = getWindowManager().getDefaultDisplay();
		deviceDPI = MyFavorites.mdm.densityDpi;
		// Reads the platform's internal status_bar_height dimension id by reflection and converts
		// it to pixels. On any failure statusBarHeight stays 0.
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			Log.d(TAG, "get status bar height fail");
			e1.printStackTrace();
		}
		// Window size in pixels, used for layout, tap zones and popup sizes.
		// onConfigurationChanged refreshes it.
		windowHeight = d.getHeight();
		windowWidth = d.getWidth();

		mLastPageMode = getIntent().getIntExtra("LastPageMode", -1);
		// A stored mode of 1 opens continuous layout and any other value opens single-page layout.
		// -1 defers to UserData.mPageLayout with the same rule.
		if (mLastPageMode == -1) {
			if (UserData.mPageLayout == 1) {
				pageLayout = new ContinuousPageLayout();
				layoutMode = PLM_CONTINUOUS;
			} else {
				pageLayout = new SinglePageLayout();
				layoutMode = PLM_SINGLE;
			}
		} else {
			if (mLastPageMode == 1) {
				pageLayout = new ContinuousPageLayout();
				layoutMode = PLM_CONTINUOUS;
			} else {
				pageLayout = new SinglePageLayout();
				layoutMode = PLM_SINGLE;
			}
		}
		ScaleMode = SCALE_MODE.FITWIDTH;

		MyLinearLayout mylayout = (MyLinearLayout) findViewById(R.id.render_parent);
		LinearLayout render = (LinearLayout) findViewById(R.id.render);
		// Swipes detected by the parent layout reach MyView.swipeLeft and swipeRight through
		// SwipeCallback.
		mylayout.mListener = new SwipeCallback();

		myview = new MyView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		render.addView(myview, p);

		myview1 = (MyScrollView) findViewById(R.id.render_scrollview);
		myview1.setSmoothScrollingEnabled(true);
		// Both the scroll view and the parent layout keep a reference to the page canvas.
		myview1.view1 = myview;
		myview2 = (HorizontalScrollView) findViewById(R.id.render_horiscrollview);
		myview2.setSmoothScrollingEnabled(true);
		mylayout.view1 = myview;

		// Consumed and reset by the first onSizeChanged.
		mLastReadPage = getIntent().getIntExtra("LastReadPage", 0);
		
	}

	private ProgressDialog mWaitProgressDialog;

	/**
	 * Only id 0, the wait dialog, is built. It is created once and reused, and it cannot be
	 * cancelled, so it stays until dismissDialog(0).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			if (mWaitProgressDialog == null) {
				mWaitProgressDialog = new ProgressDialog(this);
				mWaitProgressDialog.setMessage(getResources().getString(
						R.string.text_please_wait));
				mWaitProgressDialog.setIndeterminate(true);
				mWaitProgressDialog.setCancelable(false);
			}
			return mWaitProgressDialog;
		default:
			break;
		}
		return null;
	}

	/**
	 * The message is chosen per showing from mWaitMessageResId, so a caller sets that field before
	 * showDialog(0).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case WAIT_DIALOG_ID:
			if (mWaitMessageResId == 0)
				mWaitMessageResId = R.string.text_please_wait;
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog
					.setMessage(getResources().getString(mWaitMessageResId));
			mWaitMessageResId = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Start of one visible period for the reading-time total.
	 */
	@Override
	protected void onStart() {
		mStartTime = System.currentTimeMillis();
		super.onStart();
	}

	/**
	 * Adds the visible period only for a parsed document. For example, 90 s then 30 s visible give
	 * mDurTime 120000, which becomes 120 s in setReaultData.
	 */
	@Override
	protected void onStop() {
		long nStopTime = System.currentTimeMillis();
		if (parseFlag) {
			mDurTime += nStopTime - mStartTime;
		}
		super.onStop();
	}

	/**
	 * Needs exactly four coordinates; any other size does nothing. The captured image is kept in
	 * mOCR and shown, and the dialog's EditText is published in mText so OCR_RESULT_SHOW can fill
	 * it.
	 */
	private void ocrDialog(Vector<Integer> points) {
		if (points.size() == 4) {
			mOCR = getSelectedImage(points);
			View ocrdialogview = getLayoutInflater().inflate(R.layout.ocrdialog,
					null);
			ImageView image = (ImageView) ocrdialogview.findViewById(R.id.image);
			if (mOCR != null) {
				image.setImageBitmap(mOCR);
			}
			mText = (EditText) ocrdialogview.findViewById(R.id.text);
			new AlertDialog.Builder(PageRender.this)
					.setView(ocrdialogview)
					.setPositiveButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mButton_OCR.setSelected(false);
									closeShareWindow();
									mText = null;
									MyCnkiAccount.CanCloseDialog(dialog, true);
								}
							})
					.setNegativeButton(R.string.alert_dialog_back,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mSharedraw.eraseLast();
									mText = null;
									MyCnkiAccount.CanCloseDialog(dialog, true);
								}
							})
					.setNeutralButton("OCR",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The field stays disabled and shows the wait text until
									// OCR_RESULT_SHOW re-enables it.
									mText.setText(getResources().getString(
											R.string.text_please_wait));
									mText.setEnabled(false);
									// The OCR thread reads the same screenshot file that
									// getSelectedImage just wrote.
									CloudOCR.OCRThread(UserData.getSharePngBakPath(),
											msHandler, OCR_RESULT_SHOW);
									// keep the dialog open until the result arrives
									MyCnkiAccount.CanCloseDialog(dialog, false);
								}
							}).show();
		}
	}

	public boolean isDoublePage() {
		return mDoublePage;
	}

	/**
	 * Flattens the catalog tree depth-first into catalogElements, with Level as the depth. A node
	 * comes first, then its children's subtree, then each sibling with its own subtree. Example: A
	 * with child A1 and sibling B gives A(0), A1(1), B(0). Recursion goes only into children and
	 * siblings are walked in a loop, so stack depth equals tree depth. A null title becomes an
	 * empty string.
	 */
	private void getCatalogList(CatalogItem items, int level) {
		CatalogElement item = new CatalogElement();
		item.Level = level;
		item.Page = items.Page;
		item.x = items.x;
		item.y = items.y;
		if (items.Title != null)
			item.Title = new String(items.Title);
		else
			item.Title = new String();
		catalogElements.add(item);
		if (items.Child != null)
			getCatalogList(items.Child, level + 1);
		// The loop reads fnext.Sibling, starting from items itself, so the first node is not added
		// twice.
		for (CatalogItem fnext = items; fnext.Sibling != null; fnext = fnext.Sibling) {
			item = new CatalogElement();
			item.Level = level;
			item.Page = fnext.Sibling.Page;
			item.x = fnext.Sibling.x;
			item.y = fnext.Sibling.y;
			if (fnext.Sibling.Title != null)
				item.Title = new String(fnext.Sibling.Title);
			else
				item.Title = new String();
			catalogElements.add(item);
			if (fnext.Sibling.Child != null)
				getCatalogList(fnext.Sibling.Child, level + 1);
		}
	}

	/**
	 * Fills noteObjects and pageObjects from the note file. With no note path, both stay as they
	 * are.
	 */
	private void getNoteList() {
		if (mNotePath != null) {
			File file = new File(mNotePath);
			NoteObject.getNoteList(file, noteObjects, pageObjects);
		}
	}

	/**
	 * Orders notes by ascending page. Collections.sort is stable, so notes on the same page keep
	 * their insertion order.
	 */
	private class SortNotes implements Comparator<NoteObject> {
		public int compareByPage(NoteObject obj1, NoteObject obj2) {
			return obj1.page - obj2.page;
		}

		public int compare(NoteObject obj1, NoteObject obj2) {
			return compareByPage(obj1, obj2);
		}
	}

	protected void sortNoteList() {
		Collections.sort(noteObjects, new SortNotes());
	}

	/**
	 * Marks the notes as needing a save and lets the object refresh itself after a change.
	 */
	public void setNoteModify(NoteObject obj) {
		note_changed = true;
		obj.update();
	}

	/**
	 * Writes the note file only when a path is known and a note changed in this session.
	 */
	private void saveNoteList(Map<String, Object> dataItem) {
		if (mNotePath != null && note_changed) {
			File file = new File(mNotePath);
			NoteObject.saveNoteList(file, noteObjects);
		}
	}

	/**
	 * Repaints a note only when its page is in view. The bounds are converted from page units to
	 * pixels with the page's scaleF, grown by the resize-box width on every side so the handles
	 * repaint too, and shifted by t_offset.
	 */
	private void refreshNote(NoteObject obj) {
		if (obj.page >= mTopPage && obj.page <= mLastPage) {
			Rect rect = NoteObject.PointtoDP(obj.bounds(),
					getScaleF(obj.page));
			rect.inset(-MyFavorites.resize_box_width,
					-MyFavorites.resize_box_width);
			rect.offset(t_offset, t_offset);
			myview.updateView(obj.page, rect);
		}
	}

	/**
	 * Same repaint as refreshNote for a rectangle already in pixels. It works on a copy, so the
	 * caller's rectangle is left unchanged.
	 */
	private void refreshRect(int page, Rect rect) {
		if (page >= mTopPage && page <= mLastPage) {
			Rect rect1 = new Rect(rect);
			rect1.inset(-MyFavorites.resize_box_width,
					-MyFavorites.resize_box_width);
			rect1.offset(t_offset, t_offset);
			myview.updateView(page, rect1);
		}
	}

	/**
	 * A bookmark is type 0 with a fixed 3200 x 3200 rectangle at the page origin. btn_bookmark_ocl
	 * finds it again with getObject(0, 0).
	 */
	private void addBookmark() { // add a bookmark to current page
		PageNoteObjects objects = getPageObjects(mCurPage, true);
		Bookmark bm = (Bookmark) NoteObject.createNoteObject(0);
		bm.desc = getApplicationContext().getResources().getString(R.string.text_bookmark);
		objects.addObject(bm);
		noteObjects.add(bm);
		// The rectangle and page are set before refreshNote, which needs both to compute the
		// repaint area.
		bm.rects.add(new Rect(0, 0, 3200, 3200));
		bm.page = mCurPage;
		refreshNote(bm);
		setNoteModify(bm);
	}

	/**
	 * Clears any selection first so only one note is selected. The new note is centred on the
	 * touch point converted to page units and left selected, so it can be dragged at once.
	 */
	private void addSelectableNote(int page, int x, int y, int type, String desc) {
		cancelSelectedNote();
		PageNoteObjects objects = getPageObjects(page, true);
		NoteObject obj = NoteObject.createNoteObject(type);
		obj.desc = desc;
		objects.addObject(obj);
		noteObjects.add(obj);
		obj.setCenterPoint(NoteObject.DPtoPoint(x, getScaleF(page)),
				NoteObject.DPtoPoint(y, getScaleF(page)));
		obj.page = page;
		obj.setSelected(true);
		curSelectedObject = obj;
		refreshNote(obj);
		setNoteModify(obj);
	}

	/**
	 * Creates a type 5 note at the press point and makes it curHitObject, so the editNote call
	 * that follows edits it.
	 */
	private void addAnnotation(int page, int x, int y) {
		cancelSelectedNote();
		PageNoteObjects objects = getPageObjects(page, true);
		NoteObject obj = NoteObject.createNoteObject(5);
		obj.desc = getApplicationContext().getResources().getString(R.string.text_annotation);
		objects.addObject(obj);
		noteObjects.add(obj);
		obj.setCenterPoint(NoteObject.DPtoPoint(x, getScaleF(page)),
				NoteObject.DPtoPoint(y, getScaleF(page)));
		obj.page = page;
		curHitObject = obj;
		refreshNote(obj);
		setNoteModify(obj);
	}

	/**
	 * Turns the current text selection into a note of the given type, taking over its page,
	 * rectangles and text, then drops the selection. selectedTextObject must be non-null.
	 */
	public void addNoteObject(int type) {
		PageNoteObjects objects = getPageObjects(selectedTextObject.page, true);
		NoteObject obj = NoteObject.createNoteObject(type);
		objects.addObject(obj);
		noteObjects.add(obj);
		obj.page = selectedTextObject.page;
		obj.rects = selectedTextObject.rects;
		obj.desc = selectedTextObject.desc;
		selectedTextObject = null;
		refreshNote(obj);
		setNoteModify(obj);
	}

	/**
	 * Removes the note from both collections, repaints its old area, marks notes changed and
	 * records the id for sync. The note's page must already have a PageNoteObjects, because create
	 * is false.
	 */
	private void deleteNote(NoteObject obj) {
		PageNoteObjects objects = getPageObjects(obj.page, false);
		objects.removeObject(obj);
		noteObjects.remove(obj);
		refreshNote(obj);
		setNoteModify(obj);
		mDeletedNotes.add(obj.id);
	}

	/**
	 * Also resets resizeBoxHit, since a handle belongs to the selected note.
	 */
	private void cancelSelectedNote() {
		if (curSelectedObject != null) {
			curSelectedObject.setSelected(false);
			refreshNote(curSelectedObject);
			curSelectedObject = null;
			resizeBoxHit = -1;
		}
	}

	/**
	 * The new note is marked before the old one is cancelled. Because obj differs from
	 * curSelectedObject, cancelling leaves the new mark alone.
	 */
	private void selectNote(NoteObject obj) {
		if (obj != null && obj.canSelect() && obj != curSelectedObject) {
			obj.setSelected(true);
			cancelSelectedNote();
			curSelectedObject = obj;
			refreshNote(obj);
		}
	}

	private void modifyNote(NoteObject obj) {
		refreshNote(obj);
		setNoteModify(obj);
	}

	/**
	 * Lazily creates the page's entry when create is true; otherwise it returns null for a page
	 * without notes.
	 */
	private PageNoteObjects getPageObjects(int page, boolean create) {
		PageNoteObjects objects = pageObjects.get(page);
		if (objects == null && create) {
			objects = new PageNoteObjects(page);
			pageObjects.put(page, objects);
		}
		return objects;
	}

	/**
	 * Clears the list before reading, so each read replaces the previous catalog.
	 */
	private void readCatalog() {
		// an online file's catalog is read again until the download completes
		if (!mOnlineFile || mDownloadComplete) {
			mReadCatalog = false;
		}
		byte[] catalogxml = ReaderExLib.GetCatalogXML(FileHandle);
		catalogElements.clear();
		if (catalogxml != null) {
			CatalogItem items = CatalogItem.fromXML(catalogxml);
			if (items != null) {
				getCatalogList(items, 0);
			}
		}
	}

	/**
	 * Reads the intent. The note path comes from the intent for external files and from the
	 * library entry otherwise. Page count, online state and download state are read only when a
	 * handle was passed.
	 */
	private void getFileInfo() {
		Intent intent = getIntent();
		String fs = intent.getStringExtra("fn");
		// The library entry is looked up by the file signature in "fn"; it is null for files
		// outside the library.
		mDataItem = MyFavorites.GetBooksManager().lookupBookForFileSign(fs);
		mCaj = (CAJObject) intent.getSerializableExtra("FileHandle");
		mCanEditNote = true;
		if (mCaj != null) {
			if (intent.getBooleanExtra("External", false)) {
				mNotePath = intent.getStringExtra("NotePath");
				if (mNotePath == null)
					mCanEditNote = false;
			} else if (mDataItem != null) {
				mNotePath = NoteObject.getNoteFile(mDataItem).getAbsolutePath();
			}
			FileHandle = mCaj.getFileHandle();
			mPageCount = ReaderExLib.GetPageCount(FileHandle);
			mOnlineFile = intent.getBooleanExtra("IsOnline", false);
			mDownloadComplete = intent.getBooleanExtra("Complete", false);
			getNoteList();
			if (mDataItem == null)
				Log.d(TAG, "mDataItem is null");
		}
		mFileName = intent.getStringExtra("Name");
	}

	/**
	 * Toolbars are built at the old window width, so they are rebuilt. isConfigurationChanged
	 * makes the next layoutTiledView lay out every view again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
		isConfigurationChanged = true;
		Display d1 = getWindowManager().getDefaultDisplay();
		windowHeight = d1.getHeight();
		windowWidth = d1.getWidth();
		myview.relayoutToolbar();
		myview.recalcLayout();
	}

	/**
	 * Results are saved before close(), which stops the render thread and closes the file. The
	 * brightness mode is restored only if the volume keys changed it. msHandler is cleared last,
	 * so later posts are dropped.
	 */
	@Override
	protected void onDestroy() {
		if (parseFlag) {
			setReaultData();
		} else {
			Intent intent = getIntent();
			setResult(1, intent);
		}
		Log.d(TAG, "onDestory");
		if (mOldBrightness_Mode != -1) {
			startAutoBrightness(this);
		}
		myview.close();
		myview.removeAllView();
		msHandler = null;
		super.onDestroy();
	}

	/**
	 * Writes the duration, last page, layout mode and note-changed flag into the library entry,
	 * and asks sync to delete removed notes and push the book info when the book is synced. The
	 * result code is 1 on this path.
	 */
	protected void setReaultData() {
		Intent intent = getIntent();
		// Milliseconds to whole seconds, truncating: 125400 ms gives 125.
		int nReadDuration = (int) (mDurTime / 1000);
		int page = mCurPage;
		int mode = layoutMode;
		intent.getBooleanExtra("IsOnline", false);
		boolean NoteUpdate = note_changed;
		Map<String, Object> dataItem = mDataItem;
		saveNoteList(dataItem);
		SyncUtility syncUtility = MainActivity.GetSyncUtility();
		if (dataItem != null) {
			MyFavorites.AddReadDuration(dataItem, nReadDuration);
			dataItem.put("LastReadPage", page);
			dataItem.put("LastPageMode", mode);
			dataItem.put("NoteUpdate", NoteUpdate);
			ArrayList<String> ar = mDeletedNotes;
			boolean isSync = syncUtility.isContain(dataItem);
			if (ar != null && ar.size() > 0 && isSync) {
				syncUtility.addWillDeleteNotes((String) dataItem.get("fn"), ar);
			}
			if (isSync) {
				syncUtility.doSyncBookInfo(dataItem);
			}
			MyFavorites.RefreshView();
		}
		setResult(1, intent);
	}

	String mShareContent;
	EditText mShareText;
	private DrawView mSharedraw;

	/**
	 * The overlay's coordinates start below the top toolbar, so that toolbar's height is added to
	 * both y values before capturing. For example, points 10,20,110,220 with a 48 px toolbar
	 * capture 10,68 to 110,268. The PNG goes to the share backup path.
	 */
	private Bitmap getSelectedImage(Vector<Integer> points) {
		int height = topToolbarPopupWindow.getHeight();
		String sPath = UserData.getSharePngBakPath();
		Bitmap bitmap = ScreenShot.shoot(PageRender.this, sPath,
				points.get(0).intValue(),
				points.get(1).intValue() + height, points.get(2).intValue(),
				points.get(3).intValue() + height);
		return bitmap;
	}

	/**
	 * 显示微博提供商
	 * 
	 * @param points
	 *            选区的点坐标
	 */
	private void showShareViewDialog(Vector<Integer> points) {
		// Needs exactly four coordinates. The first dialog collects the text; its share button
		// opens a provider list, and the chosen index is posted back as SHARE_MiCROBLOG after 500
		// ms.
		if (points.size() == 4) {
			Bitmap bitmap = getSelectedImage(points);

			LayoutInflater factory = getLayoutInflater();
			final View sharedialogview = factory.inflate(R.layout.sharedialog,
					null);
			ImageView image = (ImageView) sharedialogview
					.findViewById(R.id.shareimage);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
			mShareText = (EditText) sharedialogview.findViewById(R.id.sharetext);
			new AlertDialog.Builder(PageRender.this)
					.setTitle(R.string.text_share)
					.setView(sharedialogview)
					.setPositiveButton(R.string.text_share,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									LayoutInflater factory = getLayoutInflater();
									mShareContent = mShareText.getEditableText()
											.toString();

									AlertDialog.Builder builder = new AlertDialog.Builder(
											PageRender.this);
									builder.setTitle(R.string.text_please_select);
									builder.setItems(R.array.microblog,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													String microBlog = getResources()
															.getStringArray(
																	R.array.microblog)[which];
													android.os.Message msg = msHandler
															.obtainMessage();
													msg.what = SHARE_MiCROBLOG;
													// The list index becomes arg1, which
													// showShareMicroblog maps to a platform in the order
													// of R.array.microblog.
													msg.arg1 = which;
													msg.obj = mShareContent;
													msHandler.sendMessageDelayed(
															msg, 500);
												}
											});
									builder.create().show();
									closeShareWindow();
									mButton_share.setSelected(false);
								}
							})
					.setNegativeButton(R.string.text_back,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mSharedraw.eraseLast();
									closeShareWindow();
									mButton_share.setSelected(false);
								}
							}).show();
		}
	}

	/**
	 * Initializes the SDK on every call and replaces empty text with the default share text. arg1
	 * 0..5 picks the platform, and each platform gets the captured image path. Exceptions are only
	 * logged, and the sharing toast still shows for any arg1 below 6.
	 */
	private void showShareMicroblog(android.os.Message msg) {
		try {
			ShareSDK.initSDK(this);
			String textContent = msg.obj.toString();
			if (textContent.isEmpty())
				textContent = getResources().getString(
						R.string.text_default_share_content);
			Platform plat;
			Platform.ShareParams sp;
			switch (msg.arg1) {
			case 0:
				plat = ShareSDK.getPlatform(this, "SinaWeibo");
				plat.setPlatformActionListener(new ShareActoinListener());
				SinaWeibo.ShareParams sinaSp = new SinaWeibo.ShareParams();

				sinaSp.text = textContent;
				sinaSp.imagePath = UserData.getSharePngBakPath();
				plat.share(sinaSp);
				break;
			case 1:
				plat = ShareSDK.getPlatform(this, "NetEaseMicroBlog");
				plat.setPlatformActionListener(new ShareActoinListener());
				NetEaseMicroBlog.ShareParams ne_sp = new NetEaseMicroBlog.ShareParams();
				ne_sp.text = textContent;
				ne_sp.imagePath = UserData.getSharePngBakPath();
				plat.share(ne_sp);
				break;
			case 2:
				plat = ShareSDK.getPlatform(this, "Renren");
				plat.setPlatformActionListener(new ShareActoinListener());
				sp = new Renren.ShareParams();
				sp.text = textContent;
				sp.imagePath = UserData.getSharePngBakPath();
				plat.share(sp);
				break;
			case 3:
				plat = ShareSDK.getPlatform(this, "QQ");
				QQ.ShareParams QQsp = new QQ.ShareParams();
				plat.setPlatformActionListener(new ShareActoinListener());
				QQsp.text = textContent;
				QQsp.imagePath = UserData.getSharePngBakPath();
				QQsp.title = "title";
				QQsp.titleUrl = "http://titleurl.cn";
				QQsp.imageUrl = "http://imageurl.cn";
				plat.share(QQsp);
				break;
			case 4:
				plat = ShareSDK.getPlatform(this, "QZone");
				QZone.ShareParams qz_sp = new QZone.ShareParams();
				plat.setPlatformActionListener(new ShareActoinListener());
				qz_sp.text = textContent;
				qz_sp.imagePath = UserData.getSharePngBakPath();
				qz_sp.comment = "comment";
				qz_sp.imageUrl = "http://imageUrl.cn";
				qz_sp.site = "site";
				qz_sp.siteUrl = "siteUrl:http.cn";
				qz_sp.title = "title";
				qz_sp.titleUrl = "titleUrl";
				plat.share(qz_sp);
				break;
			case 5:
				plat = ShareSDK.getPlatform(this, "SohuMicroBlog");
				SohuMicroBlog.ShareParams sohu_sp = new SohuMicroBlog.ShareParams();
				plat.setPlatformActionListener(new ShareActoinListener());
				sohu_sp.text = textContent;
				sohu_sp.imagePath = UserData.getSharePngBakPath();
				plat.share(sohu_sp);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (msg.arg1 < 6) {
			Toast.makeText(this,
					getResources().getString(R.string.text_sharing),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Platform callbacks are forwarded through msHandler, so the result toasts are shown on the UI
	 * thread.
	 */
	class ShareActoinListener implements PlatformActionListener {

		public void onError(Platform platform, int action, Throwable t) {
			msHandler.sendEmptyMessage(SHARE_MICROBLOG_BACK_FAILURE);
		}

		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			msHandler.sendEmptyMessage(SHARE_MICROBLOG_BACK_SUCESS);
		}

		public void onCancel(Platform platform, int action) {
		}
	}

	class NetEaseListener implements View.OnClickListener {

		public void onClick(View view) {
		}
	}

	/**
	 * Page canvas. It keeps one TiledView per visible page and recycles them, and owns the render
	 * worker. _jobQueueLock guards imageQueue and curJob, _imageCacheLock guards inserts into
	 * imageCache, and _readerexLock serializes native render and text calls, including the
	 * activity's preview render.
	 */
	public class MyView extends FrameLayout implements GestureDetector.OnGestureListener
	{

		private static final int CLEAR_IMAGE_CACHE = 1;
		private static final int REFRESH_VIEW = 0;
		private static final int REFRESH_THREAD = 2;
		/**
		 * Layout objects for the pages in view, refilled by every layoutTiledView pass.
		 */
		List<LayoutObject> loa = new ArrayList<LayoutObject>();
		/**
		 * The first curViews entries are in use for the current pass; later ones are spare and
		 * hidden.
		 */
		List<TiledView> cajViews = new ArrayList<TiledView>();
		/**
		 * Job the worker is rendering right now. Enqueue calls skip its page.
		 */
		ImageCacheObject curJob;
		int curViews;
		/**
		 * Pending render jobs, at most 5, with high-priority jobs placed at the front.
		 */
		List<ImageCacheObject> imageQueue = new ArrayList<ImageCacheObject>();
		Lock _imageCacheLock = new ReentrantLock();
		Lock _jobQueueLock = new ReentrantLock();
		Lock _readerexLock = new ReentrantLock();
		public PageRender render;
		CacheQueue imageCache;
		PopupJar note_popup = null;
		public boolean stop_thread = false;
		private GestureDetector gestureScanner;

		/**
		 * Creates one PageBox and one PageSize per page. Pages not yet available, and sizes out of
		 * range, get a default of 60000 x 80000 units (about 8.33 x 11.1 inches). For example, cx
		 * 0 or cx 700000 both become 60000. Then it computes page maxima and starts the worker.
		 */
		public MyView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			render = (PageRender) context;
			imageCache = new CacheQueue(render);
			setLongClickable(true);
			gestureScanner = new GestureDetector(this);
			gestureScanner.setOnDoubleTapListener(doubleTapListener);
			myFileName = mFileName;
			for (int i = 0; i < mPageCount; i++) {
				PageBox box = new PageBox();
				pageRects.add(box);
				PageSize size = new PageSize();
				if (pageAvailiable(i + 1, false)) {

					int[] pageSize = ReaderExLib.GetPageSize(FileHandle, i + 1);

					size.cx = pageSize[0];
					size.cy = pageSize[1];
					if (size.cx <= 0 || size.cx > 600000)
						size.cx = 60000;
					if (size.cy <= 0 || size.cy > 800000)
						size.cy = 80000;
				} else {
					size.cx = 60000;
					size.cy = 80000;
				}
				pageSizes.add(size);
			}
			MaxWidth();
			showPageNum();
			setBackgroundColor(0xFF888888);
			jobThread.start();
		}

		public MyView(Context context, AttributeSet attrs) {
			// Uses the platform scroll view style as the default style.
			this(context, attrs, android.R.attr.scrollViewStyle);
		}

		public MyView(Context context) {
			this(context, null);
		}

		public PageNoteObjects getPageObjects(int page, boolean create) {
			return render.getPageObjects(page, create);
		}

		/**
		 * Toolbars are sized to windowWidth when created, so after rotation they are closed and
		 * reopened.
		 */
		public void relayoutToolbar() { // call when switch orientation
			if (toolbar_is_visible) {
				closeToolbar();
				showToolbar();
			}
		}

		/**
		 * Dismisses popups, then stops the worker. The file is closed only after that.
		 */
		public void close() {
			// close all window
			if (note_popup != null) {
				note_popup.dismiss();
				note_popup = null;
			}
			closeToolbar();
			Log.d(TAG, "check job thread");
			// check if tread is running
			stop_thread = true;
			synchronized (waitObj) {
				waitObj.notify();
			}
			// close() keeps notifying every 500 ms until the thread has exited. Only then is the
			// file closed, because until then the worker may still be inside a render call using
			// FileHandle.
			while (jobThread != null && jobThread.isAlive()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (waitObj) {
					waitObj.notify();
				}
			}
			MyFavorites.CloseFile(
					mCaj,
					PageRender.this.getIntent().getStringExtra("Path"));
			Log.d(TAG, "job thread is stop");
		}

		/**
		 * Worker loop: take the next job, or wait on waitObj when there is none. Otherwise render
		 * it, store a successful bitmap in the cache and post REFRESH_VIEW with the page.
		 * stop_thread is checked around the render so close() can end the loop between steps. A
		 * failed render is only logged.
		 */
		Thread jobThread = new Thread() {
			@Override
			public void run() {
				while (!stop_thread) {
					ImageCacheObject job;
					job = getNextJob();
					if (job == null) {
						synchronized (waitObj) {
							try {
								// The emptiness and stop checks happen while holding waitObj.
								// Enqueuers add first and then notify under the same monitor, so a
								// new job cannot slip in between the check and the wait.
								if (imageQueue.isEmpty() && !stop_thread)
									waitObj.wait(); // wait for next job
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						if (stop_thread) break;
						job.Image = getPageCGImage(job.Page, job.Scale);
						if (stop_thread) break;
						if (job.Image == null) {
							Log.d(TAG, "getPageCGImage " + job.Page
									+ " false");
						} else {
							Log.d(TAG, "getPageCGImage " + job.Page + " true");
							_imageCacheLock.lock();
							imageCache.addObject(job);
							_imageCacheLock.unlock();
							// Posts to MyView's own handler1, whose REFRESH_VIEW case repaints
							// that page on the UI thread.
							android.os.Message msg = handler1.obtainMessage();
							msg.what = REFRESH_VIEW;
							msg.arg1 = job.Page;
							handler1.sendMessage(msg);
						}
					}
				}
			}
		};

		ActivityManager mActivityManager = (ActivityManager) PageRender.this
				.getSystemService(Context.ACTIVITY_SERVICE);

		/**
		 * Returns the system's available memory in bytes; the memory class is only logged.
		 */
		private long getAvailMem() {
			ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
			mActivityManager.getMemoryInfo(outInfo);
			int largeMemory = mActivityManager.getMemoryClass();
			Log.d(TAG, "memory=" + largeMemory);
			return outInfo.availMem;
		}

		public int getDeviceDPI() {
			return deviceDPI;
		}
		/**
		 * Renders a whole page. Pixel width is cx * scale * dpi / 7200: cx 60000 at scale 1 and
		 * 320 dpi gives 2666 px. With less than 64 MB available, widths over 1500 px are capped by
		 * cutting the scale to 15000 * 720 / (cx * dpi), here 0.5625, which gives exactly 1500 px.
		 * The zoom argument is the scale in percent.
		 */
		public Bitmap getPageCGImage(int page, float scale) {
			Bitmap bitmap = null;
			PageSize size = pageSizes.get(page - 1);
			int width = (int) ((size.cx * scale * deviceDPI / 7200.0f));
			if (getAvailMem() < (64 * 1024 * 1024)) {
				if (width > 1500) {
					scale = (float) (15000 * 720.0 / (size.cx * deviceDPI));
					Log.d(TAG, "scale=" + scale);
				}
			}
			_readerexLock.lock();

			try {
				final long timeStart = System.currentTimeMillis();
				PixmapObject pixel = ReaderExLib.DrawPageSlice1(FileHandle, page,
						0, 0, (int) (scale * 100), 0, 0, (int) (size.cx * scale
								* deviceDPI / 7200.0f),
						(int) (size.cy * scale * deviceDPI / 7200.0f),
						0, 0, deviceDPI);
				final long timeFinish = System.currentTimeMillis();
				// pages that take long to render are kept in the pixmap cache
				if ((timeFinish-timeStart) > 4000) {
					String sName = mFileName + "_" + page + ".png";
					PixmapObjectCache.savePixmapObject(pixel, sName);
				}
				
				if (pixel != null) {
					bitmap = pixel.getBitmap();
				}

			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError");
				handler1.sendEmptyMessage(CLEAR_IMAGE_CACHE);
			}
			_readerexLock.unlock();
			return bitmap;
		}
		
		/**
		 * The caller must hold _jobQueueLock. An existing job for the page is updated, and moved
		 * to the front if it became high priority. A new job goes to the front when priority is 1
		 * and to the end otherwise. The queue is then cut to 5, so a low-priority job added to a
		 * full queue is dropped at once.
		 */
		private void addToGetPageImageQueue1(int page, float scale, int priority) {
			int i;
			ImageCacheObject value;
			if (curJob != null && curJob.Page == page) {
				return;
			}
			for (i = 0; i < imageQueue.size(); i++) {
				value = imageQueue.get(i);
				if (value != null && value.Page == page) {
					value.Scale = scale;
					value.mPriority = priority;
					if (priority == 1 && i != 0) {
						imageQueue.remove(i);
						imageQueue.add(0, value);
					}
					return;
				}
			}
			value = new ImageCacheObject();
			value.Scale = scale;
			value.Page = page;
			value.mPriority = priority;
			if (priority == 1) {
				imageQueue.add(0, value);
			} else {
				imageQueue.add(value);
			}
			if (imageQueue.size() > 5) {
				imageQueue.remove(5);
			}
		}
		
		/**
		 * Takes the first priority-1 job, or else the head. Its scale is refreshed from the page's
		 * current scale, so a zoom after queueing renders at the new scale. curJob marks the page
		 * as in progress.
		 */
		public ImageCacheObject getNextJob() {
			int i;
			ImageCacheObject job = null;
			curJob = null;
			_jobQueueLock.lock();
			for (i = 0; i < imageQueue.size(); i++) {
				job = imageQueue.get(i);
				if (job.mPriority == 1) {
					job.Scale = getPageScale(job.Page);
					imageQueue.remove(i);
					curJob = job;
					break;
				}
				job = null;
			}
			if (job == null && imageQueue.size() > 0) {
				job = imageQueue.get(0);
				job.Scale = getPageScale(job.Page);
				imageQueue.remove(0);
				curJob = job;
			}
			_jobQueueLock.unlock();
			return job;
		}

		/**
		 * Clamps both ends to 1..mPageCount and queues each uncached, available page. Priority-1
		 * pages are visited from the last page down and each is pushed to the front, so pages 3..5
		 * end up as [3,4,5] and the top page renders first. Priority-0 pages are appended in
		 * ascending order, or descending when start is greater than end. The worker is notified
		 * once.
		 */
		public void addToGetPageImageQueue(int startpage, int endpage, int priority) {
			int i;
			ImageCacheObject value;
			if (startpage < 1) startpage = 1;
			if (startpage > mPageCount) startpage = mPageCount;
			if (endpage < 1) endpage = 1;
			if (endpage > mPageCount) endpage = mPageCount;
			_jobQueueLock.lock();
			if (startpage > endpage) {
				for (i = startpage; i >= endpage;i--) {
					value = imageCache.objectForPage(i);
					if (value == null && pageAvailiable(i, true)) {
						addToGetPageImageQueue1(i, getPageScale(i), priority);
					}
				}
			}
			else if (priority == 1) {
				for (i = endpage; i >= startpage;i--) {
					value = imageCache.objectForPage(i);
					if (value == null && pageAvailiable(i, true)) {
						addToGetPageImageQueue1(i, getPageScale(i), priority);
					}
				}
			}
			else {
				for (i = startpage; i <= endpage; i++) {
					value = imageCache.objectForPage(i);
					if (value == null && pageAvailiable(i, true)) {
						addToGetPageImageQueue1(i, getPageScale(i), priority);
					}
				}
			}
			synchronized (waitObj) {
				waitObj.notify();
			}
			_jobQueueLock.unlock();
		}
		
		/**
		 * Returns the cached bitmap even if it was made at another scale, and queues a new render
		 * when the scale differs by more than 0.15: cached 1.0 with 1.2 requested re-renders, 1.1
		 * does not. Without a cache entry it queues the page and returns null; REFRESH_VIEW
		 * repaints once the render finishes.
		 */
		public Bitmap getPageImage(int page, float scale, int priority) {
			Bitmap bitmap = null;
			if (page < 1 || page > mPageCount) return bitmap;
			ImageCacheObject value = imageCache.objectForPage(page);
			if (value != null) {
				bitmap = value.Image;
				if (Math.abs(scale - value.Scale) > .15) {
					addToGetPageImageQueue(page, scale, priority);
				}
			}
			else {
				addToGetPageImageQueue(page, scale, priority);
			}
			return bitmap;
		}

		private void clearImageCache() {
			Log.d(TAG, "clearImageCache");
			MainActivity.OnOutOfMemory();
		}

		/**
		 * Local files are always available. Online pages count as available only when PreparePage
		 * returns 3.
		 */
		private boolean pageAvailiable(int page, boolean b) {
			return !mOnlineFile || ReaderExLib.PreparePage(FileHandle, page, b) == 3;
		}

		Object waitObj = new Object(); // not a boxed 0: that one object is also SyncUtility's lock
		Integer waitObj1 = 0;

		/**
		 * -1 when no selection anchor is held; otherwise 0 or 1 for the selection end being
		 * dragged. The popup dismiss listeners clear the selection while it is set.
		 */
		int inSelectedAnchor = -1;
		public String myFileName = null;

		/**
		 * Distinct from the activity's handler1. It receives the worker's repaint and
		 * out-of-memory messages and a relayout request.
		 */
		@SuppressLint("HandlerLeak")
		public final Handler handler1 = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				Log.d(TAG, "handle update Message=" + msg.what);
				switch (msg.what) {
				case CLEAR_IMAGE_CACHE:
					clearImageCache();
					break;
				case REFRESH_VIEW:
					updateView(msg.arg1);
					break;
				case REFRESH_THREAD:
					layoutTiledView();
					break;
				}
			}
		};

		/**
		 * Set by onMeasure when the content height changes. onSizeChanged then restores the saved
		 * scroll, and onScrollChanged clears it.
		 */
		private boolean bIsSizeChange = false;
		private boolean bIsInitialPopupWindow = false;
		public boolean IsSingleToContinuous = false;
		public boolean mIsSizeChanged = false;
		public int mCurPageConvertBak = 0;
		public int mSizeChangeBak = 0;
		private int oldWidthSize = 0;
		private int oldHeightSize = 0;
		/**
		 * The first layout pass always preloads around the view, because any top page is below
		 * 1000000 and any last page is above 0.
		 */
		private int mOldTopPage = 1000000;
		private int mOldLastPage = 0;
		IntervalLimit mTimeCtrl = new IntervalLimit();
		private boolean mRefreshThreadStatus = true;

		/**
		 * Repaints the whole TiledView showing the page. It ignores page 0 and pages out of view,
		 * and in single mode only checks the one view.
		 */
		public void updateView(int page) {
			if (page == 0)
				return;
			if (!pageInView(page))
				return;
			if (layoutMode != PLM_SINGLE) {
				TiledView view;
				LayoutObject obj;
				for (int i = 0; i < cajViews.size(); i++) {
					view = cajViews.get(i);
					obj = view.getTopPageObject();
					if (obj != null && obj.page == page) {
						Rect rect = new Rect(0, 0, view.getWidth(), view
								.getHeight());
						view.invalidate(rect);
						return;
					}
				}
			}
			else {
				TiledView view = cajViews.get(0);
				LayoutObject obj = view.getTopPageObject();
				if (obj != null && obj.page == page) {
					Rect rect = new Rect(0, 0, view.getWidth(), view
							.getHeight());
					view.invalidate(rect);
				}
			}
		}

		/**
		 * Repaints only dirtyRect in the view showing the page. It does not check visibility;
		 * refreshNote and refreshRect do that first.
		 */
		public void updateView(int page, Rect dirtyRect) {
			if (layoutMode != PLM_SINGLE) {
				TiledView view;
				LayoutObject obj;
				for (int i = 0; i < cajViews.size(); i++) {
					view = cajViews.get(i);
					obj = view.getTopPageObject();
					if (obj != null && obj.page == page) {
						view.invalidate(dirtyRect);
						return;
					}
				}
			}
			else {
				TiledView view = cajViews.get(0);
				LayoutObject obj = view.getTopPageObject();
				if (obj != null && obj.page == page) {
					view.invalidate(dirtyRect);
				}
			}
		}

		/**
		 * FrameLayout's own child placement is skipped; each TiledView gets its bounds from the
		 * layoutView calls in layoutTiledView.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			Log.d(TAG, "onLayout");
		}

		/**
		 * Core relayout. It finds the pages in view from the vertical scroll, queues them at high
		 * priority, updates the page number and collects their layout objects. It then assigns
		 * TiledViews, reusing any view whose page and scale already match, hides spare views, and
		 * preloads neighbouring pages when the visible range has grown.
		 */
		public void layoutTiledView() {
			int y = getScrollY1();
			pageLayout.calcViewPage(render, y, y);
			addToGetPageImageQueue(mTopPage, mLastPage, 1);
			System.out.println("layoutTiledView() 当前计算出的页面 " + mCurPage
					+ " X:" + getScrollX1() + ",Y:" + getScrollY1());
			showPageNum();
			loa.clear();
			pageLayout.getViewPages(render, null, loa);
			if (loa.size()>100) Log.e("page_loa", "num:" + loa.size());
			if (layoutMode == PLM_SINGLE) {
				if (loa.size() == 1) {
					LayoutObject obj, obj1;
					obj = loa.get(0);
					TiledView view;
					if (cajViews.size() > 0)
						view = cajViews.get(0);
					else
						view = getView();
					obj1 = view.getTopPageObject();
					if (obj1 == null || obj1.page != obj.page
							|| obj1.scale != obj.scale) {
						view.setViewPages(obj, null);
						view.layoutView(obj.ptViewOrg1.x, obj.ptViewOrg1.y,
								obj.ptViewOrg1.x + obj.width, obj.ptViewOrg1.y
										+ obj.height);
					} else if (isConfigurationChanged) {
						view.setViewPages(obj, null);
						view.layoutView(obj.ptViewOrg1.x, obj.ptViewOrg1.y,
								obj.ptViewOrg1.x + obj.width, obj.ptViewOrg1.y
										+ obj.height);
					}
				}
			} else {
				TiledView view;
				LayoutObject obj, obj1, obj2;
				int i;
				curViews = 0;
				// Layout object for the topmost visible page.
				obj = loa.get(0);
				if (cajViews.size() > 0) {
					view = cajViews.get(0);
					obj1 = view.getTopPageObject();
					// Scrolled down: leading views are cleared and moved to the end until one
					// shows the new top page, bounded by the list size. Example: views 3,4,5 with
					// pages 4,5,6 visible clear the view for 3 and leave 4,5,empty. The pass below
					// then keeps 4 and 5 and puts 6 in the empty view.
					if (obj1.page < obj.page) {
						for (int tt = 0; cajViews.size() > tt; tt++) {
							view = cajViews.get(0);
							obj1 = view.getTopPageObject();
							if (obj1 != null && obj1.page == obj.page) {
								break;
							} else {
								view.setViewPages(null, null);
								cajViews.add(view);
								cajViews.remove(0);
							}
						}

						for (i = 0; i < loa.size(); i++) {
							view = getView();
							obj = loa.get(i);
							obj1 = view.getTopPageObject();
							if (obj1 == null || obj1.page != obj.page
									|| obj1.scale != obj.scale) {
								view.setViewPages(obj, null);
								view.layoutView(obj.ptViewOrg1.x,
										obj.ptViewOrg1.y, obj.ptViewOrg1.x
												+ obj.width, obj.ptViewOrg1.y
												+ obj.height);
							} else if (isConfigurationChanged) {
								view.setViewPages(obj, null);
								view.layoutView(obj.ptViewOrg1.x,
										obj.ptViewOrg1.y, obj.ptViewOrg1.x
												+ obj.width, obj.ptViewOrg1.y
												+ obj.height);
							}
						}

					} else if (obj1.page > obj.page) {
						// Scrolled up: each needed page above the old first view gets a view from
						// getUnusedView, inserted in order at the front. Example: views 4,5,6 with
						// pages 2..5 visible insert 2 at 0 and 3 at 1, then stop at 4 with
						// curViews 2.
						for (i = 0; i < loa.size(); i++) {
							obj2 = loa.get(i);
							if (obj1.page > obj2.page) {
								view = this.getUnusedView();
								view.setViewPages(obj2, null);
								view.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
								cajViews.add(curViews, view);
								curViews++;
							} else if (obj1.page == obj2.page) {
								if (isConfigurationChanged) {
									view = this.getUnusedView();
									view.setViewPages(obj2, null);
									view.layoutView(obj2.ptViewOrg1.x,
											obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
													+ obj2.width,
											obj2.ptViewOrg1.y + obj2.height);
								}
								break;
							}
						}

						// getView hands out views from index curViews onward, so the remaining
						// pages line up with the existing views.
						for (i = curViews; i < loa.size(); i++) {

							view = getView();
							obj2 = loa.get(i);
							obj1 = view.getTopPageObject();
							if (obj1 == null || obj1.page != obj2.page
									|| obj1.scale != obj2.scale) {
								view.setViewPages(obj2, null);
								view.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
							} else if (isConfigurationChanged) {
								view.setViewPages(obj2, null);
								view.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
							}
						}
					} else {
						// Same top page: views are reused in order.
						for (i = 0; i < loa.size(); i++) {
							view = getView();
							obj2 = loa.get(i);
							obj1 = view.getTopPageObject();
							if (obj1 == null || obj1.page != obj2.page
									|| obj1.scale != obj2.scale) {
								view.setViewPages(obj2, null);
								view.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
							} else if (isConfigurationChanged) {
								view.setViewPages(obj2, null);
								view.layoutView(obj2.ptViewOrg1.x,
										obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
												+ obj2.width, obj2.ptViewOrg1.y
												+ obj2.height);
							}
						}
					}
				} else {
					// First pass with no views yet.
					for (i = 0; i < loa.size(); i++) {
						view = getView();
						obj2 = loa.get(i);
						obj1 = view.getTopPageObject();
						if (obj1 == null || obj1.page != obj2.page
								|| obj1.scale != obj2.scale) {
							view.setViewPages(obj2, null);
							view.layoutView(obj2.ptViewOrg1.x,
									obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
											+ obj2.width, obj2.ptViewOrg1.y
											+ obj2.height);
						} else if (isConfigurationChanged) {
							view.setViewPages(obj2, null);
							view.layoutView(obj2.ptViewOrg1.x,
									obj2.ptViewOrg1.y, obj2.ptViewOrg1.x
											+ obj2.width, obj2.ptViewOrg1.y
											+ obj2.height);
						}
					}
				}
				removeUnusedView();
			}
			// Consumed by this pass, so later passes reuse matching views again.
			isConfigurationChanged = false;
			// Preloads one page above when the range moved up and two pages below when it moved
			// down, at low priority. Example: old range 5..7, new 4..6 queues 3 and 4, and 4 is
			// skipped if cached.
			if (mTopPage < mOldTopPage) {
				addToGetPageImageQueue(mTopPage - 1, mTopPage, 0);
			}
			if (mLastPage > mOldLastPage) {
				addToGetPageImageQueue(mLastPage + 1, mLastPage + 2, 0);
			}
			
			mOldTopPage = mTopPage;
			mOldLastPage = mLastPage;
		}

		/**
		 * Searches from the end for a cleared view, stopping before index 0, and removes it from
		 * the list so the caller can insert it at the front. Otherwise it creates and attaches a
		 * new view that is not yet in cajViews.
		 */
		private TiledView getUnusedView() {
			TiledView view = null;
			for (int i = cajViews.size() - 1; i > 0; i--) {
				view = cajViews.get(i);
				if (view.getTopPageObject() == null) {
					cajViews.remove(i);
					return view;
				}
			}
			view = new TiledView(getApplicationContext(), this);
			addView(view);
			return view;
		}

		/**
		 * Closes and detaches every TiledView. Used before a layout-mode switch and on destroy.
		 */
		private void removeAllView() {
			TiledView view;
			for (int i = 0; i < cajViews.size(); i++) {
				view = cajViews.get(i);
				view.close();
				this.removeView(view);
			}
			cajViews.clear();
		}

		/**
		 * Views past curViews are hidden, closed and cleared but kept in the list for reuse.
		 */
		private void removeUnusedView() {
			TiledView view;
			for (int i = curViews; i < cajViews.size(); i++) {
				view = cajViews.get(i);
				view.setVisibility(View.INVISIBLE);
				view.close();
				view.setViewPages(null, null);
			}
		}

		/**
		 * Hands out the next view in order and advances curViews, creating and attaching a new one
		 * when the pool runs out.
		 */
		private TiledView getView() {
			TiledView view;
			if (cajViews.size() > curViews) {
				curViews++;
				view = cajViews.get(curViews - 1);
				view.setVisibility(View.VISIBLE);
				return view;
			} else {
				curViews++;
				view = new TiledView(getApplicationContext(), this);
				cajViews.add(view);
				addView(view);
				return view;
			}
		}

		/**
		 * Outgoing view during a single-page turn animation. It is removed at the end of the
		 * animation or at the next turn.
		 */
		TiledView oldView;
		 
		/**
		 * Records the scroll as a fraction of layout height for the current mode, then relays out
		 * the tiles and moves the progress thumb. Both branches record the same value; the second
		 * also clears bIsSizeChange.
		 */
		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			System.out.println("OnScrollChanged start");
			if(bIsSizeChange == false)
			{
				int oldPosY= getScrollY1();
				if (layoutMode == PLM_CONTINUOUS){
					mPostionPercent = (double)oldPosY/(double)pageLayout.szTotal.height;//记录滚动条的相对位置
				}
				else{
					YpagePosition = (float)oldPosY/(float)pageLayout.szTotal.height;
				}
			}else{
				bIsSizeChange = false;
				int oldPosY= getScrollY1();
				if (layoutMode == PLM_CONTINUOUS){
					mPostionPercent = (double)oldPosY/(double)pageLayout.szTotal.height;//记录滚动条的相对位置
				}
				else{
					YpagePosition = (float)oldPosY/(float)pageLayout.szTotal.height;
				}
			}
			refreshViewThread(); 
			refreshPreView();
			System.out.println("OnScrollChanged end");
		}

		/**
		 * Runs one restore per size change, in priority order: jump to mLastReadPage once, or
		 * return to the page saved when switching to continuous mode, or after a zoom scroll to
		 * the saved target. When the scroll is not yet at the target it scrolls and returns, and
		 * the resulting scroll change relays out the tiles.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
			super.onSizeChanged(w, h, oldw, oldh);
			System.out.println("OnSizeChaged start");
			if(!bIsInitialPopupWindow)
			{
				bIsInitialPopupWindow = true;
			}
			if(mLastReadPage != 0) {
				if (layoutMode == PLM_CONTINUOUS)
					((ContinuousPageLayout)pageLayout).turnToPageQuick(render,mLastReadPage,-1,-1);
				else
					pageLayout.turnToPage(render,mLastReadPage,-1,-1);
				mLastReadPage = 0;
			}else{
				if(IsSingleToContinuous){
					IsSingleToContinuous = false;
					System.out.println("IsSingleToContinuous");
					pageLayout.turnToPageQuick(render,mCurPageConvertBak, -1, -1);
				}else{
					if(bIsSizeChange == true)
					{
						System.out.println("bIsSizeChange");
						int x = getScrollX1();
						int y = getScrollY1();
						if(layoutMode == PLM_CONTINUOUS)
						{
							if(x!=oldX||y!=oldY)
							{
								System.out.println("x:"+x);
								System.out.println("y:"+y);
								System.out.println("oldX:"+oldX);
								System.out.println("oldY:"+oldY);
								myview2.scrollTo(oldX,oldY);
								myview1.scrollTo(oldX,oldY);
								return;
							}
							else
								refreshViewThread();
						}else{
							if(x!=SingleOldX||y!=SingleOldY)
							{
								System.out.println("X:"+x);
								System.out.println("Y:"+y);
								System.out.println("SingleOldX:"+SingleOldX);
								System.out.println("SingleOldY:"+SingleOldY);
								myview2.scrollTo(SingleOldX,SingleOldY);
								myview1.scrollTo(SingleOldX,SingleOldY);
								return;
							}
							else
								refreshViewThread();
						}
					}else{
						refreshViewThread();
					}
				}
			}
			System.out.println("OnSizeChaged end");
		}

		/**
		 * Lays out all pages and measures at least the window size. When the height changes at a
		 * nonzero scroll it computes the scroll target that keeps the relative position, which
		 * onSizeChanged applies.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			System.out.println("OnMeasure start");
			int widthSize, heightSize;
			MeasureSpec.getMode(widthMeasureSpec);
			MeasureSpec.getSize(widthMeasureSpec);
			MeasureSpec.getMode(heightMeasureSpec);
			MeasureSpec.getSize(heightMeasureSpec);
			
			int oldPosY = getScrollY1();
			int oldPosX = getScrollX1();
			pageLayout.layoutPages(render);
			System.out.println("oldPosY:"+oldPosY);
			
			if (pageLayout.szTotal.width < windowWidth)
				widthSize = windowWidth;
			else
				widthSize = pageLayout.szTotal.width;
			if (pageLayout.szTotal.height < windowHeight)
				heightSize = windowHeight;
			else
				heightSize = pageLayout.szTotal.height;
			
			Log.d(TAG, "onMeasure "+widthSize+","+heightSize + ", scale "+mScale);
			setMeasuredDimension(widthSize, heightSize);
			
			// A one-page document measured at the same size twice gets a relayout here.
			if (oldWidthSize == widthSize && oldHeightSize == heightSize) {
				if (mPageCount == 1)
					refreshViewThread();
			}

			if (oldPosY != 0 && heightSize != oldHeightSize) { //页面缩放
				if (layoutMode == PLM_CONTINUOUS) {
					
					// Example: fraction 0.25 and new height 20000 give y 5000, and x 300 with
					// width going from 1000 to 1500 gives 450. After a single-to-continuous switch
					// the fraction is applied inside the current page instead: top 8000, bottom
					// 10000 and 0.5 give 9000.
					double d1 = mPostionPercent;
					bIsSizeChange = true;
					if(IsSingleToContinuous){
						IsSingleToContinuous = false;
						oldPosY =(int) (
								(((pageRects.get(mCurPage-1).bottom - pageRects.get(mCurPage-1).top)*d1)
								+pageRects.get(mCurPage-1).top));
					}else
					oldPosY = (int) (heightSize * d1);//缩放定位到原来的位置
					oldPosX = oldPosX * widthSize / oldWidthSize;//缩放定位到原来的位置
					oldX = oldPosX;
					oldY = oldPosY;
				}else{
					double d1 = YpagePosition;
					bIsSizeChange = true;
					System.out.println("YpagePosition:"+YpagePosition);
					oldPosY = (int) (heightSize * d1);//缩放定位到原来的位置
					oldPosX = oldPosX * widthSize / oldWidthSize;//缩放定位到原来的位置
					SingleOldX = oldPosX;
					SingleOldY = oldPosY;
				}
			}else if(layoutMode == PLM_SINGLE){
				MainActivity.GetScreenInfomation();
			}
			oldWidthSize = widthSize;
			oldHeightSize = heightSize;
			System.out.println("OnMeasure end");
		}
		/**
		 * Runs layoutTiledView directly on the calling thread.
		 */
		public void refreshViewThread(){
			this.layoutTiledView();
		}
		
		/**
		 * Single-page enqueue with its own locking. It follows the same rules as
		 * addToGetPageImageQueue1, skips unavailable pages and wakes the worker only when a new
		 * job was added.
		 */
		private void addToGetPageImageQueue(int page, float scale, int priority) {
			if (pageAvailiable(page, true)) {
				_jobQueueLock.lock();
				int i;
				ImageCacheObject value; 
				if (curJob != null && curJob.Page == page) {
					_jobQueueLock.unlock();
					return;
				}
				for (i = 0; i < imageQueue.size(); i++) {
					value = imageQueue.get(i);
					if (value != null && value.Page == page) {
						value.Scale = scale;
						value.mPriority = priority;
						if (priority == 1 && i != 0) {
							imageQueue.remove(i);
							imageQueue.add(0, value);
						}
						_jobQueueLock.unlock();
						return;
					}
				}

				Log.d(TAG, "addToGetPageImageQueue page=" + page + ",scale="
						+ scale);
				value = new ImageCacheObject();
				value.Scale = scale;
				value.Page = page;
				value.mPriority = priority;
				if (priority == 1) {
					imageQueue.add(0, value);
				} else {
					imageQueue.add(value);
				}
				if (imageQueue.size() > 5) {
					imageQueue.remove(5);
				}
				synchronized (waitObj) {
					waitObj.notify();
				}
				_jobQueueLock.unlock();
			}
		}

		/**
		 * Dividing by 100 before squaring keeps the sums small. Example: widths 60000 and 80000
		 * give (600² + 800²) / 2 = 500000, sqrt about 707.1, so RMS about 70710. With no pages,
		 * 0/0 is NaN and the int cast gives 0.
		 */
		private void MaxWidth() {
			int ww, hh;
			mMaxPageWidth = 0;
			mMaxPageHeight = 0;
			double w1 = 0;
			double h1 = 0;
			for (int i = 0; i < pageSizes.size(); i++) {
				ww = pageSizes.get(i).cx;
				hh = pageSizes.get(i).cy;
				w1 += (ww / 100.0) * (ww / 100.0);
				h1 += (hh / 100.0) * (hh / 100.0);
				if (mMaxPageWidth < ww)
					mMaxPageWidth = ww;
				if (mMaxPageHeight < hh)
					mMaxPageHeight = hh;
			}
			mRMSPageWidth = (int) (Math.sqrt(w1 / pageSizes.size()) * 100);
			mRMSPageHeight = (int) (Math.sqrt(h1 / pageSizes.size()) * 100);
		}

		/**
		 * requestLayout leads to onMeasure, which lays out the pages again at the current scale
		 * mode.
		 */
		public void recalcLayout() {
			requestLayout();
		}

		/**
		 * Tests content coordinates against the pages in view only; it returns 0 for a miss, such
		 * as the gap between pages.
		 */
		private int pageHitTest(int x, int y) {
			for (int i = mTopPage; i <= mLastPage; i++) {
				if (pageRects.get(i - 1).contains(x, y))
					return i;
			}
			return 0;
		}

		/**
		 * Caches the text of one page and reloads it under the reader lock when another page is
		 * hit. A page with no text gets an empty object, so it is not fetched again. The pixel
		 * point is converted to page units with the page's scaleF before testing.
		 */
		private TextLineObject pageTextLineHitTest(int page, int x, int y) {
			if (curPageText == null || curPageText.page != page) {
				_readerexLock.lock();
				curPageText = ReaderExLib.GetTexInfo(FileHandle, page);
				_readerexLock.unlock();
				if (curPageText == null)
					curPageText = new PageTextObject(page);
			}
			return curPageText.hitTest((int) PageLayout.mulDiv(x, 7200f,
					getScaleF(page)), (int) PageLayout.mulDiv(y, 7200f,
					getScaleF(page)));
		}

		/**
		 * Repaints the old selection area so its highlight disappears, and drops the anchor.
		 */
		private void clearTextSelect() { // called when text select is cleared
			if (selectedTextObject != null) {
				SelectedTextObject obj = selectedTextObject;
				selectedTextObject = null;
				refreshNote(obj);
				inSelectedAnchor = -1;
			}
		}

		/**
		 * Dismissing the popup while an anchor is held also clears the selection. note_popup is
		 * nulled so closeNoteToolbar does not dismiss it again.
		 */
		PopupWindow.OnDismissListener note_popup_dismissListener = new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Log.d(TAG, "onDismiss");
				if (inSelectedAnchor != -1) {
					clearTextSelect();
				}
				note_popup = null;
			}
		};
		PopupWindow.OnDismissListener text_note_popup_dismissListener = new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Log.d(TAG, "text_note_popup_dismissListener");
				if (inSelectedAnchor != -1) {
					clearTextSelect();
				}
				note_popup = null;
			}
		};

		private View note_edit; // popup window that edit note
		private LinearLayout popup_layout2; // popup layout

		/**
		 * Colour being edited in editNote. It is written to the note only when Done is pressed.
		 */
		private int warna = 0xFFFFFF00;// 选择的颜色值

		/**
		 * Actions for a text selection. Three buttons turn it into notes of types 1, 3 and 2. Copy
		 * puts the selected text on the clipboard. Segment starts word segmentation at the
		 * selected word and shows the wait dialog, with results arriving through
		 * mWordsSegListener. The toolbar closes after any button.
		 */
		View.OnClickListener note_toolbar_clicklistener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "note_toolbar_clicklistener " + v.getId());
				switch (v.getId()) {
				case R.id.btn_highlight:
					addNoteObject(1);
					break;
				case R.id.btn_underline:
					addNoteObject(3);
					break;
				case R.id.btn_strikethrough:
					addNoteObject(2);
					break;
				case R.id.btn_copy: {
					ClipboardManager ClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipMan.setText(selectedTextObject.desc);
					break;
				}
				case R.id.btn_segment: {
					mWordsTool = new WordsTool(selectedTextObject.desc,
							mWordsSegListener);
					// Makes the first dictionary result open the word window rather than update
					// it.
					mWordsSegListener.setFirst(true);
					mWordsTool.getSegmentation(
							selectedTextObject.getSelectWordPos());
					PageRender.this.showDialog(0);
					break;
				}
				default:
					break;
				}
				closeNoteToolbar();
			}
		};
		/**
		 * Actions on the long-pressed note in curHitObject; the toolbar closes first. Delete also
		 * clears curHitObject, and a chosen colour is stored and marked as modified.
		 */
		View.OnClickListener note_toolbar1_clicklistener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "note_toolbar1_clicklistener " + v.getId());
				closeNoteToolbar();
				switch (v.getId()) {

				case R.id.btn_delete:
					deleteNote(curHitObject);
					curHitObject = null;
					break;
				case R.id.btn_copytext: {
					ClipboardManager ClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipMan.setText(curHitObject.desc);
					break;
				}
				case R.id.btn_edit:
					editNote();
					break;
				case R.id.btn_color: {
					AmbilWarnaDialog dialog = new AmbilWarnaDialog(render,
							curHitObject.color,
							new AmbilWarnaDialog.OnAmbilWarnaListener() {
								@Override
								public void onCancel(AmbilWarnaDialog dialog) {
								}

								@Override
								public void onOk(AmbilWarnaDialog dialog,
										int color) {
									curHitObject.color = color;
									modifyNote(curHitObject);
								}
							});
					dialog.show();
					break;
				}
				default:
					break;
				}
			}
		};

		private boolean beginTextSelect = false;

		/**
		 * Actions for a long press on empty page area. Select text arms beginTextSelect, so the
		 * next touch-down fixes the selection's start. Annotation creates a note at the press
		 * point and opens the editor. Line, rectangle and ellipse create notes of types 4, 9 and
		 * 10 there.
		 */
		View.OnClickListener note_toolbar2_clicklistener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "note_toolbar2_clicklistener " + v.getId()
						+ ((Button) v).getText());
				closeNoteToolbar();

				switch (v.getId()) {
				case R.id.btn_select_text:
					beginTextSelect = true;
					break;
				case R.id.btn_add_annotation:
					addAnnotation(curHitPage, lastLongPressX, lastLongPressY);
					editNote();
					break;
				case R.id.btn_add_line:
					addSelectableNote(curHitPage, lastLongPressX,
							lastLongPressY, 4,
							getApplicationContext().getResources().getString(
									R.string.text_line));
					break;
				case R.id.btn_add_rectangle:
					addSelectableNote(curHitPage, lastLongPressX,
							lastLongPressY, 9,
							getApplicationContext().getResources().getString(
									R.string.text_rectangle));
					break;
				case R.id.btn_add_ellipse:
					addSelectableNote(curHitPage, lastLongPressX,
							lastLongPressY, 10,
							getApplicationContext().getResources().getString(
									R.string.text_ellipse));
					break;
				default:
					break;
				}
			}
		};

		/**
		 * Set by moveOrResizeObject and consumed on touch-up, where the note's geometry is sorted
		 * once per drag.
		 */
		private boolean selectedObjectIsModified = false;
		/**
		 * Set when a touch-down changed selection state, so the single tap that follows is
		 * swallowed instead of toggling the toolbar or turning the page.
		 */
		private boolean cancelClick = false;
		GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent arg0) {
				doubleTap();
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true; // return false will cause onDoubleTap not called
			}

			// Fires only after the detector rules out a double tap.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!cancelClick)
					onClick(e.getX(), e.getY());
				else
					cancelClick = false;
				return true;
			}
		};

		/**
		 * Converts the pixel point to page units before asking the page's notes for a hit; null
		 * when the page has none.
		 */
		private NoteObject noteHitTest(int page, int x, int y) {
			PageNoteObjects objects = getPageObjects(page, false);
			if (objects != null)
				return objects.hitTest(NoteObject.DPtoPoint(new Point(x, y),
						getScaleF(page)));
			else
				return null;
		}

		/**
		 * Anchors the note toolbar to the note's bounds in screen coordinates: page units to
		 * pixels, minus the scroll offset, plus the page's content origin and the window top.
		 */
		private boolean pressInNoteObject(int page, int x, int y, PageBox box) {
			NoteObject obj = noteHitTest(page, x, y);
			if (obj != null) {
				closeNoteToolbar();
				curHitObject = obj;
				Rect anchorRect = NoteObject.PointtoDP(obj.bounds(),
						getScaleF(page));
				anchorRect
						.offset(-getScrollX1() + box.contentLeft(),
								-getScrollY1() + box.contentTop()
										+ getWindowTop());
				View contentView = LayoutInflater.from(
						PageRender.this.getApplicationContext()).inflate(
						R.layout.note_toolbar1, null);
				setupNoteToolbar1(contentView);
				note_popup = new PopupJar(
						PageRender.this.getApplicationContext());
				View popupView = LayoutInflater
						.from(PageRender.this.getApplicationContext()).inflate(
								R.layout.popup_view, null);
				LinearLayout layout2 = (LinearLayout) popupView
						.findViewById(R.id.popup_in_view);
				layout2.setBackgroundColor(Color.argb(255, 128, 128, 128));
				layout2.addView(contentView);
				note_popup.setRootView(popupView);
				note_popup.setOnDismissListener(note_popup_dismissListener);
				note_popup.show(render.findViewById(R.id.render_parent),
						anchorRect);
				return true;
			}
			return false;
		}

		/**
		 * Records in inSelectedAnchor which end of the selection was hit.
		 */
		private boolean hitInSelectedTextAnchor(int page, int x, int y,
				PageBox box) {
			boolean ret = false;
			if (selectedTextObject != null && selectedTextObject.page == page) {
				int ret_anchor = selectedTextObject.anchorHitTest(x, y,
						getScaleF(page));
				if (ret_anchor != -1) {
					ret = true;
					inSelectedAnchor = ret_anchor;
				}
			}
			return ret;
		}

		/**
		 * Anchors the selection toolbar to the selection bounds, widened by 20 px above and below.
		 * The popup is neither focusable nor outside-touchable, so touches reach the page and the
		 * selection survives.
		 */
		private void showTextNoteToolbar(PageBox box) {
			mCurPos = box;
			Rect anchorRect = NoteObject.PointtoDP(
					selectedTextObject.bounds(), box.scaleF);
			anchorRect.top -= 20;
			anchorRect.bottom += 20;
			anchorRect.offset(-getScrollX1() + box.contentLeft(),
					-getScrollY1() + box.contentTop() + getWindowTop());
			View contentView = LayoutInflater.from(
					PageRender.this.getApplicationContext()).inflate(
					R.layout.note_toolbar, null);
			setupNoteToolbar(contentView);
			note_popup = new PopupJar(PageRender.this.getApplicationContext());
			View popupView = LayoutInflater
					.from(PageRender.this.getApplicationContext()).inflate(
							R.layout.popup_view, null);
			LinearLayout layout2 = (LinearLayout) popupView
					.findViewById(R.id.popup_in_view);
			layout2.setBackgroundColor(Color.argb(255, 128, 128, 128));
			layout2.addView(contentView);
			note_popup.setRootView(popupView);
			note_popup.mWindow
					.setFocusable(false); // make sure it is not focusable so
											// text selection is not cleared
			note_popup.mWindow.setOutsideTouchable(false);
			note_popup.show(render.findViewById(R.id.render_parent), anchorRect);
		}

		private int lastLongPressX, lastLongPressY;

		/**
		 * Uses a zero-size anchor at the press point, widened by 20 px vertically.
		 */
		private void showAddCommNoteToolbar(int page, int x, int y, PageBox box) {
			Rect anchorRect = new Rect(x, y, x, y); // anchor rectangle
			anchorRect.top -= 20;
			anchorRect.bottom += 20;
			anchorRect.offset(-getScrollX1() + box.contentLeft(),
					-getScrollY1() + box.contentTop() + getWindowTop());
			View contentView = LayoutInflater.from(
					PageRender.this.getApplicationContext()).inflate(
					R.layout.note_toolbar2, null);
			setupNoteToolbar2(contentView);
			note_popup = new PopupJar(PageRender.this.getApplicationContext());
			View popupView = LayoutInflater
					.from(PageRender.this.getApplicationContext()).inflate(
							R.layout.popup_view, null);
			LinearLayout layout2 = (LinearLayout) popupView
					.findViewById(R.id.popup_in_view);
			layout2.setBackgroundColor(Color.argb(255, 128, 128, 128));
			layout2.addView(contentView);
			note_popup.setRootView(popupView);
			note_popup.show(render.findViewById(R.id.render_parent), anchorRect);
		}

		/**
		 * Selects the whole text line under the press and records the word position, which
		 * segmentation later uses.
		 */
		private boolean pressInTextLine(int page, int x, int y, PageBox box) {
			TextLineObject line = pageTextLineHitTest(page, x, y);
			if (line != null) {
				SelectedTextObject obj = new SelectedTextObject();
				obj.page = page;
				obj.rects.add(line.getLineRect());
				Log.d(TAG, line.text);
				obj.desc = line.text;
				obj.setSelectWordPos(line.getWordPos(
						(int) PageLayout.mulDiv(x, 7200f, getScaleF(page)),
						(int) PageLayout.mulDiv(y, 7200f, getScaleF(page))));
				clearTextSelect();
				selectedTextObject = obj;
				refreshNote(selectedTextObject);
				closeNoteToolbar();
				showTextNoteToolbar(box);
				return true;
			}
			return false;
		}

		/**
		 * A note under the press wins, then a text line, and otherwise the add-note menu opens.
		 * The press point is kept for the menu's actions.
		 */
		private void pageLongPress(int page, int x, int y, PageBox box) {
			lastLongPressX = x;
			lastLongPressY = y;
			if (!pressInNoteObject(page, x, y, box)
					&& !pressInTextLine(page, x, y, box))
				showAddCommNoteToolbar(page, x, y, box);
		}

		public NoteObject getSelectTextObject(int page) {
			if (selectedTextObject != null && selectedTextObject.page == page) {
				return selectedTextObject;
			}
			else return null;
		}

		/**
		 * In continuous mode a tap in the left or right edge strip scrolls by a screen minus the
		 * strip. Example: height 1280, strip 80 and scroll 5000 go to 3800 on the left and 6200 on
		 * the right, clamped to 0 and the maximum. In single mode the strips turn pages. Any other
		 * tap toggles the toolbars.
		 */
		public void onClick(float x, float y) {
			clearTextSelect();
			int yoff = getScrollY1();
			int xoff = getScrollX1();
			int x1 = (int) (x - xoff);
			int y1 = (int) (y - yoff);

			Log.d(TAG, "onClick x1=" + x1 + " y1=" + y1);
			if (layoutMode == PLM_CONTINUOUS) {
				int y2 = yoff;
				if (x1 < MyFavorites.mTapBoxWidth) {
					y2 = yoff - (windowHeight - MyFavorites.mTapBoxWidth);
					if (y2 < 0)
						y2 = 0;
				} else if (x1 > windowWidth - MyFavorites.mTapBoxWidth) {
					y2 = yoff + (windowHeight - MyFavorites.mTapBoxWidth);
					if (y2 > getScrollMaxY())
						y2 = getScrollMaxY();
				}
				if (y2 != yoff) {
					PageRender.this.scrollTo1(xoff, y2);
					return;
				}
			} else {
				if (x1 < MyFavorites.mTapBoxWidth) {
					prevPage();
					return;
				} else if (x1 > windowWidth - MyFavorites.mTapBoxWidth) {
					nextPage();
					return;
				}
			}
			PageRender.this.showToolbar();
		}

		/**
		 * Selects text between the fixed end (selectTextX2/Y2, in page units) and the current
		 * point, and replaces the selection only when text is found.
		 */
		private void selectText(int page, int x, int y, PageBox box) {
			int x1 = NoteObject.DPtoPoint(x, getScaleF(page));
			int y1 = NoteObject.DPtoPoint(y, getScaleF(page));
			Log.d(TAG, "x1=" + x1 + ",y1=" + y1 + ",x2=" + selectTextX2
					+ ",y2=" + selectTextY2);
			clearTextSelect();
			_readerexLock.lock();
			SelectTextObject textObj = ReaderExLib.SelectTextEx(FileHandle,
					page, x1, y1, selectTextX2, selectTextY2, 5);
			_readerexLock.unlock();
			if (textObj != null && textObj.Found > 0) {
				Log.d(TAG, textObj.FoundText);
				SelectedTextObject obj = new SelectedTextObject();
				obj.page = page;
				obj.rects = textObj.Rects;
				obj.desc = textObj.FoundText;
				clearTextSelect();
				selectedTextObject = obj;
				refreshNote(selectedTextObject);
			}
		}

		private boolean isTextSelected() {
			return selectedTextObject != null;
		}

		private void setupNoteToolbar(View v) {
			ImageButton button = (ImageButton) v
					.findViewById(R.id.btn_highlight);
			button.setOnClickListener(note_toolbar_clicklistener);
			ImageButton button1 = (ImageButton) v
					.findViewById(R.id.btn_underline);
			button1.setOnClickListener(note_toolbar_clicklistener);
			ImageButton button2 = (ImageButton) v
					.findViewById(R.id.btn_strikethrough);
			button2.setOnClickListener(note_toolbar_clicklistener);
			ImageButton button3 = (ImageButton) v
					.findViewById(R.id.btn_copy);
			button3.setOnClickListener(note_toolbar_clicklistener);
			ImageButton button4 = (ImageButton) v
					.findViewById(R.id.btn_segment);
			button4.setOnClickListener(note_toolbar_clicklistener);
		}

		private void setupNoteToolbar1(View v) {
			Button button = (Button) v.findViewById(R.id.btn_delete);
			button.setOnClickListener(note_toolbar1_clicklistener);
			Button button1 = (Button) v.findViewById(R.id.btn_edit);
			button1.setOnClickListener(note_toolbar1_clicklistener);
			Button button2 = (Button) v.findViewById(R.id.btn_color);
			button2.setOnClickListener(note_toolbar1_clicklistener);
			Button button3 = (Button) v.findViewById(R.id.btn_copytext);
			button3.setOnClickListener(note_toolbar1_clicklistener);
		}

		private void setupNoteToolbar2(View v) {
			Button button = (Button) v.findViewById(R.id.btn_select_text);
			button.setOnClickListener(note_toolbar2_clicklistener);
			Button button1 = (Button) v.findViewById(R.id.btn_add_annotation);
			button1.setOnClickListener(note_toolbar2_clicklistener);
			Button button2 = (Button) v.findViewById(R.id.btn_add_line);
			button2.setOnClickListener(note_toolbar2_clicklistener);
			Button button3 = (Button) v.findViewById(R.id.btn_add_rectangle);
			button3.setOnClickListener(note_toolbar2_clicklistener);
			Button button4 = (Button) v.findViewById(R.id.btn_add_ellipse);
			button4.setOnClickListener(note_toolbar2_clicklistener);
		}

		/**
		 * Nulls the field so a second close does nothing.
		 */
		private void closeNoteToolbar() {
			if (note_popup != null) {
				note_popup.dismiss();
				note_popup = null;
			}
		}

		/**
		 * Opens the editor popup at the note's screen position, prefilled with its text and
		 * colour. The colour picker updates only warna and the popup background, and Done writes
		 * text and colour back.
		 */
		private void editNote() {
			PageBox box = pageRects.get(curHitObject.page - 1);
			Rect anchorRect = NoteObject.PointtoDP(
					curHitObject.bounds(), getScaleF(curHitObject.page));
			anchorRect.offset(-getScrollX1() + box.contentLeft(),
					-getScrollY1() + box.contentTop() + getWindowTop());
			note_edit = LayoutInflater.from(getContext()).inflate(
					R.layout.note_edit, null);
			EditText textView = (EditText) note_edit
					.findViewById(R.id.editText1);
			textView.setText(curHitObject.desc);
			Button btn_done = (Button) note_edit.findViewById(R.id.btn_done);
			btn_done.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					EditText textView = (EditText) note_edit
							.findViewById(R.id.editText1);
					curHitObject.desc = textView.getText().toString();
					curHitObject.color = warna;
					// Text and colour are stored before dismiss; dismiss runs the listener that
					// nulls note_popup, and modifyNote then repaints and marks the note changed.
					note_popup.dismiss();
					modifyNote(curHitObject);
				}
			});
			// Example: 0xFFFFFF00 masked to 0x00FFFF00, inverted to 0xFF0000FF, and with the alpha
			// forced stays 0xFF0000FF.
			warna = curHitObject.color;
			// text in the inverse of the note colour
			textView.setTextColor(0xFF000000 | ~(warna & 0x00FFFFFF));
			Button btn_set_color = (Button) note_edit
					.findViewById(R.id.btn_set_color);
			btn_set_color.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AmbilWarnaDialog dialog = new AmbilWarnaDialog(render,
							warna, new AmbilWarnaDialog.OnAmbilWarnaListener() {
								public void onCancel(AmbilWarnaDialog dialog) {
								}

								public void onOk(AmbilWarnaDialog dialog,
										int color) {
									warna = color;
									popup_layout2.setBackgroundColor(warna);
									EditText textView = (EditText) note_edit
											.findViewById(R.id.editText1);
									textView.setTextColor(0xFF000000 | ~(warna & 0x00FFFFFF));
								}
							});
					dialog.show();
				}
			});
			note_popup = new PopupJar(getContext());
			View popupView = LayoutInflater.from(getContext()).inflate(
					R.layout.popup_view, null);
			popup_layout2 = (LinearLayout) popupView
					.findViewById(R.id.popup_in_view);
			popup_layout2.setBackgroundColor(warna);
			popup_layout2.addView(note_edit, getResources()
					.getDimensionPixelSize(R.dimen.note_window_width),
					getResources().getDimensionPixelSize(
							R.dimen.note_window_height));
			note_popup.setRootView(popupView);
			note_popup.setOnDismissListener(note_popup_dismissListener);
			note_popup.mWindow
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			note_popup.show(render.findViewById(R.id.render_parent),
					anchorRect);
		}

		private int selectTextX2, selectTextY2;

		/**
		 * Converts the pixel delta to page units and applies it to the held handle. Old and new
		 * bounds are sorted and joined, so both the vacated and the newly covered areas are
		 * repainted.
		 */
		private void moveOrResizeObject(int dx, int dy) {
			if (dx != 0 || dy != 0) {
				Rect oldBounds = curSelectedObject.bounds();
				oldBounds.sort();
				curSelectedObject.moveOrResize(resizeBoxHit, NoteObject
						.DPtoPoint(dx, getScaleF(curSelectedObject.page)),
						NoteObject.DPtoPoint(dy,
								getScaleF(curSelectedObject.page)));
				Rect newBounds = curSelectedObject.bounds();
				newBounds.sort();
				newBounds.union(oldBounds);
				refreshRect(curSelectedObject.page, NoteObject.PointtoDP(
						newBounds, getScaleF(curSelectedObject.page)));
				setNoteModify(curSelectedObject);
				selectedObjectIsModified = true;
			}
		}

		/**
		 * Turns to the next page when a swipe is allowed and this is not the last page.
		 */
		public void swipeLeft() {
			if (canSwipe(0) && mCurPage != mPageCount) {
				TurnToPage(mCurPage + 1, -1, -1);
			}
		}

		public void swipeRight() {
			if (canSwipe(1) && mCurPage > 1) {
				TurnToPage(mCurPage - 1, -1, -1);
			}
		}

		/**
		 * Allowed only in single mode, and not while selecting text or holding a resize handle.
		 * Swiping right needs the view scrolled to its left edge, and swiping left needs the right
		 * edge visible. Example: window 800, content 1200, scroll 300 gives 1100 < 1200, so no.
		 */
		public boolean canSwipe(int t) { // 0 right to left 1 left to right
			if (layoutMode == PLM_SINGLE) {
				if (inTextSelectProcess)
					return false;
				if (curSelectedObject != null && resizeBoxHit != -1)
					return false;
				int xoff = getScrollX1();
				if (xoff != 0 && t == 1)
					return false;
				if (t == 0 && windowWidth + xoff < oldWidthSize)
					return false;
				return true;
			} else
				return false;
		}

		/**
		 * Converts the event to content coordinates, then to page-relative ones. Down handles
		 * anchors, armed selection, resize handles and note selection, in that order. Move extends
		 * the selection or drags the note. Up shows the selection toolbar or finishes a drag. It
		 * returns true when it used the event.
		 */
		public boolean touchEvent(final MotionEvent event) {
			int xoff = getScrollX1();
			int yoff = getScrollY1();
			int x = (int) (event.getX() + xoff);
			int y = (int) (event.getY() + yoff);
			
			Log.d(TAG, "touchEvent " + (event.getAction() & MotionEvent.ACTION_MASK) + ", x="
						+ event.getX() + ",y=" + event.getY());
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				Log.d(TAG, "ACTION_DOWN ");
				mLastTouchX = event.getX();
				mLastTouchY = event.getY();
				curHitPage = pageHitTest(x, y);
				if (curHitPage == 0) {
					return false;
				}
				PageBox box = pageRects.get(curHitPage - 1);
				x -= box.contentLeft();
				y -= box.contentTop();
				if (!inTextSelectProcess) {
					if (isTextSelected()) {
						closeNoteToolbar();
						if (curHitPage != 0) {
							Log.d(TAG, "ACTION_DOWN page=" + curHitPage);
							if (hitInSelectedTextAnchor(curHitPage, x, y, box)) {
								inTextSelectProcess = true;
								// Holding anchor 0 fixes the opposite end at the bottom-right, and
								// anchor 1 fixes it at the top-left, so selectText sweeps from the
								// fixed end to the finger.
								if (inSelectedAnchor == 0) {
									Point point = selectedTextObject
											.getBottomRightPoint();
									selectTextX2 = point.x;
									selectTextY2 = point.y;
								} else if (inSelectedAnchor == 1) {
									Point point = selectedTextObject
											.getTopLeftPoint();
									selectTextX2 = point.x;
									selectTextY2 = point.y;
								}
								return true;
							}
							clearTextSelect();
							cancelClick = true;
						}
						break;
					}
					// The first touch-down after Select text becomes the fixed end.
					if (beginTextSelect) {
						inTextSelectProcess = true;
						beginTextSelect = false;
						selectTextX2 = NoteObject.DPtoPoint(x,
								getScaleF(curHitPage));
						selectTextY2 = NoteObject.DPtoPoint(y,
								getScaleF(curHitPage));
						return true;
					}
					if (curSelectedObject != null) {
						resizeBoxHit = curSelectedObject.resizeBoxHitTest(x, y,
								getScaleF(curSelectedObject.page));
						if (resizeBoxHit == -1) {
							cancelSelectedNote();
						}

						cancelClick = true;
						break;
					}
					
					NoteObject obj = noteHitTest(curHitPage, x, y);
					if (obj != null && !obj.isSelected()) {
						selectNote(obj);
						cancelClick = true; // cancel click after selection made
					}
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				Log.d(TAG, "ACTION_UP " + inTextSelectProcess);
				if (inTextSelectProcess) {
					if (selectedTextObject != null) {
						showTextNoteToolbar(pageRects.get(curHitPage - 1));
					}
					inSelectedAnchor = -1;
					inTextSelectProcess = false;
					return true;
				}
				if (curSelectedObject != null && selectedObjectIsModified) {
					selectedObjectIsModified = false;
					curSelectedObject.sort();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				Log.d(TAG, "ACTION_MOVE inTextSelectProcess="
						+ inTextSelectProcess);
				
				if (inTextSelectProcess) {
					// Uses the page found on touch-down, so dragging past that page's edge keeps
					// selecting within it.
					PageBox pbox = pageRects.get(curHitPage - 1);
					x -= pbox.contentLeft();
					y -= pbox.contentTop();
					selectText(curHitPage, x, y, pbox);
					return true;
				} else if (curSelectedObject != null && resizeBoxHit != -1) {
					// Drag deltas use raw event positions, which scrolling does not shift.
					float x0 = event.getX();
					float y0 = event.getY();
					moveOrResizeObject((int) (x0 - mLastTouchX),
							(int) (y0 - mLastTouchY));
					mLastTouchX = x0;
					mLastTouchY = y0;
					return true;
				}
				break;
			}
			default:
				break;
			}
			return false;
		}

		/**
		 * FITWIDTH2 and NUMBER both return to FITWIDTH; any other mode goes to FITWIDTH2.
		 */
		public void doubleTap() {
			Log.d(TAG, "onDoubleTap");
			if (ScaleMode == SCALE_MODE.FITWIDTH2) {
				ScaleMode = SCALE_MODE.FITWIDTH;
			} else if (ScaleMode == SCALE_MODE.NUMBER) {
				ScaleMode = SCALE_MODE.FITWIDTH;
			} else
				ScaleMode = SCALE_MODE.FITWIDTH2;
			recalcLayout();
		}

		/**
		 * Every event goes to the gesture detector. Returning true keeps the rest of the gesture
		 * coming to this view.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gestureScanner.onTouchEvent(event);
			return true;
		}

		/**
		 * x and y are page units, or -1 for none, converted to pixels at the target page's scale.
		 * In single mode the old view leaves the list before the turn, so the layout builds a new
		 * view at index 0. The old page then slides out and the new one in over one second, in the
		 * direction of the page change, over at least the measured width.
		 */
		public void TurnToPage(int page, int x, int y) {
			if (x != -1) {
				x = (int) PageLayout.mulDiv(x, getScaleF(page), 7200f);
				y = (int) PageLayout.mulDiv(y, getScaleF(page), 7200f);
			}
			
			if(layoutMode == PLM_SINGLE)
			{
				if (cajViews.size() > 0) {
					if (oldView != null) {
						removeView(oldView);
						oldView = null;
					}
					oldView = cajViews.get(0);
					int page1 = oldView.getTopPage();
					
					cajViews.remove(0);
					curViews = 0;
					pageLayout.turnToPage(render, page, x, y);
					TiledView newView = cajViews.get(0);
					int page2 = newView.getTopPage();
					int w1 = 0;
					int w2 = 0;
	
					// slide the old page out and the new one in
					if (page2 > page1) {
						w1 = oldView.getTopPageObject().width;
						w2 = newView.getTopPageObject().width;
						if (w1 < getMeasuredWidth())
							w1 = getMeasuredWidth();
						if (w2 < getMeasuredWidth())
							w2 = getMeasuredWidth();
						MyTranslateAnimation a1 = new MyTranslateAnimation(0,
								-w1, 0, 0, null);
						a1.setDuration(1000);
						a1.setInterpolator(new LinearInterpolator());
						MyTranslateAnimation a2 = new MyTranslateAnimation(w2, 0,
								0, 0, oldView);
						a2.setDuration(1000);
						a2.setInterpolator(new LinearInterpolator());
	
						oldView.startAnimation(a1);
						a2.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation arg0) {
								removeView(oldView);
								oldView = null;
							}
							@Override
							public void onAnimationRepeat(Animation arg0) {
							}
							@Override
							public void onAnimationStart(Animation arg0) {
							}
						});
						newView.startAnimation(a2);
					} else {
						w1 = oldView.getTopPageObject().width;
						w2 = newView.getTopPageObject().width;
						if (w1 < getMeasuredWidth())
							w1 = getMeasuredWidth();
						if (w2 < getMeasuredWidth())
							w2 = getMeasuredWidth();
						Animation a1 = new TranslateAnimation(0, w1, 0, 0);
						a1.setDuration(1000);
						a1.setInterpolator(new LinearInterpolator());
						Animation a2 = new TranslateAnimation(-w2, 0, 0, 0);
						a2.setDuration(1000);
						a2.setInterpolator(new LinearInterpolator());
	
						oldView.startAnimation(a1);
						a2.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation arg0) {
								removeView(oldView);
								oldView = null;
							}
							@Override
							public void onAnimationRepeat(Animation arg0) {
							}
							@Override
							public void onAnimationStart(Animation arg0) {
							}
						});
	
						newView.startAnimation(a2);
					}
				} else {
					pageLayout.turnToPage(render, page, x, y);
				}
				
			} else {
				pageLayout.turnToPage(render, page, x, y);
			}
			showPageNum();
			// Posted through the handler so the progress thumb moves on the UI thread.
			refreshPreViewMsg();
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.e(TAG, "onFling");
			return true;
		}

		/**
		 * Hit tests the press and converts it to page-relative coordinates before choosing the
		 * long-press action.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			int x = (int) e.getX();
			int y = (int) e.getY();
			int page = pageHitTest(x, y);

			if (page != 0) {
				PageBox box = pageRects.get(page - 1);
				x -= box.contentLeft();
				y -= box.contentTop();
				pageLongPress(page, x, y, box);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Log.e(TAG, "onScroll");
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.d(TAG, "onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "onSingleTapUp");
			return false;
		}

		/**
		 * Multiplies the current scale and clamps it to 0.2..1.2: 1.0 times 1.5 gives 1.2. The
		 * result becomes the numeric scale mode.
		 */
		public void onScale(float scale) {
			float mS = mScale * scale;
			Log.d(TAG, "onScale " + mS);
			mS = Math.max(0.2f, Math.min(mS, 1.2f));
			setScale(mS);
			ScaleMode = SCALE_MODE.NUMBER;
			recalcLayout();
		}
	}

	/**
	 * Top of the content area, used to place popups. Before API 11 it is the top of render_parent
	 * instead.
	 */
	public int getWindowTop() {
		int top;
		if (Build.VERSION.SDK_INT < 11)
			top = findViewById(R.id.render_parent).getTop();
		else
			top = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		Log.d(TAG, "Window top=" + top);
		return top;
	}

	private Bitmap mOCR;
	private boolean mIsSelectImage = false;

	/**
	 * Acquiring and releasing are paired under the same setting in onResume and onPause.
	 */
	@Override
	protected void onPause() {
		if (UserData.mBlockIntoStandby) {
			mWakeLock.release();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (UserData.mBlockIntoStandby) {
			mWakeLock.acquire();
		}
		super.onResume();
	}

	/**
	 * Each page command checks its bound first, so a turn past either end does nothing.
	 */
	void firstPage() {
		if (mCurPage > 1) {
			myview.TurnToPage(1, -1, -1);
		}
	}

	void prevPage() {
		if (mCurPage - 1 >= 1) {
			myview.TurnToPage(mCurPage - 1, -1, -1);
		}
	}

	void nextPage() {
		if (mCurPage + 1 <= mPageCount) {
			myview.TurnToPage(mCurPage + 1, -1, -1);
		}
	}

	void lastPage() {
		if (mCurPage < mPageCount) {
			myview.TurnToPage(mPageCount, -1, -1);
		}
	}

	/**
	 * Example: scale 1.2 at 320 dpi gives mScaleF 384.
	 */
	public void setScale(float scale) {
		mScale = scale;
		mScaleF = mScale * deviceDPI;
	}

	public float getScaleF() {
		return mScaleF;
	}

	/**
	 * Per-page value set by the layout; 0 for a page number out of range.
	 */
	public float getScaleF(int page) {
		if (page >= 1 && page <= mPageCount)
			return pageRects.get(page - 1).scaleF;
		return 0;
	}

	public float getPageScale(int page) {
		if (page >= 1 && page <= mPageCount)
			return pageRects.get(page - 1).scale;
		return 0;
	}

	/**
	 * Steps of 0.2 while the scale is at most 6.0, so it can reach about 6.2. Zooming out stops
	 * once the scale falls below 0.25: 0.4 goes to about 0.2, then no further.
	 */
	void zoomIn() {
		ScaleMode = SCALE_MODE.NUMBER;
		if (mScale <= 6.0f) {
			setScale(mScale + 0.2f);
			myview.recalcLayout();
		}
	}

	void zoomOut() {
		ScaleMode = SCALE_MODE.NUMBER;
		if (mScale >= 0.25f) {
			setScale(mScale - 0.2f);
			myview.recalcLayout();
		}
	}

	/**
	 * page_num exists only while the toolbar is shown, so this does nothing otherwise.
	 */
	public void showPageNum() {
		if (page_num != null) {
			page_num.setText(mCurPage + "/" + mPageCount);
		}
	}

	public void showPageNum(int n) {
		if (page_num != null) {
			page_num.setText(n + "/" + mPageCount);
		}
	}

	public void showDocTitle() {
		if (doc_title != null) {
			doc_title.setText(mFileName);
		}
	}

	/**
	 * Vertical offset from the vertical scroll view and horizontal offset from the horizontal one.
	 */
	int getScrollY1() {
		return myview1.getScrollY();
	}

	/**
	 * Never negative, because onMeasure never measures below the window size.
	 */
	int getScrollMaxY() {
		return myview.getMeasuredHeight() - windowHeight;
	}

	int getScrollMaxX() {
		return myview.getMeasuredWidth() - windowWidth;
	}

	int getScrollX1() {
		return myview2.getScrollX();
	}

	/**
	 * Each scroll view moves only along its own axis, so calling both moves to x, y. scrollTo1
	 * animates and scrollTo jumps.
	 */
	void scrollTo1(int x, int y) {
		myview1.smoothScrollTo(x, y);
		myview2.smoothScrollTo(x, y);
	}

	void scrollTo(int x, int y) {
		myview1.scrollTo(x, y);
		myview2.scrollTo(x, y);
	}

	/**
	 * Saves the current mode so startAutoBrightness can restore it, then switches to manual.
	 * onKeyDown calls it only while nothing is saved.
	 */
	public void stopAutoBrightness(Activity activity) {
		try {
			mOldBrightness_Mode = Settings.System.getInt(activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public void startAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, mOldBrightness_Mode);
	}

	/**
	 * Brightness is kept in eighths: level n sets screenBrightness to n × 0.125, so level 8 is
	 * full. A window that still follows the system (-1) starts from the system's 0..255 level.
	 */
	public static int GetScreenBrightness(Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Example: a system level of 128 gives 128 * 8 / 255 = 4.
		if (lp.screenBrightness < 0)
			return Settings.System.getInt(activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 255) * 8 / 255;
		return (int) (lp.screenBrightness * 8);
	}

	/**
	 * Example: level 4 gives a window brightness of 0.5.
	 */
	public static void SetBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness * 0.125F;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Clamped to 8 here and to 1 in decBrightness, so the window brightness stays between 0.125
	 * and 1.
	 */
	public void incBrightness() {
		int n = GetScreenBrightness(this);
		n++;
		if (n > 8)
			n = 8;
		Log.d(TAG, "incBrightness " + n);
		SetBrightness(this, n);
	}

	public void decBrightness() {
		int n = GetScreenBrightness(this);
		n--;
		if (n < 1)
			n = 1;
		Log.d(TAG, "decBrightness " + n);
		SetBrightness(this, n);
	}

	/**
	 * Generic post to the live activity's handler; dropped when there is none.
	 */
	public static void SendMessage(int what, int arg1, int arg2, Object obj) {
		if (msHandler != null) {
			android.os.Message msg = msHandler.obtainMessage(what, arg1, arg2, obj);
			msHandler.sendMessage(msg);
		}
	}

	/**
	 * The menu key is swallowed. The volume keys change window brightness instead of volume, first
	 * switching the system to manual brightness.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (mOldBrightness_Mode == -1)
				stopAutoBrightness(this);
			decBrightness();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (mOldBrightness_Mode == -1)
				stopAutoBrightness(this);
			incBrightness();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True while an image-selection tool is active and the toolbars are shown.
	 */
	public boolean IsSelectShareContent() // 有选区图片以及显示工具栏/覆盖笔记本
	{
		return (toolbar_is_visible && mIsSelectImage);
	}

	/**
	 * Nulls the field so createSharePopupWindow builds a new overlay next time.
	 */
	public void closeShareWindow() {
		if (sharePopupWindow != null) {
			sharePopupWindow.update();
			sharePopupWindow.dismiss();
			sharePopupWindow = null;
		}
	}

	/**
	 * Builds the drawing overlay between the toolbars, so both must be shown. Height is window
	 * minus status bar minus both toolbars: 1280 - 50 - 96 - 96 = 1038. backid is a handler1 code;
	 * the callers pass SHARE_VIEW_DIALOG, OCR_VIEW_DIALOG and PICTURE_SEARCH, whose cases take the
	 * selection Vector.
	 */
	private void createSharePopupWindow(int backid) {
		if (sharePopupWindow == null) {
			View shareview = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.shareview, null);
			int height = windowHeight - statusBarHeight - topToolbarPopupWindow.getHeight() -
					bottomToolbarPopupWindow.getHeight();
			sharePopupWindow = new PopupWindow(shareview, windowWidth, height);
			sharePopupWindow.setAnimationStyle(R.drawable.fade_out);
			sharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			sharePopupWindow.showAtLocation(
					(View) findViewById(R.id.render_parent), Gravity.TOP,
					0, topToolbarPopupWindow.getHeight() + statusBarHeight);
			LinearLayout shartLayout = (LinearLayout) shareview
					.findViewById(R.id.sharedrawview);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mSharedraw = new DrawView(this, windowWidth, height, backid);
			shartLayout.addView(mSharedraw, p);
		}

	}

	/**
	 * Toggles the toolbars. Showing them builds the top and bottom popups, wires every button and
	 * places the progress thumb; hiding them dismisses both and nulls page_num and doc_title.
	 */
	public void showToolbar() {
		if (!toolbar_is_visible) {
			View contentView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.top_toolbar, null);
			int popupHeight = getApplicationContext().getResources()
					.getDimensionPixelSize(R.dimen.class_popuptoolbar_height);
			topToolbarPopupWindow = new PopupWindow(contentView, windowWidth,
					popupHeight);
			topToolbarPopupWindow.setAnimationStyle(R.drawable.fade_out);
			topToolbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			topToolbarPopupWindow.showAtLocation(
					(View) findViewById(R.id.render_parent), Gravity.TOP, 0,
					getWindowTop());
			View contentView1 = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.bottom_toolbar, null);
			popupHeight = getApplicationContext().getResources()
					.getDimensionPixelSize(R.dimen.class_popuptoolbar_bottom_height);
			bottomToolbarPopupWindow = new PopupWindow(contentView1,
					windowWidth, popupHeight);
			bottomToolbarPopupWindow.setAnimationStyle(R.drawable.fade_out);
			bottomToolbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			bottomToolbarPopupWindow.showAtLocation(
					(View) findViewById(R.id.render_parent), Gravity.BOTTOM, 0, 0);
			toolbar_is_visible = true;

			ImageButton button1 = (ImageButton) contentView
					.findViewById(R.id.btn_back);
			button1.setOnClickListener(btn_back_ocl);
			mButton_share = (ImageButton) contentView
					.findViewById(R.id.btn_share);
			mButton_share.setOnClickListener(mShareListener);
			mButton_OCR = (ImageButton) contentView
					.findViewById(R.id.btn_cloud_ocr);
			mButton_OCR.setOnClickListener(mOCRListener);
			mButton_IS = (ImageButton) contentView
					.findViewById(R.id.btn_picture_search);
			mButton_IS.setOnClickListener(mISListener);
			ImageButton button11 = (ImageButton) contentView
					.findViewById(R.id.btn_page_mode1);
			button11.setOnClickListener(btn_page_mode1_ocl);
			if (layoutMode == PLM_SINGLE)
				button11.setImageResource(R.drawable.reads_button_display1);
			else
				button11.setImageResource(R.drawable.reads_button_display2);
			ImageButton button12 = (ImageButton) contentView
					.findViewById(R.id.btn_bookmark);
			button12.setOnClickListener(btn_bookmark_ocl);
			doc_title = (TextView) contentView.findViewById(R.id.doc_title);

			ImageButton button13 = (ImageButton) contentView1
					.findViewById(R.id.btn_catalog);
			button13.setOnClickListener(btn_catalog_ocl);
			button11 = (ImageButton) contentView1
					.findViewById(R.id.btn_comment);
			// The comment button appears only for library items that pass the article check.
			if (mDataItem != null && CnkiArticle.IsICNKIArticle(mDataItem)) {
				button11.setOnClickListener(btn_comment);
				button11.setVisibility(View.VISIBLE);
			} else {
				button11.setVisibility(View.GONE);
			}
			ImageButton button14 = (ImageButton) contentView1
					.findViewById(R.id.btn_first_page);
			button14.setOnClickListener(btn_first_page_ocl);
			ImageButton button15 = (ImageButton) contentView1
					.findViewById(R.id.btn_prev_page);
			button15.setOnClickListener(btn_prev_page_ocl);
			ImageButton button16 = (ImageButton) contentView1
					.findViewById(R.id.btn_next_page);
			button16.setOnClickListener(btn_next_page_ocl);
			ImageButton button17 = (ImageButton) contentView1
					.findViewById(R.id.btn_last_page);
			button17.setOnClickListener(btn_last_page_ocl);

			mProgressHorizontal = (ProgressBar) contentView1
					.findViewById(R.id.progressBar_read);
			mProgressHorizontal.setMax(mPageCount);
			mProgressHorizontal.setProgress(mCurPage);
			mProgressBtn = contentView1.findViewById(R.id.progress_btn);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressBtn
					.getLayoutParams();
			RelativeLayout.LayoutParams paramsProcess = (RelativeLayout.LayoutParams) mProgressHorizontal
					.getLayoutParams();
			mProcessLeftMagin = paramsProcess.leftMargin;
			mProcessWidth = MainActivity.GetScreenInfomation().getWidth()
					- paramsProcess.rightMargin - paramsProcess.leftMargin;
			// Thumb offset along the bar: width 600 at page 3 of 10 gives 180. Subtracting half
			// the thumb width centres it on that point.
			int n = (int) ((float) mProcessWidth * ((float) mCurPage / (float) mPageCount));
			params.leftMargin = paramsProcess.leftMargin - params.width / 2 + n;
			contentView1.findViewById(R.id.progressBar_read_layout)
					.setOnTouchListener(mPageTouch);
			// the bar and its thumb pass touches on to the surrounding layout
			View.OnTouchListener nullTouch = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			};
			mProgressHorizontal.setOnTouchListener(nullTouch);
			mProgressBtn.setOnTouchListener(nullTouch);

			page_num = (TextView) contentView1.findViewById(R.id.page_no);
			page_num.setClickable(true);
			page_num.setOnClickListener(page_num_ocl);
			showPageNum();
			showDocTitle();
		} else {
			topToolbarPopupWindow.setAnimationStyle(R.drawable.fade_in);
			topToolbarPopupWindow.update();
			bottomToolbarPopupWindow.setAnimationStyle(R.drawable.fade_in);
			bottomToolbarPopupWindow.update();
			topToolbarPopupWindow.dismiss();
			bottomToolbarPopupWindow.dismiss();
			toolbar_is_visible = false;
			page_num = null;
			doc_title = null;
		}
	}

	/**
	 * Hides without the fade-in style used by the toggle.
	 */
	public void closeToolbar() {
		if (toolbar_is_visible) {
			topToolbarPopupWindow.update();
			bottomToolbarPopupWindow.update();
			topToolbarPopupWindow.dismiss();
			bottomToolbarPopupWindow.dismiss();
			toolbar_is_visible = false;
			page_num = null;
			doc_title = null;
		}
	}

	private PopupJar page_num_popup;
	private int mOldBrightness_Mode = -1;
	private ImageButton mButton_IS;
	private ImageButton mButton_OCR;
	private ImageButton mButton_share;
	private PopupWindow sharePopupWindow = null;
	private int windowHeight;
	private int windowWidth;
	PopupWindow mPreviewWindow;

	private PopupWindow topToolbarPopupWindow;
	private PopupWindow bottomToolbarPopupWindow;

	View.OnClickListener btn_back_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			topToolbarPopupWindow.dismiss();
			bottomToolbarPopupWindow.dismiss();
			finish();
		}
	};
	/**
	 * Switches to continuous layout and discards all tile views so the next layout builds them
	 * fresh.
	 */
	View.OnClickListener btn_page_mode2_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			if (layoutMode != PLM_CONTINUOUS) {
				layoutMode = PLM_CONTINUOUS;
				pageLayout = new ContinuousPageLayout();

				myview.removeAllView();
				myview.recalcLayout();

			}
		}
	};
	/**
	 * Going to single mode stores the scroll as a fraction of the current page: top 8000, bottom
	 * 10000 and scroll 8500 give 0.25. Going to continuous mode stores the fraction of the whole
	 * layout and the current page, which onMeasure and onSizeChanged use to return there. Views
	 * are dropped before the relayout.
	 */
	View.OnClickListener btn_page_mode1_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			ImageButton button = (ImageButton) v;
			if (layoutMode != PLM_SINGLE) {
				int y = getScrollY1();
				YpagePosition = (float)(y - pageRects.get(mCurPage-1).top)/(float)(pageRects.get(mCurPage-1).bottom-pageRects.get(mCurPage-1).top);
				layoutMode = PLM_SINGLE;
				pageLayout = new SinglePageLayout();
				button.setImageResource(R.drawable.reads_button_display1);
			} else {
				int y = getScrollY1();
				mPostionPercent = (float) y
						/ pageLayout.szTotal.height;
				layoutMode = PLM_CONTINUOUS;
				pageLayout = new ContinuousPageLayout();
				button.setImageResource(R.drawable.reads_button_display2);
				myview.mCurPageConvertBak = mCurPage;
				myview.IsSingleToContinuous = true;
			}
			myview.removeAllView();
			myview.recalcLayout();
		}

	};
	/**
	 * Toggles the bookmark: a note at the page origin is deleted, otherwise a bookmark is added.
	 * Creates the page's note entry if missing.
	 */
	View.OnClickListener btn_bookmark_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			PageNoteObjects objects = getPageObjects(mCurPage, true);
			NoteObject obj = objects.getObject(0, 0);
			if (obj == null) {
				addBookmark();
			} else {
				deleteNote(obj);
			}
		}
	};
	ArticleComments mComments = null;
	private CommentsFragment mCommentsFragment = null;
	private CommentsFragment.FragmentListener mCommentsFragmentListener = null;

	/**
	 * The fragment is created once and handed to FragmentLoadActivity through its static field
	 * before the activity starts.
	 */
	private void gotoCommentView(ArticleComments comments) {
		if (mCommentsFragment == null) {
			mCommentsFragment = new CommentsFragment();
			mCommentsFragmentListener = new CommentsFragment.FragmentListener() {

				@Override
				public void onBackToLast() {
					mCommentsFragment.getActivity().finish();
				}
			};
			mCommentsFragment.setListener(mCommentsFragmentListener);
			mCommentsFragment.setAticleComments(comments);
		}
		FragmentLoadActivity.msFragment = mCommentsFragment;
		Intent intent = new Intent(PageRender.this,
				FragmentLoadActivity.class);
		startActivity(intent);
	}
/**
 * The "instance" value must contain a ':'. The part after it and the part before it are passed in
 * that order: "a:b" gives ("b", "a"). Returns null when the value is missing.
 */
public ArticleComments getComments(Map<String, Object> data){
	if (mComments == null){
		mComments = new ArticleComments();
		mComments.initial(ServerAddr.URL_USER_TOKEN_CLOUD, MainActivity.GetSyncUtility().getToken());
	}
	Object obj = data.get("instance");
	if (obj == null){
		return null;
	}
	String[] str = obj.toString().split(":");
	mComments.setArticleInfo(str[1], str[0]);
	mComments.setTitle(mFileName);
	return mComments;
}
	View.OnClickListener btn_comment = new View.OnClickListener() {
		public void onClick(View v) {
			if (CnkiArticle.IsICNKIArticle(mDataItem)) {
				ArticleComments comments = getComments(mDataItem);
				if (comments != null)
					gotoCommentView(comments);
			}
		}
	};

	public static final int PLM_SINGLE = 0;
	public static final int PLM_CONTINUOUS = 1;
	private TextView tabWidgetTextViewCatalog;
	private TextView tabWidgetTextViewNote;
	/**
	 * Builds a catalog tab and a notes tab in a popup. Width comes from a dimension, is replaced
	 * by 80% of the window when under 280 and is capped at window minus 20. Height is window minus
	 * three toolbar heights: 1280 - 3 * 96 = 992.
	 */
	View.OnClickListener btn_catalog_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			LayoutInflater factory = LayoutInflater
					.from(getApplicationContext());
			final View catalogview_layout = LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.catalogview, null);

			mTabHost = (TabHost) catalogview_layout.findViewById(R.id.tabhost);
			mTabHost.setup();
			factory = LayoutInflater.from(getApplicationContext());
			final View catalog = factory.inflate(R.layout.pagerender_tab, null);
			TextView tabWidgetTextView1 = (TextView)catalog.findViewById(R.id.tabName);
			tabWidgetTextView1.setText(getText(R.string.text_catalog));
			tabWidgetTextView1.setTextColor(getResources().getColor(R.color.text_normal));
			tabWidgetTextViewCatalog = tabWidgetTextView1;
			final View note = factory.inflate(R.layout.pagerender_tab, null);
			TextView tabWidgetTextView2 = (TextView)note.findViewById(R.id.tabName);
			tabWidgetTextView2.setText(getText(R.string.text_note));
			tabWidgetTextView2.setTextColor(0xFFffffff);
			tabWidgetTextViewNote = tabWidgetTextView2;
			final TabHost.TabSpec tab1 = mTabHost.newTabSpec("tab_catalog")
					.setIndicator(catalog)
					.setContent(R.id.catalog);
			final TabHost.TabSpec tab2 = mTabHost.newTabSpec("tab_note")
					.setIndicator(note)
					.setContent(R.id.note_list);
			mTabHost.addTab(tab1);
			mTabHost.addTab(tab2);

			ListView catalog_lv = (ListView) catalogview_layout
					.findViewById(R.id.catalog);
			if (mReadCatalog) {
				readCatalog();
			}
			catalog_lv.setAdapter(new CatalogListAdapter(
					getApplicationContext(), catalogElements));
			catalog_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CatalogElement elem = catalogElements.get(position);
					// Catalog positions are in page units; TurnToPage converts them.
					myview.TurnToPage(elem.Page, elem.x, elem.y);
				}
			});
			ListView note_lv = (ListView) catalogview_layout
					.findViewById(R.id.note_list);

			sortNoteList();
			note_lv.setAdapter(new NoteListAdapter(getApplicationContext(),
				 noteObjects));
			note_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Notes were sorted before the adapter was built on the same list, so the
					// position matches the list index.
					NoteObject elem = noteObjects.get(position);
					Rect bounds = elem.bounds();
					myview.TurnToPage(elem.page, bounds.left, bounds.top);
				}
			});
			mTabHost.setCurrentTab(0);
			mTabHost.setOnTabChangedListener(pagerender_TabHost_tabListener);
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int h = topToolbarPopupWindow.getHeight();

			int w = getResources().getDimensionPixelSize(
					R.dimen.catalog_popupwindow_width);
			if (w < 280) {
				w = (int) (windowWidth * .8);
			}
			if (w > windowWidth)
				w = windowWidth - 20;
			final PopupJar popup = new PopupJar(getApplicationContext());
			final View popupView = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.pagerender_popup_view, null);

			final LinearLayout layout2 = (LinearLayout) popupView
					.findViewById(R.id.popup_in_view);
			layout2.addView(catalogview_layout, w, windowHeight - 3*h);
			popup.setRootView(popupView);
			
			popup.show(v, findViewById(R.id.render_parent));
		}
	};

	/**
	 * Highlights the label of the selected tab and whitens the other.
	 */
	private TabHost.OnTabChangeListener pagerender_TabHost_tabListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			if(tabId.equals("tab_catalog")){
				tabWidgetTextViewCatalog.setTextColor(getResources().getColor(R.color.text_normal));
				tabWidgetTextViewNote.setTextColor(0xFFffffff);
			}
			if(tabId.equals("tab_note")){
				tabWidgetTextViewCatalog.setTextColor(0xFFffffff);
				tabWidgetTextViewNote.setTextColor(getResources().getColor(R.color.text_normal));
			}

		}

	};

	/**
	 * Lists every page number and scrolls the list so the current page sits lower in view.
	 * Example: height 1280 and density 2 give 0.4 * 1280 / 80 = 6.4, so page 20 starts the list at
	 * 14. The current page is highlighted.
	 */
	View.OnClickListener page_num_ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ListView lv = new ListView(getApplicationContext());
			String[] dataStrings = new String[mPageCount];
			for (int i = 0; i < mPageCount; i++) {
				dataStrings[i] = Integer.toString(i + 1);
			}
			ListViewArrayStringsAdapter ldap = new ListViewArrayStringsAdapter(
					getApplicationContext(), dataStrings, mPageCount);
			lv.setAdapter(ldap);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					page_num_popup.dismiss();
					// 0,0 is not -1, so the turn goes to the page's top-left corner.
					myview.TurnToPage(position + 1, 0, 0);
				}
			});
			page_num_popup = new PopupJar(getApplicationContext());
			View popupView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popup_view, null);
			LinearLayout layout2 = (LinearLayout) popupView
					.findViewById(R.id.popup_in_view);

			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					(int) getApplicationContext().getResources().getDimension(
							R.dimen.page_num_window_width),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lv.setLayoutParams(p);
			layout2.addView(lv);
			Display d = getWindowManager().getDefaultDisplay();
			int nPosition = mCurPage
					- (int) (0.4 * d.getHeight() / (40 * MyFavorites.mScaleDensity));
			if (nPosition < 0)
				nPosition = 0;
			lv.setSelection(nPosition);
			
			int n = lv.getFirstVisiblePosition();
			lv.getLastVisiblePosition();
			lv.getChildAt(n);
			lv.getSelectedView();
			ldap.setSpecitalItem(mCurPage - 1);
			ldap.notifyDataSetChanged();
			page_num_popup.setRootView(popupView); 
			page_num_popup.show(v, findViewById(R.id.render_parent));
		}

	};
	View.OnClickListener btn_first_page_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			firstPage();
		}
	};
	View.OnClickListener btn_next_page_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			nextPage();
		}
	};
	View.OnClickListener btn_prev_page_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			prevPage();
		}
	};
	View.OnClickListener btn_last_page_ocl = new View.OnClickListener() {
		public void onClick(View v) {
			lastPage();
		}
	};
	private String mFileName = null;
	private boolean mOnlineFile;
	ProgressBar mProgressHorizontal = null;
	View mProgressBtn;
	private Map<String, Object> mDataItem;

	int mProcessLeftMagin;
	int mProcessWidth;

	/**
	 * Maps the touch x along the bar to a page: count * (x - left) / width, plus 1 inside the bar.
	 * Example: 100 pages, left 20, width 600, x 320 give 51. The ends clamp to pages 1 and count.
	 * Down and move place the thumb, move also retargets the preview, and up closes the preview
	 * and turns the page if it changed.
	 */
	View.OnTouchListener mPageTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			float f = mPageCount
					* ((event.getX() - mProcessLeftMagin) / mProcessWidth);
			int n = (int) f;
			int nBtn;

			if (n <= 0) {
				n = 1;
				nBtn = (int) ((float) mProcessWidth * ((float) n / (float) mPageCount));
			} else if (n >= mPageCount) {
				n = mPageCount;
				nBtn = (int) ((float) mProcessWidth * ((float) n / (float) mPageCount));
			} else {
				n = n + 1;
				nBtn = (int) (event.getX() - mProcessLeftMagin);
			}
			switch (action) {
			case MotionEvent.ACTION_UP:
				Log.d(TAG, "process listener up:" + event.getX());
				closePreview();
				if (n != mCurPage) {
					pageLayout.turnToPageQuick(PageRender.this, n, -1, -1);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				Log.d(TAG, "process listener down:" + event.getX());
				mProgressHorizontal.setProgress(n);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressBtn
						.getLayoutParams();
				RelativeLayout.LayoutParams paramsProcess = (RelativeLayout.LayoutParams) mProgressHorizontal
						.getLayoutParams();
				nBtn = nBtn + paramsProcess.leftMargin - params.width / 2;
				params.leftMargin = nBtn;
				mProgressBtn.setLayoutParams(params);
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d(TAG, "process listener move:" + event.getX());
				mProgressHorizontal.setProgress(n);
				params = (RelativeLayout.LayoutParams) mProgressBtn
						.getLayoutParams();
				paramsProcess = (RelativeLayout.LayoutParams) mProgressHorizontal
						.getLayoutParams();
				nBtn = nBtn + paramsProcess.leftMargin - params.width / 2;
				params.leftMargin = nBtn;
				mProgressBtn.setLayoutParams(params);
				if (mPreviewThread != null && mPreviewThread.isAlive()) {
					mPreviewThread.setPage(n);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				closePreview();
				return false;
			default:
				break;
			}
			showPageNum(n);
			return true;
		}

	};
	/**
	 * The share, OCR and picture-search buttons exclude each other. Each clears the other two and
	 * closes the overlay, then opens its own overlay if it was off.
	 */
	private View.OnClickListener mShareListener = new View.OnClickListener() {
		public void onClick(View v) {
			mButton_OCR.setSelected(false);
			mButton_IS.setSelected(false);
			closeShareWindow();
			if (!mButton_share.isSelected()) {
				mButton_share.setSelected(true);
				createSharePopupWindow(SHARE_VIEW_DIALOG);
				mIsSelectImage = true;
			} else {
				mButton_share.setSelected(false);
				mIsSelectImage = false;
			}
		}
	};
	private View.OnClickListener mOCRListener = new View.OnClickListener() {
		public void onClick(View v) {
			mButton_share.setSelected(false);
			mButton_IS.setSelected(false);
			closeShareWindow();
			if (!mButton_OCR.isSelected()) {
				mButton_OCR.setSelected(true);
				createSharePopupWindow(OCR_VIEW_DIALOG);
				mIsSelectImage = true;
			} else {
				mButton_OCR.setSelected(false);
				mIsSelectImage = false;
			}
		}
	};
	private View.OnClickListener mISListener = new View.OnClickListener() {
		public void onClick(View v) {
			mButton_OCR.setSelected(false);
			mButton_share.setSelected(false);
			closeShareWindow();
			if (!mButton_IS.isSelected()) {
				mButton_IS.setSelected(true);
				createSharePopupWindow(PICTURE_SEARCH);
				mIsSelectImage = true;
			} else {
				mButton_IS.setSelected(false);
				mIsSelectImage = false;
			}
		}
	};

	PreviewThread mPreviewThread;
	private WordsTool mWordsTool;

	/**
	 * Shows a 150 x 200 popup above the bottom toolbar, and starts a thread that renders the page
	 * at width 146 into it.
	 */
	private void openPreview(int page) {
		View preview_popView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.reader_preview, null);

		int height = 200, width = 150;
		mPreviewWindow = new PopupWindow(preview_popView, width, height);
		mPreviewWindow.setAnimationStyle(R.drawable.fade_out);
		mPreviewWindow.setBackgroundDrawable(new BitmapDrawable());
		mPreviewWindow.showAtLocation((View) findViewById(R.id.render_parent),
				Gravity.BOTTOM, 0, bottomToolbarPopupWindow.getHeight() + 10);
		ImageView image = (ImageView) preview_popView
				.findViewById(R.id.preview_image);
		mPreviewThread = new PreviewThread(image, 146, 196);
		mPreviewThread.setPage(page);
		mPreviewThread.start();
	}

	/**
	 * Loop runs while mStop is true, and stopThread sets it false. mStatus 0 means a new page is
	 * pending. Each round clears the image, renders, and posts the bitmap only if setPage did not
	 * change the page during the render.
	 */
	private class PreviewThread extends Thread {
		ImageView mImage;
		int mWidth;
		int mHeight;
		Bitmap mBitmap;
		int mPage;
		private boolean mStop = true;
		int mStatus = 0;

		public PreviewThread(ImageView image, int width, int height) {
			super();
			mImage = image;
			mWidth = width;
			mHeight = height;
		}

		/**
		 * Only a different page restarts rendering.
		 */
		public void setPage(int page) {
			if (page != mPage) {
				mPage = page;
				mStatus = 0;
			}
		}

		/**
		 * Called on the UI thread from the PREVIEW_UPDATE case.
		 */
		public void setImage() {
			mImage.setImageBitmap(mBitmap);
		}

		public void stopThread() {
			mStop = false;
		}

		@Override
		public void run() {
			while (mStop) {
				if (mStatus == 0) {
					mBitmap = null;
					msHandler.sendEmptyMessage(PREVIEW_UPDATE);
					mStatus = 1;
					mBitmap = getPageCGImage(mPage, mWidth);
					if (mStatus == 1) {
						msHandler.sendEmptyMessage(PREVIEW_UPDATE);
					}
					continue;
				}
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void previewUpdate(int n) {
		if (mPreviewThread != null)
			mPreviewThread.setImage();
	}

	/**
	 * Puts the thumb under the current page with the same formula as showToolbar; does nothing
	 * while the toolbar is hidden.
	 */
	private void refreshPreView() {
		if (toolbar_is_visible) {
			mProgressHorizontal.setProgress(mCurPage);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressBtn
					.getLayoutParams();
			RelativeLayout.LayoutParams paramsProcess = (RelativeLayout.LayoutParams) mProgressHorizontal
					.getLayoutParams();
			int n = (int) ((float) mProcessWidth * ((float) mCurPage / (float) mPageCount));
			params.leftMargin = paramsProcess.leftMargin - params.width/2 + n;
			mProgressBtn.setLayoutParams(params);
			mProgressBtn.invalidate();
		}
	}

	@SuppressLint("HandlerLeak")
	private void refreshPreViewMsg() {
		msHandler.sendEmptyMessage(REFRESH_PRE_VIEW);
	}

	private void closePreview() {
		if (mPreviewThread != null && mPreviewThread.isAlive())
			mPreviewThread.stopThread();
		mPreviewThread = null;

		if (mPreviewWindow != null) {
			mPreviewWindow.setAnimationStyle(R.drawable.fade_in);
			mPreviewWindow.update();
			mPreviewWindow.dismiss();
		}
	}

	/**
	 * Chooses the scale so the rendered width equals width: scale = width * 7200 / (cx * dpi), and
	 * cx * scale * dpi / 7200 gives width back. Example: cx 60000 at 320 dpi with width 146 gives
	 * a scale of about 0.0548. It holds MyView's reader lock, so it never renders at the same time
	 * as the worker.
	 */
	public Bitmap getPageCGImage(int page, int width) {
		Bitmap bitmap = null;
		PageSize size = pageSizes.get(page - 1);
		float scale = (width * 7200.0f) / (size.cx * deviceDPI);
			myview._readerexLock.lock();

			try {
				final long timeStart = System.currentTimeMillis();
				PixmapObject pixel = ReaderExLib.DrawPageSlice1(FileHandle, page,
						0, 0, (int) (scale * 100), 0, 0, (int) (size.cx * scale
								* deviceDPI / 7200.0f),
						(int) (size.cy * scale * deviceDPI / 7200.0f), 0,
						0, deviceDPI);
				final long timeFinish = System.currentTimeMillis();
				// pages that take long to render are kept in the pixmap cache
				if ((timeFinish - timeStart) > 4000) {
					String sName = mFileName + "_" + page + ".png";
					PixmapObjectCache.savePixmapObject(pixel, sName);
				}
				
				if (pixel != null) {
					bitmap = pixel.getBitmap();
				}

			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError1");
			}
			myview._readerexLock.unlock();

		return bitmap;
	}

	/**
	 * Forwards swipes from the parent layout to MyView.
	 */
	private class SwipeCallback implements MyLinearLayout.OnSwipeGestureListener {

		public void swipeLeft() {
			myview.swipeLeft();
		}

		public void swipeRight() {
			myview.swipeRight();
		}
	}

	/**
	 * Visible area in pixels, the size of the window.
	 */
	public Rect getBounds() {
		return new Rect(0, 0, windowWidth, windowHeight);
	}

	/**
	 * The size arguments are not used; it only asks for a new layout.
	 */
	public void setContentSize(int width, int height) {
		myview.recalcLayout();
	}

	public Point contentOffset() {
		return new Point(getScrollX1(), getScrollY1());
	}

	public void scrollRectToVisible(Rect rect) {
		scrollTo1(rect.left, rect.top);
	}

	public void scrollRectToVisibleQuick(Rect rect) {
		scrollTo(rect.left, rect.top);
	}

	public void setContentOffset(int x, int y) {
		scrollTo1(x, y);
	}

	/**
	 * True for pages between mTopPage and mLastPage inclusive.
	 */
	public boolean pageInView(int page) {
		return page >= mTopPage && page <= mLastPage;
	}

	PopupWindow mSegWordWindow;
	int mSegWordIndex;
	WebView mWordInteretation;

	/**
	 * A word whose interpretation was already fetched is shown at once. Otherwise its dictionary
	 * entry is requested and its index kept, so getDictionary shows it, and the wait dialog opens.
	 */
	private AdapterView.OnItemClickListener mSegWordsItemListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (mWordsTool.interetationIsRequest(position)) {
				String s = mWordsTool.getInteretation(position);
				if (s != null)
					SetWordInterpretation(s);
			} else {
				mWordsTool.getDictionary(position);
				mSegWordIndex = position;
				PageRender.this.showDialog(0);
			}
		}
	};

	/**
	 * Shows a popup 90% wide and 60% high at 5% and 20% of the screen, closing on outside touches.
	 * The word list takes 20% of the popup's width. Example: a 1080 x 1920 screen gives 972 x 1152
	 * at 54,384 and a list 194 wide. Interpretation i is loaded as HTML when present.
	 */
	public void showSegWordsWindow(int i) {
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.seg_word_window, null);

		int w = MainActivity.GetScreenInfomation().getWidth();
		int h = MainActivity.GetScreenInfomation().getHeight();
		int x = (int)(w * 0.05);
		int y = (int)(h * 0.2);
		int windowW = (int)(w * .9);
		int windowH = (int)(h * .6);
		mSegWordWindow = new PopupWindow(contentView, windowW, windowH);
		mSegWordWindow.setAnimationStyle(R.drawable.fade_out);
		mSegWordWindow.setBackgroundDrawable(new BitmapDrawable());
		mSegWordWindow.setTouchable(true);
		mSegWordWindow.setFocusable(true);
		mSegWordWindow.setOutsideTouchable(true);
		mSegWordWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mSegWordWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		mSegWordWindow.showAtLocation(
				(View) findViewById(R.id.render_parent), Gravity.NO_GRAVITY,
				x, y);
		
		w = mSegWordWindow.getWidth();
		List<String> list = mWordsTool.getWordsList();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.seg_word_textview, list);
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		listView.setOnItemClickListener(mSegWordsItemListener);
		listView.setAdapter(adapter);
		ViewGroup.LayoutParams param = (ViewGroup.LayoutParams)listView.getLayoutParams();
		param.width = (int)(0.2 * w);
		listView.setLayoutParams(param);

		WebView text = (WebView)contentView.findViewById(R.id.text_word_interetation);
		mWordInteretation = text;
		param = (ViewGroup.LayoutParams)text.getLayoutParams();
		text.setLayoutParams(param);
		String s = mWordsTool.getInteretation(i);
		if (s != null){
			text.clearCache(false);
			text.clearView();
			text.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
		}
		text.setWebViewClient(new webViewClient());
		text.setBackgroundResource(R.drawable.popup);
	}

	/**
	 * Links in the interpretation open in an external activity instead of the WebView.
	 */
	class webViewClient extends WebViewClient
	{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri u = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, u);
			startActivity(it);
		    return true;
	    }
	}
	/**
	 * Posts through the handler so segmentation callbacks can open the window from any thread.
	 */
	public void ShowSegWordsWindow(int position) {
		Message msg = msHandler.obtainMessage();
		msg.what = SHOW_SEG_WORD_WINDOW;
		msg.arg1 = position;
		msHandler.sendMessage(msg);
	}

	/**
	 * The window must already be open, because it writes into mWordInteretation.
	 */
	public void setWordInterpretation(String s) {
		if (s != null){
			mWordInteretation.clearCache(false);
			mWordInteretation.clearView();
			mWordInteretation.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
		}
	}
	public void SetWordInterpretation(String s) {
		Message msg = msHandler.obtainMessage();
		msg.what = SET_WORD_INTERPRETATION;
		msg.obj = s;
		msHandler.sendMessage(msg);
	}
	@Override
	public void onTabChanged(String arg0) {
	}
	
	/**
	 * Receives segmentation and dictionary results. After segmentation it requests the first
	 * word's dictionary entry; if that request fails it shows a toast and closes the wait dialog.
	 * The first dictionary result opens the word window, and later ones update the interpretation
	 * for mSegWordIndex.
	 */
	private class PageRenderSegWordsListener implements WordsTool.SegWordsListener {

		private boolean mIsFirst;
		
		public void setFirst(boolean b) {
			mIsFirst = b;
		}
		@Override
		public void getSegWords(String result) {
			if (!mWordsTool.getDictionary(0)) {
				Log.e("seg","getDict--" +mWordsTool.getSentence());
				String s;
				s = mWordsTool.getWord();
				Log.e("seg","over--" + s +" pos:" + mWordsTool.getPos() + " size:" + mWordsTool.size());
				if (s != null) {
						MainActivity.ToastMessage(s+":无分词结果...");
					}
				else{
					MainActivity.ToastMessage("无分词结果...");
				}
				if (mWaitProgressDialog != null)
					PageRender.this.dismissDialog(0);
			}
		}

		@Override
		public void getDictionary(String word, String dict) {
			if (mIsFirst){
				mSegWordIndex = 0;
				ShowSegWordsWindow(mSegWordIndex);
				mIsFirst = false;
			}else{
				String s = mWordsTool.getInteretation(mSegWordIndex);
				if (s != null){
					SetWordInterpretation(s);
				}
			}
			if (mWaitProgressDialog != null)
				PageRender.this.dismissDialog(0);
		}
		
	}
	private PageRenderSegWordsListener mWordsSegListener = new PageRenderSegWordsListener();

	/**
	 * This class itself only sets NUMBER, FITWIDTH and FITWIDTH2.
	 */
	public enum SCALE_MODE {
		NUMBER,
		REALSIZE,
		FITWIDTH,
		FITWIDTH2,
		FITPAGE,
		AUTOFITWIDTH,
		AUTOFITPAGE,
		AUTOFIT
	}
}
