/*
 * Shows one journal, named by the static msTitle, as four sub-views: a cover page with description
 * and subscribe button, a per-year issue list, the article list of a chosen issue, and the article
 * list of the latest issue. Every network reply comes back as a message on mHandler, from
 * DataQueryWebApi queries or DownloadUtility downloads. refresh() starts the requests: journal
 * details, then a pinyin-source query whose reply leads to an image-URL query and a cover
 * download, plus the issue list when none is loaded. Static fields let other screens set the
 * title, read the shared CnkiSubscribeDetail and post KEY_BACK. mViewId records the visible
 * sub-view so backToLast can step back one level.
 */
package com.drarorel.android.cajviewercloud;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cnkireader.PixmapObjectCache;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.CnkiSubscribeDetail;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.JournalIssue;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.JSONReader;
import com.drarorel.android.util.TouchListener;
import com.drarorel.android.view.JournalYearIssueAdapter;
import com.drarorel.android.view.MySpinner;
import com.drarorel.android.view.SearchResultAdapter;

import java.util.List;

public class DetailJournalActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Values of msg.what for mHandler; a what value not listed in the handler's switch falls to
	 * its default branch and triggers refresh().
	 */
	public static final int DETAIL_JOURNAL_REFRESH=0;
	public static final int DETAIL_JOURNAL_WEBAPI_MSG_PINYIN_SOURCE=1;
	public static final int DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL=2;
	public static final int DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_DOWNLOAD=3;
	public static final int SUBSCRBE_GET_JOURNAL_ISSUE=4;
	public static final int DETAIL_JOURNAL_ISSUE_INFO=5;
	public static final int DETAIL_JOURNAL_SEARCH_RESULT=7;
	public static final int GET_JOURNAL_DETAIL_INFO=8;
	
	/**
	 * Posted by KeyBack() so the back handling can be driven from outside the activity.
	 */
	public static final int KEY_BACK=9;
	/**
	 * Journal name used by refresh(); while it is null refresh() does nothing, and onDestroy
	 * clears it.
	 */
	public static String msTitle=null;
	/**
	 * Target handed to MainActivity.ViewSwitch when backing out of the cover view.
	 */
	public static int msView_Back=-1;
	/**
	 * Shared across instances: created lazily by GetCnkiSubscribeDetail and not cleared in
	 * onDestroy, so a later instance reuses the same object and its Journal.
	 */
	private static CnkiSubscribeDetail msSubscribeDetail=null;
	/**
	 * Set in onCreate and nulled in onDestroy; KeyBack() sends through it, so it only works while
	 * an instance is alive.
	 */
	public static Handler msHandler=null;
	
	/**
	 * Forces initAndWebRequestJournalIssueData to fetch journal details again even when they are
	 * already loaded. Set by the refresh button and cleared by refreshSucess, refreshFail and a
	 * finished cover download.
	 */
	private boolean mDoRefresh=false;
	
	/**
	 * Passed both to the cover cache path and to the image URL request, so the cached file and the
	 * downloaded image use the same scale.
	 */
	private int mImageScale;
	private View.OnTouchListener mTouchListener;
	private SearchResultAdapter mSearchAdapter=null;
	private CnkiServerDataSet mSerachResultData=null;
	private JournalYearIssueAdapter issueAdapter=null;
	
	/**
	 * The four sub-view states held in mViewId; backToLast picks its step from them.
	 */
	private final int BOOK_COVER_VIEW_ID=0;
	private final int YEAR_ISSUE_VIEW_ID=1;
	private final int DOCUMENT_VIEW_ID=2;
	private final int CURRENT_ISSUE_VIEW_ID=3;
	private int mViewId=BOOK_COVER_VIEW_ID;
	/**
	 * Each reply carries its JSON in the "result" data string and the request object in obj.
	 * Replies are compared by identity with msSubscribeDetail.getJournal(), so a reply for a
	 * journal that is no longer shown can still update that Journal but leaves the UI alone.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Journal msgJournal;
			String strJson;
			Journal journal;
			switch(msg.what)
			{
			// Detail reply: the raw JSON is cached only after it parses, and the description is
			// redrawn only for the journal on screen.
			case GET_JOURNAL_DETAIL_INFO://获得期刊详细信息
				strJson=msg.getData().getString("result");
				if(strJson!=null)
				{
					msgJournal=(Journal) msg.obj;
					journal=msSubscribeDetail.getJournal();
					if(msgJournal!=null)
					{
						if(!msgJournal.parseJournalJson(strJson))
						{
							if(msgJournal==journal)
								refreshFail();
							break;
						}
						msgJournal.saveToCache(strJson);
						if(msgJournal==journal){
							setDetailInfo();
						}
					}
				}
				break;
			// arg1 is the position in the year list.
			case DETAIL_JOURNAL_ISSUE_INFO:
				gotoIssueInfoView(msg.arg1);
				break;
			case KEY_BACK://按下返回键事件
				backToLast(mViewId);
				break;
			// Only downloads tied to the shown journal count. An arg1 of 0 ends the refresh
			// through refreshFail, an arg1 of 3 clears mDoRefresh and reloads the cover from its
			// cache file, and any other value is ignored.
			case DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_DOWNLOAD:
				DownloadUtility  util=(DownloadUtility) msg.obj;
				if(util!=null&&msSubscribeDetail.getJournal()==util.getDataItem())
				{
					switch(msg.arg1)
					{
						case 0:
							refreshFail();
							break;
						case 3:
							mDoRefresh=false;
							setJournalCover();
							break;
						default:
							break;
					}
				}
				break;
			case DETAIL_JOURNAL_REFRESH:
				refresh();
				break;
			// When obj is a Journal the reply is reduced to a download URL, and the image is then
			// saved to that journal's cover cache path, so setJournalCover can find it once the
			// download finishes.
			case DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL://获得期刊图片网址
				strJson=msg.getData().getString("result");
				if(strJson!=null&&!strJson.isEmpty())
				{
					if(msg.obj!=null&&msg.obj instanceof Journal)
					{
						strJson=JSONReader.parseJsonForDownloadUrl(strJson);
					}
					
					if(strJson!=null&&!strJson.isEmpty())
					{
						DownloadUtility down=new DownloadUtility(mHandler,DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_DOWNLOAD);
						down.downloadToFile(strJson, null, ((Journal)msg.obj).getJournalCoverCachePathName(mImageScale), false,(Journal)msg.obj);
					}
				}
				break;
			// Middle step of the refresh chain. A pinyin source that fails to parse clears
			// sourcePY and asks for the image with instance 1; otherwise mImageScale is used. The
			// image query is always sent; the issue list is requested only if the journal has no
			// issues yet, and otherwise the refresh ends here as a success.
			case DETAIL_JOURNAL_WEBAPI_MSG_PINYIN_SOURCE://获得期刊拼音来源
				strJson=msg.getData().getString("result");
				if(strJson==null)
					break;
				msgJournal=(Journal) msg.obj;
				strJson=JSONReader.parseJsonForSubscribePinYinSource(strJson);
				journal=msSubscribeDetail.getJournal();
				if(strJson==null){
					if(journal==msgJournal)
						msSubscribeDetail.setSourcePY(null);
					
					if(msgJournal!=null)
					{
						strJson=msgJournal.getImageUrlByInstance(1);
					}
				}
				else
				{
					if(journal==msgJournal)
						msSubscribeDetail.setSourcePY(strJson);
					
					if(msgJournal!=null)
					{
						strJson=msgJournal.getImageUrlByInstance(mImageScale);
					}
				}
				
				// Without an image URL the chain stops: no image query and no issue-list request
				// are sent.
				if(strJson==null)
				{
					if(journal==msgJournal)
					{
						refreshFail();
					}
					break;
				}
				
				DataQueryWebApi.addQuery(strJson, mHandler, DETAIL_JOURNAL_WEBAPI_MSG_IMAGE_URL,msgJournal);
				if(msgJournal!=null)
				{
					if(msgJournal.issueSize()==0)
					{
						strJson=msgJournal.getJournalIssueUrl();
						if(strJson!=null)
						{
							DataQueryWebApi.addQuery(strJson, mHandler,SUBSCRBE_GET_JOURNAL_ISSUE,msgJournal);
						}
					}
					else if(journal==msgJournal)
					{
						refreshSucess();
					}
				}
				else if(journal==msgJournal)
				{
					refreshSucess();
				}
				break;
			// Issue-list reply: initJournalIssue runs before each parse. For the journal on
			// screen, a non-empty year list enables the issue button, fills the spinner and loads
			// the first year's issues.
			case SUBSCRBE_GET_JOURNAL_ISSUE://获得期刊期号信息
				strJson=msg.getData().getString("result");
				if(strJson==null)
					break;
				msgJournal=(Journal)msg.obj;
				journal=msSubscribeDetail.getJournal();
				if(msgJournal==null)
					break;
				msgJournal.initJournalIssue();
				if(!msgJournal.parseJournalIssueJson(strJson))
				{
					//parse fail;
					if(journal==msgJournal)
						refreshFail();
					break;
				}
				if(journal==msgJournal)
				{
					List<Integer>years=msgJournal.getYearInfo();
					int nYearSize=years.size();
					if(nYearSize>0)
					{
						findViewById(R.id.year_issue_btn).setEnabled(true);
						MySpinner mySpinner=(MySpinner) findViewById(R.id.book_year);
						if(mViewId==YEAR_ISSUE_VIEW_ID)
							mySpinner.setVisibility(View.VISIBLE);
						// One string per year in list order; with two years the array holds two
						// entries, and refreshYearIssue(0) shows the first of them.
						String[] strSpinnerData = new String[nYearSize];
						for(int i=0;i<nYearSize;i++)
							strSpinnerData[i]=String.valueOf(years.get(i));
						mySpinner.setListData(strSpinnerData);
						refreshYearIssue(0);
					}
					refreshSucess();
				}
				break;
			// The identity check drops replies for any older search, because each new search
			// builds a new CnkiServerDataSet and stores it in mSerachResultData. A record count of
			// -1 shows the cannot-read message instead of a count.
			case DETAIL_JOURNAL_SEARCH_RESULT://搜索结果
				strJson=msg.getData().getString("result");
				if(strJson!=null&&mSerachResultData==(CnkiServerDataSet) msg.obj){
					if(mSerachResultData==(CnkiServerDataSet) msg.obj)
					{
						mSerachResultData.setTypeId(1);
						JSONReader.parseJsonForSearch(strJson, mSerachResultData);
						TextView info=(TextView) findViewById(R.id.journal_search_info);
						if(mSerachResultData.getRecordCount()==-1)
							info.setText(getResources().getString(R.string.text_cannot_read_data_from_server));
						else
							info.setText(String.format(getResources().getString(R.string.text_search_result_formatter), mSerachResultData.getRecordCount()));
						ListView list=(ListView) findViewById(R.id.jouranls_list_year_issue_search);
						// The adapter is created once and later only given new data, so the
						// ListView keeps the same adapter.
						if(mSearchAdapter==null)
						{
							mSearchAdapter=new SearchResultAdapter(DetailJournalActivity.this, mSerachResultData, 6, 3);
							list.setAdapter(mSearchAdapter);
						}
						else
							mSearchAdapter.setDataList(mSerachResultData);
					}
				}
				break;
			default:
				refresh();
			}
		}
	};
	
	/**
	 * Publishes the handler, binds the shared detail and wires the listeners. It does not call
	 * refresh(); that starts from a DETAIL_JOURNAL_REFRESH message or the refresh button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_journal);
		msHandler=mHandler;
		msSubscribeDetail=GetCnkiSubscribeDetail();
		mTouchListener=new TouchListener(new JournalGesture());
		setDetailInfo();
		if (MainActivity.GetScreenInfomation().isLarge())
			mImageScale = 1;
		else
			mImageScale = 1;
		//refresh按钮
		Button detailRefreshBtn=(Button)findViewById(R.id.detail_journal_refresh);
		detailRefreshBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Set before refresh() so the journal details are fetched again even if they are
				// already loaded.
				mDoRefresh=true;
				refresh();
			}
		});
		Button btnSubscribe=(Button)findViewById(R.id.detail_journal_subscribe);
		btnSubscribe.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// When add returns true the personal subscription list is refreshed and the button
				// switches to the subscribed label; otherwise nothing changes.
				CnkiSearchSubscribeSet subscribe=PersonalActivity.GetMyCnkiAccount().getSubscribeSet();
				if(subscribe.add(msSubscribeDetail.getJournal(),true))
				{
					PersonalSubscribeActivity.RefreshJournalList();
					Button subscribeBtn=(Button)findViewById(R.id.detail_journal_subscribe);
					subscribeBtn.setText(getResources().getString(R.string.text_subscribe1));
				}
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.back_search).setOnClickListener(this);
		ListView lvJournalList =(ListView)findViewById(R.id.jouranls_list_year_issue);
		// The same touch listener is set on both lists and the scroll view, so the swipe handling
		// in JournalGesture applies on every sub-view.
		lvJournalList.setOnTouchListener(mTouchListener);
		lvJournalList.setOnItemClickListener(this);
		ListView lvSearchList =(ListView)findViewById(R.id.jouranls_list_year_issue_search);
		lvSearchList.setOnTouchListener(mTouchListener);
		lvSearchList.setOnItemClickListener(this);
		findViewById(R.id.year_issue_btn).setOnClickListener(this);
		findViewById(R.id.current_issue_btn).setOnClickListener(this);
		findViewById(R.id.detail_journal_cover).setOnClickListener(this);
		//下拉列表
		MySpinner bookYear=(MySpinner)findViewById(R.id.book_year);
		// Choosing a year reloads the issue list for that position.
		bookYear.setOnItemSelectedListener(new MySpinner.OnItemSelectedListener()
		{
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				refreshYearIssue(position);
			}
		});
		findViewById(R.id.scrollView1).setOnTouchListener(mTouchListener);
	}

	/**
	 * These handlers expect msSubscribeDetail to hold a Journal, which
	 * initAndWebRequestJournalIssueData creates during refresh(). The issue and cover buttons
	 * change view only when issues exist; otherwise they show a toast.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_back:
			backToLast(mViewId);
			break;
		case R.id.year_issue_btn://按下期号按钮
			if(msSubscribeDetail.getJournal().issueSize()>0)
			{
				mViewId=YEAR_ISSUE_VIEW_ID;
				gotoYearIssue();
			}
			else
				Toast.makeText(this,
					getResources().getString(R.string.text_no_content1), Toast.LENGTH_SHORT).show();
			break;
		// Tapping the cover does the same as the current-issue button.
		case R.id.detail_journal_cover:
		case R.id.current_issue_btn:
			if(msSubscribeDetail.getJournal().issueSize()>0)
			{
				mViewId=CURRENT_ISSUE_VIEW_ID;
				gotoCurrentIssueView();
			}
			else
				Toast.makeText(this,
					getResources().getString(R.string.text_no_content1), Toast.LENGTH_SHORT).show();
			break;
		case R.id.back:
			// Shows the year list and hides the issue list.
			gotoYearIssueView();
			break;
		case R.id.back_search:
			SearchViewBack();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail_journal, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		// msSubscribeDetail is left alone, so the loaded journal data survives into the next
		// instance.
		msTitle=null;
		msHandler=null;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is always consumed here, even when backToLast does nothing.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	backToLast(mViewId);
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The year list opens that year's issues; an issue row opens its article search and sets
		// the document state; a search row is passed to the adapter to open the document.
		switch(parent.getId())
		{
		case R.id.jouranls_list_year:
			gotoIssueInfoView(position);
			break;
		case R.id.jouranls_list_year_issue:
			ListView lvJournalSearch=(ListView)findViewById(R.id.jouranls_list_year_issue);
			JournalIssue.Issue item=(JournalIssue.Issue)lvJournalSearch.getAdapter().getItem(position);
			mViewId=DOCUMENT_VIEW_ID;
			gotoSearchView(item);
			break;
		case R.id.jouranls_list_year_issue_search:
			ListView list=(ListView)findViewById(R.id.jouranls_list_year_issue_search);
			SearchResultAdapter adapter=(SearchResultAdapter)list.getAdapter();
			adapter.gotoDocumentDetail(position);
			break;
		default:
			break;
		
		}
	}
	
	/**
	 * Resets the screen to the cover view and sets the subscribe label by looking up the title.
	 * initAndWebRequestJournalIssueData must come before setJournalCover and the pinyin query,
	 * because it creates the Journal they read when none exists. The cached cover is shown at
	 * once, and the pinyin query starts the chain that may download a newer one.
	 */
	private void refresh()
	{
		if(msTitle!=null)
		{
			mViewId=BOOK_COVER_VIEW_ID;
			findViewById(R.id.top_view).setVisibility(View.VISIBLE);
			findViewById(R.id.detail_journal_right).setVisibility(View.VISIBLE);
			findViewById(R.id.journals_list_issue_layout).setVisibility(View.GONE);
			MySpinner bookYear=(MySpinner)findViewById(R.id.book_year);
			bookYear.setVisibility(View.GONE);
			bookYear.clear();
			Button btnSubscribe=(Button)findViewById(R.id.detail_journal_subscribe);
			CnkiSearchSubscribeSet subscribe=PersonalActivity.GetMyCnkiAccount().getSubscribeSet();
			if(subscribe.findByJournalName(msTitle)!=null)
				btnSubscribe.setText(getResources().getString(R.string.text_subscribe1));
			else
				btnSubscribe.setText(getResources().getString(R.string.text_subscribe));
			initAndWebRequestJournalIssueData();
			TextView tvTitle=(TextView)findViewById(R.id.detail_journal_title);
			tvTitle.setText(msTitle);
			msSubscribeDetail.setSource(msTitle);
			setJournalCover();
			String url = msSubscribeDetail.getPinYinSourceUrl();
			DataQueryWebApi.addQuery(url, mHandler, DETAIL_JOURNAL_WEBAPI_MSG_PINYIN_SOURCE,msSubscribeDetail.getJournal());
		}
	}
	/**
	 * Returns false and shows the bundled placeholder when no cached bitmap exists. getScaledWidth
	 * and getScaledHeight take a target density of 160*scale. For a 200x300 bitmap at density 160
	 * with scale 2, that gives 400x600 and an aspect ratio of 1.5. On a non-large screen wider
	 * than 800, the view width becomes getWidth() minus twice 104*scale; with getWidth() 1080 that
	 * is 1080-416=664, and the height is 996.
	 */
	private boolean setJournalCover()
	{
		ImageView imageCover=(ImageView)findViewById(R.id.detail_journal_cover);
		String jpath=msSubscribeDetail.getJournal().getJournalCoverCachePathName(mImageScale);
		Bitmap bm=PixmapObjectCache.getBitmapFromPath(jpath);
		if(bm==null)
		{
			imageCover.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookcover));
			return false;
		}
		final float scale=MainActivity.GetScreenInfomation().getScale();
		imageCover.setImageBitmap(bm);
		int nWidth=(int)(160*scale);
		int nBmWidth=bm.getScaledWidth(nWidth);
		int nBmHeight=bm.getScaledHeight((int)(160*scale));
		if(!MainActivity.GetScreenInfomation().isLarge()&&MainActivity.GetScreenInfomation().getScreenWidth()>nBmWidth*2)
		{
			float aspectRatio = (float)nBmHeight / (float)nBmWidth;
			final float margin=104*scale;
			final int imageWidth=(int)margin;
			RelativeLayout.LayoutParams rl=(RelativeLayout.LayoutParams) imageCover.getLayoutParams();
			rl.width = MainActivity.GetScreenInfomation().getWidth()-imageWidth*2;
			rl.height = (int)(rl.width*aspectRatio);
			imageCover.setLayoutParams(rl);
		}
		return true;
	}
	/**
	 * A null description leaves the previous text in place. A null or empty English title hides
	 * its view, and nothing here makes it visible again.
	 */
	private void setDetailInfo()
	{
		TextView infoDescription=(TextView)findViewById(R.id.journal_description);
		String info=msSubscribeDetail.getDescription();
		if(info!=null)
			infoDescription.setText(info);
		TextView infoTitleEn=(TextView)findViewById(R.id.detail_journal_title_en);
		info=msSubscribeDetail.getTitleEn();
		if(info!=null&&!info.isEmpty()){
			infoTitleEn.setText(info);
		}else{
			infoTitleEn.setVisibility(View.GONE);
		}

	}
	/**
	 * Hides the issue list and the search layout, then makes sure a Journal exists, creating one
	 * from msTitle and requesting its details when none does. Details are requested again when
	 * none are loaded or a refresh was forced. Years already loaded are put back into the spinner.
	 * It returns true on every path.
	 */
	private boolean initAndWebRequestJournalIssueData()
	{
		findViewById(R.id.jouranls_list_year_issue).setVisibility(View.GONE);
		findViewById(R.id.journals_list_issue_search_layout).setVisibility(View.GONE);
		setDetailInfo();
		Journal journal=msSubscribeDetail.getJournal();
		String url;
		if(journal==null)
		{
			journal=new Journal(msTitle);
			msSubscribeDetail.setJournal(journal);
			url=journal.getJournalUrl();
			DataQueryWebApi.addQuery(url, mHandler, GET_JOURNAL_DETAIL_INFO, journal);
		}
		else
		{
			if(journal.detailDataSize()==0||mDoRefresh)
			{
				url=journal.getJournalUrl();
				DataQueryWebApi.addQuery(url, mHandler, GET_JOURNAL_DETAIL_INFO, journal);
			}

			if(journal.issueSize()==0)
				return true;
			
			MySpinner mySpinner=(MySpinner) findViewById(R.id.book_year);
			if(mViewId==YEAR_ISSUE_VIEW_ID)
				mySpinner.setVisibility(View.VISIBLE);
			List<Integer>years=journal.getYearInfo();
			int nYearSize=years.size();
			String[] strSpinnerData = new String[nYearSize];
			for(int i=0;i<nYearSize;i++)
				strSpinnerData[i]=String.valueOf(years.get(i));
			mySpinner.setListData(strSpinnerData);
		}
		return true;
	}
	/**
	 * Ends a refresh and collapses top_view by setting its height to 0.
	 */
	private void refreshSucess()
	{
		mDoRefresh=false;
		View view=findViewById(R.id.top_view);
		ViewGroup.LayoutParams lp=view.getLayoutParams();
		lp.height=0;
		view.setLayoutParams(lp);
	}
	/**
	 * Same layout change as refreshSucess, so a failed refresh also collapses top_view.
	 */
	private void refreshFail()
	{
		mDoRefresh=false;
		View view=findViewById(R.id.top_view);
		ViewGroup.LayoutParams lp=view.getLayoutParams();
		lp.height=0;
		view.setLayoutParams(lp);
	}
	/**
	 * Year of the issue list on screen, -1 until one is chosen; gotoSearchView puts it into the
	 * issue heading.
	 */
	private int mYear=-1;
	/**
	 * Reuses the single issueAdapter, re-pointing it at the chosen year's issues.
	 */
	private void gotoIssueInfoView(int nPos)
	{
		Journal journal=msSubscribeDetail.getJournal();
		if(journal.issueSize()>0){
			ListView list=(ListView)findViewById(R.id.jouranls_list_year_issue);
			mYear=journal.getYear(nPos);
			if(issueAdapter==null)
			{
				issueAdapter=new JournalYearIssueAdapter(this, journal, mYear);
				list.setAdapter(issueAdapter);
			}
			else
				issueAdapter.setData(journal,mYear);
		}
	}
	/**
	 * The spinner and the issue layout appear only in the year-issue view, while the list itself
	 * is always made visible. This lets the data load in the background while the cover view is
	 * showing.
	 */
	private void refreshYearIssue(int nPos)
	{
		ListView list=(ListView)findViewById(R.id.jouranls_list_year_issue);
		Journal journal = msSubscribeDetail.getJournal();
		if (journal.issueSize() > 0) {
			MySpinner bookYear = (MySpinner) findViewById(R.id.book_year);
			if (mViewId == YEAR_ISSUE_VIEW_ID)
				bookYear.setVisibility(View.VISIBLE);
			if (mViewId == YEAR_ISSUE_VIEW_ID)
				findViewById(R.id.journals_list_issue_layout).setVisibility(
						View.VISIBLE);
			list.setVisibility(View.VISIBLE);

			mYear = journal.getYear(nPos);
			if (issueAdapter == null) {
				issueAdapter = new JournalYearIssueAdapter(this, journal, mYear);
				list.setAdapter(issueAdapter);
			} else
				issueAdapter.setData(journal, mYear);
		}
	}
	//进入期号视图
	private void gotoYearIssue()
	{
		// The cover parts are hidden even when the journal has no issues; the list and spinner
		// appear only when it has some.
		findViewById(R.id.top_view).setVisibility(View.GONE);
		findViewById(R.id.detail_journal_right).setVisibility(View.GONE);
		Journal journal=msSubscribeDetail.getJournal();
		if(journal.issueSize()>0)
		{
			ListView list=(ListView)findViewById(R.id.jouranls_list_year_issue);
			list.setVisibility(View.VISIBLE);
			findViewById(R.id.journals_list_issue_layout).setVisibility(View.VISIBLE);
			MySpinner bookYear=(MySpinner)findViewById(R.id.book_year);
			bookYear.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Reverses gotoYearIssue; backToLast changes mViewId before calling it.
	 */
	private void backFromYearIssue()
	{
		findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		findViewById(R.id.journals_list_issue_layout).setVisibility(View.GONE);
		findViewById(R.id.jouranls_list_year_issue).setVisibility(View.GONE);
		findViewById(R.id.detail_journal_right).setVisibility(View.VISIBLE);
		MySpinner bookYear=(MySpinner)findViewById(R.id.book_year);
		bookYear.setVisibility(View.GONE);
	}
	/**
	 * Searches the latest issue's articles under a new CnkiServerDataSet, so replies to earlier
	 * searches fail the handler's identity check. When the issue has no year-issue key, only the
	 * no-content text is shown.
	 */
	private void gotoCurrentIssueView(){
		findViewById(R.id.top_view).setVisibility(View.GONE);
		findViewById(R.id.detail_journal_right).setVisibility(View.GONE);
		Journal journal=msSubscribeDetail.getJournal();
		if(journal.issueSize()>0)
		{
			findViewById(R.id.journals_list_issue_search_layout).setVisibility(View.VISIBLE);
			String url=null;
			TextView info=(TextView) findViewById(R.id.journal_search_info);
			JournalIssue.Issue issue=journal.getJournalLatestIssue();
			mYear=journal.getJournalLatestYear();
			String strYearIssue=issue.mYearIssue;
			if(strYearIssue!=null)
			{
				if(mSearchAdapter!=null)
					mSearchAdapter.clear();
				url=journal.getJournalIssueSearchUrl(strYearIssue);
				mSerachResultData=new CnkiServerDataSet(url);
				DataQueryWebApi.addQuery(url, mHandler, DETAIL_JOURNAL_SEARCH_RESULT,mSerachResultData);
				info.setText(getResources().getString(R.string.text_searching));
				strYearIssue=String.format(getResources().getString(R.string.text_year_issue_formatter),mYear,issue.mIssue);
				TextView textIssue=(TextView)findViewById(R.id.issue_info);
				textIssue.setText(strYearIssue);
			}
			else
			{
				info.setText(getResources().getString(R.string.text_no_content));
			}
		}
	}
	//返回当前视图
	private void backFromCurrentIssueView()
	{
		findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_journal_right).setVisibility(View.VISIBLE);
		findViewById(R.id.journals_list_issue_search_layout).setVisibility(View.GONE);
	}
	
	/**
	 * Needs a live instance: msHandler is null before onCreate and after onDestroy.
	 */
	public static void KeyBack()
	{
		msHandler.sendEmptyMessage(KEY_BACK);
	}
	//当前视图退到上一视图
	private boolean backToLast(int nViewId)
	{
		if(MainActivity.IsNeedGoneNavibarMsg())
			return true;
		switch(nViewId)
		{
			case BOOK_COVER_VIEW_ID:
				MainActivity.ViewSwitch(msView_Back);
				break;
			case YEAR_ISSUE_VIEW_ID:
				mViewId=BOOK_COVER_VIEW_ID;
				backFromYearIssue();
				break;
			case DOCUMENT_VIEW_ID:
				mViewId=YEAR_ISSUE_VIEW_ID;
				SearchViewBack();
				break;
			case CURRENT_ISSUE_VIEW_ID:
				mViewId=BOOK_COVER_VIEW_ID;
				backFromCurrentIssueView();
				break;
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Shows the year list, hides the issue list and hides the back control.
	 */
	private void gotoYearIssueView()
	{
		ListView lv=(ListView)findViewById(R.id.jouranls_list_year);
		lv.setVisibility(View.VISIBLE);
		lv=(ListView)findViewById(R.id.jouranls_list_year_issue);
		lv.setVisibility(View.GONE);
		findViewById(R.id.back).setVisibility(View.GONE);
	}


	/**
	 * The item must be a JournalIssue.Issue. The heading uses mYear from the last year selection,
	 * and the old results are cleared while the new query runs.
	 */
	private void gotoSearchView(Object item)
	{
		String url=null;
		JournalIssue.Issue issue=(JournalIssue.Issue)item;
		String strYearIssue=issue.mYearIssue;
		findViewById(R.id.jouranls_list_year_issue).setVisibility(View.GONE);
		View view=findViewById(R.id.journals_list_issue_layout);
		view.setVisibility(View.GONE);
		findViewById(R.id.journals_list_issue_search_layout).setVisibility(View.VISIBLE);
		url=msSubscribeDetail.getJournal().getJournalIssueSearchUrl(strYearIssue);
		mSerachResultData=new CnkiServerDataSet(url);
		DataQueryWebApi.addQuery(url, mHandler, DETAIL_JOURNAL_SEARCH_RESULT,mSerachResultData);
		TextView info=(TextView) findViewById(R.id.journal_search_info);
		info.setText(getResources().getString(R.string.text_searching));
		strYearIssue=String.format(getResources().getString(R.string.text_year_issue_formatter),mYear,issue.mIssue);
		TextView textIssue=(TextView)findViewById(R.id.issue_info);
		textIssue.setText(strYearIssue);
		if(mSearchAdapter!=null)
			mSearchAdapter.clear();
	}
	/**
	 * Reverses gotoSearchView by showing the issue list again and hiding the search results.
	 */
	private void SearchViewBack()
	{
		findViewById(R.id.jouranls_list_year_issue).setVisibility(View.VISIBLE);
		View view=findViewById(R.id.journals_list_issue_layout);
		view.setVisibility(View.VISIBLE);
		findViewById(R.id.journals_list_issue_search_layout).setVisibility(View.GONE);
	}
	
	/**
	 * Only touchUp acts. States 1 and 2 are forwarded to MainActivity as what 6 with arg1 0 or 1,
	 * and only on non-large screens.
	 */
	private class JournalGesture implements TouchListener.OnSwipeGestureListener
	{
		public JournalGesture(){}
		@Override
		public void swipeLeft(float distanceX) {
		}
		@Override
		public void swipeRight(float distanceX) {
		}
		@Override
		public void swipeUp(float distanceY) {
		}
		@Override
		public void swipeDown(float distanceY) {
		}

		@Override
		public void touchUp(int nState, float distanceX,float distanceY) {
			Message msg;
			switch(nState)
			{
				case 1:
					if(!MainActivity.GetScreenInfomation().isLarge())
					{
						msg = MainActivity.msHandler.obtainMessage();
						msg.what = 6;
						msg.arg1 = 0;
						MainActivity.msHandler.sendMessage(msg);
					}
					break;
				case 2:
					if(!MainActivity.GetScreenInfomation().isLarge())
					{
						msg = MainActivity.msHandler.obtainMessage();
						msg.what = 6;
						msg.arg1 = 1;
						MainActivity.msHandler.sendMessage(msg);
					}
					break;
				default:
					break;
			}
		}
		
		@Override
		public void onLongClick(View view) {
		}
		
	}
	/**
	 * Creates the detail lazily from msTitle as it is at that moment; later title changes reach it
	 * only through refresh() calling setSource.
	 */
	public static CnkiSubscribeDetail GetCnkiSubscribeDetail()
	{
		if(msSubscribeDetail==null){
			msSubscribeDetail=new CnkiSubscribeDetail(msTitle);
		}
		return msSubscribeDetail;
	}
}
