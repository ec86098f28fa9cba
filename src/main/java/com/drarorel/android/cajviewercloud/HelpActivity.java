/*
 * Paged help screen. onCreate uses the boolean "manual" extra to pick a fixed list of page views
 * and a matching array of drawable ids, and a ViewPager shows them through the inner adapter. The
 * adapter decodes a page's bitmap only when the pager creates that page and recycles it when the
 * page is destroyed, so only pages near the current one hold bitmaps. HelpNavView is given the
 * page count and follows the selected page.
 */
package com.drarorel.android.cajviewercloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.drarorel.android.view.HelpNavView;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity  {
	
	/**
	 * Drawable ids indexed by page position; this array, mBitmaps and mListViews must have the
	 * same length, since the adapter indexes all three by the same position.
	 */
	int[] mIds1 ;
	
	BitmapFactory.Options   mOptions = new  BitmapFactory.Options(); 
	
	private List<View> mListViews;
	Bitmap []mBitmaps;
	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	private static final String TAG = "HelpActivity";
	private LayoutInflater mInflater;
	private HelpNavView navView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		
		boolean b_manual = getIntent().getBooleanExtra("manual", false);
		
		navView = ((HelpNavView) findViewById(R.id.helpNavView1));
		
		mListViews = new ArrayList<View>();
		mInflater = getLayoutInflater();
		
		// Manual mode has five pages, each with a white background and a center-cropped image.
		if(b_manual)
		{
		    View v = mInflater.inflate(R.layout.help_page1,null);
		    v.setBackgroundColor(0xFFFFFFFF);
		    ((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_CROP);
		    mListViews.add(v);

		    v = mInflater.inflate(R.layout.help_page2,null);
		    v.setBackgroundColor(0xFFFFFFFF);
		    ((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_CROP);
		    mListViews.add(v);
		    
		    v = mInflater.inflate(R.layout.help_page3,null);
		    v.setBackgroundColor(0xFFFFFFFF);
		    ((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_CROP);
		    mListViews.add(v);
		    
		    v = mInflater.inflate(R.layout.help_page4,null);
		    v.setBackgroundColor(0xFFFFFFFF);
		    ((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_CROP);
		    mListViews.add(v);
		    
		    v = mInflater.inflate(R.layout.help_page5,null);
		    v.setBackgroundColor(0xFFFFFFFF);
		    ((ImageView)v.findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_CROP);
		    mListViews.add(v);
		    
			navView.setPageCount(5);
			mBitmaps=new Bitmap[5];
			mIds1 = new int[5];
			mIds1[0] = R.drawable.h1;
			mIds1[1] = R.drawable.h2;
			mIds1[2] = R.drawable.h3;
			mIds1[3] = R.drawable.h4;
			mIds1[4] = R.drawable.h5;
		}
		else
		{
		    View v = mInflater.inflate(R.layout.help_page1,null);
		    mListViews.add(v);
		    
		    v = mInflater.inflate(R.layout.help_page2,null);
		    mListViews.add(v);
		    
		    v = mInflater.inflate(R.layout.help_page3,null);
		    mListViews.add(v);
		    
		    // Outside manual mode the fourth and last page is help_page8, whose start button
		    // closes the help screen.
		    v = mInflater.inflate(R.layout.help_page8,null);
		   
            Button mButton_go = (Button)v.findViewById(R.id.btn_start);   
            mButton_go.setOnClickListener(new View.OnClickListener(){  
                
    			@Override
    			public void onClick(View v) {
    	             finish();
    			}
            });
		    mListViews.add(v);
		    
			navView.setPageCount(4);
			mBitmaps=new Bitmap[4];
			mIds1 = new int[4];
			mIds1[0] = R.drawable.help_m1;
			mIds1[1] = R.drawable.help_m2;
			mIds1[2] = R.drawable.help_m3;
			mIds1[3] = R.drawable.help_m4;
		}
		
		
		// With inScaled false, images decode at their stored pixel size without density scaling;
		// the decoded pixels are also marked purgeable.
		mOptions.inPurgeable = true;
		mOptions.inScaled = false;
		// The indicator starts on page 0 to match the pager's first item.
		navView.setCurPage(0);
		awesomeAdapter = new AwesomePagerAdapter();
		
		awesomePager = (ViewPager) findViewById(R.id.help_pager);
		awesomePager.setAdapter(awesomeAdapter);
        
		awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()  
		{  
			  
			@Override  
			public void onPageScrollStateChanged(int arg0) {  
			}  
			  
			@Override  
			public void onPageScrolled(int arg0, float arg1, int arg2) {  
			}  
			  
			@Override  
			public void onPageSelected(int arg0) {  
				navView.setCurPage(arg0);
				Log.d(TAG, "onPageSelected="+arg0);
			}
		});
		
	}
	
	
	
	@Override
	public void onLowMemory() 
	{	
		Log.e(TAG, "onLowMemory");
		
	    super.onLowMemory();

	}
	
	
	
	private class AwesomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mListViews.size();
		}
		
		/**
		 * Maps a page position, from 0 to getCount()-1, to the drawable shown on that page.
		 */
		int getId(int pos)
		{
			return mIds1[pos];
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {

			View v = mListViews.get(position);	    
			
			ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
			
			
			// Bitmaps are decoded lazily and released again in destroyItem
			if(mBitmaps[position]==null)
			{
				mBitmaps[position] = BitmapFactory.decodeResource(getResources(), getId(position), mOptions);
			}
			iv.setImageBitmap(mBitmaps[position]);
			
			((ViewPager) collection).addView(v, 0);
			
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			
			View v = mListViews.get(position);
			((ViewPager) collection).removeView(v);
			
		    ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
			// The ImageView is cleared before the bitmap is recycled so it never draws a recycled
			// bitmap.
			iv.setImageBitmap(null);
			mBitmaps[position].recycle();
			mBitmaps[position]=null;
			
			Log.d(TAG, "destroyItem");
			
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so comparing identities is enough.
			return view == object;
		}


		@Override
		public void finishUpdate(View arg0) {}


		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}


		@Override
		public Parcelable saveState() {
			return null;
		}


		@Override
		public void startUpdate(View arg0) {}
	}

}
