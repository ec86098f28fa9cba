/*
 * Shows and hides a pair of popup toolbars over the reader view, one along the top and one along
 * the bottom, and forwards their buttons to reader actions. One shared instance comes from
 * Instance(Activity). show toggles visibility; each time it opens the toolbars, it builds both
 * popups and reads the page position and color profile from the FBReaderApp instance. update,
 * close and relayoutToolbar act only while the toolbars are visible.
 */
package com.drarorel.android.pageview;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.R;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.ZLTextView;

public class ReaderToolBar {

	private PopupWindow mTopToolbarPopupWindow;
	private PopupWindow mBottomToolbarPopupWindow;
	Activity mActivity;
	View mParentView;
	private String mReaderBackgroundMode;


	/**
	 * Guards closeToolbar: the popup fields are assigned only once show has run, and every path
	 * that dismisses them checks this flag first.
	 */
	private boolean bVisible = false;
	/**
	 * Stays null until Instance(Activity) is called with a non-null activity; activities passed in
	 * later calls are ignored.
	 */
	static ReaderToolBar msReaderToolBar = null;
	public static ReaderToolBar Instance(Activity parent) {
		if (msReaderToolBar == null && parent != null) {
			msReaderToolBar = new ReaderToolBar(parent);
		}
		return msReaderToolBar;
	}
	/**
	 * Returns null if no instance exists yet.
	 */
	public static ReaderToolBar Instance() {
		return msReaderToolBar;
	}
	public ReaderToolBar(Activity parent){
		mActivity = parent;
	}
	ProgressBar mProgressHorizontal = null;
	int mProcessWidth;
	int mProcessLeftMagin;
	View mProgressBtn;
	TextView mPageNo;
	/**
	 * Acts as a toggle: while the toolbars are hidden it builds and shows both, otherwise it
	 * dismisses them. The given view anchors both popups and is kept for relayoutToolbar.
	 */
	public void show(View parentView)
	{
        if (!bVisible)
        {
        	View topToolbarView;
        	{
        		// top toolbar
        		LayoutInflater inflater = LayoutInflater.from(mActivity.getApplicationContext());
        		final View toolbarView = (View)inflater.inflate(R.layout.epub_etc_render_top_toolbar, null);
        		topToolbarView = toolbarView;
        		// Both popups span the screen width reported by MainActivity and share one height
        		// taken from a dimension resource.
        		int mHeight = (int)mActivity.getApplicationContext().getResources().getDimension(R.dimen.class_popuptoolbar_height);
        		int myWidth = MainActivity.GetScreenInfomation().getWidth();
        		mTopToolbarPopupWindow = new PopupWindow(toolbarView,myWidth, mHeight);
        		mTopToolbarPopupWindow.setAnimationStyle(R.drawable.fade_out);
        		mTopToolbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        		mTopToolbarPopupWindow.showAtLocation(parentView, Gravity.TOP, 0, 0);
        		mParentView = parentView;
        	}
        	// bottom toolbar
        	{
        		LayoutInflater inflater = LayoutInflater.from(mActivity.getApplicationContext());
        		final View toolbarView = (View)inflater.inflate(R.layout.epub_etc_render_bottom_toolbar, null);
        		int mHeight = (int)mActivity.getApplicationContext().getResources().getDimension(R.dimen.class_popuptoolbar_height);
        		int myWidth = MainActivity.GetScreenInfomation().getWidth();
        		mBottomToolbarPopupWindow = new PopupWindow(toolbarView,myWidth, mHeight);
        		mBottomToolbarPopupWindow.setAnimationStyle(R.drawable.fade_out);
        		mBottomToolbarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        		mBottomToolbarPopupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        		bVisible = true;
        		ImageButton mImageButton;

        		mImageButton = (ImageButton) topToolbarView.findViewById(R.id.btn_back);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) topToolbarView.findViewById(R.id.btn_bookmark);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) topToolbarView.findViewById(R.id.btn_search);
        		mImageButton.setOnClickListener(mListener);

        		mImageButton = (ImageButton) topToolbarView.findViewById(R.id.btn_read_background);

        		FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
        		String readerBackground = fbreader.getColorProfileName();
    			// The icon reflects the current mode: the light profile shows the day icon, and
    			// any other profile shows the night icon.
    			if(readerBackground.equals("defaultLight")){
    				mImageButton.setImageResource(R.drawable.ic_menu_day);
    			}else{
    				mImageButton.setImageResource(R.drawable.ic_menu_night);
    			}


        		mImageButton.setOnClickListener(mListener);
        		// From here on, buttons are looked up in the bottom toolbar's view, not the top
        		// one.
        		mImageButton = (ImageButton) toolbarView.findViewById(R.id.btn_catalog);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) toolbarView.findViewById(R.id.btn_font_increase);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) toolbarView.findViewById(R.id.btn_font_decrease);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) toolbarView.findViewById(R.id.btn_first_page);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) toolbarView.findViewById(R.id.btn_prev_page);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) toolbarView.findViewById(R.id.btn_next_page);
        		mImageButton.setOnClickListener(mListener);
        		mImageButton = (ImageButton) toolbarView.findViewById(R.id.btn_last_page);
        		mImageButton.setOnClickListener(mListener);

        		mProgressHorizontal = (ProgressBar)toolbarView.findViewById(R.id.progressBar_read);
        		// Current and Total drive the bar, the button offset and the page label.
        		ZLTextView.PagePosition pos = fbreader.getTextView().pagePosition();
        		mProgressHorizontal.setMax(pos.Total);
        		mProgressHorizontal.setProgress(pos.Current);

        		mProgressBtn = (View)toolbarView.findViewById(R.id.progress_btn);
          		RelativeLayout.LayoutParams params1 =
            			(RelativeLayout.LayoutParams)mProgressBtn.getLayoutParams();
          		RelativeLayout.LayoutParams params2 =
            			(RelativeLayout.LayoutParams)mProgressHorizontal.getLayoutParams();
          		mProcessLeftMagin = params2.leftMargin;
          		// The usable bar width is the screen width less the bar's left and right margins.
          		mProcessWidth = MainActivity.GetScreenInfomation().getWidth() - params2.rightMargin - params2.leftMargin;
          		// place the progress button at the current reading position
          		int len2 = (int)(mProcessWidth * ((float)pos.Current/(float)pos.Total));
          		// Centers the button on the current position. With a 1000-pixel bar, Current 25 of
          		// Total 100, a 40-pixel left margin and a 60-pixel button, len2 is 250 and the
          		// margin is -30 + 250 + 40 = 260. The params object is changed in place.
          		params1.leftMargin = -params1.width/2 +
          			len2 + params2.leftMargin;
          		// Returning false leaves each touch to the views' own handling, so this listener
          		// consumes nothing.
          		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
        		};
        		mProgressHorizontal.setOnTouchListener(onTouchListener);
        		mProgressBtn.setOnTouchListener(onTouchListener);


        		mPageNo = (TextView)toolbarView.findViewById(R.id.page_no);
        		mPageNo.setClickable(true);
        		mPageNo.setOnClickListener(mListener);
        		mPageNo.setText(new StringBuilder(String.valueOf(pos.Current)).append("/").append(pos.Total).toString());

        		TextView textView = (TextView)topToolbarView.findViewById(R.id.doc_title);
				textView.setText(fbreader.Model.Book.getTitle());
        	}

        }else{
        	// A second show call while the toolbars are visible hides both of them.
        	closeToolbar();
        }
	}

	/**
	 * Callers must check bVisible first, because the popups exist only after show has run.
	 */
	private void closeToolbar(){
		mTopToolbarPopupWindow.update();
		mBottomToolbarPopupWindow.update();
		mTopToolbarPopupWindow.dismiss();
		mBottomToolbarPopupWindow.dismiss();
		bVisible = false;
	}

	/**
	 * Refreshes only the page-number label; the progress bar and button keep the position read
	 * when show ran.
	 */
	public void update(){
		if (bVisible)
		{
			FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
			FBView fbview = fbreader.getTextView();
			ZLTextView.PagePosition pos = fbview.pagePosition();
			mPageNo.setText(new StringBuilder(String.valueOf(pos.Current)).append("/").append(pos.Total).toString());
		}
	}
	public void close(){
		if (bVisible)
		{
			closeToolbar();
		}
	}

	/**
	 * Closing and then showing again re-reads the screen width and page position, using the parent
	 * view stored by the last show.
	 */
	public void relayoutToolbar(){
		if (bVisible)
		{
			closeToolbar();
			show(mParentView);
		}
	}

	public void cancelMenu(){
		ZLApplication.Instance().doAction("cancelMenu");
	}

	/**
	 * One listener serves every button in both toolbars and also the page label. It dispatches on
	 * view id, and the page label falls to the default case, which does nothing.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				cancelMenu();
				break;
			case R.id.btn_first_page:
				{
					 FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
					 // Pages are numbered from 1 here, matching the Current/Total label; repaint
					 // redraws the view after the jump.
					 fbreader.getTextView().gotoPage(1);
					 fbreader.getTextView().repaint();
				}
				break;
			case R.id.btn_prev_page:
				{
					ZLApplication.Instance().doAction("previousPage");
				}
				break;
			case R.id.btn_next_page:
				{
					ZLApplication.Instance().doAction("nextPage");
				}
				break;
			case R.id.btn_last_page:
				{
					 FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
					 // The last page is the one numbered Total.
					 fbreader.getTextView().gotoPage(fbreader.getTextView().pagePosition().Total);
					 fbreader.getTextView().repaint();
				}
				break;

			case R.id.btn_catalog:
				{
					ZLApplication.Instance().doAction("toc");
				}
				break;


			case R.id.btn_font_increase:
				{
				  ZLApplication.Instance().doAction("increaseFont");
				}
				break;
			case R.id.btn_font_decrease:
				{
				  ZLApplication.Instance().doAction("decreaseFont");
				}
				break;
			case R.id.btn_read_background:
				{
					FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
					String readerBackground = fbreader.getColorProfileName();
					// Toggles between the night and day actions and swaps the icon to the new
					// mode, matching the icon choice made in show.
					if(readerBackground.equals("defaultLight")){
						fbreader.doAction("night");
						((ImageButton)v).setImageResource(R.drawable.ic_menu_night);
					}else{
						fbreader.doAction("day");
						((ImageButton)v).setImageResource(R.drawable.ic_menu_day);
					}
				}
				break;
			case R.id.btn_search:
				{
					ZLApplication.Instance().doAction("search");
				}
				break;
			case R.id.btn_bookmark:
				{
					ZLApplication.Instance().doAction("bookmarks");
				}
				break;
			default:
				break;
			}
		}
	};
}
