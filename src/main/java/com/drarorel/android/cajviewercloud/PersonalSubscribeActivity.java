/*
 * Runs the personal subscription screen, which holds journal subscriptions and saved search
 * subscriptions. It switches between panes and overlays by changing view visibility, and records
 * the current state in the static mViewStatusId. Network queries go through DataQueryWebApi, and
 * their replies arrive as messages on mHandler, where each reply is matched to the dataset object
 * that asked for it. Static methods let other screens post to msHandler, which points at the live
 * instance's handler until it is destroyed. Journal details are fetched one at a time: each parsed
 * reply queues the next journal that still lacks data.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.customwidget.DocumentViewFragment;
import com.drarorel.android.customwidget.JournalViewFragment;
import com.drarorel.android.customwidget.SeniorSearchView;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.CnkiSubscribeItem;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.Journals;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.view.JournalSubscribeAdapter;
import com.drarorel.android.view.JournalsAdapter;
import com.drarorel.android.view.SearchResultAdapter;
import com.drarorel.android.view.SearchSubscribeAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * Handles the screen's buttons, and item clicks on the two lists of search results that open a
 * document.
 */
public class PersonalSubscribeActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "PersonalSubscribeActivity";
	/**
	 * Holds one of the VIEW_* values. It is static so SetViewId can set it from outside before
	 * RefreshView applies it. backToLast and the add button both branch on it.
	 */
	private static int mViewStatusId;
	/**
	 * refreshView does nothing unless this is true; SetViewId sets it.
	 */
	private static boolean mRefresh = true;

	private JournalSubscribeAdapter mJournalAdapter = null;
	private SearchSubscribeAdapter mAdapter = null;
	private SearchResultAdapter resultAdapter = null;
	private SearchResultAdapter seniorResultAdapter = null;
	/**
	 * Adapter position of the search subscription being edited. searchSubscribeModifyMsg sets it
	 * and searchSubscribeAddFinish reads it back.
	 */
	private int mEditSearchSubscribeIndex;
	/**
	 * True when the conditions form edits an existing subscription, false when it adds a new one.
	 * gotoSearchConditions builds a fresh condition set only when this is false.
	 */
	private boolean mIsSearchConditionEdit;
	/**
	 * Working copy of the conditions shown in the form. For an edit it is a clone, so the stored
	 * subscription changes only when the edit is finished. backFromSearchConditions sets it to
	 * null.
	 */
	private CnkiServerDataSearchConditionSet mConditionSet = null;
	/**
	 * Target of the latest preview search. Its reply is used only while this field still refers to
	 * the same object, so a reply to an older preview is dropped.
	 */
	private CnkiServerDataSet mSeniorSearchData;
	/**
	 * Target of the latest search-subscription query. It is matched by identity in the same way as
	 * mSeniorSearchData.
	 */
	private CnkiServerDataSet mDataSet;
	/**
	 * Results of the journal search on the add pane. Its adapter reports back through JOURNAL_ADD.
	 */
	private Journals mJornalsAdd;
	public static final int SUBCRIBE_DELETE = 0;

	/**
	 * Handler of the current instance, used by the static methods below. While it is null those
	 * methods post nothing.
	 */
	private static Handler msHandler = null;
	/**
	 * Message codes read from msg.what in mHandler.
	 */
	public static final int SUBCRIBE_LIST_REFRESH = 1;
	public static final int SUBCRIBE_WEBAPI_MSG = 2;
	public static final int JOURNAL_LIST_REFRESH = 3;
	public static final int SUBSCRIBE_GET_JOURNAL = 4;
	public static final int REFRESH = 5;
	public static final int JOURNAL_ADD = 6;
	public static final int SEARCH_SUBSCRIBE_MODIFY = 7;
	public static final int PERSONAL_SENIOR_SEARCH_WEBAPI_MSG = 8;
	public static final int KEY_BACK = 9;
	public static final int DATA_SYNC = 10;

	/**
	 * Values for mViewStatusId: two top-level lists, the add panes, result panes and the two
	 * detail overlays.
	 */
	public static final int VIEW_JOURNAL = 0;
	public static final int VIEW_SEARCH = 1;
	public static final int VIEW_JOURNAL_ADD = 2;
	public static final int VIEW_SEARCH_ADD = 3;
	public static final int VIEW_SEARCH_ADD_SEARCH_RESULT = 4;
	public static final int VIEW_SEARCH_RESULT = 5;
	public static final int VIEW_JOURNAL_DETAIL = 6;
	public static final int VIEW_DOCUMENT = 7;

	/**
	 * State to restore when a journal or document overlay closes. It holds a single level only.
	 */
	private int mLastViewId;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after onDestroy are ignored, so no destroyed views are touched.
			if (mDestroyed) {
				return;
			}
			String s;
			switch (msg.what) {
			case SUBCRIBE_LIST_REFRESH:
				if (null != mAdapter) {
					mAdapter.setData(PersonalActivity.GetMyCnkiAccount()
							.getSubscribeSet().getSearchSetList());
					mAdapter.notifyDataSetChanged();
				}
				break;
			case SUBCRIBE_WEBAPI_MSG:
				// Only the reply for the dataset currently held is shown. A query that has since
				// been superseded is discarded here.
				if (mDataSet == msg.obj) {
					s = msg.getData().getString("result");
					if (null != s) {
						JSONReader.parseJsonForSearch(s, mDataSet);
						TextView vInput = (TextView) findViewById(R.id.subscribe_search_info);
						// A record count of -1 after parsing marks a failed search.
						if (-1 == mDataSet.getRecordCount()) {
							vInput.setText(getResources().getString(
									R.string.text_search_failed));
						} else {
							vInput.setText(String
									.format(
											getResources()
													.getString(
															R.string.text_search_result_formatter),
											mDataSet
													.getRecordCount()));
							ListView vListView = (ListView) findViewById(R.id.subscribe_search_list_result);
							// The adapter is created on the first reply only. Later replies swap
							// in the new dataset and scroll back to the top.
							if (null == resultAdapter) {
								resultAdapter = new SearchResultAdapter(
										PersonalSubscribeActivity.this,
										mDataSet, VIEW_SEARCH_RESULT);
								resultAdapter
										.setListener(mOnGotoJournallistener);
								vListView.setAdapter(resultAdapter);
							} else {
								resultAdapter.setDataList(mDataSet);
								vListView.setSelection(0);
							}
						}
					}
				}
				break;
			case JOURNAL_LIST_REFRESH:
				if (null != mJournalAdapter) {
					mJournalAdapter.setData(PersonalActivity
							.GetMyCnkiAccount().getSubscribeSet()
							.getJournalSetList());
					mJournalAdapter.notifyDataSetChanged();
					webRequestJournalData();
				}
				break;
			case SUBSCRIBE_GET_JOURNAL:
				s = msg.getData().getString("result");
				// A null or empty reply ends the chain of journal requests, because the next
				// request is queued only after a successful parse below.
				if (null != s && !s.isEmpty()) {
					CnkiSubscribeItem item = (CnkiSubscribeItem) msg.obj;
					if (null != item) {
						Journal j = item.getJournal();
						if (null != j) {
							// The raw JSON is cached only after it parses.
							if (j.parseJournalJson(s)) {
								j.saveToCache(s);
								ListView vListView = (ListView) findViewById(R.id.jouranls_listview_result);
								// Row index minus the first visible position gives the on-screen
								// child, e.g. item 12 with row 10 at the top is child 2. Rows off
								// screen or items no longer in the list give an index outside the
								// children, getChildAt returns null and nothing is redrawn.
								// Rows show the data in reverse, so data index i is row count - 1 - i.
								int n = mJournalAdapter.getCount() - 1
										- mJournalAdapter.getData().indexOf(item);
								int firstVisiblePosition = vListView
										.getFirstVisiblePosition();
								View vChild = vListView
										.getChildAt(n - firstVisiblePosition);
								if (vChild != null)
									mJournalAdapter.getView(n, vChild, vListView);
								// the next journal still without its details
								if (!item.getJournalDescription().isEmpty())
									webRequestJournalData();
							}
						}
					}
				}
				break;
			case REFRESH:
				refreshView();
				break;
			case JOURNAL_ADD:
				setJournalsAddMsg();
				break;
			case SEARCH_SUBSCRIBE_MODIFY:
				searchSubscribeModifyMsg(msg.arg1);
				break;
			case PERSONAL_SENIOR_SEARCH_WEBAPI_MSG:
				if (mSeniorSearchData == msg.obj) {
					s = msg.getData().getString("result");
					if (null != s) {
						seniorSearchResultMsg(s);
					}
				}
				break;
			case KEY_BACK:
				backToLast();
				break;
			case SUBCRIBE_DELETE:
				CnkiSubscribeItem subscribeItem = (CnkiSubscribeItem) msg.obj;
				if (null != subscribeItem) {
					// The item is removed from the account's subscription set first, so the
					// adapter refresh below already reflects the deletion.
					PersonalActivity.GetMyCnkiAccount().getSubscribeSet()
							.delete(subscribeItem);
					// 1 refreshes the search list, 0 the journal list; for 0 the item's own type decides
					int nType = msg.arg1;
					if (0 == nType) {
						nType = subscribeItem.getType();
						// Example: arg1 0 with an item of type 3 gives nType 1, so the search list
						// is refreshed. An item of type 0 keeps 0, so the journal list is
						// refreshed.
						nType = 0 == nType ? 0 : 1;
					}
					if (1 == nType) {
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					} else if (0 == nType) {
						if (mJournalAdapter != null) {
							mJournalAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DATA_SYNC:
				// Both lists reload from the account. Reloading the journal list also restarts the
				// chain of journal detail requests.
				if (mAdapter != null) {
					mAdapter.setData(PersonalActivity.GetMyCnkiAccount()
							.getSubscribeSet().getSearchSetList());
					mAdapter.notifyDataSetChanged();
				}
				if (mJournalAdapter != null) {
					mJournalAdapter.setData(PersonalActivity
							.GetMyCnkiAccount().getSubscribeSet()
							.getJournalSetList());
					mJournalAdapter.notifyDataSetChanged();
					webRequestJournalData();
				}
				break;
			default:
				break;
			}
		}
	};

	private boolean mDoRefreshJournal = false;
	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalsubscribe);
		// Registers this instance as the target of the static methods.
		msHandler = mHandler;
		ListView vListView;
		vListView = (ListView) findViewById(R.id.subscribe_search_list_result);
		vListView.setOnItemClickListener(this);
		vListView = (ListView) findViewById(R.id.jouranls_listview_result);

		vListView = (ListView) findViewById(R.id.search_list_result);

		vListView = (ListView) findViewById(R.id.subscribe_senior_search_list_result);
		vListView.setOnItemClickListener(this);

		Button vButton = (Button) findViewById(R.id.journal_refresh);
		vButton.setOnClickListener(this);

		View btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		View	btn_add_btn = findViewById(R.id.add_btn);
		btn_add_btn.setOnClickListener(this);
		View	btn_finish_btn = findViewById(R.id.finish_btn);
		btn_finish_btn.setOnClickListener(this);
		// Both detail overlays start hidden. gotoJournalView and gotoDocumentView show them.
		findViewById(R.id.fragment_journal_view).setVisibility(View.GONE);
		findViewById(R.id.fragment_document_view).setVisibility(View.GONE);
		
		// This must run before webRequestJournalData, which reads mJournalAdapter's data.
		setJournalList();

		webRequestJournalData();
		// initialSearch creates mAdapter, and addJournals creates mJornalsAdd, which
		// searchJournals later depends on.
		initialSearch();
		addJournals();
		findViewById(R.id.search_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.btn_back:
			backToLast();
			break;
		case R.id.add_btn:
			// In the journal list the add button opens the journal add pane. In any other state it
			// opens an empty search-conditions form.
			if (VIEW_JOURNAL == mViewStatusId) {
				mViewStatusId = VIEW_JOURNAL_ADD;
				gotoJournalAdd();
			} else {
				mViewStatusId = VIEW_SEARCH_ADD;
				mIsSearchConditionEdit = false;
				gotoSearchConditions();
			}
			break;
		case R.id.finish_btn:
			// searchSubscribeAddFinish returns true only once the subscription is saved. A failed
			// validation or a duplicate name keeps the form open.
			if (searchSubscribeAddFinish()) {
				backToLast();
			}
			break;
		case R.id.journal_refresh:
			// The flag makes webRequestJournalData refetch the first journal even if it already
			// has data.
			mDoRefreshJournal = true;
			webRequestJournalData();
			break;
		case R.id.search_btn:
			searchJournals();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView vListView;
		SearchResultAdapter adapter;
		CnkiServerData t;
		switch (parent.getId()) {
		// Both result lists hand the clicked position to their SearchResultAdapter and open the
		// returned record in the document overlay.
		case R.id.subscribe_senior_search_list_result:
			vListView = (ListView) findViewById(R.id.subscribe_senior_search_list_result);
			adapter = (SearchResultAdapter) vListView.getAdapter();
			t = adapter.gotoDocumentDetail(position);
			gotoDocumentView(t);
			break;
		case R.id.subscribe_search_list_result:
			vListView = (ListView) findViewById(R.id.subscribe_search_list_result);
			adapter = (SearchResultAdapter) vListView.getAdapter();
			t = adapter.gotoDocumentDetail(position);
			gotoDocumentView(t);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.subcribe, menu);
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		// The static handler is cleared only if it still points at this instance, so a newer
		// instance's registration survives.
		if (msHandler == mHandler) {
			msHandler = null;
		}
		// Drops any queued replies and posts so none are handled after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Posts KEY_BACK so the back step runs in handleMessage, on the handler's thread.
	 */
	public static void KeyBack() {
		if (null != msHandler) {
			msHandler.sendEmptyMessage(KEY_BACK);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK steps back within this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToLast();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void backToLast() {
		// Back does nothing while MainActivity.IsNeedGoneNavibarMsg() returns true.
		if (!MainActivity.IsNeedGoneNavibarMsg()) {
			// Each state returns to its parent pane. The two top-level lists return to the
			// personal screen. Overlay states hand back to the fragment, whose onBackToLast
			// callback restores mLastViewId.
			switch (mViewStatusId) {
			case VIEW_JOURNAL:
			case VIEW_SEARCH:
				PersonalActivity.BackToPersonal();
				break;
			case VIEW_JOURNAL_ADD:
				mViewStatusId = VIEW_JOURNAL;
				backFromJournalAdd();
				break;
			case VIEW_SEARCH_ADD:
				mViewStatusId = VIEW_SEARCH;
				backFromSearchConditions();
				break;
			// Leaves the preview and shows the form again. mConditionSet is kept, so the entered
			// conditions stay in place.
			case VIEW_SEARCH_ADD_SEARCH_RESULT:
				findViewById(R.id.subscribe_name).setVisibility(View.VISIBLE);
				findViewById(R.id.senior_conditions)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.subscribe_add_search_result).setVisibility(
						View.GONE);
				mViewStatusId = VIEW_SEARCH_ADD;
				break;
			case VIEW_SEARCH_RESULT:
				mViewStatusId = VIEW_SEARCH;
				subcribeSerachViewGotoSearchList();
				break;
			case VIEW_JOURNAL_DETAIL:
				JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_journal_view);
				journalView.backToLast();
				break;

			case VIEW_DOCUMENT:
				DocumentViewFragment docView = (DocumentViewFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_document_view);
				docView.backToLast();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Sets the state from outside and marks it for refreshView. RefreshView then applies it on the
	 * handler.
	 */
	public static void SetViewId(int nViewId) {
		mViewStatusId = nViewId;
		mRefresh = true;
	}

	public static void RefreshView() {
		if (null != msHandler) {
			msHandler.sendEmptyMessage(REFRESH);
		}
	}

	/**
	 * nType travels as arg1. The SUBCRIBE_DELETE case treats 1 as the search list and 0 as "decide
	 * by the item's type".
	 */
	public static void DeleteSubscribe(CnkiSubscribeItem msg, int nType) {
		if (null != msHandler) {
			Message m = msHandler.obtainMessage();
			m.what = SUBCRIBE_DELETE;
			m.arg1 = nType;
			m.obj = msg;
			msHandler.sendMessage(m);
		}
	}

	/**
	 * Only the two top-level states switch panes here. Any other state leaves the layout as it is.
	 */
	private void refreshView() {
		if (mRefresh) {
			switch (mViewStatusId) {
			case VIEW_JOURNAL:
				gotoSubscribeJournalView();
				if (null != mJournalAdapter) {
					mJournalAdapter.notifyDataSetChanged();
				}
				break;
			case VIEW_SEARCH:
				gotoSubscribeSerachView();
				if (null != mAdapter) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the journal pane and hides the search pane and the journal add pane.
	 */
	private void gotoSubscribeJournalView() {
		View vView = findViewById(R.id.subscribe_search_view);
		vView.setVisibility(View.GONE);
		vView = findViewById(R.id.subscribe_journals_view);
		vView.setVisibility(View.VISIBLE);

		vView = findViewById(R.id.subscribe_journals);
		vView.setVisibility(View.VISIBLE);
		vView = findViewById(R.id.subscribe_search);
		vView.setVisibility(View.GONE);
		vView = findViewById(R.id.journal_add);
		vView.setVisibility(View.GONE);
	}

	/**
	 * Mirror of gotoSubscribeJournalView for the search pane.
	 */
	private void gotoSubscribeSerachView() {
		View vView = findViewById(R.id.subscribe_journals_view);
		vView.setVisibility(View.GONE);
		vView = findViewById(R.id.subscribe_search_view);
		vView.setVisibility(View.VISIBLE);

		vView = findViewById(R.id.subscribe_search);
		vView.setVisibility(View.VISIBLE);
		vView = findViewById(R.id.subscribe_journals);
		vView.setVisibility(View.GONE);
		vView = findViewById(R.id.journal_add);
		vView.setVisibility(View.GONE);
	}

	/**
	 * A new subscription starts with three empty conditions, with properties 0, 1 and 2 and type
	 * id 0. An edit keeps the clone made in searchSubscribeModifyMsg.
	 */
	private void gotoSearchConditions() {
		if (!mIsSearchConditionEdit) {
			mConditionSet = new CnkiServerDataSearchConditionSet();
			CnkiServerDataSearchCondition cnkiSearchCondition = new CnkiServerDataSearchCondition();
			cnkiSearchCondition.mProperty = 0;
			mConditionSet.add(cnkiSearchCondition);
			cnkiSearchCondition = new CnkiServerDataSearchCondition();
			cnkiSearchCondition.mProperty = 1;
			mConditionSet.add(cnkiSearchCondition);
			cnkiSearchCondition = new CnkiServerDataSearchCondition();
			cnkiSearchCondition.mProperty = 2;
			mConditionSet.add(cnkiSearchCondition);
			mConditionSet.setTypeId(0);
		}
		SeniorSearchView vCustomWidget = (SeniorSearchView) findViewById(R.id.senior_conditions);
		vCustomWidget.setData(mConditionSet, 1);
		// The widget's search action runs a preview of the current conditions through
		// senior_search.
		vCustomWidget
				.setOnSeniorSearchViewListener(new SeniorSearchView.SeniorSearchViewListener() {
					@Override
					public void search(int nReadBack) {
						senior_search(nReadBack);
					}
				});
		
		EditText eText = (EditText) findViewById(R.id.subscribe_name);
		// The name field is prefilled for an edit and cleared for a new subscription.
		String name = mConditionSet.getName();
		if (null != name && !name.isEmpty()) {
			eText.setText(name);
		} else {
			eText.setText("");
		}
		eText.setSelectAllOnFocus(true);

		View vView = findViewById(R.id.search_list_result);
		vView.setVisibility(View.GONE);
		vView = findViewById(R.id.subscribe_conditions);
		vView.setVisibility(View.VISIBLE);
		reSetupConditionsView();

		View vFrame = findViewById(R.id.finish_btn);
		vFrame.setVisibility(View.VISIBLE);
		vFrame = findViewById(R.id.add_btn);
		vFrame.setVisibility(View.GONE);
	}

	/**
	 * Sizes the conditions pane from the screen width in dp. For example, 800 dp gives 590 dp and
	 * 400 dp gives 390 dp; at exactly 600 dp both branches give 590.
	 */
	private void reSetupConditionsView() {
		View vFrame = findViewById(R.id.subscribe_conditions);
		int width = MainActivity.GetScreenInfomation().getWidthDP();
		if (width > 600) {
			vFrame.getLayoutParams().width = MainActivity
					.GetScreenInfomation().dpToPx(590);
		} else {
			vFrame.getLayoutParams().width = MainActivity
					.GetScreenInfomation().dpToPx(width - 10);
		}
	}

	/**
	 * Discards the working set and returns to the saved search list with the add button shown
	 * again.
	 */
	private void backFromSearchConditions() {
		mConditionSet = null;
		View vView = findViewById(R.id.search_list_result);
		vView.setVisibility(View.VISIBLE);
		vView = findViewById(R.id.subscribe_conditions);
		vView.setVisibility(View.GONE);

		View vFrame = findViewById(R.id.finish_btn);
		vFrame.setVisibility(View.GONE);
		vFrame = findViewById(R.id.add_btn);
		vFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps the saved-search list for one subscription's results. The add button is hidden while
	 * results are shown.
	 */
	private void subcribeSerachViewGotoSearchResult() {
		View vView = findViewById(R.id.search_list_result);
		vView.setVisibility(View.GONE);
		View vFrame = findViewById(R.id.add_btn);
		vFrame.setVisibility(View.GONE);
		vView = findViewById(R.id.subscribe_search_result);
		vView.setVisibility(View.VISIBLE);
	}

	private void subcribeSerachViewGotoSearchList() {
		View vView = findViewById(R.id.subscribe_search_result);
		vView.setVisibility(View.GONE);
		View vFrame = findViewById(R.id.add_btn);
		vFrame.setVisibility(View.VISIBLE);
		vView = findViewById(R.id.search_list_result);
		vView.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the journal subscription pane with the journal search pane and hides the add
	 * button.
	 */
	private void gotoJournalAdd() {
		View vView = findViewById(R.id.journal_add);
		vView.setVisibility(View.VISIBLE);
		View vFrame = findViewById(R.id.add_btn);
		vFrame.setVisibility(View.GONE);

		vView = findViewById(R.id.subscribe_journals_view);
		vView.setVisibility(View.GONE);
	}

	private void backFromJournalAdd() {
		View vView = findViewById(R.id.journal_add);
		vView.setVisibility(View.GONE);
		View vFrame = findViewById(R.id.add_btn);
		vFrame.setVisibility(View.VISIBLE);

		vView = findViewById(R.id.subscribe_journals_view);
		vView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clicking a subscribed journal opens its Journal in the detail overlay.
	 */
	private void setJournalList() {
		mJournalAdapter = new JournalSubscribeAdapter(this,
				PersonalActivity.GetMyCnkiAccount().getSubscribeSet()
						.getJournalSetList());
		ListView vListView = (ListView) findViewById(R.id.jouranls_listview_result);
		vListView.setAdapter(mJournalAdapter);
		vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				CnkiSubscribeItem item = mJournalAdapter.getItem(arg2);
				gotoJournalView(item.getJournal());
			}
		});
	}

	/**
	 * A positive nReadBack from the widget means the input was incomplete, so only a dialog is
	 * shown. Otherwise the form is hidden, the preview pane is shown and the query is queued.
	 * Returns true only when a query was queued.
	 */
	private boolean senior_search(int nReadBack) {
		boolean bsearch = false;
		if (nReadBack > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.text_subscribe)
					.setMessage(R.string.text_empty_input)
					.setIcon(R.drawable.reader)
					.setPositiveButton(R.string.text_ok, null).create().show();
		} else {
			TextView vInput = (TextView) findViewById(R.id.subscribe_name);
			String s = vInput.getEditableText().toString();
			// The name is stored before the form is hidden, so it is still set if the user returns
			// from the preview.
			mConditionSet.setName(s);
			
			findViewById(R.id.subscribe_name).setVisibility(View.GONE);
			findViewById(R.id.senior_conditions).setVisibility(View.GONE);
			findViewById(R.id.subscribe_add_search_result).setVisibility(
					View.VISIBLE);

			mViewStatusId = VIEW_SEARCH_ADD_SEARCH_RESULT;

			// Old preview rows are cleared at once so they do not show while the new query runs.
			if (null != seniorResultAdapter) {
				seniorResultAdapter.clear();
			}
			vInput = (TextView) findViewById(R.id.subscribe_add_search_info);
			vInput.setText(getResources().getString(R.string.text_searching));

			String url = mConditionSet.getUrl();
			// A new dataset object for every preview is what lets the handler tell this reply
			// apart from older ones.
			mSeniorSearchData = new CnkiServerDataSet(url);
			mSeniorSearchData.setTypeId(mConditionSet.getTypeId());
            DataQueryWebApi.addQuery(url, mHandler,
					PERSONAL_SENIOR_SEARCH_WEBAPI_MSG,
					mSeniorSearchData);
			bsearch = true;
		}
		return bsearch;
	}

	/**
	 * The adapter is given mHandler and SEARCH_SUBSCRIBE_MODIFY. The handler then passes the
	 * message's arg1 to searchSubscribeModifyMsg as the index of the item to edit.
	 */
	private void initialSearch() {
		ListView vListView = (ListView) findViewById(R.id.search_list_result);
		mAdapter = new SearchSubscribeAdapter(this,
				PersonalActivity.GetMyCnkiAccount().getSubscribeSet()
						.getSearchSetList(), mHandler, SEARCH_SUBSCRIBE_MODIFY);
		vListView.setAdapter(mAdapter);

		vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Shows the subscription's name and conditions, clears earlier rows and queues its
				// query. The reply is shown by the SUBCRIBE_WEBAPI_MSG case.
				CnkiSubscribeItem item = mAdapter.getItem(arg2);
				mViewStatusId = VIEW_SEARCH_RESULT;
				subcribeSerachViewGotoSearchResult();
				if (null != resultAdapter) {
					resultAdapter.clear();
				}
				TextView vTextView = (TextView) findViewById(R.id.subscribe_search_title);
				String s;
				s = item.getSearchName();
				vTextView.setText(s);
				vTextView = (TextView) findViewById(R.id.subscribe_search_content);
				s = item.getSubscribeString(PersonalSubscribeActivity.this);
				vTextView.setText(s);
				vTextView = (TextView) findViewById(R.id.subscribe_search_info);
				vTextView.setText(getResources().getString(
						R.string.text_searching));

				s = item.getSubscribeUrl();
				mDataSet = new CnkiServerDataSet(s);
				mDataSet.setTypeId(item.getSearchTypeId());
	            DataQueryWebApi.addQuery(s, mHandler,
						SUBCRIBE_WEBAPI_MSG, mDataSet);
			}
		});
	}

	/**
	 * Queues a request for only the first journal that has no "instance" value or an empty
	 * description (its reply asks for the next), or for the first one at all once after a refresh
	 * was asked for. Returns true if a request was queued.
	 */
	private boolean webRequestJournalData() {
		boolean bRet = false;
		CnkiSubscribeItem item;
		// Journals are checked in data order, and the loop stops at the first one that needs a
		// request.
		List<CnkiSubscribeItem> allData = mJournalAdapter.getData();
		String s;
		for (Iterator<CnkiSubscribeItem> itT = allData.iterator(); itT
				.hasNext();) {
			item = itT.next();
			s = item.getJournalDescription();
			Object o = item.getJournal().getValue("instance");
			// Example: if the first journal has data and the second lacks "instance", the second
			// is requested. With the refresh flag set, the first is requested whatever it holds,
			// and the flag is cleared so it applies to one request only.
			if (null == o || s.isEmpty() || mDoRefreshJournal) {
				s = item.getJournalUrl();
	            DataQueryWebApi.addQuery(s, mHandler,
						SUBSCRIBE_GET_JOURNAL, item);
				mDoRefreshJournal = false;
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	/**
	 * Shows either the failure text, when the record count is -1, or the count of journals found.
	 */
	private void setJournalsAddMsg() {
		TextView vText = (TextView) findViewById(R.id.search_info);
		if (mJornalsAdd.getRecordCount() == -1) {
			vText.setText(getResources().getString(R.string.text_search_failed));
		} else {
			vText.setText(String.format(getResources().getString(
					R.string.text_search_result_formatter), mJornalsAdd
					.getRecordCount()));
		}
	}

	/**
	 * The adapter is given mHandler and JOURNAL_ADD, and setJournalsAddMsg reports its result
	 * count. Clicking a found journal opens it in the detail overlay.
	 */
	private void addJournals() {
		mJornalsAdd = new Journals();
		JournalsAdapter adapter = new JournalsAdapter(this, mJornalsAdd,
				mHandler, JOURNAL_ADD);
		ListView vListView = (ListView) findViewById(R.id.journals_list);
		vListView.setAdapter(adapter);
		vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Journal j = mJornalsAdd.get(arg2);
				gotoJournalView(j);
			}
		});
	}

	/**
	 * Parses the preview reply into mSeniorSearchData. The adapter is created once and is given
	 * new data on later replies.
	 */
	private void seniorSearchResultMsg(String s) {
		ListView vListView = (ListView) findViewById(R.id.subscribe_senior_search_list_result);
		JSONReader.parseJsonForSearch(s, mSeniorSearchData);

		TextView vInput = (TextView) findViewById(R.id.subscribe_add_search_info);
		// A record count of -1 shows the text for data that could not be read from the server.
		if (-1 == mSeniorSearchData.getRecordCount()) {
			vInput.setText(getResources().getString(
					R.string.text_cannot_read_data_from_server));
		} else {
			vInput.setText(String.format(
					getResources().getString(
							R.string.text_search_result_formatter),
					mSeniorSearchData.getRecordCount()));
			if (null == seniorResultAdapter) {
				seniorResultAdapter = new SearchResultAdapter(this,
						mSeniorSearchData, VIEW_JOURNAL);
				seniorResultAdapter.setListener(mOnGotoJournallistener);
				vListView.setAdapter(seniorResultAdapter);
			} else {
				seniorResultAdapter.setDataList(mSeniorSearchData);
			}
		}
	}

	/**
	 * Builds the journal search URL from the typed text and starts the adapter's search. The
	 * result count comes back through JOURNAL_ADD.
	 */
	private void searchJournals() {
		EditText eText = (EditText) findViewById(R.id.search_edit);
		String s = eText.getEditableText().toString();
		String url = Journals.getJournalsUrl(s);
		mJornalsAdd.setUrl(url);
		ListView vListView = (ListView) findViewById(R.id.journals_list);
		JournalsAdapter adapter = (JournalsAdapter) vListView.getAdapter();
		adapter.startSearch();
		TextView vText = (TextView) findViewById(R.id.search_info);
		vText.setText(getResources().getString(R.string.text_searching));
	}

	/**
	 * Lets other screens ask for a reload of the journal list. The reload also restarts the chain
	 * of journal detail requests.
	 */
	public static void RefreshJournalList() {
		if (null != msHandler) {
			msHandler.sendEmptyMessage(JOURNAL_LIST_REFRESH);
		}
	}

	/**
	 * Lets other screens ask for a reload of the saved search list.
	 */
	public static void RefreshSearchList() {
		if (null != msHandler) {
			msHandler.sendEmptyMessage(SUBCRIBE_LIST_REFRESH);
		}
	}

	/**
	 * Reloads both lists after a sync. This does nothing while no instance is registered.
	 */
	public static void DataSync() {
		if (null != msHandler) {
			msHandler.sendEmptyMessage(DATA_SYNC);
		}
	}

	private void refreshFail() {
	}

	/**
	 * Saves the form as a search subscription. A nonzero result from readData or a blank trimmed
	 * name only shows the empty-input dialog.
	 */
	private boolean searchSubscribeAddFinish() {
		boolean bret = false;
		TextView vInput = (TextView) findViewById(R.id.subscribe_name);
		String name = vInput.getEditableText().toString();
		name = name.trim();

		SeniorSearchView vCustomWidget = (SeniorSearchView) findViewById(R.id.senior_conditions);
		int n = vCustomWidget.readData();

		if (n > 0 || name.isEmpty()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.text_subscribe)
					.setMessage(R.string.text_empty_input)
					.setIcon(R.drawable.reader)
					.setPositiveButton(R.string.text_ok, null).create().show();
		} else {
			// From the preview this first returns to the form state, so the caller's backToLast
			// then returns to the search list. Example: VIEW_SEARCH_ADD_SEARCH_RESULT becomes
			// VIEW_SEARCH_ADD here, then VIEW_SEARCH in onClick.
			if (VIEW_SEARCH_ADD_SEARCH_RESULT == mViewStatusId) {
				backToLast();
			}
			mConditionSet.setName(name);
			CnkiSearchSubscribeSet subscribeSet = PersonalActivity
					.GetMyCnkiAccount().getSubscribeSet();
			boolean bNeedRefresh = true;
			if (mIsSearchConditionEdit) {
				CnkiServerDataSearchConditionSet set = mAdapter
						.getItem(mEditSearchSubscribeIndex)
						.getSearchCondition();
				// Another subscription with the same name blocks the edit. Finding the
				// subscription being edited itself is allowed, so its name can stay unchanged.
				CnkiServerDataSearchConditionSet dup = subscribeSet.findBySearchName(name);
				if (null != dup && !dup.equals(set)) {
					bNeedRefresh = false;
					new AlertDialog.Builder(this)
							.setTitle(R.string.text_subscribe)
							.setMessage(R.string.text_dup_name1)
							.setIcon(R.drawable.reader)
							.setPositiveButton(R.string.text_ok, null).create()
							.show();
				} else {
					// The sync time is updated before the edited conditions are copied into the
					// stored set and passed to modify.
					subscribeSet.setSyncTime(System.currentTimeMillis());
					set.readData(mConditionSet);
					subscribeSet.modify(mAdapter.getItem(mEditSearchSubscribeIndex));
				}
			} else {
				// A false return from add shows the duplicate-name dialog. On success the new item
				// is taken as the last in the set and passed to addToLastMsg.
				if (subscribeSet.add(mConditionSet, true)) {
					CnkiSubscribeItem itemAdded = subscribeSet.get(subscribeSet
							.size() - 1);
					subscribeSet.addToLastMsg(itemAdded);
				} else {
					bNeedRefresh = false;
					new AlertDialog.Builder(this)
							.setTitle(R.string.text_subscribe)
							.setMessage(R.string.text_dup_name)
							.setIcon(R.drawable.reader)
							.setPositiveButton(R.string.text_ok, null).create()
							.show();
				}
			}
			// The list reloads and true is returned only when something was saved, so a duplicate
			// keeps the form open.
			if (bNeedRefresh) {
				mAdapter.setData(subscribeSet.getSearchSetList());
				mAdapter.notifyDataSetChanged();
				bret = true;
			}
		}

		return bret;
	}

	private void searchSubscribeModifyMsg(int arg1) {
		// The form edits a clone, so leaving without finishing leaves the stored conditions
		// unchanged.
		mConditionSet = mAdapter.getItem(arg1).getSearchCondition().clone();
		mEditSearchSubscribeIndex = arg1;
		mViewStatusId = VIEW_SEARCH_ADD;
		mIsSearchConditionEdit = true;
		gotoSearchConditions();
	}

	/**
	 * Opens the journal named by a search result row in the journal overlay, using only its code
	 * and name.
	 */
	private class OnGotoJournallistener implements
			SearchResultAdapter.SearchResultListener {

		@Override
		public void gotoJournalDetail(String j_code, String j_name) {
			gotoJournalView(j_code, j_name);
		}
	}
	
	/**
	 * Saves the current state so the overlay's back callback can restore it.
	 */
	private void gotoJournalView(Journal j) {
		mLastViewId = mViewStatusId;
		mViewStatusId = VIEW_JOURNAL_DETAIL;
		findViewById(R.id.fragment_journal_view).setVisibility(View.VISIBLE);
		JournalViewFragment v = (JournalViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_journal_view);
		v.initial(j, mJournalViewListener);
	}
	
	/**
	 * Builds a minimal Journal with its code under "instance" and its name, for the fragment to
	 * load.
	 */
	private void gotoJournalView(String code, String name) {
		mLastViewId = mViewStatusId;
		mViewStatusId = VIEW_JOURNAL_DETAIL;
		findViewById(R.id.fragment_journal_view).setVisibility(View.VISIBLE);
		JournalViewFragment v = (JournalViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_journal_view);
		Journal j = new Journal();
		j.add("instance", code);
		j.setJournalName(name);
		v.initial(j, mJournalViewListener);
	}
	
	/**
	 * Same pattern as gotoJournalView, for the document overlay.
	 */
	private void gotoDocumentView(CnkiServerData document) {
		mLastViewId = mViewStatusId;
		mViewStatusId = VIEW_DOCUMENT;
		findViewById(R.id.fragment_document_view).setVisibility(View.VISIBLE);
		DocumentViewFragment v = (DocumentViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_document_view);
		v.initial(document, mDocumentViewListener);
	}

	JournalViewListener mJournalViewListener = new JournalViewListener();
	OnGotoJournallistener mOnGotoJournallistener = new OnGotoJournallistener();
	DocumentViewListener mDocumentViewListener = new DocumentViewListener();
	
	/**
	 * Called by the journal fragment when it has nothing left to go back to. It restores the saved
	 * state and hides the overlay.
	 */
	private class JournalViewListener implements
			JournalViewFragment.JournalViewFragmentListener {


		@Override
		public void onBackToLast() {
			mViewStatusId = mLastViewId;
			findViewById(R.id.fragment_journal_view)
					.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Document overlay counterpart of JournalViewListener.
	 */
	private class DocumentViewListener implements
	DocumentViewFragment.DocumentViewFragmentListener {


		@Override
		public void onBackToLast() {
			mViewStatusId = mLastViewId;
			findViewById(R.id.fragment_document_view)
					.setVisibility(View.GONE);
		}

		@Override
		public void onRead() {
		}


	}

}
