/*
 * Runs a search screen with two modes. A quick search builds a query URL from the text box, the
 * field spinner, the document type and the sort choice; a senior search builds its query from the
 * conditions in SeniorSearchFragment. Each query goes to DataQueryWebApi.addQuery together with
 * mHandler and a fresh dataset. mHandler fills that dataset and the matching result list only if
 * the dataset is still the current one. mViewId, mViewSearchId and mViewSeniorId record which
 * panel is showing, and backToLast uses them to step back one level. The journal and document
 * fragments overlay the current panel and put mViewId back from mLastViewId when closed.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.drarorel.android.customwidget.DocumentViewFragment;
import com.drarorel.android.customwidget.JournalViewFragment;
import com.drarorel.android.customwidget.SeniorSearchFragment;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.CnkiSubscribeItem;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.ToolBook;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.view.MySpinner;
import com.drarorel.android.view.PopupJar;
import com.drarorel.android.view.PopupJar.OnDismissListener;
import com.drarorel.android.view.SearchOrderPopupWindowListAdapter;
import com.drarorel.android.view.SearchResultAdapter;
import com.drarorel.android.view.SearchTypeGridViewAdapter;

import zxing.com.zxing.activity.CaptureActivity;

public class SearchActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, OnDismissListener {

	/**
	 * Message codes handled by mHandler. WEBAPI_MSG and SENIOR_SEARCH_RESULT_WEBAPI_MSG are the
	 * codes passed to DataQueryWebApi.addQuery for quick and senior replies; KEY_BACK and
	 * RESET_VIEW are posted by the static KeyBack and ResetView helpers.
	 */
	public static final int WEBAPI_MSG = 0;
	public static final int SUBCRIBE_SHOW = 1;
	public static final int SENIOR_SEARCH_RESULT_WEBAPI_MSG = 2;
	public static final int RESET_VIEW = 3;
	public static final int KEY_BACK = 4;
	public static final int EXTERNAL_SEARCH = 5;
	private static final String TAG = "SearchActivity";

	/**
	 * Indices of the field spinner (search_type_list), switched on in switchSearchContent.
	 * DOC_TYPE_PUBLISHER (6) is also compared with mTypeId, the document-type index, where
	 * position 6 is the grid cell drawn with button_referencebooks.
	 */
	final int DOC_TYPE_FULLTEXT = 1;
	final int DOC_TYPE_SUBJECT = 0;
	final int DOC_TYPE_TITLE = 2;
	final int DOC_TYPE_CREATOR = 3;
	final int DOC_TYPE_PUBLISHER = 6;
	final int DOC_TYPE_DCSUBJECTWORD = 4;
	final int DOC_TYPE_DESCRIPTION = 5;
	/**
	 * Sort index used while the order popup has never been opened and mSearchOrderAdapter is still
	 * null. It matches the index 3 passed to the adapter in showOrderWindow and the download icon
	 * first set on the order button.
	 */
	public static final int SERACH_ORDER_DEFAULT = 3;

	final int DOC_TYPE_LIST_DEFAULT = DOC_TYPE_SUBJECT;

	public final int TYPEID_IMAGE_LENGTH = 100;

	/**
	 * Condition set shared with SeniorSearchFragment, which reads the user's senior conditions
	 * into it. The quick-search grid and spinner also set its type id, and the order popup sets
	 * its sort order, so a senior search or subscription follows the current document type and
	 * sort choice.
	 */
	private CnkiServerDataSearchConditionSet mConditionSet;
	/**
	 * Document-type index last picked from the grid or the type spinner. backFromSearch and
	 * switchSearchContent compare it with DOC_TYPE_PUBLISHER.
	 */
	private int mTypeId;

	/**
	 * Every new query replaces these objects rather than reusing them. The reply handler matches
	 * msg.obj against them by identity, so only the newest request can fill a list.
	 */
	private CnkiServerDataSet mSeniorDataSet; // senior search result set
	private CnkiServerDataSet mDataSet; // last search result set

	private AutoCompleteTextView mSearchContent;

	private SearchOrderPopupWindowListAdapter mSearchOrderAdapter = null;

	/**
	 * Set to this activity's handler in onCreate. onDestroy clears it only while it still points
	 * here, so a newer instance's handler is not wiped by an older one.
	 */
	public static Handler msHandler = null;
	/**
	 * Raw text of the last quick search. The first successful reply passes it to the result
	 * adapter as the highlight text, then it is reset to null so later replies don't apply it
	 * again.
	 */
	private String mCurentSearchContent = null;

	private SearchResultAdapter resultAdapter;
	private SearchResultAdapter seniorResultAdapter;

	final int VIEW_SEARCH = 0;
	final int VIEW_SENIOR = 1;
	final int VIEW_JOURNAL = 2;
	final int VIEW_DOCUMENT = 3;
	final int VIEW_CONDITIONS = 0;
	final int VIEW_RESULT = 1;

	/**
	 * Navigation state: mViewId picks the top panel (search, senior, journal, document), and the
	 * other two record whether each search panel shows its conditions or its results.
	 */
	private int mViewId = VIEW_SEARCH;
	private int mViewSearchId = VIEW_CONDITIONS;
	private int mViewSeniorId = VIEW_CONDITIONS;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WEBAPI_MSG:
				// The reply text travels under the "result" key. A missing or empty reply shows
				// the cannot-read message and leaves the list as it was cleared when the query
				// started.
				String sWebApi = msg.getData().getString("result");
				if (sWebApi == null || sWebApi.length() <= 0) {
					TextView text = (TextView) findViewById(R.id.search_info);
					text.setText(getResources().getString(
							R.string.text_cannot_read_data_from_server));
					break;
				}
				// Drops stale replies. If the user searches "a" and then "b" before the first
				// reply arrives, the reply for "a" carries the replaced dataset as msg.obj, fails
				// this test and is ignored.
				if (mDataSet == msg.obj) {
					mDataSet.clear();
					JSONReader.parseJsonForSearch(sWebApi, mDataSet);
					TextView text = (TextView) findViewById(R.id.search_info);
					// A record count of -1 after parsing marks a reply that could not be read as
					// search results.
					if (mDataSet.getRecordCount() == -1) {
						text.setText(getResources().getString(
								R.string.text_cannot_read_data_from_server));
					} else {
						text.setText(String.format(getResources().getString(
								R.string.text_search_result_formatter), mDataSet
								.getRecordCount()));

						ListView resultList = (ListView) findViewById(R.id.search_list_result);

						if (mDataSet.getTypeId() != 1
								&& mDataSet.getTypeId() != 0) {
							// types other than 0 and 1 are highlighted and
							// have no journal link
							if (resultAdapter == null) {
								// The adapter is created and attached on the first reply only.
								// Later replies reuse it and just switch its mode and journal
								// listener before setDataList hands over the new records.
								resultAdapter = new SearchResultAdapter(
										SearchActivity.this, mDataSet, 3,
										HIGH_LIGHT_TYPE);
								resultList.setAdapter(resultAdapter);
							}
							resultAdapter.setMode(HIGH_LIGHT_TYPE);
							resultAdapter.setListener(null);
						} else {
							if (resultAdapter == null) {
								resultAdapter = new SearchResultAdapter(
										SearchActivity.this, mDataSet, 3);
								resultList.setAdapter(resultAdapter);
							}
							resultAdapter.setMode(NORMAL_TYPE);
							resultAdapter.setListener(mOnGotoJournallistener);
						}
						// The highlight text is applied once per search, right after it was typed,
						// and then cleared.
						if (mCurentSearchContent != null) {
							resultAdapter
									.setSpecialColor(mCurentSearchContent);
							mCurentSearchContent = null;
						}
						resultAdapter.setDataList(mDataSet);
					}
				}
				break;
			case SENIOR_SEARCH_RESULT_WEBAPI_MSG:
				String sWebApi1 = msg.getData().getString("result");
				if (sWebApi1 == null || sWebApi1.length() <= 0) {
					TextView text = (TextView) findViewById(R.id.senior_search_info);
					text.setText(getResources().getString(
							R.string.text_cannot_read_data_from_server));
					break;
				}
				// Same identity check as above: only the reply for the dataset created by the
				// latest searchByUrl call is shown.
				if (mSeniorDataSet == msg.obj) {
					mSeniorDataSet.clear();
					JSONReader.parseJsonForSearch(sWebApi1, mSeniorDataSet);
					TextView text = (TextView) findViewById(R.id.senior_search_info);
					if (mSeniorDataSet.getRecordCount() == -1) {
						text.setText(getResources().getString(
								R.string.text_cannot_read_data_from_server));
					} else {
						text.setText(String.format(getResources().getString(
								R.string.text_search_result_formatter),
								mSeniorDataSet.getRecordCount()));

						ListView resultList = (ListView) findViewById(R.id.senior_search_list_result);

						if (mSeniorDataSet.getTypeId() != 1
								&& mSeniorDataSet.getTypeId() != 0) {
							// types other than 0 and 1 are highlighted and
							// have no journal link
							if (seniorResultAdapter == null) {
								seniorResultAdapter = new SearchResultAdapter(
										SearchActivity.this, mDataSet, 3,
										HIGH_LIGHT_TYPE);
								resultList.setAdapter(seniorResultAdapter);
							}
							seniorResultAdapter.setMode(HIGH_LIGHT_TYPE);
							seniorResultAdapter.setListener(null);
						} else {
							if (seniorResultAdapter == null) {
								seniorResultAdapter = new SearchResultAdapter(
										SearchActivity.this, mDataSet, 3);
								resultList.setAdapter(seniorResultAdapter);
							}
							seniorResultAdapter.setMode(NORMAL_TYPE);
							seniorResultAdapter
									.setListener(mOnGotoJournallistener);
						}
						seniorResultAdapter.setDataList(mSeniorDataSet);
					}
				}
				break;
			// Recomputes the grid's columns for the new screen width, then forwards the
			// configuration to the document fragment if it is the visible panel.
			case RESET_VIEW:
				refreshGridView();
				resetDocumentView((Configuration) msg.obj);
				break;
			case KEY_BACK:
				backToLast(mViewId);
				break;
			case EXTERNAL_SEARCH:
				externalSearch(msg.obj.toString());
				break;
			}
			super.handleMessage(msg);
		}
	};

	final int NORMAL_TYPE = 0;
	final int HIGH_LIGHT_TYPE = 1;

	/**
	 * Keeps the shared history most recent first. Empty text is skipped. New text goes to the head
	 * and a new adapter is attached so the dropdown includes it; known text is moved to the head.
	 * For example, history [b, a] with search "a" becomes [a, b].
	 */
	private void addToSearchHistory() {
		String text = mSearchContent.getText().toString();
		if (text.length() == 0)
			return;
		int idx = UserData.mSearchHistoryList.indexOf(text);
		if (idx == -1) {
			// new record
			UserData.mSearchHistoryList.add(0, text);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_dropdown_item, UserData.mSearchHistoryList);
			mSearchContent.setAdapter(adapter);
		} else {
			// move to head
			UserData.mSearchHistoryList.remove(idx);
			UserData.mSearchHistoryList.add(0, text);
		}
	}

	/**
	 * A threshold of 1 makes suggestions appear after one typed character. The touch listener
	 * opens the full history on finger-up when it isn't empty. It returns false so the field still
	 * takes focus and places the cursor.
	 */
	private void initAutoComplete(AutoCompleteTextView auto) {
		if (UserData.mSearchHistoryList.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_dropdown_item, UserData.mSearchHistoryList);
			auto.setAdapter(adapter);
		}
		auto.setDropDownBackgroundResource(R.drawable.general_popup_window_background);

		auto.setThreshold(1);

		auto.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		auto.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					AutoCompleteTextView view = (AutoCompleteTextView) v;
					if (!view.isPopupShowing()
							&& UserData.mSearchHistoryList.size() > 0) {
						view.showDropDown();
					}
				}
				return false;
			}
		});
	}

	/**
	 * Request code 0 is the code used to start the scanner in onClick. A successful scan's
	 * "result" extra is passed to HomeActivity.DoScanResult; cancelled scans and other requests
	 * are only logged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity活动,能让新的Activity启动完成后给你传回来资料
		Log.d(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
		if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			if (data == null) {
				Log.d(TAG, "doResult data is null");
			} else {
				String scanResult = data.getStringExtra("result");
				HomeActivity.DoScanResult(scanResult);
			}
		}
	}

	/**
	 * Picks the layout by screen size, publishes mHandler and creates empty datasets. It then
	 * wires the quick-search controls and builds a default condition set with three conditions,
	 * properties 0 to 2, which it hands to the senior fragment. Last, it sets up the type grid and
	 * the order button, and hides the journal and document fragments until they are opened.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MainActivity.GetScreenInfomation().isLarge())
			setContentView(R.layout.activity_search);
		else
			setContentView(R.layout.activity_search_small);
		msHandler = mHandler;
		mDataSet = new CnkiServerDataSet();
		mSeniorDataSet = new CnkiServerDataSet();
		Button btn_search = (Button) findViewById(R.id.search_btn_start);
		btn_search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// History is updated before searching so the text is saved even if the query
				// fails.
				addToSearchHistory();
				startSearch();
			}
		});
		mSearchContent = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		mSearchContent.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					addToSearchHistory();
					startSearch();
				}
				// Returning false leaves the editor's own handling of the action in place.
				return false;
			}
		});
		mSearchContent
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View v,
							int position, long id) {
						startSearch();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		initAutoComplete(mSearchContent);

		MySpinner typeList = (MySpinner) findViewById(R.id.search_type_list);
		typeList.setSelection(0);

		MySpinner docSelectTypeList = (MySpinner) findViewById(R.id.search_type_select_spinner);

		docSelectTypeList
				.setOnItemSelectedListener(new MySpinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View v,
							int arg2, long arg3) {
						// Keeps the condition set and mTypeId in step with the spinner. If results
						// are already showing, the search is rerun so the list matches the newly
						// chosen type.
						mConditionSet.setTypeId(arg2);
						mTypeId = arg2;
						if (mViewSearchId == VIEW_RESULT) {
							startSearch();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		docSelectTypeList.setSelection(0);

		mDataSet.setTypeId(0);
		mTypeId = 0;
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToLast(mViewId);
			}
		});

		findViewById(R.id.search_btn_senior).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Entering senior search always resets the document type to index 0 in the
						// spinner, the condition set and mTypeId.
						MySpinner spinner = (MySpinner) findViewById(R.id.search_type_select_spinner);
						spinner.setSelection(0);
						mConditionSet.setTypeId(0);
						mTypeId = 0;
						gotoSeniorSearchView();
					}
				});

		mConditionSet = new CnkiServerDataSearchConditionSet();
		CnkiServerDataSearchCondition condition = new CnkiServerDataSearchCondition();
		condition.mProperty = 0;
		mConditionSet.add(condition);

		CnkiServerDataSearchCondition condition1 = new CnkiServerDataSearchCondition();
		condition1.mProperty = 1;
		mConditionSet.add(condition1);

		CnkiServerDataSearchCondition condition2 = new CnkiServerDataSearchCondition();
		condition2.mProperty = 2;
		mConditionSet.add(condition2);

		SeniorSearchFragment seniorView = (SeniorSearchFragment) getSupportFragmentManager()
				.findFragmentById(R.id.senior_conditions);
		// The fragment calls back search with a read-back code; senior_search queries only when
		// that code is 0.
		seniorView.setData(this, mConditionSet, 0);
		seniorView
				.setOnSeniorSearchViewListener(new SeniorSearchFragment.SeniorSearchViewListener() {

					@Override
					public void search(int nReadBack) {
						senior_search(nReadBack);
					}
				});

		ListView list = (ListView) findViewById(R.id.search_list_result);
		list.setOnItemClickListener(this);

		ListView list1 = (ListView) findViewById(R.id.senior_search_list_result);
		list1.setOnItemClickListener(this);

		findViewById(R.id.search_senior_btn_subscribe).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						subscribe_add();
					}
				});

		// Seven icons in the same order as the search_type_select_list names; a grid position is
		// used directly as the document type id.
		int[] imageId = { R.drawable.button_literature,
				R.drawable.button_journal, R.drawable.button_master,
				R.drawable.button_doctor, R.drawable.button_conferences,
				R.drawable.button_newspapers,
				R.drawable.button_referencebooks, };
		String[] sTypes = getResources().getStringArray(
				R.array.search_type_select_list);
		GridView gridview = (GridView) findViewById(R.id.gridview_searchtype);
		gridview.setAdapter(new SearchTypeGridViewAdapter(this, imageId,
				sTypes, 20));
		// A transparent selector hides the default highlight on grid taps.
		gridview.setSelector(new ColorDrawable(0));
		refreshGridView();
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// A grid tap stores the type in mTypeId, the spinner, the dataset and the
				// condition set before searching, so switchSearchContent and later senior searches
				// see the same type.
				mTypeId = position;
				MySpinner spinner = (MySpinner) findViewById(R.id.search_type_select_spinner);
				spinner.setSelection(position);
				mDataSet.setTypeId(position);
				mConditionSet.setTypeId(position);
				startSearch();
			}
		});

		Button btn = (Button) findViewById(R.id.order_btn);
		btn.setOnClickListener(this);
		// The icon is scaled to order_edge_size; the download icon matches the default sort index
		// 3.
		Drawable drawable = getResources()
				.getDrawable(R.drawable.navi_download);
		int n = getResources().getDimensionPixelSize(R.dimen.order_edge_size);
		drawable.setBounds(0, 0, n, n);
		btn.setCompoundDrawables(null, null, drawable, null);

		findViewById(R.id.search_scan).setOnClickListener(this);

		// Both overlay fragments stay hidden until gotoJournalView or gotoDocumentView shows them.
		findViewById(R.id.fragment_journal_view).setVisibility(View.GONE);
		findViewById(R.id.fragment_document_view).setVisibility(View.GONE);
	}

	/**
	 * Only forwards the change when the document fragment is the visible panel; in other panels
	 * the fragment is hidden.
	 */
	private void resetDocumentView(Configuration newConfig) {
		if (mViewId == VIEW_DOCUMENT) {
			DocumentViewFragment fragment = (DocumentViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_document_view);
			if (fragment != null)
				fragment.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_scan:
			// 打开扫描界面扫描条形或二维码
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			// Request code 0 is what onActivityResult checks for the scan result.
			startActivityForResult(openCameraIntent, 0);
			break;
		case R.id.order_btn:
			showOrderWindow(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by both result lists and the sort popup list, told apart by the parent's id. A result
	 * row opens the document view for the record the adapter returns.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.search_list_result: {
			ListView resultList = (ListView) findViewById(R.id.search_list_result);
			SearchResultAdapter adapter = (SearchResultAdapter) resultList
					.getAdapter();

			CnkiServerData data = adapter.gotoDocumentDetail(position);
			gotoDocumentView(data);
		}
			break;
		case R.id.senior_search_list_result: {
			ListView resultList = (ListView) findViewById(R.id.senior_search_list_result);
			SearchResultAdapter adapter = (SearchResultAdapter) resultList
					.getAdapter();

			CnkiServerData data = adapter.gotoDocumentDetail(position);
			gotoDocumentView(data);
		}
			break;
		case R.id.listView1:
			// Choosing a new sort column highlights it, puts its icon on the order button and
			// stores the column and direction in mConditionSet. Tapping the highlighted column
			// again toggles its direction through changeOrder.
			if (position != mSearchOrderAdapter.getHightId()) {
				mSearchOrderAdapter.setHighLightId(position);
				Button btn = (Button) findViewById(R.id.order_btn);
				Drawable drawable = mSearchOrderAdapter.getImageNormal(
						position, 0);
				int n = getResources().getDimensionPixelSize(
						R.dimen.order_edge_size);
				drawable.setBounds(0, 0, n, n);
				btn.setCompoundDrawables(null, null, drawable, null);
				mConditionSet.setOrder(mSearchOrderAdapter.getHightId(),
						mSearchOrderAdapter.getOrder());
			} else {
				mSearchOrderAdapter.changeOrder(position);
			}
			// Reruns the quick search only when results are showing and the list holds items
			// (startSearch1).
			if (mViewSearchId == VIEW_RESULT)
				startSearch1();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added keeps the menu empty.
		return true;
	}

	/**
	 * Lets other classes route a back press here; it is posted to the handler, and ignored when no
	 * instance is alive.
	 */
	public static void KeyBack() {
		if (msHandler != null)
			msHandler.sendEmptyMessage(SearchActivity.KEY_BACK);
	}

	/**
	 * The back key is always consumed here; backToLast decides whether to step back or finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToLast(mViewId);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		if (msHandler == mHandler)
			msHandler = null;
		super.onDestroy();
	}

	/**
	 * Does nothing while MainActivity.IsNeedGoneNavibarMsg is true. Otherwise it steps back within
	 * the current top panel, or asks the journal or document fragment to go back; those fragments
	 * report closing through the listeners below.
	 */
	private void backToLast(int viewId) {
		if (MainActivity.IsNeedGoneNavibarMsg())
			return;
		switch (viewId) {
		case VIEW_SEARCH:
			backToLastChildViewInSearch(mViewSearchId);
			break;
		case VIEW_SENIOR:
			backSeniorSearchView(mViewSeniorId);
			break;
		case VIEW_JOURNAL:
			JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_journal_view);
			journalView.backToLast();
			break;
		case VIEW_DOCUMENT:
			DocumentViewFragment documentView = (DocumentViewFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_document_view);
			documentView.backToLast();
			break;
		}
	}

	/**
	 * From the conditions level, back finishes through MainActivity.Finish. From the results level
	 * it returns to conditions, clears the status text and calls ShowNaviBar(0).
	 */
	private void backToLastChildViewInSearch(int viewId) {
		switch (viewId) {
		case VIEW_CONDITIONS:
			MainActivity.Finish();
			break;
		// view result,back to view conditions
		case VIEW_RESULT:
			mViewSearchId = VIEW_CONDITIONS;
			backFromSearch();
			TextView text = (TextView) findViewById(R.id.search_info);
			text.setText("");
			// 0 here and 8 in startSearch are the numeric values of View.VISIBLE and View.GONE.
			MainActivity.ShowNaviBar(0);
			break;
		}
	}

	/**
	 * Restores the conditions layout. The type spinner, order button, field spinner and senior
	 * button are made visible again only when mTypeId is 6, since referenceBookSearch hides them.
	 */
	private void backFromSearch() {
		mViewSearchId = VIEW_CONDITIONS;
		findViewById(R.id.search_types).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setVisibility(View.GONE);
		findViewById(R.id.search_result_content).setVisibility(View.GONE);
		findViewById(R.id.search_info).setVisibility(View.GONE);
		findViewById(R.id.search_scan).setVisibility(View.VISIBLE);
		if (mTypeId == DOC_TYPE_PUBLISHER) {
			findViewById(R.id.search_type_select_spinner).setVisibility(
					View.VISIBLE);
			findViewById(R.id.order_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.search_type_list).setVisibility(View.VISIBLE);
			findViewById(R.id.search_btn_senior).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reruns the quick search only when the result list already has items, so a sort change made
	 * on an empty result does not start a query.
	 */
	private void startSearch1() {
		ListView resultList = (ListView) findViewById(R.id.search_list_result);
		Adapter adapter = resultList.getAdapter();
		if (adapter != null && adapter.getCount() > 0) {
			startSearch();
		}
	}

	/**
	 * Closes the keyboard, marks the results level, calls ShowNaviBar(8) and queues the query
	 * through switchSearchContent, then swaps in the result panel. The status shows "searching"
	 * until mHandler replaces it.
	 */
	private void startSearch() {
		AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		if (text == null)
			return;
		GeneralUtil.CloseSoftInput(this, (EditText) text);
		mViewSearchId = VIEW_RESULT;
		MainActivity.ShowNaviBar(8);
		switchSearchContent();

		findViewById(R.id.search_result_content).setVisibility(View.VISIBLE);
		TextView text1 = (TextView) findViewById(R.id.search_info);
		text1.setText(getResources().getString(R.string.text_searching));
		findViewById(R.id.search_types).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		findViewById(R.id.search_info).setVisibility(View.VISIBLE);
		findViewById(R.id.search_scan).setVisibility(View.GONE);
	}

	/**
	 * A reference-book variant of startSearch that also hides the type, order, field and senior
	 * controls and clears the list. When search is false it only shows the welcome text and
	 * returns true. Otherwise it queues a ToolBook URL for the box text, and returns false only if
	 * the text box is missing.
	 */
	private boolean referenceBookSearch(boolean search) {
		boolean result = false;

		mViewSearchId = VIEW_RESULT;
		findViewById(R.id.search_result_content).setVisibility(View.VISIBLE);
		findViewById(R.id.search_types).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		findViewById(R.id.search_type_select_spinner).setVisibility(View.GONE);
		findViewById(R.id.order_btn).setVisibility(View.GONE);
		findViewById(R.id.search_type_list).setVisibility(View.GONE);
		findViewById(R.id.search_btn_senior).setVisibility(View.GONE);
		TextView text = (TextView) findViewById(R.id.search_info);

		ListView resultList = (ListView) findViewById(R.id.search_list_result);
		Adapter adapter = resultList.getAdapter();
		if (adapter != null) {
			((SearchResultAdapter) adapter).clear();
		}

		if (search) {
			text.setText(getResources().getString(R.string.text_searching));
		} else {
			text.setText("欢迎进入百科");
			return true;
		}
		AutoCompleteTextView text1 = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		if (text1 == null) {
			return result;
		}
		// The new dataset keeps the previous type id, because the handler picks the adapter mode
		// from it.
		String url = ToolBook.getUrl(text1.getText().toString());
		int typeId = mDataSet.getTypeId();
		mDataSet = new CnkiServerDataSet(url);
		mDataSet.setTypeId(typeId);
		DataQueryWebApi.addQuery(url, mHandler, WEBAPI_MSG, mDataSet);
		result = true;
		return result;
	}

	@SuppressWarnings("deprecation")
	private void subscribe_add() {
		MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
		if (account.isLoginWithPrompt(this)) {
			SeniorSearchFragment seniorView = (SeniorSearchFragment) getSupportFragmentManager()
					.findFragmentById(R.id.senior_conditions);
			int count = seniorView.readData();
			if (count > 0) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.text_subscribe)
						.setMessage(R.string.text_empty_input)
						.setIcon(R.drawable.reader)
						.setPositiveButton(R.string.text_ok, null).create()
						.show();
				return;
			}

			final EditText inputServer = new EditText(this);
			inputServer.setFocusable(true);
			inputServer.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.search_background));
			inputServer
					.setText(getResources().getString(R.string.text_no_name));
			inputServer.selectAll();
			inputServer.setTextColor(Color.BLACK);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.reader)
					.setTitle(R.string.text_input_name)
					.setView(inputServer)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String inputName = inputServer.getText()
											.toString();
									mConditionSet.setName(inputName);
									CnkiSearchSubscribeSet set = PersonalActivity
											.GetMyCnkiAccount()
											.getSubscribeSet();
									if (set != null
											&& set.add(
													mConditionSet.clone(),
													true)) {
										PersonalSubscribeActivity
												.RefreshSearchList();
										// The newly added subscription is taken to be the last
										// element and is pushed to HomeActivity for refresh.
										CnkiSubscribeItem subscribe = set
												.get(set.size() - 1);
										HomeActivity.SubscribeRefresh(subscribe);
									} else {
										new AlertDialog.Builder(
												SearchActivity.this)
												.setTitle(
														R.string.text_subscribe)
												.setMessage(
														R.string.text_dup_name)
												.setIcon(R.drawable.reader)
												.setPositiveButton(
														R.string.text_ok, null)
												.create().show();
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel restores the default name text in the input field.
									inputServer
											.setText(getResources()
													.getString(
															R.string.text_no_name));
								}
							}).create();
			dialog.show();
		}
	}

	/**
	 * Switches the senior panel from its conditions to its results and records that in
	 * mViewSeniorId so back returns here.
	 */
	private void gotoSeniorSearchResultView() {
		mViewSeniorId = VIEW_RESULT;
		findViewById(R.id.search_senior_conditions).setVisibility(View.GONE);
		findViewById(R.id.search_senior_search_result).setVisibility(
				View.VISIBLE);
	}

	private void backFromSeniorSearchResultView() {
		mViewSeniorId = VIEW_CONDITIONS;
		findViewById(R.id.search_senior_conditions)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.search_senior_search_result).setVisibility(View.GONE);
		findViewById(R.id.senior_search_info).setVisibility(View.GONE);
	}

	/**
	 * From the senior conditions, back returns to the quick-search panel. The back button is
	 * hidden and the scan button shown only if the quick search is also at its conditions level;
	 * if its results are still showing, they still need the back button.
	 */
	private void backSeniorSearchView(int viewId) {
		switch (viewId) {
		case VIEW_CONDITIONS:
			mViewId = VIEW_SEARCH;
			if (mViewSearchId == VIEW_CONDITIONS) {
				findViewById(R.id.btn_back).setVisibility(View.GONE);
				findViewById(R.id.search_scan).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.search_senior_view).setVisibility(View.GONE);
			findViewById(R.id.search_general_view).setVisibility(View.VISIBLE);
			MainActivity.ShowNaviBar(0);
			break;
		case VIEW_RESULT:
			backFromSeniorSearchResultView();
			break;
		}
	}

	/**
	 * Caps the conditions panel width at 590 dp on screens wider than 600 dp, otherwise the screen
	 * width minus 10 dp. For example, 400 dp gives 390 dp and 800 dp gives 590 dp.
	 */
	private void reSetupConditionsView() {
		View v = findViewById(R.id.senior_conditions);
		int screenWidthDp = MainActivity.GetScreenInfomation().getWidthDP();
		if (screenWidthDp > 600) {
			v.getLayoutParams().width = MainActivity.GetScreenInfomation()
					.dpToPx(590);
		} else {
			v.getLayoutParams().width = MainActivity.GetScreenInfomation()
					.dpToPx(screenWidthDp - 10);
		}
	}

	/**
	 * Switches the top panel to senior search, calls ShowNaviBar(8), shows back and hides scan,
	 * and sizes the conditions panel.
	 */
	private void gotoSeniorSearchView() {
		mViewId = VIEW_SENIOR;
		MainActivity.ShowNaviBar(8);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		findViewById(R.id.search_scan).setVisibility(View.GONE);
		findViewById(R.id.search_senior_view).setVisibility(View.VISIBLE);
		findViewById(R.id.search_general_view).setVisibility(View.GONE);
		reSetupConditionsView();
	}

	/**
	 * A readBack of 0 means the fragment read the conditions; any other value shows the
	 * empty-input alert and returns false. The sort comes from the popup adapter, or index 3
	 * ascending if it was never opened. It is stored on mConditionSet before getUrl so the URL
	 * includes it.
	 */
	private boolean senior_search(int readBack) {
		boolean result = false;
		if (readBack == 0) {
			int nOrderId;
			boolean order;
			if (mSearchOrderAdapter != null) {
				nOrderId = mSearchOrderAdapter.getHightId();
				order = mSearchOrderAdapter.getOrder();
			} else {
				nOrderId = SERACH_ORDER_DEFAULT;
				order = false;
			}
			mConditionSet.setOrder(nOrderId, order);
			String url = mConditionSet.getUrl();
			searchByUrl(url);
			TextView text = (TextView) findViewById(R.id.senior_search_info);
			text.setText(getResources().getString(R.string.text_searching));
			text.setVisibility(View.VISIBLE);
			gotoSeniorSearchResultView();
			result = true;
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.text_subscribe))
					.setMessage(
							getResources().getString(R.string.text_empty_input))
					.setIcon(R.drawable.reader)
					.setPositiveButton(
							getResources().getString(R.string.text_ok), null)
					.create().show();
		}
		return result;
	}

	/**
	 * A null URL shows an input-error alert and queues nothing. Otherwise it clears the old list
	 * and queues the query under a new dataset that carries the condition set's type id.
	 */
	private boolean searchByUrl(String url) {
		if (url == null) {
			new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.text_input_error))
					.setMessage(
							getResources().getString(R.string.text_empty_input))
					.setIcon(R.drawable.reader)
					.setPositiveButton(
							getResources().getString(R.string.text_ok), null)
					.create().show();
			return false;
		}
		ListView resultList = (ListView) findViewById(R.id.senior_search_list_result);
		Adapter adapter = resultList.getAdapter();
		if (adapter != null) {
			((SearchResultAdapter) adapter).clear();
		}

		int typeId = mConditionSet.getTypeId();
		mSeniorDataSet = new CnkiServerDataSet(url);
		mSeniorDataSet.setTypeId(typeId);
		DataQueryWebApi.addQuery(url, mHandler, SENIOR_SEARCH_RESULT_WEBAPI_MSG,
				mSeniorDataSet);
		return true;
	}

	/**
	 * Builds the quick-search URL as root + type name + field list (ToolBook's list for type 6),
	 * then "&filter=<field> eq <encoded text>" followed by the order suffix. For example, field
	 * index 2 and text abc give root + type + fields + "&filter=dc:title eq abc" + order. It
	 * returns false without querying if the type has no name or the field index is above 6.
	 */
	private boolean switchSearchContent() {
		boolean result = false;
		MySpinner searchSpinner = (MySpinner) findViewById(R.id.search_type_select_spinner);
		int type = searchSpinner.getCurId();
		mDataSet.setTypeId(type);
		String sType = CnkiServerData.search_ID2String(mDataSet.getTypeId());
		if (sType == null)
			return false;
		String sFirst = CnkiServerDataSearchConditionSet.GetUrlRoot() + sType;
		if (mTypeId != DOC_TYPE_PUBLISHER)
			sFirst += CnkiServerDataSearchConditionSet.GetFields();
		else
			sFirst += ToolBook.GetFields();

		String sMiddle = null;
		MySpinner typeSpinner = (MySpinner) findViewById(R.id.search_type_list);
		AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		if (text == null)
			return false;
		String url = text.getText().toString();
		// Empty text adds no filter, so the query carries only the order suffix.
		if (!url.isEmpty()) {
			mCurentSearchContent = url;
			url = DataQueryWebApi.urlEncodeToUTF8ForChinese(url);
			switch (typeSpinner.getCurId()) {
			case DOC_TYPE_SUBJECT: // subject
				sMiddle = "cnki:subject eq ";
				sMiddle += url;
				break;
			case DOC_TYPE_FULLTEXT: // fulltext
				sMiddle = "cnki:fulltext eq ";
				sMiddle += url;
				break;
			case DOC_TYPE_TITLE: // title
				sMiddle = "dc:title eq ";
				sMiddle += url;
				break;
			case DOC_TYPE_CREATOR: // creator
				sMiddle = "dc:creator eq ";
				sMiddle += url;
				break;
			case DOC_TYPE_DCSUBJECTWORD: // keyword
				sMiddle = "dc:subject eq ";
				sMiddle += url;
				break;
			case DOC_TYPE_DESCRIPTION: // abstract
				sMiddle = "dc:description eq ";
				sMiddle += url;
				break;
			case DOC_TYPE_PUBLISHER: // publisher
				sMiddle = "dc:publisher eq ";
				sMiddle += url;
				break;
			default:
				return result;
			}
		}
		int nOrderId;
		boolean order;
		if (mSearchOrderAdapter != null) {
			nOrderId = mSearchOrderAdapter.getHightId();
			order = mSearchOrderAdapter.getOrder();
		} else {
			nOrderId = SERACH_ORDER_DEFAULT;
			order = false;
		}
		// Without a filter the order suffix is appended directly after the field list.
		sMiddle = sMiddle != null ? "&filter="
				+ sMiddle
				+ CnkiServerDataSearchConditionSet.getOrder(nOrderId, order)
				: CnkiServerDataSearchConditionSet.getOrder(nOrderId, order);
		url = sFirst + sMiddle;
		ListView resultList = (ListView) findViewById(R.id.search_list_result);
		Adapter adapter = resultList.getAdapter();
		if (adapter != null) {
			((SearchResultAdapter) adapter).clear();
		}
		// Same pattern as searchByUrl: the new dataset keeps the type id and becomes the identity
		// the reply must match.
		int typeId = mDataSet.getTypeId();
		mDataSet = new CnkiServerDataSet(url);
		mDataSet.setTypeId(typeId);
		DataQueryWebApi.addQuery(url, mHandler, WEBAPI_MSG, mDataSet);
		result = true;
		return result;
	}

	@SuppressLint("InflateParams")
	private void showOrderWindow(View v) {
		final PopupJar popup = new PopupJar(this);
		if (mSearchOrderAdapter == null) {
			int[] imageIdNormal = { R.drawable.navi_order_subject,
					R.drawable.navi_publish_date, R.drawable.navi_cited,
					R.drawable.navi_download };
			int[] imageIdHightLight = { R.drawable.navi_order_subject_select,
					R.drawable.navi_publish_date_select,
					R.drawable.navi_cited_select, R.drawable.navi_download_select };
			String[] sTypes = getResources().getStringArray(
					R.array.search_type_sort_list);

			mSearchOrderAdapter = new SearchOrderPopupWindowListAdapter(this,
					imageIdNormal, imageIdHightLight, sTypes, 3);
		}
		View contentView = LayoutInflater.from(this.getApplicationContext())
				.inflate(R.layout.general_popup_window_view, null);
		LinearLayout classview = (LinearLayout) LayoutInflater.from(
				this.getApplicationContext()).inflate(
				R.layout.general_popup_window_classview, null);
		LinearLayout layout2 = (LinearLayout) contentView
				.findViewById(R.id.popup_in_view);
		ListView list = (ListView) classview.findViewById(R.id.listView1);
		list.setAdapter(mSearchOrderAdapter);
		list.setOnItemClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				this.getResources().getDimensionPixelSize(
						R.dimen.class_popupwindow_width),
				LayoutParams.WRAP_CONTENT);
		layout2.addView(classview, params);
		popup.setRootView(contentView);
		popup.setOnDismissListener(this);
		popup.mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popup.show(v);
	}

	@Override
	public void onDismiss() {
	}

	/**
	 * Columns = screen width / column width, capped at 7, one per type, and each cell gets
	 * screenWidth / columns pixels. For example, 1080 px with a 200 px column width gives 5
	 * columns of 216 px.
	 */
	private void refreshGridView() {
		GridView gridview = (GridView) findViewById(R.id.gridview_searchtype);
		int screenWidth = MainActivity.GetScreenInfomation().getWidth();
		int pixelWidth = this.getResources().getDimensionPixelSize(
				R.dimen.search_type_column_width);
		int width = screenWidth / pixelWidth;
		if (width > 7)
			width = 7;
		int size = screenWidth / width;
		SearchTypeGridViewAdapter gridAdapter = (SearchTypeGridViewAdapter) gridview
				.getAdapter();
		gridAdapter.setGridSize(size);
		gridview.setNumColumns(width);
	}
	
	/**
	 * Fills the box and searches without adding the text to history.
	 */
	private void externalSearch(String keyword){
		AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.search_text_content);
		text.setText(keyword);
		startSearch();
	}

	JournalViewListener mJournalViewListener = new JournalViewListener();

	/**
	 * Called when the journal fragment closes; it hides the fragment and restores the panel saved
	 * in mLastViewId.
	 */
	private class JournalViewListener implements
			JournalViewFragment.JournalViewFragmentListener {

		@Override
		public void onBackToLast() {
			mViewId = mLastViewId;
			findViewById(R.id.fragment_journal_view).setVisibility(View.GONE);
		}
	}

	OnGotoJournallistener mOnGotoJournallistener = new OnGotoJournallistener();

	/**
	 * Attached to the result adapter only for types 0 and 1; it opens the journal overlay for a
	 * tapped journal.
	 */
	private class OnGotoJournallistener implements
			SearchResultAdapter.SearchResultListener {

		@Override
		public void gotoJournalDetail(String instance, String title) {
			gotoJournalView(instance, title);
		}
	};

	/**
	 * Single saved slot: opening the journal or document overlay stores the current mViewId here,
	 * and closing either one restores it.
	 */
	private int mLastViewId;

	/**
	 * Saves the current panel, shows the journal fragment and passes it a Journal built from the
	 * instance and title, with the listener it uses to report closing.
	 */
	private void gotoJournalView(String instance, String title) {
		mLastViewId = mViewId;
		mViewId = VIEW_JOURNAL;
		findViewById(R.id.fragment_journal_view).setVisibility(View.VISIBLE);
		JournalViewFragment journalView = (JournalViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_journal_view);
		Journal journal = new Journal();
		journal.add("instance", instance);
		journal.setJournalName(title);
		journalView.initial(journal, mJournalViewListener);
	}

	DocumentViewListener mDocumentViewListener = new DocumentViewListener();

	private class DocumentViewListener implements
			DocumentViewFragment.DocumentViewFragmentListener {

		@Override
		public void onBackToLast() {
			mViewId = mLastViewId;
			findViewById(R.id.fragment_document_view)
					.setVisibility(View.GONE);
		}

		@Override
		public void onRead() {

		}
	}

	/**
	 * Saves the current panel, shows the document fragment and hands it the record with the
	 * listener it uses to report closing.
	 */
	private void gotoDocumentView(CnkiServerData data) {
		mLastViewId = mViewId;
		mViewId = VIEW_DOCUMENT;
		findViewById(R.id.fragment_document_view).setVisibility(View.VISIBLE);
		DocumentViewFragment documentView = (DocumentViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_document_view);
		documentView.initial(data, mDocumentViewListener);
	}

	/**
	 * Posts the configuration to mHandler so refreshGridView and resetDocumentView run through the
	 * handler; nothing happens when no instance has published its handler.
	 */
	public static void ResetView(Configuration newConfig) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = RESET_VIEW;
			msg.obj = newConfig;
			msHandler.sendMessage(msg);
		}
	}
}
