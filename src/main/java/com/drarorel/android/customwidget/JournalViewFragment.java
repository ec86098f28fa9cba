/*
 * Shows one journal's detail page: cover, description, subscribe button, year and issue lists, an
 * issue's article search results, and an embedded document view. Requests go out through
 * DataQueryWebApi or DownloadUtility tagged with a message code and a data object, and their
 * replies come back to mHandler. mHandler parses each reply and updates views only when the tagged
 * journal or result set is still the one shown. mViewId records which screen is visible, and
 * backToLast steps back one screen per call. initial must run after onCreateView, because refresh
 * and start use mRootView.
 */
package com.drarorel.android.customwidget;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.PersonalSubscribeActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cnkireader.PixmapObjectCache;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.CnkiSubscribeDetail;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.JournalIssue;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.view.JournalYearIssueAdapter;
import com.drarorel.android.view.MySpinner;
import com.drarorel.android.view.SearchResultAdapter;

import java.util.List;

public class JournalViewFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "JournalViewFragment";
	/**
	 * Codes that mHandler dispatches on. Any code not matched there, such as 6, falls into the
	 * default branch, which calls refresh just like DETAIL_JOURNAL_REFRESH.
	 */
	final public static int DETAIL_JOURNAL_WEBAPI_MSG_PINYIN_SOURCE = 1;
	final public static int DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL = 2;
	final public static int DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_DOWNLOAD = 3;
	final public static int SUBSCRBE_GET_JOURNAL_ISSUE = 4;
	final public static int DETAIL_JOURNAL_ISSUE_INFO = 5;
	final public static int DETAIL_JOURNAL_REFRESH = 0;
	final public static int DETAIL_JOURNAL_SEARCH_RESULT = 7;
	final public static int GET_JOURNAL_DETAIL_INFO = 8;
	final public static int KEY_BACK = 9;

	private View mRootView = null;
	/**
	 * Holds the journal on screen. Reply handlers compare their msg.obj journal with this one by
	 * reference, so replies for a journal shown earlier still update that journal's data but never
	 * the views.
	 */
	private CnkiSubscribeDetail msSubscribeDetail = null;
	/**
	 * Set by the refresh button so the journal detail is requested again even when already loaded.
	 * Cleared by refreshSucess, refreshFail or a finished cover download.
	 */
	private boolean mDoRefresh = false;
	private SearchResultAdapter mSearchAdapter = null;
	/**
	 * Result set of the latest issue search. Search replies carrying any other set object are
	 * dropped.
	 */
	private CnkiServerDataSet mSerachResultData = null;
	private JournalYearIssueAdapter issueAdapter = null;
	/**
	 * Used both to pick the cover URL and to name the cover cache file, so the downloaded file
	 * lands where setJournalCover later reads it.
	 */
	private int mImageScale;
	/**
	 * Screen states held in mViewId. DOCUMENT_VIEW_ID is the article list of one chosen issue, and
	 * VIEW_DOCUMENT is the embedded document fragment.
	 */
	private final int BOOK_COVER_VIEW_ID = 0;
	private final int YEAR_ISSUE_VIEW_ID = 1;
	private final int DOCUMENT_VIEW_ID = 2;
	private final int CURRENT_ISSUE_VIEW_ID = 3;
	private final int VIEW_DOCUMENT = 4;
	private int mViewId = BOOK_COVER_VIEW_ID;
	/**
	 * State to return to when the embedded document fragment reports back.
	 */
	private int mLastViewId;
	/**
	 * While true, mHandler drops every message, including KEY_BACK, and refreshSucess and
	 * refreshFail do nothing.
	 */
	private boolean mStop = false;

	/**
	 * Wraps the journal in a new CnkiSubscribeDetail and calls readFromCache before refresh, so
	 * whatever that call fills in is present when refresh decides which requests to send. The
	 * listener is stored before any back press can reach the cover state.
	 */
	public void initial(Journal journal, JournalViewFragmentListener l) {
		msSubscribeDetail = new CnkiSubscribeDetail(journal.getJournalName());
		msSubscribeDetail.setJournal(journal);
		journal.readFromCache();
		mListener = l;
		refresh();
		start();
	}

	/**
	 * Single entry point for every asynchronous reply. The requests and downloads started here
	 * pass this handler with a message code, and the tagged object comes back in msg.obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A stopped fragment ignores late replies, so views hidden by stop are never updated.
			if (mStop) {
				return;
			}
			String result;
			switch (msg.what) {
			case DETAIL_JOURNAL_REFRESH:
				refresh();
				break;
			// Pinyin source reply. The parsed source is stored only for the current journal. The
			// cover URL is then chosen: scale 1 when parsing failed, mImageScale otherwise.
			case DETAIL_JOURNAL_WEBAPI_MSG_PINYIN_SOURCE:
				result = msg.getData().getString("result");
				if (result == null) {
					break;
				}
				Journal msgJournal = (Journal) msg.obj;
				result = JSONReader.parseJsonForSubscribePinYinSource(result);
				Journal journal = msSubscribeDetail.getJournal();
				if (result == null) {
					if (journal == msgJournal) {
						msSubscribeDetail.setSourcePY(null);
					}
					if (msgJournal != null) {
						result = msgJournal.getImageUrlByInstance(1);
					}
				} else {
					if (journal == msgJournal) {
						msSubscribeDetail.setSourcePY(result);
					}
					if (msgJournal != null) {
						result = msgJournal
								.getImageUrlByInstance(mImageScale);
					}
				}
				// With no cover URL there is nothing to fetch, so the refresh ends as failed for
				// the current journal.
				if (result == null) {
					// 没取到封面
					if (journal == msgJournal) {
						refreshFail();
					}
					break;
				}
				// The cover URL lookup replies as DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL with the
				// same journal attached, which the download step needs for its cache path.
				DataQueryWebApi.addQuery(result, mHandler,
						DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL, msgJournal);
				// The issue list is requested only when the journal has none yet, so cached issues
				// are not fetched twice.
				if (msgJournal != null) {
					if (msgJournal.issueSize() == 0) {
						result = msgJournal.getJournalIssueUrl();
						if (result != null) {
							DataQueryWebApi.addQuery(result, mHandler,
									SUBSCRBE_GET_JOURNAL_ISSUE, msgJournal);
						}
					}
					break;
				}
				if (journal == msgJournal) {
					refreshSucess();
				}
				break;
			// Cover URL reply. A null or empty result stops the chain. When the tag is a Journal,
			// the JSON is parsed into a download URL, and a second empty check follows.
			case DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL:
				result = msg.getData().getString("result");
				if (result == null) {
					break;
				}
				if (result.isEmpty()) {
					break;
				}
				if (msg.obj != null && msg.obj instanceof Journal) {
					result = JSONReader.parseJsonForDownloadUrl(result);
				}
				if (result == null) {
					break;
				}
				if (result.isEmpty()) {
					break;
				}
				// The download target is the journal's cover cache path for mImageScale. The
				// journal rides along as the data item so the download reply can be matched.
				DownloadUtility downloader = new DownloadUtility(mHandler,
						DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_DOWNLOAD);
				Journal j = (Journal) msg.obj;
				downloader.downloadToFile(result, null,
						j.getJournalCoverCachePathName(mImageScale), false,
						(Journal) msg.obj);
				break;
			// Download reply. msg.obj is the DownloadUtility itself, and its data item must be the
			// current journal.
			case DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_DOWNLOAD:
				downloader = (DownloadUtility) msg.obj;
				if (downloader == null) {
					break;
				}
				journal = msSubscribeDetail.getJournal();
				if (journal != downloader.getDataItem()) {
					break;
				}
				// arg1 of 0 ends the refresh as failed. arg1 of 3 reloads the cover from the cache
				// file through setJournalCover. Any other value is ignored.
				switch (msg.arg1) {
				case 0:
					refreshFail();
					break;
				case 3:
					mDoRefresh = false;
					setJournalCover();
					break;
				default:
					break;
				}
				break;
			// Issue list reply. initJournalIssue is called on the reply's journal before parsing.
			// A parse failure marks the current journal's refresh as failed.
			case SUBSCRBE_GET_JOURNAL_ISSUE:
				result = msg.getData().getString("result");
				if (result == null) {
					break;
				}
				j = (Journal) msg.obj;
				journal = msSubscribeDetail.getJournal();
				if (j == null) {
					break;
				}
				j.initJournalIssue();
				boolean b = j.parseJournalIssueJson(result);
				if (!b) {
					if (journal == j) {
						refreshFail();
					}
					break;
				}
				// Only the current journal's views change. With at least one year, the year button
				// is enabled and the spinner gets each year as text (for example 2015 and 2014
				// become "2015" and "2014"). The spinner shows only in the year view, and the
				// first year's issues load. refreshSucess runs even when there are no years.
				if (journal == j) {
					List<Integer> year = j.getYearInfo();
					int size = year.size();
					if (size > 0) {
						View v = mRootView.findViewById(R.id.year_issue_btn);
						v.setEnabled(true);
						MySpinner spinner = (MySpinner) mRootView
								.findViewById(R.id.book_year);
						if (mViewId == YEAR_ISSUE_VIEW_ID) {
							spinner.setVisibility(View.VISIBLE);
						}
						String[] values = new String[size];
						for (int i = 0; i < size; i++) {
							values[i] = String.valueOf(year.get(i));
						}
						spinner.setListData(values);
						refreshYearIssue(0);
					}
					refreshSucess();
				}
				break;
			// arg1 is a position in the journal's year list.
			case DETAIL_JOURNAL_ISSUE_INFO:
				gotoIssueInfoView(msg.arg1);
				break;
			// Search reply for an issue's articles. The identity check discards replies for a
			// search replaced by a later one, such as when the user taps another issue before the
			// first reply arrives.
			case DETAIL_JOURNAL_SEARCH_RESULT:
				result = msg.getData().getString("result");
				if (result == null) {
					break;
				}
				if (mSerachResultData != (CnkiServerDataSet) msg.obj) {
					break;
				} // 非当前搜索结果，放弃
				mSerachResultData.setTypeId(1);
				JSONReader.parseJsonForSearch(result, mSerachResultData);
				TextView info = (TextView) mRootView
						.findViewById(R.id.journal_search_info);
				// A record count of -1 after parsing shows the cannot-read message, and the list
				// is left untouched. Otherwise the adapter is built once and later only given the
				// new data set.
				if (mSerachResultData.getRecordCount() == -1) {
					info.setText(getResources().getString(
							R.string.text_cannot_read_data_from_server));
				} else {
					info.setText(String.format(getResources().getString(
							R.string.text_search_result_formatter),
							mSerachResultData.getRecordCount()));
					ListView listView = (ListView) mRootView
							.findViewById(R.id.jouranls_list_year_issue_search);
					if (mSearchAdapter == null) {
						mSearchAdapter = new SearchResultAdapter(getActivity(),
								mSerachResultData, 6, 3);
						listView.setAdapter(mSearchAdapter);
					} else {
						mSearchAdapter.setDataList(mSerachResultData);
					}
				}
				break;
			// Journal detail reply. On a successful parse the raw JSON goes to the journal's
			// cache. Description views update only when the reply's journal is still shown.
			case GET_JOURNAL_DETAIL_INFO:
				result = msg.getData().getString("result");
				if (result == null) {
					break;
				}
				j = (Journal) msg.obj;
				journal = msSubscribeDetail.getJournal();
				if (j == null) {
					break;
				}
				if (!j.parseJournalJson(result)) {
					if (j == journal) {
						refreshFail();
					}
					break;
				}
				j.saveToCache(result);
				if (j == journal) {
					setDetailInfo();
				}
				break;
			// Same handling as the on-screen back button.
			case KEY_BACK:
				backToLast(mViewId);
				break;
			default:
				refresh();
				break;
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Needs mRootView, so it must run after onCreateView. stop reverses both the flag and the
	 * visibility.
	 */
	public void start() {
		mStop = false;
		mRootView.findViewById(R.id.content).setVisibility(View.VISIBLE);
	}

	public void stop() {
		mStop = true;
		mRootView.findViewById(R.id.content).setVisibility(View.GONE);
	}

	/**
	 * Inflates the page, fixes mImageScale at 1 and wires every control. The embedded document
	 * container starts hidden until a search result row is opened.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_journal_view, container,
				false);
		mImageScale = 1;
		Button btn = (Button) mRootView.findViewById(R.id.detail_journal_refresh);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forces a fresh detail request through mDoRefresh before refresh rebuilds the
				// page.
				mDoRefresh = true;
				refresh();
			}
		});
		btn = (Button) mRootView.findViewById(R.id.detail_journal_subscribe);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subscribing stops silently when the user is not logged in (isLoginWithPrompt
				// gets the activity to prompt), when the account's subscription set is not loaded
				// yet, or when add reports no change. Only a successful add saves, refreshes the
				// subscription list and relabels the button.
				boolean added = false;
				if (!PersonalActivity.GetMyCnkiAccount().isLoginWithPrompt(
						getActivity())) {
					return;
				} // 没有登录
				CnkiSearchSubscribeSet cs = PersonalActivity.GetMyCnkiAccount()
						.getSubscribeSet();
				if (cs == null) {// 未获取完订阅信息
					return;
				}
				added = cs.add(msSubscribeDetail.getJournal(), true);
				if (!added) {
					return;
				}// 没成功订阅
				PersonalActivity.GetMyCnkiAccount().saveSubscribeData();
				PersonalSubscribeActivity.RefreshJournalList();
				Button btn = (Button) mRootView
						.findViewById(R.id.detail_journal_subscribe);
				btn.setText(getResources().getString(R.string.text_subscribe1));
			}
		});
		View v = mRootView.findViewById(R.id.btn_back);
		v.setOnClickListener(this);
		// Both lists share onItemClick, which tells them apart by the parent view id.
		ListView listView = (ListView) mRootView
				.findViewById(R.id.jouranls_list_year_issue);
		listView.setOnItemClickListener(this);
		listView = (ListView) mRootView
				.findViewById(R.id.jouranls_list_year_issue_search);
		listView.setOnItemClickListener(this);

		v = mRootView.findViewById(R.id.year_issue_btn);
		v.setOnClickListener(this);
		v = mRootView.findViewById(R.id.current_issue_btn);
		v.setOnClickListener(this);
		v = mRootView.findViewById(R.id.detail_journal_cover);
		v.setOnClickListener(this);

		MySpinner spinner = (MySpinner) mRootView
				.findViewById(R.id.book_year);
		// Picking a year loads that year's issues into the issue list.
		spinner.setOnItemSelectedListener(new MySpinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				refreshYearIssue(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		v = mRootView.findViewById(R.id.fragment_document_in_journal_view);
		v.setVisibility(View.GONE);
		return mRootView;
	}

	/**
	 * The cover and the current-issue button both open the latest issue. Both views need loaded
	 * issues, and without them a toast is shown instead.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_back:
			backToLast(mViewId);
			break;
		case R.id.detail_journal_cover:
		case R.id.current_issue_btn:
			if (msSubscribeDetail.getJournal().issueSize() > 0) {
				mViewId = CURRENT_ISSUE_VIEW_ID;
				gotoCurrentIssueView();
			} else {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.text_no_content1),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.year_issue_btn:
			if (msSubscribeDetail.getJournal().issueSize() > 0) {
				mViewId = YEAR_ISSUE_VIEW_ID;
				gotoYearIssue();
			} else {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.text_no_content1),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.back:
			gotoYearIssueView();
			break;
		case R.id.back_search:
			searchViewBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the handler field, so any query queued after this point passes null instead of this
	 * handler.
	 */
	public void onDestroy() {
		mHandler = null;
		super.onDestroy();
	}

	/**
	 * Year rows load that year's issues. Issue rows switch to DOCUMENT_VIEW_ID and search that
	 * issue's articles. Search result rows get their record from the adapter and open it in the
	 * embedded document view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView listView;
		SearchResultAdapter adapter;
		CnkiServerData data;
		int viewId = parent.getId();
		switch (viewId) {
		case R.id.jouranls_list_year:
			gotoIssueInfoView(position);
			break;
		case R.id.jouranls_list_year_issue: // 显示检索结果
			listView = (ListView) mRootView
					.findViewById(R.id.jouranls_list_year_issue);
			JournalIssue.Issue obj = (JournalIssue.Issue) listView.getAdapter().getItem(position);
			mViewId = DOCUMENT_VIEW_ID;
			gotoSearchView(obj);
			break;
		case R.id.jouranls_list_year_issue_search:
			listView = (ListView) mRootView
					.findViewById(R.id.jouranls_list_year_issue_search);
			adapter = (SearchResultAdapter) listView.getAdapter();
			data = adapter.gotoDocumentDetail(position);
			gotoDocumentView(data);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets to the cover state. It hides the lists and clears the spinner, then labels the
	 * subscribe button by whether the account's subscription set already holds this journal
	 * instance. It then requests data, sets the title and loads the cover.
	 */
	private void refresh() {
		mViewId = BOOK_COVER_VIEW_ID;
		mRootView.findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.detail_journal_right).setVisibility(
				View.VISIBLE);
		mRootView.findViewById(R.id.journals_list_issue_layout).setVisibility(
				View.GONE);
		MySpinner spinner = (MySpinner) mRootView
				.findViewById(R.id.book_year);
		spinner.setVisibility(View.GONE);
		spinner.clear();
		Button btn = (Button) mRootView.findViewById(R.id.detail_journal_subscribe);
		CnkiSearchSubscribeSet set = PersonalActivity.GetMyCnkiAccount().getSubscribeSet();
		if (set != null && set.findByJournalInstance(msSubscribeDetail.getJournalInstance()) != null) {
			btn.setText(getResources().getString(R.string.text_subscribe1));
		}  else {
			btn.setText(getResources().getString(R.string.text_subscribe));
		}
		initAndWebRequestJournalIssueData();
		TextView tv = (TextView) mRootView.findViewById(R.id.detail_journal_title);
		tv.setText(msSubscribeDetail.getSource());
		setJournalCover();
	}

	/**
	 * Returns true only when the cover bitmap was found in the cache. Otherwise it shows the
	 * placeholder and, if the user setting allows image downloads, starts the cover URL lookup.
	 */
	private boolean setJournalCover() { // 如要求取，则判断是否可取，若可取则取
		ImageView v = (ImageView) mRootView.findViewById(R.id.detail_journal_cover);
		String path = msSubscribeDetail.getJournal().getJournalCoverCachePathName(mImageScale);
		Bitmap bitmap = PixmapObjectCache.getBitmapFromPath(path);
		boolean loaded = true;
		if (bitmap == null) {
			v.setImageResource(R.drawable.bookcover); // 封面
			if (UserData.canDownloadImage()) {
				Journal journal = msSubscribeDetail.getJournal();
				String url = journal.getImageUrlByInstance(mImageScale);
				if (url != null) {
					Log.d(TAG, url);
					DataQueryWebApi
							.addQuery(url, mHandler, DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL, journal);
				}
			}
			loaded = false;
		} else {
			float scale = MainActivity.GetScreenInfomation().getScale();
			v.setImageBitmap(bitmap);
			int w = bitmap.getScaledWidth((int) (160 * scale));
			int h = bitmap.getScaledHeight((int) (160 * scale));
			// On non-large screens wider than twice the scaled cover width, the cover is
			// stretched. For example, at scale 1.0 the padding is 104, so a 720 wide screen gives
			// width 512, and a 1.4 height ratio gives height 716.
			if (!MainActivity.GetScreenInfomation().isLarge()
					&& MainActivity.GetScreenInfomation().getScreenWidth() > w * 2) {
				float ratio = (float) h / w;
				int padding = (int) (52 * 2 * scale);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v
						.getLayoutParams();
				p.width = MainActivity.GetScreenInfomation().getWidth() - padding * 2;
				p.height = (int) (p.width * ratio);
				v.setLayoutParams(p);
			}
		}
		return loaded;
	}

	/**
	 * A null description leaves the old text in place. An English title that is null or empty
	 * hides its view.
	 */
	private void setDetailInfo() {
		TextView tv = (TextView) mRootView.findViewById(R.id.journal_description);
		String s = msSubscribeDetail.getDescription();
		if (s != null) {
			tv.setText(s);
		}
		tv = (TextView) mRootView.findViewById(R.id.detail_journal_title_en);
		s = msSubscribeDetail.getTitleEn();
		if (s == null || s.isEmpty()) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(s);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the issue and search lists and fills the detail text. The detail is requested when the
	 * journal is not loaded or when mDoRefresh forces it. Cached issues fill the year spinner
	 * without a request; otherwise the issue list is requested when a URL exists. Always returns
	 * true.
	 */
	private boolean initAndWebRequestJournalIssueData() {
		mRootView.findViewById(R.id.jouranls_list_year_issue).setVisibility(
				View.GONE);
		mRootView.findViewById(R.id.journals_list_issue_search_layout)
				.setVisibility(View.GONE);
		setDetailInfo();
		Journal journal = msSubscribeDetail.getJournal();
		if (!journal.isLoad() || mDoRefresh) {
			String url = journal.getJournalUrl();
			DataQueryWebApi.addQuery(url, mHandler, GET_JOURNAL_DETAIL_INFO, journal);
		}
		if (journal.issueSize() != 0) { // 有缓存
			MySpinner spinner = (MySpinner) mRootView
					.findViewById(R.id.book_year);
			if (mViewId == YEAR_ISSUE_VIEW_ID) {
				spinner.setVisibility(View.VISIBLE);
			}
			List<Integer> year = journal.getYearInfo();
			int size = year.size();
			String[] values = new String[size];
			for (int i = 0; i < size; i++) {
				values[i] = String.valueOf(year.get(i));
			}
			spinner.setListData(values);
			return true;
		}
		String url = journal.getJournalIssueUrl();
		if (url != null) {
			DataQueryWebApi.addQuery(url, mHandler, SUBSCRBE_GET_JOURNAL_ISSUE, journal);
		}
		return true;
	}

	/**
	 * Collapses the top view to height 0 and clears the forced-refresh flag. refreshFail does
	 * exactly the same.
	 */
	private void refreshSucess() {
		if (mStop) {
			return;
		}
		mDoRefresh = false;
		View v = mRootView.findViewById(R.id.top_view);
		ViewGroup.LayoutParams p = v.getLayoutParams();
		p.height = 0;
		v.setLayoutParams(p);
	}

	private void refreshFail() {
		if (mStop) {
			return;
		}
		mDoRefresh = false;
		View v = mRootView.findViewById(R.id.top_view);
		ViewGroup.LayoutParams p = v.getLayoutParams();
		p.height = 0;
		v.setLayoutParams(p);
	}

	/**
	 * Year of the issues on screen, -1 until a year is picked. The issue header text takes its
	 * year from here.
	 */
	private int mYear = -1;

	/**
	 * Maps a year list position to a year and builds the issue adapter once, reusing it afterwards
	 * with new data.
	 */
	private void gotoIssueInfoView(int nPos) {
		Journal journal = msSubscribeDetail.getJournal();
		if (journal.issueSize() > 0) {
			ListView listView = (ListView) mRootView
					.findViewById(R.id.jouranls_list_year_issue);
			mYear = journal.getYear(nPos);
			if (issueAdapter == null) {
				issueAdapter = new JournalYearIssueAdapter(getActivity(),
						journal, mYear);
				listView.setAdapter(issueAdapter);
			} else {
				issueAdapter.setData(journal, mYear);
			}
		}
	}

	/**
	 * Same year loading as gotoIssueInfoView, but it also shows the issue list. The spinner and
	 * issue layout appear only while in the year view.
	 */
	private void refreshYearIssue(int nPos) {
		ListView listView = (ListView) mRootView
				.findViewById(R.id.jouranls_list_year_issue);
		Journal journal = msSubscribeDetail.getJournal();
		if (journal.issueSize() > 0) {
			MySpinner spinner = (MySpinner) mRootView.findViewById(R.id.book_year);
			if (mViewId == YEAR_ISSUE_VIEW_ID) {
				spinner.setVisibility(View.VISIBLE);
			}
			if (mViewId == YEAR_ISSUE_VIEW_ID) {
				mRootView.findViewById(R.id.journals_list_issue_layout)
						.setVisibility(View.VISIBLE);
			}
			listView.setVisibility(View.VISIBLE);
			mYear = journal.getYear(nPos);
			if (issueAdapter == null) {
				issueAdapter = new JournalYearIssueAdapter(getActivity(),
						journal, mYear);
				listView.setAdapter(issueAdapter);
			} else {
				issueAdapter.setData(journal, mYear);
			}
		}
	}

	/**
	 * Hides the cover area. The issue list and year spinner appear only when issues exist, so an
	 * empty journal shows a blank page.
	 */
	private void gotoYearIssue() {
		mRootView.findViewById(R.id.top_view).setVisibility(View.GONE);
		mRootView.findViewById(R.id.detail_journal_right).setVisibility(
				View.GONE);
		Journal journal = msSubscribeDetail.getJournal();
		MySpinner spinner = null;
		if (journal.issueSize() > 0) {
			ListView listView = (ListView) mRootView
					.findViewById(R.id.jouranls_list_year_issue);
			listView.setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.journals_list_issue_layout)
					.setVisibility(View.VISIBLE);
			spinner = (MySpinner) mRootView.findViewById(R.id.book_year);
			spinner.setVisibility(View.VISIBLE);
		}
	}

	private void backFromYearIssue() {
		mRootView.findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.journals_list_issue_layout).setVisibility(
				View.GONE);
		mRootView.findViewById(R.id.jouranls_list_year_issue).setVisibility(
				View.GONE);
		mRootView.findViewById(R.id.detail_journal_right).setVisibility(
				View.VISIBLE);
		MySpinner spinner = (MySpinner) mRootView.findViewById(R.id.book_year);
		spinner.setVisibility(View.GONE);
	}

	/**
	 * Searches the latest issue's articles. A null issue code shows the no-content text. Otherwise
	 * old results are cleared and a new result set replaces mSerachResultData, so replies to any
	 * earlier search are discarded.
	 */
	private void gotoCurrentIssueView() {
		mRootView.findViewById(R.id.top_view).setVisibility(View.GONE);
		mRootView.findViewById(R.id.detail_journal_right).setVisibility(
				View.GONE);
		Journal journal = msSubscribeDetail.getJournal();
		if (journal.issueSize() > 0) {
			mRootView.findViewById(R.id.journals_list_issue_search_layout)
					.setVisibility(View.VISIBLE);
			TextView tv = (TextView) mRootView
					.findViewById(R.id.journal_search_info);
			JournalIssue.Issue j = journal.getJournalLatestIssue();
			mYear = journal.getJournalLatestYear();
			String yearIssue = j.mYearIssue;
			if (yearIssue == null) {
				tv.setText(getResources().getString(R.string.text_no_content));
			} else {
				if (mSearchAdapter != null) {
					mSearchAdapter.clear();
				}
				String url = journal.getJournalIssueSearchUrl(yearIssue);
				mSerachResultData = new CnkiServerDataSet(url);
				DataQueryWebApi.addQuery(url, mHandler, DETAIL_JOURNAL_SEARCH_RESULT,
						mSerachResultData);
				tv.setText(getResources().getString(R.string.text_searching));
				String s = String.format(getResources().getString(
						R.string.text_year_issue_formatter), mYear, j.mIssue);
				TextView issue = (TextView) mRootView.findViewById(R.id.issue_info);
				issue.setText(s);
			}
		}
	}

	/**
	 * Ends with refresh, which puts mViewId back to the cover and checks again whether the detail
	 * or issue list needs requesting.
	 */
	private void backFromCurrentIssueView() {
		mRootView.findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.detail_journal_right).setVisibility(
				View.VISIBLE);
		mRootView.findViewById(R.id.journals_list_issue_search_layout)
				.setVisibility(View.GONE);
		refresh();
	}

	/**
	 * Entry point for the host. Returns true when this fragment handled the back step.
	 */
	public boolean backToLast() {
		return backToLast(mViewId);
	}

	/**
	 * Steps back one screen. From the cover it asks the listener to leave. The issue article list
	 * returns to the year list, and the year and current-issue views return to the cover. The
	 * document view delegates to the embedded fragment, whose callback restores mLastViewId. An
	 * unknown state returns false.
	 */
	private boolean backToLast(int viewId) {
		boolean handled = false;
		switch (viewId) {
		case BOOK_COVER_VIEW_ID:
			mListener.onBackToLast();
			break;
		case YEAR_ISSUE_VIEW_ID:
			mViewId = BOOK_COVER_VIEW_ID;
			backFromYearIssue();
			break;
		case DOCUMENT_VIEW_ID:
			mViewId = YEAR_ISSUE_VIEW_ID;
			searchViewBack();
			break;
		case CURRENT_ISSUE_VIEW_ID:
			mViewId = BOOK_COVER_VIEW_ID;
			backFromCurrentIssueView();
			break;
		case VIEW_DOCUMENT:
			DocumentViewFragment df = (DocumentViewFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.fragment_document_in_journal_view);
			df.backToLast();
			break;
		default:
			return handled;
		}
		return true;
	}

	/**
	 * Shows the year list and hides the issue list and back control.
	 */
	private void gotoYearIssueView() {
		ListView listView = (ListView) mRootView
				.findViewById(R.id.jouranls_list_year);
		listView.setVisibility(View.VISIBLE);
		listView = (ListView) mRootView.findViewById(R.id.jouranls_list_year_issue);
		listView.setVisibility(View.GONE);
		mRootView.findViewById(R.id.back).setVisibility(View.GONE);
	}

	/**
	 * Switches from the issue list to that issue's article search. The header uses mYear from the
	 * last year selection and the issue's own number.
	 */
	private void gotoSearchView(Object obj) {
		JournalIssue.Issue j = (JournalIssue.Issue) obj;
		String yearIssue = j.mYearIssue;
		mRootView.findViewById(R.id.jouranls_list_year_issue)
				.setVisibility(View.GONE);
		mRootView.findViewById(R.id.book_year).setVisibility(View.GONE);
		View v = mRootView.findViewById(R.id.journals_list_issue_layout);
		v.setVisibility(View.GONE);
		mRootView.findViewById(R.id.journals_list_issue_search_layout)
				.setVisibility(View.VISIBLE);
		String url = msSubscribeDetail.getJournal().getJournalIssueSearchUrl(yearIssue);
		mSerachResultData = new CnkiServerDataSet(url);
		DataQueryWebApi.addQuery(url, mHandler, DETAIL_JOURNAL_SEARCH_RESULT,
				mSerachResultData);
		TextView tv = (TextView) mRootView.findViewById(R.id.journal_search_info);
		tv.setText(getResources().getString(R.string.text_searching));
		TextView issue = (TextView) mRootView.findViewById(R.id.issue_info);
		String s = String.format(getResources().getString(R.string.text_year_issue_formatter), mYear,
				j.mIssue);
		issue.setText(s);
		if (mSearchAdapter != null) {
			mSearchAdapter.clear();
		}
	}

	/**
	 * Restores the issue list and year spinner and hides the search results.
	 */
	private void searchViewBack() {
		mRootView.findViewById(R.id.jouranls_list_year_issue).setVisibility(
				View.VISIBLE);
		View v = mRootView.findViewById(R.id.journals_list_issue_layout);
		v.setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.journals_list_issue_search_layout)
				.setVisibility(View.GONE);
		mRootView.findViewById(R.id.book_year).setVisibility(View.VISIBLE);
	}

	/**
	 * Lets the host leave this page when back is pressed on the cover state.
	 */
	public interface JournalViewFragmentListener {
		void onBackToLast();
	}

	JournalViewFragmentListener mListener;

	/**
	 * Remembers the current state, shows the document container, and passes the chosen record and
	 * this fragment's listener to the document fragment found by container id.
	 */
	private void gotoDocumentView(CnkiServerData data) {
		mLastViewId = mViewId;
		mViewId = VIEW_DOCUMENT;
		mRootView.findViewById(R.id.fragment_document_in_journal_view)
				.setVisibility(View.VISIBLE);
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		DocumentViewFragment f = (DocumentViewFragment) fragmentManager
				.findFragmentById(R.id.fragment_document_in_journal_view);
		f.initial(data, mDocumentViewListener);
	}

	DocumentViewListener mDocumentViewListener = new DocumentViewListener();

	/**
	 * Receives callbacks from the embedded document fragment. Going back restores the remembered
	 * state and hides the container; onRead does nothing.
	 */
	private class DocumentViewListener implements
			DocumentViewFragment.DocumentViewFragmentListener {

		@Override
		public void onBackToLast() {
			mViewId = mLastViewId;
			mRootView.findViewById(R.id.fragment_document_in_journal_view)
					.setVisibility(View.GONE);
		}

		@Override
		public void onRead() {
		}

	}
	
	/**
	 * Configuration changes are passed on only while the document view is showing.
	 */
	public void onConfigurationChanged(Configuration config) {
		Log.d("test", "config_j");
		resetView(config);
	}

	private void resetView(Configuration config) {
		if(mViewId == VIEW_DOCUMENT){
			Log.d("test", "config_d");
			DocumentViewFragment f = (DocumentViewFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.fragment_document_in_journal_view);
			f.onConfigurationChanged(config);
		}
	}
}
