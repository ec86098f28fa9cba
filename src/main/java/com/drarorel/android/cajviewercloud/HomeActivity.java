/*
 * Home screen that shows a grid of recommended journals headed by an auto-cycling slider of
 * featured items, and opens journal or document fragments over it. Background work (web queries,
 * file and stream downloads, adapters) and other activities talk to it by posting to mHandler,
 * which runs each update on the main thread; the static wrappers reach it through msHandler, which
 * onCreate sets. mViewId and mLastViewId record which overlay is showing, so backToLast can unwind
 * one level per back press and the fragment listeners can restore the earlier state. A QR scan
 * goes from doScanResult to a confirm dialog, then onDownloadQrInfo fills journalqrdown and
 * requests the cover for onDownloadCover; the dialog's positive button queues the download.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.customwidget.DocumentViewFragment;
import com.drarorel.android.customwidget.JournalViewFragment;
import com.drarorel.android.customwidget.SeniorSearchView;
import com.drarorel.android.data.FoucsRecommend;
import com.drarorel.android.data.FoucsRecommends;
import com.drarorel.android.data.server.CnkiArticlesDownloadManager;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.CnkiSubscribeItem;
import com.drarorel.android.data.server.GetArticleData;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.Journals;
import com.drarorel.android.util.CustomBase64;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.util.MessageHolder;
import com.drarorel.android.util.SwipeEvent;
import com.drarorel.android.view.JournalsAdapter;
import com.drarorel.android.view.JournalsSmallAdapter;
import com.drarorel.android.view.SearchResultAdapter;
import com.drarorel.android.view.SubscribeGridAdapter;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import zxing.com.zxing.activity.CaptureActivity;

/**
 * Implements the click, item-click, long-click and slider-click listeners itself, so the activity
 * is registered directly on the scan button, the recommendation grid and every featured slide.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		BaseSliderView.OnSliderClickListener {
	private static final String TAG = "HomeActivity";
	/**
	 * Static alias of mHandler assigned in onCreate; static entry points such as KeyBack,
	 * ShowQrErrorMsg or DoScanResult dereference it without a null check and so must only be
	 * called once an instance has been created.
	 */
	@SuppressLint("HandlerLeak")
	public static Handler msHandler;
	/**
	 * cajviewer服务器推荐数据显示相关
	 */
	// Recommend
	private Journals mJornalsRecommendation = null;
	/**
	 * Featured items for the slider: onCreate loads them from cache, then update() fetches fresh
	 * data whose JSON comes back as GET_FOUCS_RECOMMEND.
	 */
	private FoucsRecommends mFoucsRecommends = null;

	// add jornal
	Journals mJornalsAdd;
	// my subscribe
	private int mySubscribeCurIndex;
	/**
	 * Slider found inside the recommendation adapter's header view; it stays null until
	 * setFoucsRecommendView finds that view, which is why onPause and onResume check it first.
	 */
	SliderLayout foucsSlider;
	/**
	 * 当前选中的View
	 */
	final int VIEW_SUBSCRIBE_GRID = 0;
	final int VIEW_SEARCH_SUBSCRIBE_ADD_RESULT = 1;
	final int VIEW_SEARCH_SUBSCRIBE_RESULT = 2;
	final int VIEW_SEARCH_CONDITION = 3;
	final int VIEW_JOURNAL_ADD = 4;
	final int VIEW_JOURNAL = 5;
	final int VIEW_DOCUMENT = 6;
	/**
	 * Current overlay state; backToLast, resetFragment and searchSubscribeAddFinish switch on it,
	 * and each goto method first copies it into mLastViewId so a fragment listener's onBackToLast
	 * can put it back.
	 */
	private int mViewId = VIEW_SUBSCRIBE_GRID;
	private int mLastViewId;

	/**
	 * Request code shared by the scanner and the web view launches; doResult passes the "result"
	 * extra of any non-null reply with this code to doScanResult.
	 */
	public static final int CPATURE_ACTIVITY = 0;
	private JournalsSmallAdapter mRecommendationAdapter;

	/**
	 * 服务器WEB API 返回消息 message.what 定义
	 */
	public static final int JOURANL_RECOMMENDATION_DATA = 0;
	/**
	 * Message codes for mHandler: some are given with the handler to download and query helpers
	 * that report back, others are sent by this class's static methods.
	 */
	public static final int RESET_VIEW = 2;
	public static final int SUBCRIBE_WEBAPI_MSG = 3;
	public static final int SUBSCRIBE_ADD_REFRESH = 4;
	public static final int SUBSCRIBE_DELETE_REFRESH = 5;
	public static final int SUBSCRIBE_ADD = 6;
	public static final int JOURNAL_ADD = 7;
	public static final int REFRESH = 8;
	public static final int SENIOR_SEARCH_WEBAPI_MSG = 9;
	public static final int KEY_BACK = 10;
	public static final int LEAVE_MY_SUBSCRIBE = 12;
	public static final int GOTO_DOCUMENT = 13;
	public static final int GET_RESULT = 14;
	public static final int GONE_JOURANL_VIEW = 15;
	public static final int DOWNLOAD_QR_INFO = 16;
	public static final int DIALOG_DISMISS = 17;
	public static final int DOWNLOAD_COVER = 18;
	public static final int GET_FOUCS_RECOMMEND = 19;
	public static final int FOUCS_RECOMMEND_REFRESH = 20;
	public static final int DOWNLOAD_FOUCS_IMAGE = 21;
	public static final int FOUCS_PAGER_NEXT = 22;
	public static final int SHOW_QR_ERROR = 23;
	public static final int DO_SCAN_RESULT = 24;
	/**
	 * Each case reads msg.obj, arg1 and the data bundle in the format its sender uses; because
	 * this runs on the main thread it may touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JOURANL_RECOMMENDATION_DATA: {
				TextView v = (TextView) findViewById(R.id.update_reving);
				// A record count of -1 marks a failed read; otherwise the adapter is re-attached,
				// the grid is shown and both the status text and the placeholder image are hidden.
				if (mJornalsRecommendation.getRecordCount() == -1) {
					v.setText(getResources().getString(
							R.string.text_cannot_read_data_from_server));
				} else {
					AsymmetricGridView grid = (AsymmetricGridView) findViewById(R.id.recommendation_grid);
					grid.setAdapter(mRecommendationAdapter);
					grid.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					ImageView viewById = (ImageView) findViewById(R.id.recommendation_image_no_data);
					viewById.setBackgroundDrawable(null);
					viewById.setVisibility(View.GONE);
				}
				break;
			}
			case SUBSCRIBE_ADD_REFRESH:
				subscribeRefresh();
				break;
			case SUBSCRIBE_DELETE_REFRESH:
				// do nothing
				break;
			case SUBSCRIBE_ADD:
				break;
			case JOURNAL_ADD:
				setJournalsAddMsg();
				break;
			case RESET_VIEW:
				refreshRecommandationGridView();
				resetFragment((Configuration) msg.obj);
				break;
			case REFRESH:
				subscribeRefresh();
				break;
			// 网络消息处理
			case SUBCRIBE_WEBAPI_MSG:
				// Reference comparison drops replies to older queries: showSearchResult replaces
				// mSearchData for every new search, so a late reply carrying the previous set is
				// ignored.
				if (mSearchData == (CnkiServerDataSet) msg.obj) {
					String s = msg.getData().getString("result");
					if (s != null) {
						searchResultMsg(s);
					}
				}
				break;
			// Unlike the subscription search, no dataset identity check is made here; every
			// non-null result is parsed into mSeniorSearchData.
			case SENIOR_SEARCH_WEBAPI_MSG:
				String s = msg.getData().getString("result");
				if (s != null) {
					seniorSearchResultMsg(s);
				}
				break;
			case KEY_BACK:
				keyBack();
				break;
			case LEAVE_MY_SUBSCRIBE:
				gotoRecommendationView();
				break;
			case GOTO_DOCUMENT:
				gotoDocumentView((CnkiServerData) msg.obj);
				break;
			case GET_RESULT:
				doResult(msg.arg1, msg.arg2, (Intent) msg.obj);
				break;
			case GONE_JOURANL_VIEW:
				goneJournalView();
				break;
			case DOWNLOAD_QR_INFO:
				// arg1 is the download status: 3 carries the downloaded bytes, 0 shows the
				// cannot-get-URL toast, and any other value is ignored.
				if (msg.arg1 == 3) {
					onDownloadQrInfo(msg.obj);
				} else if (msg.arg1 == 0) {
					Toast.makeText(
							HomeActivity.this,
							getResources().getString(
									R.string.text_cannot_get_url),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case DIALOG_DISMISS:
				// Clearing the reference turns later onDownloadQrInfo and onDownloadCover calls
				// into no-ops once the user has closed the dialog.
				journal_download_confirm_dlg = null;
				break;
			case DOWNLOAD_COVER:
				if (msg.arg1 == 3) {
					onDownloadCover(msg.obj);
				}
				break;
			case GET_FOUCS_RECOMMEND:
				String sx = msg.getData().getString("result");
				// A missing or empty reply leaves the items loaded from cache in place.
				if (sx != null && !sx.isEmpty()) {
					mFoucsRecommends.load(sx);
				}
				break;
			case FOUCS_RECOMMEND_REFRESH:
				setFoucsRecommendView(true);
				break;
			case DOWNLOAD_FOUCS_IMAGE:
				// 2: download cancelled
				if (msg.arg1 != 2) {
					DownloadUtility down = (DownloadUtility) msg.obj;
					FoucsRecommend item = (FoucsRecommend) down.getDataItem();
					File file = new File(item.getBitmapSrc());
					// Status 3 puts the downloaded file into the slide the item remembers; status
					// 0 deletes the target file so the next setFoucsRecommendView finds it missing
					// and downloads it again.
					switch (msg.arg1) {
					case 3:
						item.mSlider.image(file);
						break;
					case 0:
						file.delete();
					default:
						break;
					}
				}
				break;
			case FOUCS_PAGER_NEXT:
				break;
			case SHOW_QR_ERROR:
				showQrErrorMsg(msg.arg1);
				break;
			case DO_SCAN_RESULT:
				doScanResult((String)msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs only while the confirm dialog is open; decodes the cover bytes at their own pixel size,
	 * since inScaled is false and no density scaling applies, and shows them in the dialog's cover
	 * view.
	 */
	private void onDownloadCover(Object msgObj) {
		if (journal_download_confirm_dlg != null) {
			DownloadUtility download = (DownloadUtility) msgObj;
			byte[] buf = download.getDownloadStream();
			if (buf != null) {
				BitmapFactory.Options mOptions = new BitmapFactory.Options();
				mOptions.inPurgeable = true;
				mOptions.inScaled = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0,
						buf.length, mOptions);
				ImageView cover = (ImageView) journal_download_confirm
						.findViewById(R.id.cover);
				cover.setImageBitmap(bitmap);
			}
		}
	}
	private void showQrErrorMsg(int errorCode) {
		// MessageHolder maps the server error code to a string resource; 0 means there is no
		// message for that code, and then no dialog is shown.
		int msgId = MessageHolder.qrErrorMsgId(errorCode);
		if (msgId != 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.text_prompt)
					.setMessage(msgId)
					.setIcon(R.drawable.reader)
					.setPositiveButton(R.string.text_ok, null)
					.create().show();
		}
	}
	/**
	 * Posts instead of showing the dialog directly, so other threads and classes can report QR
	 * errors; the dialog then appears on the main thread.
	 */
	public static void ShowQrErrorMsg(int errorCode) {
		msHandler.sendMessage(msHandler.obtainMessage(SHOW_QR_ERROR, errorCode, 0));
	}
	
	/**
	 * Parses the QR info reply: "result" true fills journalqrdown, sets the dialog title and
	 * starts the cover download; false closes the dialog and shows the error for "Error". A
	 * missing key throws JSONException, which closes the dialog with a toast, while a reply that
	 * is valid JSON but not an object leaves the dialog as it is.
	 */
	private void onDownloadQrInfo(Object msgObj) {
		if (journal_download_confirm_dlg != null) {
			DownloadUtility download = (DownloadUtility) msgObj;
			byte[] buf = download.getDownloadStream();
			if (buf != null) {
				try {
					String qrInfo = new String(buf, "utf-8");
					JSONTokener jsonParser = new JSONTokener(qrInfo);
					if (jsonParser != null) {
						Object obj = jsonParser.nextValue();
						if (obj != null) {
							if (JSONObject.class.isInstance(obj)) {
								JSONObject json = (JSONObject) obj;
								if (json.getBoolean("result")) {
									journalqrdown.title = json
											.getString("title");
									journalqrdown.year = json.getString("year");
									journalqrdown.issue = json
											.getString("issue");
									journalqrdown.cam = json.getInt("cam");
									journalqrdown.block = json.getInt("block");
									journalqrdown.validity = json
											.getInt("validity");
									journalqrdown.password = json
											.getString("password");
									// Setting url is what makes journalqrdown.isOk() true, which
									// the dialog's download button checks.
									journalqrdown.url = json.getString("downloadurl");
									journalqrdown.filename = json.getString("filename");
									TextView v = (TextView) journal_download_confirm.findViewById(R.id.title);
									v.setText(String
											.format(getResources()
													.getString(
															R.string.text_year_issue_formatter2),
													journalqrdown.title,
													journalqrdown.year,
													journalqrdown.issue));
									// The cover reply arrives as DOWNLOAD_COVER and is handled by
									// onDownloadCover, but only while the dialog is still open.
									DownloadUtility down = new DownloadUtility(
											mHandler, DOWNLOAD_COVER);
									down.downloadToStream(json
											.getString("coverurl"));
								} else {
									int errorcode = json.getInt("Error");
									// Dismissing also posts DIALOG_DISMISS through
									// setDismissMessage, which clears the dialog reference.
									journal_download_confirm_dlg.dismiss();
									showQrErrorMsg(errorcode);
								}
							}
						}
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					journal_download_confirm_dlg.dismiss();
					Toast.makeText(
							HomeActivity.this,
							getResources().getString(
									R.string.text_cannot_get_download_url),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Created on the first successful subscription search and then reused, with only its data list
	 * swapped by later searches.
	 */
	private SearchResultAdapter resultAdapter;
	/**
	 * Dataset of the latest subscription search; replaced by each query and compared by reference
	 * when the reply arrives.
	 */
	private CnkiServerDataSet mSearchData;
	private CnkiServerDataSet mSeniorSearchData;

	/**
	 * nPage is the slide index stored in the slide's bundle. "journalinfo" opens the journal
	 * fragment by instance, "journals" looks up the article and opens the document fragment, and
	 * "advert" opens a web view on mDesc; other type ids do nothing.
	 */
	private void openFoucsView(int nPage) {
		FoucsRecommend item = mFoucsRecommends.getItem(nPage);
		Log.d("HomeActivity", item.mTypeId);
		if (item.mTypeId.equals("journalinfo")) {
			gotoJournalView(item.mInstance, item.mTitle);
		} else if (item.mTypeId.equals("journals")) {
			MainActivity.ShowWaitDialog();
			GetArticleData getData = new GetArticleData();
			getData.searchDataByInstance(item.getInstance(),
					new GetArticleData.OnRevDataListener() {

						@Override
						public void onRevData(CnkiServerDataSet serverDataSet,
								String sCnki) {
							MainActivity.DismissWaitDialog();
							// Exactly one record must come back; zero or several records count as
							// failure and only a toast is shown.
							if (serverDataSet != null
									&& serverDataSet.size() == 1) {
								CnkiServerData cnkidata = (CnkiServerData) serverDataSet
										.getData().get(0);
								gotoDocumentView(cnkidata);
							} else {
								Toast.makeText(
										HomeActivity.this,
										getResources()
												.getString(
														R.string.text_not_get_doc_info),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} else if (item.mTypeId.equals("advert")) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("Url", item.mDesc);
			startActivityForResult(intent, CPATURE_ACTIVITY);
		}
	}

	/**
	 * Called when the document fragment has nothing left to go back to; restores the view state
	 * saved in gotoDocumentView, hides the container and shows the navigation bar again.
	 */
	private class DocumentViewListener implements
			DocumentViewFragment.DocumentViewFragmentListener {
		@Override
		public void onBackToLast() {
			mViewId = mLastViewId;
			findViewById(R.id.fragment_document_view).setVisibility(View.GONE);
			MainActivity.ShowNaviBar(View.VISIBLE);
		}

		@Override
		public void onRead() {
			
		}

	}

	/**
	 * Same role for the journal fragment, but it also stops the fragment through goneJournalView.
	 */
	private class JournalViewListener implements
			JournalViewFragment.JournalViewFragmentListener {

		@Override
		public void onBackToLast() {
			mViewId = mLastViewId;
			goneJournalView();
			MainActivity.ShowNaviBar(View.VISIBLE);
		}

	}

	/**
	 * Returns false when both the start and end points of the swipe fall inside the slider's
	 * visible screen rectangle, so the caller can leave that gesture to the slider. For example,
	 * with the slider at (0,100)-(720,400), a swipe from (50,200) to (600,210) gives false, while
	 * one ending at (600,500) gives true.
	 */
	public boolean canSwipe(SwipeEvent e) {
		boolean b = true;
		View view = mRecommendationAdapter.getFoucsSliderView();
		if (view != null) {
			Rect rect = new Rect();
			view.getGlobalVisibleRect(rect);
			if (rect.contains((int) e.getX1(), (int) e.getY1())
					&& rect.contains((int) e.getX2(), (int) e.getY2())) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * Frees memory by dropping the adapter's cached images; the adapter may still be null if this
	 * is called before recRecommendationData.
	 */
	public void onOutOfMemory() {
		Log.d("HomeActivity", "onOutOfMemory");
		if (mRecommendationAdapter != null) {
			mRecommendationAdapter.clearImageCache();
		}
	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
		// "extra" holds the item index that setFoucsRecommendView put in each slide's bundle.
		openFoucsView(slider.getBundle().getInt("extra"));
	}

	/**
	 * Rebuilds every slide from mFoucsRecommends. With bNetRefresh true each image is downloaded
	 * again even when a cached file exists; with false only missing files are fetched. Nothing
	 * happens when there are no items or the adapter has not yet created the slider header.
	 */
	private void setFoucsRecommendView(boolean bNetRefresh) {
		if (mFoucsRecommends.getCount() != 0) {
			View view = mRecommendationAdapter.getFoucsSliderView();
			if (view != null) {
				foucsSlider = (SliderLayout) view.findViewById(R.id.slider);
				foucsSlider.removeAllSliders();
				TextSliderView textSliderView;
				for (int i = 0; i < mFoucsRecommends.getCount(); i++) {
					FoucsRecommend item = mFoucsRecommends.getItem(i);
					textSliderView = new TextSliderView(this);
					textSliderView.description(item.mTitle);
					textSliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop)
							.setOnSliderClickListener(this);
					File file = new File(item.getBitmapSrc());
					// Each download reports DOWNLOAD_FOUCS_IMAGE, with the item as its data item,
					// so the handler can find the slide and the target file.
					if (!file.exists() || bNetRefresh) {
						DownloadUtility down = new DownloadUtility(mHandler,
								DOWNLOAD_FOUCS_IMAGE);
						item.mThread = down.downloadToFile(item.mImageUrl,
								null, item.getBitmapSrc(), false, item);

					} else {
						textSliderView.image(file);
					}
					// Set before the download result can be handled: that result arrives on the
					// main thread, which is busy running this loop, so the slide is always
					// assigned first.
					item.mSlider =textSliderView;
					// add your extra information
					textSliderView.bundle(new Bundle()).getBundle().putInt("extra", i);
					foucsSlider.addSlider(textSliderView);
				}
				foucsSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
				foucsSlider
						.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
				foucsSlider
						.setCustomAnimation(new DescriptionAnimation());
				// 4000 ms between automatic slide changes.
				foucsSlider.setDuration(4000);
				
				// Lets the grid redraw the header row that holds the slider.
				mRecommendationAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("HomeActivity", "onPause");
		if (foucsSlider != null) {
			// Auto-cycling stops while the activity is paused and is restarted in onResume.
			foucsSlider.stopAutoCycle();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (foucsSlider != null) {
			foucsSlider.startAutoCycle();
		}
	}

	/**
	 * Order matters: msHandler is set before anything can post, and recRecommendationData must
	 * create mRecommendationAdapter before setFoucsRecommendView asks it for the slider view.
	 * Cached featured items are shown first, then update() fetches new ones.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		msHandler = mHandler;
		EditText edit = (EditText) findViewById(R.id.search_content);
		// The search box takes half the screen width; refreshRecommandationGridView applies the
		// same rule again after a configuration change.
		edit.getLayoutParams().width = MainActivity.GetScreenInfomation()
				.getWidth() / 2;
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MainActivity.ViewSwitch(3);
			}
		});
		findViewById(R.id.search_scan).setOnClickListener(this);
		// Both fragment containers start hidden and are shown only by gotoJournalView and
		// gotoDocumentView.
		findViewById(R.id.fragment_journal_view).setVisibility(View.GONE);
		findViewById(R.id.fragment_document_view).setVisibility(View.GONE);
		mFoucsRecommends = new FoucsRecommends(mHandler, GET_FOUCS_RECOMMEND);
		mFoucsRecommends.loadFromCache();
		recRecommendationData();
		setFoucsRecommendView(false);
		mFoucsRecommends.update();
	}

	/**
	 * Forwards a configuration change only to the fragment that mViewId says is showing; in any
	 * other state it does nothing.
	 */
	protected void resetFragment(Configuration newConfig) {
		switch (mViewId) {
		case VIEW_JOURNAL:
			JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_journal_view);
			journalView.onConfigurationChanged(newConfig);
			break;
		case VIEW_DOCUMENT:
			DocumentViewFragment documentView = (DocumentViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_document_view);
			documentView.onConfigurationChanged(newConfig);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			backToLast();
			break;
		case R.id.finish_btn:
			searchSubscribeAddFinish();
			break;
		case R.id.search_btn:
			searchJournals();
			break;
		case R.id.subscribe_grid:
			GridView grid = (GridView) findViewById(R.id.subscribe_grid);
			SubscribeGridAdapter adapter = (SubscribeGridAdapter) grid
					.getAdapter();
			// A plain click on the subscription grid sets its adapter status to 0, the counterpart
			// of the 1 set by onItemLongClick.
			adapter.setStatus(0);
			break;
		case R.id.search_scan:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, CPATURE_ACTIVITY);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public static void KeyBack() {
		msHandler.sendEmptyMessage(KEY_BACK);
	}

	private void keyBack() {
		// When backToLast has nothing to unwind, the back press closes the app through
		// MainActivity.
		if (!backToLast()) {
			MainActivity.Finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here so that it goes through the same unwinding as
		// KeyBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			keyBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		switch (adapterView.getId()) {
		case R.id.recommendation_grid:
			// Grid positions are shifted by one against mJornalsRecommendation, so position 3
			// reads item 2; the first grid position is not mapped to a journal here.
			Journal data = mJornalsRecommendation.get(position - 1);
			gotoJournalView(data);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the old list and shows "searching", then queries the item's subscription URL; the
	 * reply comes back as SUBCRIBE_WEBAPI_MSG with the new mSearchData as msg.obj.
	 */
	private void showSearchResult(CnkiSubscribeItem data) {
		TextView text = (TextView) findViewById(R.id.subscribe_search_title);
		String title = data.getSearchName();
		text.setText(title);
		ListView listView = (ListView) findViewById(R.id.subscribe_search_list_result);
		Adapter adapter = listView.getAdapter();
		if (adapter != null) {
			((SearchResultAdapter) adapter).clear();
		}
		text = (TextView) findViewById(R.id.subscribe_search_info);
		text.setText(getResources().getString(R.string.text_searching));
		String url = data.getSubscribeUrl();
		mSearchData = new CnkiServerDataSet(url);
		mSearchData.setTypeId(data.getSearchTypeId());
		DataQueryWebApi.addQuery(url, mHandler, SUBCRIBE_WEBAPI_MSG,
				mSearchData);
	}

	/**
	 * Lets the search result adapters open a journal by instance and title without holding a
	 * reference to the activity.
	 */
	private class OnGotoJournallistener implements SearchResultAdapter.SearchResultListener {
		@Override
		public void gotoJournalDetail(String instance, String title) {
			gotoJournalView(instance, title);
		}
	}

	OnGotoJournallistener mOnGotoJournallistener = new OnGotoJournallistener();

	JournalViewListener mJournalViewListener = new JournalViewListener();
	DocumentViewListener mDocumentViewListener = new DocumentViewListener();

	/**
	 * Saves the current view state for the listener's onBackToLast, hides the navigation bar, then
	 * shows the journal fragment and starts it on the given journal.
	 */
	private void gotoJournalView(Journal data) {
		mLastViewId = mViewId;
		mViewId = VIEW_JOURNAL;
		MainActivity.ShowNaviBar(View.GONE);
		findViewById(R.id.fragment_journal_view)
				.setVisibility(View.VISIBLE);
		JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_journal_view);
		journalView.initial(data, mJournalViewListener);
	}

	private void gotoJournalView(String instance, String title) {
		mLastViewId = mViewId;
		mViewId = VIEW_JOURNAL;
		MainActivity.ShowNaviBar(View.GONE);
		findViewById(R.id.fragment_journal_view)
				.setVisibility(View.VISIBLE);
		JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_journal_view);
		// Builds a minimal journal carrying only the instance and the name, which is all a search
		// result or featured item provides.
		Journal data = new Journal();
		data.add("instance", instance);
		data.setJournalName(title);
		journalView.initial(data, mJournalViewListener);
	}

	/**
	 * Returns true when the back press was handled here. In the journal or document state the
	 * fragment unwinds first, and only when it reports nothing left does the state drop to
	 * VIEW_SUBSCRIBE_GRID. The subscription-add result state returns to the condition form. Every
	 * other state returns false.
	 */
	private boolean backToLast() {
		boolean b = true;
		switch (mViewId) {
		case VIEW_JOURNAL:
			JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_journal_view);
			if (!journalView.backToLast()) {
				MainActivity.ShowNaviBar(View.VISIBLE);
				mViewId = VIEW_SUBSCRIBE_GRID;
			}
			break;
		case VIEW_DOCUMENT:
			DocumentViewFragment documentView = (DocumentViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_document_view);
			if (!documentView.backToLast()) {
				MainActivity.ShowNaviBar(View.VISIBLE);
				mViewId = VIEW_SUBSCRIBE_GRID;
			}
			break;
		case VIEW_SEARCH_SUBSCRIBE_ADD_RESULT:
			findViewById(R.id.subscribe_name).setVisibility(View.VISIBLE);
			findViewById(R.id.senior_conditions).setVisibility(View.VISIBLE);
			findViewById(R.id.subscribe_add_search_result).setVisibility(
					View.GONE);
			mViewId = VIEW_SEARCH_CONDITION;
			break;
		default:
			b = false;
			break;
		}
		return b;
	}

	/**
	 * Column count is the screen width divided by the item width, never below 2: 1080 px with 300
	 * px items gives 3, and 480 px gives 1, which is raised to 2. Cached journals are read first,
	 * so the grid is shown at once when the cache is not empty; otherwise the placeholder stays
	 * visible and tapping it restarts the search.
	 */
	private void recRecommendationData() {
		TextView v = (TextView) findViewById(R.id.update_reving);
		ImageView viewById = (ImageView) findViewById(R.id.recommendation_image_no_data);
		viewById.setBackgroundResource(R.drawable.home_no_data_large);
		viewById.setVisibility(View.VISIBLE);
		viewById.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mRecommendationAdapter != null) {
					mRecommendationAdapter.doReStartSearch();
				}
			}
		});
		int num = MainActivity.GetScreenInfomation().getWidth();
		num = num
				/ getResources().getDimensionPixelSize(
						R.dimen.journal_home_item_width);
		if (num < 2)
			num = 2;
		String url = Journal.getJournalRecommendationUrl();
		mJornalsRecommendation = new Journals(url);
		mJornalsRecommendation.readCache();
		AsymmetricGridView grid = (AsymmetricGridView) findViewById(R.id.recommendation_grid);
		mRecommendationAdapter = new JournalsSmallAdapter(this, grid,
				mJornalsRecommendation, mHandler, JOURANL_RECOMMENDATION_DATA);
		mRecommendationAdapter.setColoumnCount(num);
		grid.setAdapter(mRecommendationAdapter);
		mRecommendationAdapter.notifyDataSetChanged();
		grid.setRequestedColumnCount(num);
		// A fully transparent selector removes the pressed highlight from grid items.
		grid.setSelector(new ColorDrawable(0x00000000));
		grid.setOnItemClickListener(this);
		grid.setVisibility(View.GONE);
		if (mJornalsRecommendation.size() > 0) {
			v.setVisibility(View.GONE);
			viewById = (ImageView) findViewById(R.id.recommendation_image_no_data);
			viewById.setVisibility(View.GONE);
			grid.setVisibility(View.VISIBLE);
		}
	}

	private void subscribeRefresh() {
		GridView grid = (GridView) findViewById(R.id.subscribe_grid);
		// The subscription grid may not be present in the current layout, so a missing grid is
		// skipped.
		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parses the reply into mSearchData, where a record count of -1 marks failure. The adapter is
	 * created on the first success and only fed the new data afterwards.
	 */
	private void searchResultMsg(String sResult) {
		ListView listView = (ListView) findViewById(R.id.subscribe_search_list_result);
		JSONReader.parseJsonForSearch(sResult, mSearchData);
		TextView text = (TextView) findViewById(R.id.subscribe_search_info);
		if (mSearchData.getRecordCount() == -1) {
			text.setText(getResources().getString(
					R.string.text_cannot_read_data_from_server));
		} else {
			text.setText(String.format(
					getResources().getString(
							R.string.text_search_result_formatter),
					mSearchData.getRecordCount()));
			if (resultAdapter == null) {
				resultAdapter = new SearchResultAdapter(this,
						mSearchData, 0);
				resultAdapter.setListener(mOnGotoJournallistener);
				listView.setAdapter(resultAdapter);
			} else {
				resultAdapter.setDataList(mSearchData);
			}
		}
	}

	/**
	 * A new adapter is attached on every reply, even when the count is -1, so the list always
	 * reflects the latest parse.
	 */
	private void seniorSearchResultMsg(String sResult) {
		ListView listView = (ListView) findViewById(R.id.subscribe_senior_search_list_result);
		JSONReader.parseJsonForSearch(sResult, mSeniorSearchData);
		TextView text = (TextView) findViewById(R.id.subscribe_add_search_info);
		if (mSeniorSearchData.getRecordCount() == -1) {
			text.setText(getResources().getString(
					R.string.text_cannot_read_data_from_server));
		} else {
			text.setText(String.format(
					getResources().getString(
							R.string.text_search_result_formatter),
					mSeniorSearchData.getRecordCount()));
		}
		SearchResultAdapter resultAdapter = new SearchResultAdapter(this,
				mSeniorSearchData, 0);
		resultAdapter.setListener(mOnGotoJournallistener);
		listView.setAdapter(resultAdapter);
	}

	/**
	 * When no recommendations are loaded, shows the loading text and asks the adapter to fetch
	 * them again.
	 */
	private void gotoRecommendationView() {
		View view = findViewById(R.id.home_recommendation_layout);
		view.setVisibility(View.VISIBLE);
		if (mJornalsRecommendation.size() == 0) {
			TextView textView = (TextView) findViewById(R.id.update_reving);
			textView.setText(getResources().getString(
					R.string.text_read_data_from_server));
			mRecommendationAdapter.doReStartSearch();
		}
	}

	/**
	 * Repeats the column calculation from recRecommendationData for the new screen width, then
	 * re-attaches the adapter so the grid lays out with the new count.
	 */
	private void refreshRecommandationGridView() {
		Log.d("HomeActivity", "refreshRecommandationGridView");
		AsymmetricGridView grid = (AsymmetricGridView) findViewById(R.id.recommendation_grid);
		int width = MainActivity.GetScreenInfomation().getWidth();
		int num = width
				/ getResources().getDimensionPixelSize(
						R.dimen.journal_home_item_width);
		if (num < 2)
			num = 2;
		grid.setRequestedColumnCount(num);
		grid.determineColumns();
		mRecommendationAdapter.setColoumnCount(num);
		grid.setAdapter(mRecommendationAdapter);
		View v = (View) findViewById(R.id.search_content);
		v.getLayoutParams().width = MainActivity.GetScreenInfomation()
				.getWidth() / 2;
		mRecommendationAdapter.notifyDataSetChanged();
	}

	private void setJournalsAddMsg() {
		TextView text = (TextView) findViewById(R.id.search_info);
		// A record count of -1 shows the search-failed text; any other count is formatted into the
		// result message.
		if (mJornalsAdd.getRecordCount() == -1) {
			text.setText(getResources().getString(R.string.text_search_failed));
		} else {
			text.setText(String.format(
					getResources().getString(
							R.string.text_search_result_formatter),
					mJornalsAdd.getRecordCount()));
		}
	}

	private void searchJournals() {
		EditText edit = (EditText) findViewById(R.id.search_edit);
		String sName = edit.getEditableText().toString();
		// The new URL goes into mJornalsAdd, which the list's adapter reads when startSearch runs,
		// so it must be set first.
		String url = Journals.getJournalsUrl(sName);
		mJornalsAdd.setUrl(url);
		ListView list = (ListView) findViewById(R.id.journals_list);
		JournalsAdapter ad = (JournalsAdapter) list.getAdapter();
		ad.startSearch();
		TextView text = (TextView) findViewById(R.id.search_info);
		text.setText(getResources().getString(R.string.text_searching));
	}

	/**
	 * Goes on only when the condition view's readData returns 0 or less and the trimmed name is
	 * not empty; otherwise the empty-input alert is shown. In edit mode the conditions are copied
	 * into the selected subscription and the sync time is updated; in add mode a false result from
	 * add shows the duplicate-name alert and stops.
	 */
	private boolean searchSubscribeAddFinish() {
		boolean end = false;
		TextView v = (TextView) findViewById(R.id.subscribe_name);
		String inputName = v.getEditableText().toString();
		inputName = inputName.trim();
		SeniorSearchView condition = (SeniorSearchView) findViewById(R.id.senior_conditions);
		int nLength = condition.readData();
		if (nLength <= 0 && !inputName.isEmpty()) {
			end = true;
			mConditionSet.setName(inputName);
			CnkiSubscribeItem data = null;
			CnkiSearchSubscribeSet subscribeSet = PersonalActivity
					.GetMyCnkiAccount().getSubscribeSet();
			if (mIsSearchConditionEdit) {
				GridView grid = (GridView) findViewById(R.id.subscribe_grid);
				SubscribeGridAdapter adapter = (SubscribeGridAdapter) grid
						.getAdapter();
				data = adapter.getItem(mySubscribeCurIndex);
				CnkiServerDataSearchConditionSet c = data.getSearchCondition();
				c.readData(mConditionSet);
				// Current time in milliseconds, marking the subscription set as changed.
				subscribeSet.setSyncTime(System.currentTimeMillis());
			} else {
				if (subscribeSet.add(mConditionSet.clone(), true)) {
					CnkiSubscribeItem subscribe = subscribeSet.get(subscribeSet.size() - 1);
					subscribeSet.add(subscribe);
				} else {
					end = false;
					new AlertDialog.Builder(this)
							.setTitle(R.string.text_subscribe)
							.setMessage(R.string.text_dup_name)
							.setIcon(R.drawable.reader)
							.setPositiveButton(R.string.text_ok, null).create()
							.show();
				}
			}
			// After saving, both subscription lists are refreshed and the view states are unwound
			// with repeated backToLast calls; in edit mode from the condition form the updated
			// search runs again.
			if (end) {
				subscribeRefresh();
				PersonalSubscribeActivity.RefreshSearchList();
				if (mViewId == VIEW_SEARCH_SUBSCRIBE_ADD_RESULT) {
					backToLast();
					if (mIsSearchConditionEdit)
						backToLast();
				} else if (mIsSearchConditionEdit) {
					showSearchResult(data);
				}
				backToLast();
			}
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.text_subscribe)
					.setMessage(R.string.text_empty_input)
					.setIcon(R.drawable.reader)
					.setPositiveButton(R.string.text_ok, null).create().show();
		}
		return end;
	}

	/**
	 * Null-checked so a configuration change reported before onCreate is simply dropped.
	 */
	public static void ResetView(Configuration newConfig) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = RESET_VIEW;
			msg.obj = newConfig;
			msHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		switch (adapterView.getId()) {
		case R.id.subscribe_grid:
			GridView grid = (GridView) findViewById(R.id.subscribe_grid);
			SubscribeGridAdapter adapter = (SubscribeGridAdapter) grid
					.getAdapter();
			adapter.setStatus(1);
			break;
		default:
			break;
		}
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}

	/**
	 * Hides the container and the fragment's own view and stops the fragment, so it does not keep
	 * working in the background.
	 */
	private void goneJournalView() {
		findViewById(R.id.fragment_journal_view).setVisibility(
				View.GONE);
		JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_journal_view);
		journalView.stop();
		journalView.getView().invalidate();
		journalView.getView().setVisibility(View.GONE);
	}

	/**
	 * Saves the current view state, hides the navigation bar, then shows the document fragment and
	 * starts it on the given record.
	 */
	private void gotoDocumentView(CnkiServerData data) {
		mLastViewId = mViewId;
		mViewId = VIEW_DOCUMENT;
		MainActivity.ShowNaviBar(View.GONE);
		findViewById(R.id.fragment_document_view).setVisibility(
				View.VISIBLE);
		DocumentViewFragment documentView = (DocumentViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_document_view);
		documentView.initial(data, mDocumentViewListener);

	}

	public static String ReplaceParameter(String src, String parameterName,
			String endString, String parameterValue) {
		int nIdx = src.indexOf("&" + parameterName + "=");
		if (nIdx == -1)
			nIdx = src.indexOf("?" + parameterName + "=");
		if (nIdx != -1) {
			int nStart = nIdx + 2;
			int nEnd = src.indexOf(endString, nStart);
			if (nEnd == -1) {
				nEnd = src.length();
			}
			StringBuffer sb = new StringBuffer(src);
			sb.delete(nStart + parameterName.length(), nEnd);
			sb.insert(nStart + parameterName.length(),
					Uri.encode(parameterValue));
			return sb.toString();
		} else
			return src;

	}

	private boolean isLegalUrl(String url) {
		return (!(url == null || url.length() == 0) && url
				.startsWith("cnkird://"));
	}
	

	/**
	 * Lets the scanner flow elsewhere hand its text to this activity, which handles it on the main
	 * thread.
	 */
	public static void DoScanResult(String s) {
		Message msg = msHandler.obtainMessage(DO_SCAN_RESULT, s);
		msHandler.sendMessage(msg);
	}
	
	/**
	 * Download details filled from the QR info reply; isOk only checks that the download URL has
	 * arrived.
	 */
	public class JournalQrDown {
		public String id;
		public String title;
		public String year;
		public String issue;
		public int cam;
		public int block;
		public int validity;
		public String password;
		public String url;
		public String filename;

		public boolean isOk() {
			return (url != null);
		}
	}
	public JournalQrDown journalqrdown;

	/**
	 * Inflated content of the confirm dialog; onDownloadQrInfo and onDownloadCover look up its
	 * title and cover views.
	 */
	private View journal_download_confirm;
	/**
	 * Non-null only while the confirm dialog is open; DIALOG_DISMISS clears it, and the download
	 * callbacks check it before touching the dialog.
	 */
	private AlertDialog journal_download_confirm_dlg;

	@SuppressLint("InflateParams")
	private void doScanResult(String s) {
		if (s == null) {
			Toast.makeText(this,
					getResources().getString(R.string.text_scan_no_result),
					Toast.LENGTH_SHORT).show();
		} else {
			Log.d("HomeActivity", s);
			String instance = CnkiArticlesDownloadManager.getInstanceByUrl(s);
			if (instance == null) {
				instance = CnkiArticlesDownloadManager.getInstanceByCAJViewer(s);
			}
			if (instance != null) {
				MainActivity.ShowWaitDialog();
				GetArticleData getData = new GetArticleData();
				getData.searchDataByInstance(instance, new GetArticleData.OnRevDataListener() {
					@Override
					public void onRevData(CnkiServerDataSet serverDataSet,
							String sCnki) {
						MainActivity.DismissWaitDialog();
						if (serverDataSet != null && serverDataSet.size() == 1) {
							CnkiServerData cnkidata = (CnkiServerData) serverDataSet.getData()
									.get(0);
							MainActivity.ViewSwitch(MainActivity.VIEW_HOME);
							gotoDocumentView(cnkidata);
						} else {
							Toast.makeText(
									HomeActivity.this,
									getResources().getString(
											R.string.text_not_get_doc_info),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				return;
			}
			if (!isLegalUrl(s)) {
				Toast.makeText(this,
						getResources().getString(R.string.text_cannot_get_url),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Every "cnkird" becomes "http", and a literal "+" becomes "%2b" so that the query
			// parser's unescaping keeps it as a plus instead of turning it into a space.
			String orgurl = s.replace("cnkird", "http").replace("+", "%2b");
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(orgurl);
			String id;
			// With m equal to "1" the id is decoded with CustomBase64; otherwise it is used as it
			// stands.
			if ("1".equals(sanitizer.getValue("m"))) {
				id = CustomBase64.decodeToString(sanitizer.getValue("id"));
			} else {
				id = sanitizer.getValue("id");
			}
			// A missing id becomes an empty string, so ReplaceParameter and journalqrdown always
			// get a string.
			if (id == null) {
				id = "";
			}
			Log.d(TAG, id);
			journalqrdown = new JournalQrDown();
			journalqrdown.id = id;
			journal_download_confirm = LayoutInflater.from(this).inflate(
					R.layout.journal_download_confirm, null);
			journal_download_confirm_dlg = new AlertDialog.Builder(this)
					.setView(journal_download_confirm)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setPositiveButton(R.string.text_goto_download,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Until the info reply has set url, pressing download only
									// shows a toast.
									if (journalqrdown.isOk()) {
										MyFavorites
												.GetCnkiArticlesDownloadManager()
												.addToDownloadList2(
														journalqrdown,
														MyFavorites.msHandler,
														33);

									} else {
										Toast.makeText(
												HomeActivity.this,
												getResources()
														.getString(
																R.string.text_cannot_get_download_url),
												Toast.LENGTH_SHORT).show();
									}
								}
							}).create();
			// The request URL gets the signed-in account's user name as userid and the resolved id
			// as id.
			String s1 = ReplaceParameter(orgurl, "userid", "&",
					PersonalActivity.GetMyCnkiAccount().getUserName());
			String urlst = ReplaceParameter(s1, "id", "&", id);
			// Any dismissal, by button or otherwise, posts DIALOG_DISMISS, which clears the dialog
			// reference.
			journal_download_confirm_dlg.setDismissMessage(mHandler
					.obtainMessage(DIALOG_DISMISS));
			// The info download starts before show(), but its reply is handled on the main thread
			// after this method returns, so the dialog already exists when it arrives.
			DownloadUtility down = new DownloadUtility(mHandler,
					DOWNLOAD_QR_INFO);
			down.downloadToStream(urlst);
			journal_download_confirm_dlg.show();
		}
	}

	private void doResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; any non-null reply for the request code is processed.
		if (data == null) {
			Log.d("HomeActivity", "doResult data is null");
		} else {
			switch (requestCode) {
			case CPATURE_ACTIVITY:
				String s = data.getStringExtra("result");
				doScanResult(s);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		doResult(requestCode, resultCode, data);
	}

	/**
	 * Relays activity results received elsewhere to this activity through the handler; it does
	 * nothing until msHandler is set.
	 */
	public static void GetResult(int requestCode, int resultCode, Intent data) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = GET_RESULT;
			msg.arg1 = requestCode;
			msg.arg2 = resultCode;
			msg.obj = data;
			msHandler.sendMessage(msg);
		}
	}

	public static void RefreshFoucsRecommend() {
		msHandler.sendEmptyMessage(FOUCS_RECOMMEND_REFRESH);
	}

	/**
	 * Posts SUBSCRIBE_ADD_REFRESH, whose handler case refreshes the subscription grid's adapter.
	 */
	public static void SubscribeRefresh(Object obj) {
		Message msg = msHandler.obtainMessage();
		msg.what = SUBSCRIBE_ADD_REFRESH;
		msg.obj = obj;
		msHandler.sendMessage(msg);
	}

	/**
	 * Chooses in searchSubscribeAddFinish between updating the subscription at mySubscribeCurIndex
	 * and adding a new one.
	 */
	private boolean mIsSearchConditionEdit = false;
	private CnkiServerDataSearchConditionSet mConditionSet = null;

}
