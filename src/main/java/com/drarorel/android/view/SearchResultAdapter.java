/*
 * Displays paged search results from a CnkiServerDataSet and fetches further pages as the list
 * reaches its end. When the last row is bound while idle, getView queues the set's next-page URL
 * with DataQueryWebApi. The handler then parses the reply into the same set and refreshes, but
 * only if the reply still matches the current next-page URL. A set of visited positions recolors
 * titles, and an optional keyword is highlighted inside titles through HTML font tags. The mode
 * chooses the layout and visible fields, and in normal mode the source fields open a journal or
 * document detail.
 */
package com.drarorel.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.JSONReader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultAdapter extends BaseAdapter {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_SHOW_NONCLICK = 1;
	public static final int MODE_NOT_SHOW = 2;
	public static final int MODE_JOURNAL = 3;

	public static final int CLICK_CHANGE_COLOR = 0xFF7A1AA8;
	public static final int NORMAL_CLICK_COLOR = 0xFF000000;

	public static final String CLICK_CHANGE_COLOR_TEXT = "#7a1aa8";
	public static final String NORMAL_CLICK_COLOR_TEXT = "#000000";
	public static final String KEY_WORD_COLOR_TEXT = "#CC0000";

	/**
	 * These are row positions, not item ids, so they are cleared whenever the data set is replaced
	 * or cleared.
	 */
	private Set<Integer> mIsClickSet = new HashSet<Integer>();

	View.OnClickListener mClick;

	private List<CnkiServerData> mDataList;
	private LayoutInflater mInflater;

	private CnkiServerDataSet mSearchResult;

	private String mSpecialColorContent = null;
	private int mViewBack;
	private int mConvertViewId;

	private int mode = MODE_NORMAL;
	/**
	 * NEXT_PAGE is a message code and the STATUS values track paging, so their shared value 0
	 * never collides.
	 */
	final int NEXT_PAGE = 0;
	final int STATUS_NORMAL = 0;
	final int STATUS_LOADING = 1;
	final int STATUS_COMPLETE = 2;
	/**
	 * STATUS_LOADING stops duplicate requests while one is pending, and STATUS_COMPLETE stops
	 * requests once no next page exists.
	 */
	private int mStatus = STATUS_NORMAL;

	/**
	 * The handler is created with the constructing thread's Looper, so replies are processed and
	 * the list is refreshed on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEXT_PAGE:
				// Status returns to normal before the reply is checked, so even an empty or
				// discarded reply lets the next scroll to the end retry.
				mStatus = STATUS_NORMAL;
				String sWebApi = msg.getData().getString("result");
				if (sWebApi != null && !sWebApi.isEmpty()) {
					// Only a reply whose "String" entry equals the current next-page URL is
					// parsed, so a reply that no longer fits the data set is dropped.
					if (mSearchResult.nextPage() != null
							&& mSearchResult.nextPage().equals(msg.getData().getString("String"))) {
						if (sWebApi != null) {
							// The list is refreshed only when parsing reports success.
							if (JSONReader.parseJsonForSearch(sWebApi, mSearchResult))
								notifyDataSetChanged();
						}
					}
				}
				break;
			}
		}
	};

	public SearchResultAdapter(Context context, CnkiServerDataSet serachResultData, int nViewBack) {
		mInflater = LayoutInflater.from(context);
		mSearchResult = serachResultData;
		// The count and the items come from this list, taken from the data set.
		mDataList = mSearchResult.getData();
		mViewBack = nViewBack;

		setConvertViewId();

		initClickJournal();
	}

	public SearchResultAdapter(Context context, CnkiServerDataSet serachResultData, int nViewBack,
			int nMode) {
		mInflater = LayoutInflater.from(context);
		mSearchResult = serachResultData;
		mViewBack = nViewBack;
		mDataList = mSearchResult.getData();

		mode = nMode;
		setConvertViewId();

		// getView attaches mClick only in MODE_NORMAL, which setMode may switch to later.
		initClickJournal();
	}

	public void setMode(int nMode) {
		mode = nMode;
		// Only views inflated after this call use the new layout; recycled views keep the one they
		// were built with.
		setConvertViewId();
	}

	public void setDataList(CnkiServerDataSet serachResultData) {
		mSearchResult = serachResultData;
		mDataList = mSearchResult.getData();
		// Visited marks and paging status are reset so the new set starts unvisited and can page.
		mIsClickSet.clear();
		mStatus = STATUS_NORMAL;
		notifyDataSetChanged();
	}

	public void setStatus(int n) {
		mStatus = n;
	}

	public void setSpecialColor(String s) {
		// A null value turns keyword highlighting off; any other value sends titles through
		// titleColorHtml.
		mSpecialColorContent = s;
	}

	public void setConvertViewId() {
		// Only MODE_JOURNAL has its own layout; every other mode shares the small layout.
		switch (mode) {
		case MODE_JOURNAL:
			mConvertViewId = R.layout.search_result_journal;
			break;
		default:
			mConvertViewId = R.layout.search_result_list_small;
			break;
		}
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public CnkiServerData getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mConvertViewId, null);
		}

		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_EVEN_COLOR);
		}
		else {
			convertView.setBackgroundResource(R.color.LIST_BACKGROUND_ODD_COLOR);
		}

		TextView text = (TextView) convertView.findViewById(R.id.search_index);
		// Positions are shown 1-based, so position 0 reads "1.".
		text.setText(String.valueOf(position + 1) + ".");

		CnkiServerData data = getItem(position);

		TextView text1 = (TextView) convertView.findViewById(R.id.search_title);

		String s;

		if (mSpecialColorContent == null) {
			text1.setText(data.getTitle());
			if (mIsClickSet.contains(position))
				text1.setTextColor(CLICK_CHANGE_COLOR);
			else
				text1.setTextColor(NORMAL_CLICK_COLOR);
		}
		else {
			if (mIsClickSet.contains(position)) {
				s = titleColorHtml(data.getTitle(), mSpecialColorContent, CLICK_CHANGE_COLOR_TEXT,
						KEY_WORD_COLOR_TEXT);
				// A null result means the key is empty or absent, so the plain title gets a color
				// through setTextColor instead.
				if (s == null) {
					text1.setText(data.getTitle());
					text1.setTextColor(CLICK_CHANGE_COLOR);
				}
				else
				{
					// Every character of the title lies inside a font tag, so the view's leftover
					// text color from a recycled row does not show.
					text1.setText(Html.fromHtml(s));
				}
			}
			else {
				s = titleColorHtml(data.getTitle(), mSpecialColorContent, NORMAL_CLICK_COLOR_TEXT,
						KEY_WORD_COLOR_TEXT);
				if (s == null) {
					text1.setText(data.getTitle());
					text1.setTextColor(NORMAL_CLICK_COLOR);
				}
				else
					text1.setText(Html.fromHtml(s));
			}
		}

		TextView text2 = (TextView) convertView.findViewById(R.id.search_creator);
		s = data.getCreatorToOneHint();
		if (s != null)
			text2.setText(s);

		TextView text3 = (TextView) convertView.findViewById(R.id.search_download);
		s = String.valueOf(data.getDownloadTime());
		if (s != null)
			text3.setText(s);

		// MODE_SHOW_NONCLICK falls into the default branch and shows the same fields as normal
		// mode, but gets no click listeners below.
		switch (mode) {
		case MODE_NOT_SHOW:
			TextView text4 = (TextView) convertView.findViewById(R.id.search_source);
			
			// On large screens only the source text and label are hidden; on other screens the
			// whole source_layout is hidden.
			if (MainActivity.GetScreenInfomation().isLarge()) {
				text4.setVisibility(View.GONE);
				convertView.findViewById(R.id.search_source_lable).setVisibility(View.GONE);
			}
			else
				convertView.findViewById(R.id.source_layout).setVisibility(View.GONE);

			TextView text5 = (TextView) convertView.findViewById(R.id.search_date_year);
			text5.setVisibility(View.GONE);

			// This is the same view as the creator field filled above, so in this mode the creator
			// is hidden.
			TextView text6 = (TextView) convertView.findViewById(R.id.search_creator);
			text6.setVisibility(View.GONE);

			TextView text7 = (TextView) convertView.findViewById(R.id.search_cited);
			s = String.valueOf(data.getCited());
			if (s != null)
				text7.setText(s);

			TextView text8 = (TextView) convertView.findViewById(R.id.search_date);
			s = data.getDate();
			if (s != null)
				text8.setText(s);
			break;
		case MODE_JOURNAL:
			TextView text9 = (TextView) convertView.findViewById(R.id.search_creator);
			s = data.getCreatorToOne();
			text9.setText(s);
			break;
		case MODE_NORMAL:
		default:
			text4 = (TextView) convertView.findViewById(R.id.search_source);
			s = data.getSource();
			if (s != null)
				text4.setText(s);

			text5 = (TextView) convertView.findViewById(R.id.search_date_year);
			// A year of -1 shows as blank, which also clears a year left in a recycled row.
			if (data.getYear() != -1)
				text5.setText(String.valueOf(data.getYear()));
			else
				text5.setText("");

			text7 = (TextView) convertView.findViewById(R.id.search_cited);
			s = String.valueOf(data.getCited());
			if (s != null)
				text7.setText(s);

			text8 = (TextView) convertView.findViewById(R.id.search_date);
			s = data.getDate();
			if (s != null)
				text8.setText(s);
			break;
		}

		// Click listeners are attached only in normal mode, and the position tag is what onClick
		// reads back.
		if (mode == MODE_NORMAL) {
			TextView text_journal = (TextView) convertView.findViewById(R.id.search_source);
			text_journal.setTag(position);

			text_journal.setOnClickListener(mClick);

			View lablel = convertView.findViewById(R.id.search_source_lable);
			lablel.setTag(position);
			lablel.setOnClickListener(mClick);
		}

		// Reaching the last row triggers loading of the next page
		if (position + 1 == getCount() && mStatus == STATUS_NORMAL) {
			// Setting loading before queueing keeps later binds of the last row from queueing the
			// same page again.
			mStatus = STATUS_LOADING;
			String sUrl = mSearchResult.nextPage();
		
			// A null next page means every page is loaded, and paging stays stopped until
			// setDataList or clear resets the status.
			if (sUrl != null)
				DataQueryWebApi.addQuery(sUrl, mHandler, sUrl, NEXT_PAGE);
			else
				mStatus = STATUS_COMPLETE;
		}

		return convertView;
	}

	public CnkiServerData gotoDocumentDetail(int n) {
		// Marking the position visited makes getView draw this title with CLICK_CHANGE_COLOR from
		// now on.
		mIsClickSet.add(n);
		notifyDataSetChanged();
		CnkiServerData data = mDataList.get(n);

		// type id 0: automatic, keep the item's own type
		if (mSearchResult.getTypeId() != 0)
			data.setTypeId(mSearchResult.getTypeId());

		return data;
	}

	private void initClickJournal() {
		mClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the row position stored in getView.
				int n = (Integer) v.getTag();
				// type id 1: journal, 0: automatic
				if (mSearchResult.getTypeId() == 1) {
					gotoJournalDetail(n);
				}
				else if (mSearchResult.getTypeId() == 0) {
					CnkiServerData data = getItem(n);
					if (data.getTypeId() == 1) {
						gotoJournalDetail(n);
					}
				}
				else {
					// Any type id other than 0 or 1 opens the document detail, which also marks
					// the row visited.
					gotoDocumentDetail(n);
				}

			}
		};

	}

	public interface SearchResultListener {
		void gotoJournalDetail(String sourcePY, String source);
	}

	SearchResultListener mListener = null;

	public void setListener(SearchResultListener listener) {
		mListener = listener;
	}

	private void gotoJournalDetail(int n) {
		// Without a listener, journal clicks have no effect.
		if (mListener != null) {
			CnkiServerData data = mDataList.get(n);
			mListener.gotoJournalDetail(data.getSourcePY(), data.getSource());
		}
	}

	/**
	 * Wraps the title in font tags, highlighting every occurrence of the key.
	 * Returns null if the key does not occur.
	 */
	private String titleColorHtml(String sTitle, String sKey, String sTitleColor, String sKeyColor) {
		// For example, title "abcab" with key "ab" gives a key-colored "ab", a title-colored "c"
		// and a key-colored "ab", with no trailing segment because nStart reaches 5.
		String s = new String();

		int n = sTitle.length();
		int nKeyLength = sKey.length();

		if (nKeyLength == 0)
			return null;

		int nKeyPos;
		int nStart = 0;

		nKeyPos = sTitle.indexOf(sKey);
		if (nKeyPos < 0 || nKeyPos >= n)
			return null;

		do {
			if (nKeyPos - nStart > 0) {
				s += "<font color=" + sTitleColor + ">" + sTitle.substring(nStart, nKeyPos) + "</font>";
			}

			sTitle.substring(nKeyPos, nKeyPos + nKeyLength);
			s += "<font color=" + sKeyColor + ">" + sTitle.substring(nKeyPos, nKeyPos + nKeyLength)
					+ "</font>";

			// The search resumes after the match, so overlapping matches are skipped: in "aaa"
			// with key "aa" only the match at 0 is colored.
			nStart = nKeyPos + nKeyLength;
			nKeyPos = sTitle.indexOf(sKey, nStart);
		} while (nKeyPos >= 0 && nKeyPos < n);

		// Any text after the last match gets the title color.
		if (nStart < n)
			s += "<font color=" + sTitleColor + ">" + sTitle.substring(nStart) + "</font>";

		return s;
	}

	public void clear() {
		mSearchResult.clear();
		mDataList.clear();
		mIsClickSet.clear();
		// Clearing resets paging to normal, so the next bind of a last row can load again.
		mStatus = STATUS_NORMAL;
		notifyDataSetChanged();
	}
}
