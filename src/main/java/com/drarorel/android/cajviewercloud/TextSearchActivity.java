/*
 * Searches the open document for a keyword on a background thread, lists the matches, and returns
 * the page and position of the one the user picks. The search button starts a TextSearchThread,
 * which calls FindAll on PageRender's file object with the listener. The listener's newResult
 * posts each streamed match to the UI thread through mHandler, and its stop method reports mStop.
 * If FindAll returns XML, fromXML parses it and that list replaces the streamed one; in either
 * case the button and progress bar are then reset.
 */
package com.drarorel.android.cajviewercloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cajreader.CAJObject;
import com.drarorel.android.cajreader.TextFindListener;
import com.drarorel.android.cajreader.TextSearchResultItem;
import com.drarorel.android.customwidget.SwipeProgressBar;
import com.drarorel.android.util.GeneralUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextSearchActivity extends Activity
{
	private static final String TAG = "TextSearchActivity";
	
	private EditText mSearchText;
	private TextView mSearchResult;
	private ListView mSearchResultList;
	private Handler  mHandler;
	private List<TextSearchResultItem> mResult;
	private Button mSearchButton;
	private Context mContext;
	private TextSearchThread mSearchThread;
	/**
	 * Cancellation flag read through the listener's stop method; stopSearch sets it and each new
	 * search clears it.
	 */
	private boolean mStop = false;
	private SwipeProgressBar mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		setContentView(R.layout.view_text_search);
		
		mProgress = (SwipeProgressBar)findViewById(R.id.swipeProgressBar1);
		
		/*
		 * Back button clicked
		 */
		ImageButton btn = (ImageButton)findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
        
        mSearchButton = (Button)findViewById(R.id.btn_text_search);
        mSearchButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// One button both starts and stops: while a search thread is alive it cancels,
				// otherwise it starts a new search when the keyword is not empty.
				if(mSearchThread != null && mSearchThread.isAlive())
				{
					stopSearch();
				}
				else
				{
					if(mSearchText.getText().toString().length() != 0)
					{
						mSearchButton.setText(R.string.text_stop);
						// Cleared before the thread starts, because an earlier stop leaves it true
						// and stop() would otherwise report true from the start.
						mStop = false;
						// Old results are cleared and the count reset to 0, so only the new
						// search's matches appear.
						mResult.clear();
						((BaseAdapter)mSearchResultList.getAdapter()).notifyDataSetChanged();
						mSearchResult.setText(String.format(getResources().getString(R.string.text_search_result_count), 0));
						mSearchThread = new TextSearchThread();
						mSearchThread.start();
						GeneralUtil.CloseSoftInput(mContext, mSearchText);
						mProgress.start();
					}
					else
					{
						Toast.makeText(mContext, R.string.text_input_keyword, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
        });
        
        mSearchText = (EditText)findViewById(R.id.edit_search_text);
        mSearchResult = (TextView)findViewById(R.id.tv_search_result);
        mSearchResultList = (ListView)findViewById(R.id.lv_search_result_list);
        mResult = new ArrayList<TextSearchResultItem>();
        
        TextSearchResultAdapter adapter = new TextSearchResultAdapter(this, mResult);
        mSearchResultList.setAdapter(adapter);
        mSearchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(	AdapterView<?> arg0,
										View v,
										int pos,
										long arg3)
			{
				
				// Returns the match's page and the top-left corner of its bounds.
				Rect r = mResult.get(pos).bounds();
				setResultAndFinish(mResult.get(pos).mPage, r.left, r.top);
			}
        });
        
        mHandler = new Handler();
	}
	
	
	private void setResultAndFinish(int page, int x, int y)
	{
		Intent result = getIntent();
		result.putExtra("Page", page);
		result.putExtra("X", x);
		result.putExtra("Y", y);
		setResult(1, result);
		finish();
	}
	
	/**
	 * Passed to FindAll; each result is wrapped in an item here and handed to the UI thread
	 * through mHandler, where the list and views are changed.
	 */
	TextFindListener listener = new TextFindListener()
	{
		@Override
		public void newResult(String xml, int count)
		{
			final TextSearchResultItem item = new TextSearchResultItem(count, new String(xml));
			
			mHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// The list change, count text and notifyDataSetChanged happen together on the
					// UI thread, so the adapter always sees the current size.
					mResult.add(item);
					mSearchResult.setText(String.format(getResources().getString(R.string.text_search_result_count), mResult.size()));
					((BaseAdapter)mSearchResultList.getAdapter()).notifyDataSetChanged();
				}
			});
		}

		@Override
		public boolean stop()
		{
			return mStop;
		}
	};
	
	/**
	 * Parse errors are printed and the items added before the failure are returned, so the result
	 * is never null but may be empty.
	 */
	public static List<TextSearchResultItem> fromXML(byte[] result)
	{
		InputStream sbs = new ByteArrayInputStream(result);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		List<TextSearchResultItem> results = new ArrayList<TextSearchResultItem>();
		ResultsParserHandler rph = new ResultsParserHandler(results);
		SAXParser sp;
		
		try
		{
			sp = spf.newSAXParser();
			sp.parse(sbs, rph);
		}catch(ParserConfigurationException e){
			e.printStackTrace();
		}catch(SAXException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return results;
	}
	
	/**
	 * SAX handler that fills the given list in document order: a result element with a page
	 * attribute opens a new item, each rect adds integer l, t, r, b bounds to the current item,
	 * and a text element's trimmed content becomes its text.
	 */
	public static class ResultsParserHandler extends DefaultHandler{

		private StringBuffer currentValue = new StringBuffer();
		private TextSearchResultItem item;
		private List<TextSearchResultItem> items;

		public ResultsParserHandler(List<TextSearchResultItem> results)
		{
			items = results;
		}


		public void startElement(String uri,
									String localName,
									String qName,
									Attributes attributes)
				throws SAXException
		{
			// Reset at every start tag, so when a text element closes the buffer holds only the
			// characters read since the most recent opening tag.
			currentValue.delete(0, currentValue.length());
			if(qName.equals("rect"))
			{
				int l = Integer.parseInt(attributes.getValue("l"));
				int t = Integer.parseInt(attributes.getValue("t"));
				int r = Integer.parseInt(attributes.getValue("r"));
				int b = Integer.parseInt(attributes.getValue("b"));
				item.addRect(l, t, r, b);
			}
			else if(qName.equals("result"))
			{
				int page = Integer.parseInt(attributes.getValue("page"));
				item = new TextSearchResultItem(page, null);
				items.add(item);
			}
		}
		
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
			currentValue.append(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
			if(qName.equals("text"))
				item.mText = currentValue.toString().trim();
		}
	}
	
	public class TextSearchThread extends Thread
	{
		@Override
		public void run()
		{
			CAJObject file = PageRender.Instance().getFileObject();
			String text = mSearchText.getText().toString();
			Log.d(TAG, file.toString());
			byte[] ret = file.FindAll(text, listener);
			// When FindAll returns XML, the parsed list replaces the content of mResult.
			final List<TextSearchResultItem> parsed = (ret != null) ? fromXML(ret) : null;

			mHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// When FindAll returns null, the streamed results stay in place; either way
					// the button label returns to search and the progress bar stops.
					if(parsed != null)
					{
						mResult.clear();
						mResult.addAll(parsed);
						mSearchResult.setText(String.format(getResources().getString(R.string.text_search_result_count), mResult.size()));
						((BaseAdapter)mSearchResultList.getAdapter()).notifyDataSetChanged();
					}
					mSearchButton.setText(R.string.text_search);
					mProgress.stop();
				}
			});
		}
	}
	
	private void stopSearch()
	{
		if(mSearchThread != null && mSearchThread.isAlive())
		{
			// Blocks the calling thread, polling every 100 ms, and returns only after the search
			// thread has ended.
			mStop = true;
			while(mSearchThread.isAlive())
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Waits for any running search to end before the activity is torn down.
		stopSearch();
		
		super.onDestroy();
	}

}
