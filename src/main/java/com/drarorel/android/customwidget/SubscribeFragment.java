/*
 * Runs the subscription screen: a grid of the account's saved subscriptions, from which the user
 * opens a journal or a saved search, plus panels for adding a journal or a search subscription.
 * All panels live in one inflated layout and are switched by visibility, while mViewId records
 * which panel is showing so backToLast can undo one step. Web queries go through DataQueryWebApi
 * with mHandler and a message code, and the handler passes each reply to the matching result
 * method. The journal and document detail fragments report back through listener classes that
 * restore mViewId from mLastViewId.
 */
package com.drarorel.android.customwidget;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.PersonalSubscribeActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.CnkiSubscribeItem;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.Journals;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.view.JournalsAdapter;
import com.drarorel.android.view.SearchResultAdapter;
import com.drarorel.android.view.SubscribeGridAdapter;

public class SubscribeFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Lets the host hear about a back press that this fragment cannot handle itself, which
	 * backToLast reports from the grid view.
	 */
	public interface SubscribeFragmentListener {
		public abstract void onBackToLast();
	}

	SubscribeFragmentListener mListener;
	private View mRootView;
	private SearchResultAdapter resultAdapter;
	private SearchResultAdapter seniorResultAdapter;
	/**
	 * Values of mViewId: one per panel state, which backToLast switches on to decide what to hide
	 * and where to go next.
	 */
	final int VIEW_SUBSCRIBE_GRID = 0;
	final int VIEW_SEARCH_SUBSCRIBE_ADD_RESULT = 1;
	final int VIEW_SEARCH_SUBSCRIBE_RESULT = 2;
	final int VIEW_SEARCH_CONDITION = 3;
	final int VIEW_JOURNAL_ADD = 4;
	final int VIEW_JURNAL = 5;
	final int VIEW_DOCUMENT = 6;
	private int mViewId = VIEW_SUBSCRIBE_GRID;
	/**
	 * Holds a single saved view id, so only one level of journal or document detail can be stacked
	 * over a panel.
	 */
	private int mLastViewId;
	/**
	 * Message codes: the first two are the codes given to the grid and journal adapters with
	 * mHandler, and the last two are passed to DataQueryWebApi.addQuery.
	 */
	private final int SUBSCRIBE_ADD = 0;
	private final int JOURNAL_ADD = 1;
	private final int SUBCRIBE_WEBAPI_MSG = 2;
	private final int SENIOR_SEARCH_WEBAPI_MSG = 3;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on the code set by whoever posted the message; a code with no case is
			// ignored.
			switch (msg.what) {
			case SUBSCRIBE_ADD:
				MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
				// Both add paths need a logged-in account; if isLoginWithPrompt returns false
				// nothing changes on screen.
				if (account.isLoginWithPrompt(getActivity())) {
					// arg1 picks the add type: 0 opens the journal search panel, 1 builds a fresh
					// search condition set and opens the condition editor.
					if (msg.arg1 == 0) {
						gotoJournalAdd();
					} else if (msg.arg1 == 1) {
						// Each new search add starts with a new set of three conditions with
						// properties 0, 1 and 2 and type id 0, so earlier edits are not carried
						// over.
						mConditionSet = new CnkiServerDataSearchConditionSet();
						CnkiServerDataSearchCondition condition = null;
						condition = new CnkiServerDataSearchCondition();
						condition.mProperty = 0;
						mConditionSet.add(condition);
						condition = new CnkiServerDataSearchCondition();
						condition.mProperty = 1;
						mConditionSet.add(condition);
						condition = new CnkiServerDataSearchCondition();
						condition.mProperty = 2;
						mConditionSet.add(condition);
						mConditionSet.setTypeId(0);
						// The condition editor is looked up in the activity's fragment manager,
						// not the child manager, so the layout must contain it under
						// senior_conditions.
						SeniorSearchFragment seniorView = (SeniorSearchFragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.senior_conditions);
						seniorView.setData(getActivity(), mConditionSet, 1);
						// The editor's search callback runs a preview search with the current
						// conditions before the subscription is saved.
						seniorView
								.setOnSeniorSearchViewListener(new SeniorSearchFragment.SeniorSearchViewListener() {
									@Override
									public void search(int nReadBack) {
										senior_search(nReadBack);
									}
								});
						gotoSearchAdd();
						// gotoSearchAdd does not set the view id, so it is set here after the
						// panel is shown.
						mViewId = VIEW_SEARCH_CONDITION;
					}
				}
				break;
			case JOURNAL_ADD:
				setJournalsAddMsg();
				break;
			case SUBCRIBE_WEBAPI_MSG:
				// The reply is used only if its data set is the same object as the current one; a
				// reply to an older query, made before showSearchResult replaced mSearchData, is
				// dropped.
				if (mSearchData == (CnkiServerDataSet) msg.obj)
					searchResultMsg(msg.getData().getString("result"));
				break;
			case SENIOR_SEARCH_WEBAPI_MSG:
				// Same identity check as above for preview searches, against mSeniorSearchData,
				// which senior_search replaces on each run.
				if (mSeniorSearchData == (CnkiServerDataSet) msg.obj) {
					seniorSearchResultMsg(msg.getData().getString("result"));
				}
				break;
			}
		}
	};

	/**
	 * Grid position of the subscription last tapped, read when an existing search condition is
	 * edited.
	 */
	private int mySubscribeCurIndex;

	Journals mJornalsAdd;
	/**
	 * Base cell size for the grid, multiplied by the screen scale when working out the column
	 * count.
	 */
	private final int SUBSCRIBE_LENGTH = 200;
	private int mSubscribeLength;

	private CnkiServerDataSearchConditionSet mConditionSet = null;

	JournalViewListener mJournalViewListener = new JournalViewListener();

	OnGotoJournallistener mOnGotoJournallistener = new OnGotoJournallistener();

	DocumentViewFragment mDocumentViewFragment = null;
	private boolean mIsSearchConditionEdit = false;
	DocumentViewListener mDocumentViewListener = new DocumentViewListener();
	private CnkiServerDataSet mSearchData;
	private CnkiServerDataSet mSeniorSearchData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_subscribe, container,
				false);
		mRootView.findViewById(R.id.btn_back).setOnClickListener(this);
		initSubscribeSet();
		return mRootView;
	}

	/**
	 * Runs the preview search for the condition editor. A positive nReadBack from the editor shows
	 * the empty-input dialog and returns false. Otherwise it hides the editor, shows the preview
	 * panel and queues the query, returning true.
	 */
	private boolean senior_search(int nReadBack) {
		boolean ret = false;
		if (nReadBack > 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(
							getResources().getString(
									R.string.text_subscribe))
					.setMessage(
							getResources().getString(
									R.string.text_empty_input))
					.setIcon(R.drawable.reader)
					.setPositiveButton(
							getResources().getString(R.string.text_ok),
							null).create().show();
		} else {
			TextView text = (TextView) mRootView
					.findViewById(R.id.subscribe_name);
			// The name is stored as typed, without trimming or an empty check;
			// searchSubscribeAddFinish applies those before saving.
			String inputName = text.getEditableText().toString();
			mConditionSet.setName(inputName);

			mRootView.findViewById(R.id.subscribe_name).setVisibility(
					View.GONE);
			mRootView.findViewById(R.id.senior_conditions).setVisibility(
					View.GONE);
			mRootView.findViewById(R.id.subscribe_add_search_result)
					.setVisibility(View.VISIBLE);
			// Marks the preview panel so that a back press restores the name field and condition
			// editor.
			mViewId = VIEW_SEARCH_SUBSCRIBE_ADD_RESULT;

			ListView list = (ListView) mRootView
					.findViewById(R.id.subscribe_senior_search_list_result);
			SearchResultAdapter adapter = (SearchResultAdapter) list
					.getAdapter();
			// The old rows are cleared before the query so the list does not show earlier results
			// while the status reads searching.
			if (adapter != null)
				adapter.clear();

			TextView text2 = (TextView) mRootView
					.findViewById(R.id.subscribe_add_search_info);
			text2.setText(getResources().getString(R.string.text_searching));
			String s = mConditionSet.getUrl();
			// A new data set object for every run is what lets the handler tell this query's reply
			// apart from older ones.
			mSeniorSearchData = new CnkiServerDataSet(s);
			mSeniorSearchData.setTypeId(mConditionSet.getTypeId());

			DataQueryWebApi.addQuery(s, mHandler,
					SENIOR_SEARCH_WEBAPI_MSG, mSeniorSearchData);
			ret = true;
		}
		return ret;
	}

	/**
	 * Parses the reply into mSearchData and updates the saved search result panel. A record count
	 * of -1 after parsing means the data could not be read, and the list keeps whatever the
	 * adapter holds.
	 */
	private void searchResultMsg(String sResult) {
		ListView list = (ListView) mRootView
				.findViewById(R.id.subscribe_search_list_result);
		JSONReader.parseJsonForSearch(sResult, mSearchData);
		TextView text = (TextView) mRootView
				.findViewById(R.id.subscribe_search_info);
		if (mSearchData.getRecordCount() == -1) {
			text.setText(getResources().getString(
					R.string.text_cannot_read_data_from_server));
		} else {
			text.setText(String.format(
					getResources().getString(R.string.text_count_formatter),
					mSearchData.getRecordCount()));
			// The adapter is created on the first successful reply and afterwards only handed the
			// new data set, so the list keeps one adapter.
			if (resultAdapter == null) {
				resultAdapter = new SearchResultAdapter(getActivity(),
						mSearchData, 0);
				resultAdapter.setListener(mOnGotoJournallistener);
				list.setAdapter(resultAdapter);
			} else {
				resultAdapter.setDataList(mSearchData);
			}
		}
	}

	/**
	 * Same as searchResultMsg but for the preview list. Its item click listener is set here when
	 * the adapter is first created, rather than in initSubscribeSet.
	 */
	private void seniorSearchResultMsg(String sResult) {
		ListView list = (ListView) mRootView
				.findViewById(R.id.subscribe_senior_search_list_result);
		JSONReader.parseJsonForSearch(sResult, mSeniorSearchData);
		TextView text = (TextView) mRootView
				.findViewById(R.id.subscribe_add_search_info);
		if (mSeniorSearchData.getRecordCount() == -1) {
			text.setText(getResources().getString(
					R.string.text_cannot_read_data_from_server));
		} else {
			text.setText(String.format(
					getResources().getString(R.string.text_count_formatter),
					mSeniorSearchData.getRecordCount()));
			if (seniorResultAdapter == null) {
				seniorResultAdapter = new SearchResultAdapter(getActivity(),
						mSeniorSearchData, 0);
				seniorResultAdapter.setListener(mOnGotoJournallistener);
				list.setAdapter(seniorResultAdapter);
				list.setOnItemClickListener(this);
			} else {
				seniorResultAdapter.setDataList(mSeniorSearchData);
			}
		}
	}

	/**
	 * Builds the main grid and wires the add panels; onCreateView calls it once after inflating.
	 */
	private void initSubscribeSet() {
		mRootView.findViewById(R.id.fragment_journal_view).setVisibility(
				View.GONE);
		int width = MainActivity.GetScreenInfomation().getWidth();
		mSubscribeLength = SUBSCRIBE_LENGTH;
		// Columns are the screen width divided by the scaled cell size, truncated. For example, a
		// width of 1080 at scale 3 gives 1080 / 600 = 1.8, so 1 column. That is raised to the
		// minimum of 2, giving a cell length of (1080 - 10) / 2 - 10 = 525.
		int columns = (int) ((width) / (mSubscribeLength * MainActivity
				.GetScreenInfomation().getScale()));
		if (columns <= 2) {
			columns = 2;
			mSubscribeLength = (width - 10) / columns - 10;
		} else {
			// At a width of 1080 and scale 1.5 this gives 3 columns and a cell length of 1070 / 3
			// - 10 = 346, with integer division.
			mSubscribeLength = (width - 10) / columns - 10;
		}
		GridView grid = (GridView) mRootView.findViewById(R.id.subscribe_grid);
		// The adapter gets mHandler with SUBSCRIBE_ADD, so its add requests arrive in the handler
		// as that code, with arg1 choosing the add type.
		SubscribeGridAdapter adapter = new SubscribeGridAdapter(getActivity(),
				PersonalActivity.GetMyCnkiAccount().getSubscribeSet(),
				mHandler, 0);
		adapter.setLength(mSubscribeLength);
		grid.setAdapter(adapter);
		grid.setNumColumns(columns);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		// A ColorDrawable of 0 is fully transparent, so tapped cells show no selection highlight.
		grid.setSelector(new ColorDrawable(0));
		View rootParentView = (View) grid.getParent();
		// Tapping outside the grid cells leaves status 1, which a long press on the grid sets, and
		// returns the adapter to status 0.
		rootParentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GridView grid = (GridView) mRootView
						.findViewById(R.id.subscribe_grid);
				if (((SubscribeGridAdapter) grid.getAdapter()).getStatus() == 1)
					((SubscribeGridAdapter) grid.getAdapter())
							.setStatus(0);
			}
		});
		ListView list = (ListView) mRootView
				.findViewById(R.id.subscribe_search_list_result);
		list.setOnItemClickListener(this);

		addJournals();

		initSearchAdd();
	}

	/**
	 * Points the grid at the account's current subscribe set and redraws it. It is called after a
	 * subscription is saved and on return from the journal add panel.
	 */
	public void subscribeRefresh() {
		GridView grid = (GridView) mRootView.findViewById(R.id.subscribe_grid);
		CnkiSearchSubscribeSet set = PersonalActivity.GetMyCnkiAccount().getSubscribeSet();
		if (set != null) // each login brings a new set
			((SubscribeGridAdapter) grid.getAdapter()).setData(set);
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Sets up the journal search panel. The adapter gets mHandler with JOURNAL_ADD, which the
	 * handler answers with setJournalsAddMsg.
	 */
	private void addJournals() {
		mRootView.findViewById(R.id.search_btn).setOnClickListener(this);
		mJornalsAdd = new Journals();
		JournalsAdapter journalsAdapter = new JournalsAdapter(getActivity(),
				mJornalsAdd, mHandler, JOURNAL_ADD);
		ListView list = (ListView) mRootView.findViewById(R.id.journals_list);
		list.setAdapter(journalsAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Journal data = (Journal) mJornalsAdd.get(position);
				gotoJournalView(data);
			}
		});
	}

	/**
	 * Opens the journal detail fragment over the current panel, saving the current view id so
	 * JournalViewListener can put it back.
	 */
	private void gotoJournalView(Journal data) {
		mLastViewId = mViewId;
		mViewId = VIEW_JURNAL;
		mRootView.findViewById(R.id.fragment_journal_view).setVisibility(
				View.VISIBLE);
		JournalViewFragment journalView = (JournalViewFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(
						R.id.fragment_journal_view);
		journalView.initial(data, mJournalViewListener);
	}

	/**
	 * Variant for search results, which give only an instance value and a title: a Journal is
	 * built from them under the key "instance" before the detail fragment is opened.
	 */
	private void gotoJournalView(String instance, String title) {
		mLastViewId = mViewId;
		mViewId = VIEW_JURNAL;
		mRootView.findViewById(R.id.fragment_journal_view).setVisibility(
				View.VISIBLE);
		JournalViewFragment journalView = (JournalViewFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(
						R.id.fragment_journal_view);
		Journal data = new Journal();
		data.add("instance", instance);
		data.setJournalName(title);
		journalView.initial(data, mJournalViewListener);
	}

	/**
	 * Switches from the grid to the search condition editor. The caller sets mViewId afterwards.
	 */
	private void gotoSearchAdd() {
		mRootView.findViewById(R.id.title).setVisibility(View.GONE);
		mRootView.findViewById(R.id.subscribe_grid).setVisibility(View.GONE);
		mRootView.findViewById(R.id.finish_btn).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.subscribe_journals).setVisibility(View.GONE);
		mRootView.findViewById(R.id.subscribe_search).setVisibility(
				View.VISIBLE);
		mRootView.findViewById(R.id.subscribe_conditions).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Called once during setup: wires the finish button and makes the name field select its text
	 * on focus so it can be retyped at once.
	 */
	private void initSearchAdd() {
		mRootView.findViewById(R.id.finish_btn).setOnClickListener(this);
		((EditText) mRootView.findViewById(R.id.subscribe_name))
				.setSelectAllOnFocus(true);
	}

	/**
	 * Switches from the grid to the journal search panel. The finish button stays hidden here,
	 * unlike in the condition editor.
	 */
	private void gotoJournalAdd() {
		mViewId = VIEW_JOURNAL_ADD;
		mRootView.findViewById(R.id.title).setVisibility(View.GONE);
		mRootView.findViewById(R.id.subscribe_grid).setVisibility(View.GONE);
		mRootView.findViewById(R.id.journal_add).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.finish_btn).setVisibility(View.GONE);
		mRootView.findViewById(R.id.subscribe_journals).setVisibility(
				View.VISIBLE);
		mRootView.findViewById(R.id.subscribe_search).setVisibility(View.GONE);
	}

	private void gotoSearchResult() {
		mViewId = VIEW_SEARCH_SUBSCRIBE_RESULT;
		mRootView.findViewById(R.id.subscribe_grid).setVisibility(View.GONE);
		mRootView.findViewById(R.id.subscribe_search_result).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Updates the journal panel status after a search. -1 shows a failure text; otherwise it shows
	 * the count and scrolls the list back to the top.
	 */
	private void setJournalsAddMsg() {
		TextView text = (TextView) mRootView.findViewById(R.id.search_info);
		if (mJornalsAdd.getRecordCount() == -1) {
			text.setText(getResources().getString(R.string.text_search_failed));
		} else {
			text.setText(String.format(
					getResources().getString(R.string.text_count_formatter),
					mJornalsAdd.getRecordCount()));
			ListView list = (ListView) mRootView
					.findViewById(R.id.journals_list);
			list.smoothScrollToPosition(0);
		}
	}

	/**
	 * Runs a saved search subscription and shows its name as the title. The list is cleared and a
	 * new mSearchData replaces the old one, so only this query's reply is shown.
	 */
	private void showSearchResult(CnkiSubscribeItem data) {
		TextView text = (TextView) mRootView
				.findViewById(R.id.subscribe_search_title);
		String s = data.getSearchName();
		text.setText(s);
		ListView list = (ListView) mRootView
				.findViewById(R.id.subscribe_search_list_result);
		SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();
		if (adapter != null)
			adapter.clear();

		TextView text2 = (TextView) mRootView
				.findViewById(R.id.subscribe_search_info);
		text2.setText(getResources().getString(R.string.text_searching));
		s = data.getSubscribeUrl();
		mSearchData = new CnkiServerDataSet(s);
		mSearchData.setTypeId(data.getSearchTypeId());

		DataQueryWebApi.addQuery(s, mHandler, SUBCRIBE_WEBAPI_MSG,
				mSearchData);
	}

	/**
	 * Sets the listener that backToLast calls from the grid view; it must be set before a back
	 * press can reach that case.
	 */
	public void setListener(SubscribeFragmentListener listener) {
		mListener = listener;
	}

	/**
	 * Undoes gotoSearchAdd and gotoJournalAdd together by hiding every add panel and showing the
	 * grid and title again.
	 */
	private void backFromAdd() {
		mRootView.findViewById(R.id.subscribe_grid).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.subscribe_journals).setVisibility(
				View.GONE);
		mRootView.findViewById(R.id.subscribe_search).setVisibility(View.GONE);
		mRootView.findViewById(R.id.journal_add).setVisibility(View.GONE);
		mRootView.findViewById(R.id.subscribe_conditions).setVisibility(
				View.GONE);
		mRootView.findViewById(R.id.finish_btn).setVisibility(View.GONE);
	}

	private void backFromSearchResult() {
		mRootView.findViewById(R.id.subscribe_grid).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.subscribe_search_result).setVisibility(
				View.GONE);
	}

	/**
	 * Undoes one step for the current panel and returns true if it did. From the grid, or any
	 * unlisted id, it passes the press to mListener and returns false.
	 */
	public boolean backToLast() {
		boolean ret = false;
		switch (mViewId) {
		case VIEW_SEARCH_SUBSCRIBE_RESULT:
			backFromSearchResult();
			mViewId = VIEW_SUBSCRIBE_GRID;
			ret = true;
			break;
		case VIEW_SEARCH_SUBSCRIBE_ADD_RESULT:
			mRootView.findViewById(R.id.subscribe_name)
					.setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.senior_conditions).setVisibility(
					View.VISIBLE);
			mRootView.findViewById(R.id.subscribe_add_search_result)
					.setVisibility(View.GONE);
			mViewId = VIEW_SEARCH_CONDITION;
			ret = true;
			break;
		// Only the journal path refreshes the grid here; a saved search condition refreshes it in
		// searchSubscribeAddFinish before coming back.
		case VIEW_JOURNAL_ADD:
			backFromAdd();
			mViewId = VIEW_SUBSCRIBE_GRID;
			subscribeRefresh();
			ret = true;
			break;
		case VIEW_SEARCH_CONDITION:
			backFromAdd();
			mViewId = VIEW_SUBSCRIBE_GRID;
			ret = true;
			break;
		// The journal fragment handles its own back press. mViewId changes only when it calls back
		// through JournalViewListener.
		case VIEW_JURNAL:
			JournalViewFragment journalView = (JournalViewFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.fragment_journal_view);
			journalView.backToLast();
			ret = true;
			break;
		case VIEW_DOCUMENT:
			mDocumentViewFragment.backToLast();
			ret = true;
			break;
		default:
			mListener.onBackToLast();
			break;
		}
		return ret;
	}

	/**
	 * Called by the journal detail fragment when it closes: hides its frame and returns to the
	 * panel saved when it was opened.
	 */
	private class JournalViewListener implements
			JournalViewFragment.JournalViewFragmentListener {
		@Override
		public void onBackToLast() {
			mViewId = mLastViewId;
			mRootView.findViewById(R.id.fragment_journal_view).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Called by the document fragment when it closes: restores the saved panel and hides that
	 * fragment's view. onRead does nothing here.
	 */
	private class DocumentViewListener implements
			DocumentViewFragment.DocumentViewFragmentListener {

		@Override
		public void onBackToLast() {
			mViewId = mLastViewId;
			mDocumentViewFragment.getView().setVisibility(View.GONE);
		}

		@Override
		public void onRead() {
		}
		
	}
	/**
	 * Lets a search result row open its journal's detail view with the instance and title it
	 * supplies.
	 */
	private class OnGotoJournallistener implements SearchResultAdapter.SearchResultListener {
		@Override
		public void gotoJournalDetail(String instance, String title) {
			gotoJournalView(instance, title);
		}
	}

	/**
	 * Opens a result's document detail. The fragment is created and added to the child fragment
	 * manager on the first call; later calls show the same fragment again and load the new data
	 * into it.
	 */
	private void gotoDocumentView(CnkiServerData data) {
		mLastViewId = mViewId;
		mViewId = VIEW_DOCUMENT;
		if (mDocumentViewFragment == null) {
			mDocumentViewFragment = new DocumentViewFragment();
			mDocumentViewFragment.setData(data, mDocumentViewListener);
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.fragment_group,
					mDocumentViewFragment);
			// commitAllowingStateLoss lets the add go through even after the activity has saved
			// its state, at the cost that the add may not be kept if that state is restored.
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			mDocumentViewFragment.getView().setVisibility(View.VISIBLE);
			mDocumentViewFragment.initial(data, mDocumentViewListener);
		}
		mRootView.findViewById(R.id.fragment_group).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Saves the condition set from the editor as a subscription. An empty trimmed name or a
	 * positive editor read result shows the empty-input dialog and returns false; a duplicate name
	 * shows the dup-name dialog.
	 */
	private boolean searchSubscribeAddFinish() {
		boolean ret = false;
		TextView text = (TextView) mRootView.findViewById(R.id.subscribe_name);
		String inputName = text.getEditableText().toString();
		inputName = inputName.trim();
		SeniorSearchFragment seniorView = (SeniorSearchFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(
						R.id.senior_conditions);
		int nReadBack = seniorView.readData();
		if (nReadBack > 0 || inputName.isEmpty()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(
							getResources().getString(
									R.string.text_subscribe))
					.setMessage(
							getResources().getString(
									R.string.text_empty_input))
					.setIcon(R.drawable.reader)
					.setPositiveButton(
							getResources().getString(R.string.text_ok),
							null).create().show();
		} else {
			mConditionSet.setName(inputName);
			CnkiSearchSubscribeSet set = PersonalActivity
					.GetMyCnkiAccount().getSubscribeSet();
			CnkiSubscribeItem data = null;
			boolean bNeedRefresh = false;
			// When editing an existing subscription, the new conditions are copied into the item
			// at mySubscribeCurIndex and saved with modify, without changing the panel.
			if (mIsSearchConditionEdit) {
				GridView grid = (GridView) mRootView
						.findViewById(R.id.subscribe_grid);
				data = (CnkiSubscribeItem) ((SubscribeGridAdapter) grid
						.getAdapter()).getItem(mySubscribeCurIndex);
				CnkiServerDataSearchConditionSet conditionSet = data
						.getSearchCondition();
				conditionSet.readData(mConditionSet);
				set.modify(data);
				ret = true;
			} else {
				bNeedRefresh = true;
				// A clone is stored, so the stored entry is a separate object from mConditionSet.
				// On success the new entry is the last one in the set.
				if (set.add(mConditionSet.clone(), true)) {
					data = set.get(set.size() - 1);
				} else {
					bNeedRefresh = false;
					new AlertDialog.Builder(getActivity())
							.setTitle(
									getResources().getString(
											R.string.text_subscribe))
							.setMessage(
									getResources().getString(
											R.string.text_dup_name))
							.setIcon(R.drawable.reader)
							.setPositiveButton(
									getResources().getString(R.string.text_ok),
									null).create().show();
				}
				if (bNeedRefresh) {
					subscribeRefresh();
					PersonalSubscribeActivity.RefreshSearchList();
					// Navigation back to the grid depends on where finish was pressed. From the
					// preview panel, the first backToLast returns to the condition editor. The
					// final backToLast then goes from the editor back to the grid.
					if (mViewId == VIEW_SEARCH_SUBSCRIBE_ADD_RESULT) {
						backToLast();
						if (mIsSearchConditionEdit)
							backToLast();
					} else if (mIsSearchConditionEdit) {
						showSearchResult(data);
					}
					backToLast();
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Starts a journal search with the typed text: the URL is set on the shared Journals object
	 * and the adapter is cleared before it starts the search, whose completion comes back through
	 * JOURNAL_ADD.
	 */
	private void searchJournals() {
		EditText edit = (EditText) mRootView.findViewById(R.id.search_edit);
		String search = edit.getEditableText().toString();
		String s = Journals.getJournalsUrl(search);
		mJornalsAdd.setUrl(s);
		ListView list = (ListView) mRootView.findViewById(R.id.journals_list);
		((JournalsAdapter) list.getAdapter()).clear();
		((JournalsAdapter) list.getAdapter()).startSearch();
		TextView text = (TextView) mRootView.findViewById(R.id.search_info);
		text.setText(getResources().getString(R.string.text_searching));
	}

	/**
	 * Handles the back, finish and journal search buttons, plus a click on the grid view itself,
	 * which ends status 1.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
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
			GridView grid = (GridView) mRootView
					.findViewById(R.id.subscribe_grid);
			((SubscribeGridAdapter) grid.getAdapter())
					.setStatus(0);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.subscribe_grid:
			GridView grid = (GridView) mRootView
					.findViewById(R.id.subscribe_grid);
			SubscribeGridAdapter adapter = (SubscribeGridAdapter) grid
					.getAdapter();
			// While the grid is in status 1, a tap only leaves that status and does not open the
			// item.
			if (adapter.getStatus() == 1) {
				adapter.setStatus(0);
			} else {
				CnkiSubscribeItem data = (CnkiSubscribeItem) adapter.getItem(position);
				// The position is remembered before opening so an edit of this subscription knows
				// which grid item to update.
				mySubscribeCurIndex = position;
				if (data != null){
					// Type 0 items are journal subscriptions and open the journal view; any other
					// type is a saved search, run in the result panel.
					if (data.getType() == 0) {
						gotoJournalView(data.getJournal());
					} else {
					gotoSearchResult();
					showSearchResult(data);
					}
				}
			}
			break;
		case R.id.subscribe_search_list_result:
			ListView resultList = (ListView) mRootView
					.findViewById(R.id.subscribe_search_list_result);
			// Both result lists hand a row to the document view through the adapter's
			// gotoDocumentDetail for that position.
			CnkiServerData data = ((SearchResultAdapter) resultList.getAdapter())
					.gotoDocumentDetail(position);
			gotoDocumentView(data);
			break;
		case R.id.subscribe_senior_search_list_result:
			ListView senior_resultList = (ListView) mRootView
					.findViewById(R.id.subscribe_senior_search_list_result);
			CnkiServerData senior_data = ((SearchResultAdapter) senior_resultList
					.getAdapter()).gotoDocumentDetail(position);
			gotoDocumentView(senior_data);
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press on the grid puts its adapter into status 1. Returning true consumes the
		// long press, so no item click follows it.
		switch (parent.getId()) {
		case R.id.subscribe_grid:
			GridView grid = (GridView) mRootView
					.findViewById(R.id.subscribe_grid);
			((SubscribeGridAdapter) grid.getAdapter())
					.setStatus(1);

			break;
		}
		return true;
	}
}
