/*
 * Shows a document navigation screen with three tab buttons above one shared list. An arrow
 * indicator slides under the selected tab, and the title shows that tab's content description. The
 * catalog and note tabs fill the list from PageRender. Tapping an entry returns its page and
 * position to the caller through setResultAndFinish and closes the screen. setSelected owns the
 * shared state mOldSelected and mMoveToXDelta, so it handles both the arrow's movement and the
 * single-selection rule.
 */
package com.drarorel.android.cajviewercloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.note.NoteObject;
import com.drarorel.android.pageview.CatalogElement;
import com.drarorel.android.pageview.CatalogListAdapter;
import com.drarorel.android.pageview.NoteListAdapter;

public class DocContentNavActivity extends Activity
{
	private static final String TAG = "DocContentNavActivity";
	private ImageView arrow;
	/**
	 * Horizontal pixel distance the arrow must travel, set in setSelected and read again by the
	 * animation end callback to shift the arrow's layout by the same amount.
	 */
	int mMoveToXDelta;

	/**
	 * Previously selected tab, kept so that selecting another one can clear it; null until the
	 * first selection.
	 */
	ImageButton mOldSelected = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_doc_content_nav);

		arrow = (ImageView)findViewById(R.id.arrow_up);

		/* 
		 * Back button clicked, return to calling view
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
        
        /* 
		 * Catalog button clicked, show the doc catalog
		 */
        btn = (ImageButton)findViewById(R.id.btn_catalog);
        btn.setOnClickListener(new View.OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				// Tapping the tab that is already selected does nothing, so the list is not
				// rebuilt and the arrow stays put.
				if (v.isSelected())
					return;
				setSelected((ImageButton) v, true);
				setCatalogList();
			}
		});
        // Runs the catalog listener at once, so the screen opens with the catalog tab selected and
        // its list loaded.
        btn.performClick();
        
        /* 
		 * Bookmark button clicked, only select it
		 */
        btn = (ImageButton)findViewById(R.id.btn_bookmark);
        btn.setOnClickListener(new View.OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				if (v.isSelected())
					return;
				// Only the selection, arrow and title change; the list keeps whatever the previous
				// tab loaded.
				setSelected((ImageButton) v, true);
			}
		});
        
        /*
         * Note button clicked, show the note list
         */
        btn = (ImageButton)findViewById(R.id.btn_note);
        btn.setOnClickListener(new View.OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				if (v.isSelected())
					return;
				setSelected((ImageButton) v, true);
				setNoteList();
			}
		});
        
        /*
         * Select the catalog button again after a delay.
         */
        Handler h = new Handler();
        // setSelected does not check the current selection, so half a second later this recomputes
        // the delta from the positions and widths the views report at that time.
        h.postDelayed(new Runnable() {
			public void run()
			{
				setSelected((ImageButton) findViewById(R.id.btn_catalog), true);
			} }, 500);

	}
	
	/**
	 * Set certain ImageButton as selected, and move the indicator. 
	 */
	private void setSelected(ImageButton button, boolean anim)
	{
		int[] l1 = new int[2];
		button.getLocationInWindow(l1);
		int[] l2 = new int[2];
		arrow.getLocationInWindow(l2);
		// Target left edge that centres the arrow under the button; e.g. button left 100, width
		// 60, arrow width 20 and arrow left 50 give x = 130 - 10 = 120 and a delta of 70.
		int x = l1[0] + button.getWidth() / 2;
		x -= arrow.getWidth()/2;
		mMoveToXDelta = x - l2[0];
		
		Animation as = new TranslateAnimation(0.0f, mMoveToXDelta, 0.0f, 0.0f);
		as.setDuration(400);
		as.setInterpolator(new LinearInterpolator());
		as.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// A TranslateAnimation only moves where the arrow is drawn, so at the end the
				// animation is cleared and the view's bounds are shifted by the same delta; this
				// keeps the arrow at the target instead of letting it snap back.
				arrow.clearAnimation();
				arrow.layout(	arrow.getLeft() + mMoveToXDelta,
								arrow.getTop(),
								arrow.getRight() + mMoveToXDelta,
								arrow.getBottom());
			}
		});
		
		button.setSelected(true);
		if (mOldSelected != null && mOldSelected != button)
			mOldSelected.setSelected(false);
		mOldSelected = button;
		
		Log.d(TAG, "delta=" + mMoveToXDelta);
		
		// Without animation, the arrow's bounds move by the delta at once.
		if(anim)
			arrow.startAnimation(as);
		else
			arrow.layout(	arrow.getLeft() + mMoveToXDelta,
					arrow.getTop(),
					arrow.getRight() + mMoveToXDelta,
					arrow.getBottom());
		
		TextView tv = (TextView)findViewById(R.id.tv_content_title);
		tv.setText(button.getContentDescription());
	}
	
	/**
	 * Set the content list to navigate the doc catalog
	 */
	private void setCatalogList()
	{
		ListView lv = (ListView)findViewById(R.id.lv_content_list);
		CatalogListAdapter adapter = new CatalogListAdapter(	this,
																PageRender.getCatalog());
		lv.setAdapter(adapter);
		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3)
			{
				// Indexes PageRender's catalog by the clicked list position and returns that
				// element's page and coordinates.
				CatalogElement e = PageRender.getCatalog().get(pos);
				setResultAndFinish(e.Page, e.x, e.y);
			}
		});	
	}
	
	/**
	 * Set the content list to navigate through all notes
	 */
	private void setNoteList()
	{
		ListView lv = (ListView)findViewById(R.id.lv_content_list);
		NoteListAdapter adapter = new NoteListAdapter(	this,
														PageRender.getNote());
		lv.setAdapter(adapter);
		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3)
			{
				NoteObject e = PageRender.getNote().get(pos);
				// A note's target is its page and the top-left corner of its bounds.
				Rect r = e.bounds();
				setResultAndFinish(e.page, r.left, r.top);
			}
		});	
	}
	
	/**
	 * Return to the caller with the navigation information
	 */
	private void setResultAndFinish(int page, int x, int y)
	{
		// Puts the target into the "Page", "X" and "Y" extras of the intent that started this
		// screen and returns it with result code 1, the same contract TextSearchActivity uses.
		Intent result = getIntent();
		result.putExtra("Page", page);
		result.putExtra("X", x);
		result.putExtra("Y", y);
		this.setResult(1, result);
		this.finish();
	}
}
