/*
 * Lays out every page of a PageRender in one vertical column and works out which pages are visible
 * or current at a scroll position. layoutPages must run first: it sets the view scale, the content
 * size szTotal and each page's PageBox, which the other methods read. calcViewPage sets mTopPage,
 * mLastPage and mCurPage as 1-based page numbers, and getViewPages turns that range into
 * LayoutObject entries. Page sizes become pixels through mulDiv(size, dpi, 7200).
 */
package com.drarorel.android.pageview;

import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.cajviewercloud.PageRender;
import com.drarorel.android.cnkireader.PageLayout;

import java.util.List;

public class ContinuousPageLayout extends PageLayout {
	public ContinuousPageLayout(){
		
	}
	public void layoutPages(PageRender view){
		if(view.mPageCount == 0)
			return;
		Rect rc = view.getBounds();
		float scale;
		// FITWIDTH picks the scale that makes mRMSPageWidth fill the view width minus both side
		// margins. FITWIDTH2 uses twice the view width instead. For example, a view 1000 wide with
		// cx 20 and a mulDiv result of 800 gives scale 960/800 = 1.2.
		if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH)
			scale = (float)(rc.width() - view.PageMarge.cx * 2)/mulDiv(view.mRMSPageWidth, view.deviceDPI, 7200.0F);
		else if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH2)
			scale = (float)(rc.width() *2 - view.PageMarge.cx * 2)/mulDiv(view.mRMSPageWidth, view.deviceDPI, 7200.0F);
		else
			scale = view.mScale;
		view.setScale(scale);
		float zoomdpi = view.deviceDPI * scale;
		float pageWidth =mulDiv(view.mRMSPageWidth, zoomdpi, 7200.0F);
		szTotal.width = (int)pageWidth;
		szTotal.height = 0;
		// Content narrower than the view is widened to the full view width, so pages centre in the
		// view; otherwise both side margins are added to the page width.
		if(szTotal.width < rc.width()- view.PageMarge.cx * 2)
			szTotal.width = rc.width();
		else
			szTotal.width += view.PageMarge.cx * 2;
		
		float totalY = 0;
		for(int i=0;i<view.mPageCount;i++){
			PageSize sz = view.pageSizes.get(i);
			// every page is scaled to the same width
			float curscale = pageWidth/mulDiv(sz.cx, view.deviceDPI, 7200.0F);
			float curzoomdpi = view.deviceDPI * curscale;
			float curPageWidth = mulDiv(sz.cx, curzoomdpi, 7200.0F);
			float curPageHeight = mulDiv(sz.cy, curzoomdpi, 7200.0F);
			PageBox curbox = view.pageRects.get(i);
			// left and right centre the page horizontally. top and bottom stack the pages, with a
			// cy margin above each page and one more below the last.
			curbox.left = (int)((this.szTotal.width - curPageWidth)/2);
			curbox.right = (int)(((this.szTotal.width - curPageWidth)/2 + curPageWidth));
			szTotal.height += view.PageMarge.cy;
			totalY += view.PageMarge.cy;
			curbox.top = szTotal.height;
			szTotal.height += curPageHeight;
			totalY += curPageHeight;
			curbox.bottom = szTotal.height;
			curbox.setRect(0, 0, curPageWidth, curPageHeight);
			
			curbox.scale = curscale;
			curbox.scaleF = curzoomdpi;
		}
		szTotal.height += view.PageMarge.cy;
		totalY += view.PageMarge.cy;
		// center the pages vertically when they are shorter than the view
		if(szTotal.height < rc.height()){
			int dy = (rc.height() - szTotal.height) / 2;
			for(int i=0;i<view.mPageCount;i++){
				PageBox curbox = view.pageRects.get(i);
				curbox.top += dy;
				curbox.bottom += dy;
			}
			szTotal.height = rc.height();
		}
	}
	public void calcViewPage(PageRender view,int yPos,int yOrg){
		if(view.mPageCount == 0)
			return;
		// Clamps yPos so the window does not run past the end of the content. Then mLastPage
		// becomes the last page whose top lies within yPos + h. mTopPage becomes the first page
		// that contains yPos, or that starts below yPos and ends inside the window.
		int h = view.getBounds().height();
		if(yPos + h > szTotal.height)
			yPos = szTotal.height - h;
		int i;
		view.mTopPage = 0;
		PageBox rcPage = null;
		for(i=0;i<view.mPageCount;i++){
			rcPage = view.pageRects.get(i);
			if(rcPage.top > yPos + h){
				break;
			}
			view.mLastPage = i + 1;
			if(view.mTopPage == 0)
			if((yPos >= rcPage.top && yPos <= rcPage.bottom)
					||(yPos < rcPage.top && rcPage.bottom - yPos < h))
				view.mTopPage = i + 1;
			if(yPos + h < rcPage.top)
				break;			
		}
		// If no page qualified as the top page, falls back to the page where the loop stopped, or
		// to page 1.
		if(view.mTopPage == 0){
			if(i<1)
				view.mTopPage = 1;
			else
				view.mTopPage = i;
		}
		view.mCurPage = view.mTopPage;
		
		if((view.mLastPage >= 1) && (view.mLastPage <= view.mPageCount))
			rcPage = view.pageRects.get(view.mLastPage-1);
		// Extends mLastPage by one when the window reaches below the bottom of that page and a
		// next page exists.
		if(rcPage != null)if(yPos + h > rcPage.bottom && view.mLastPage + 1 <= view.mPageCount)
			view.mLastPage++;
		if((view.mTopPage >= 1 )&&(view.mTopPage <= view.mPageCount))
			rcPage = view.pageRects.get(view.mTopPage-1);
		// When the top page starts at or above yPos, the next page becomes current once its top is
		// less than half a view height below yPos. For example, with h 800 and the next top 300
		// below yPos, mCurPage becomes mTopPage + 1.
		if(rcPage != null)if(rcPage.top - yPos <= 0 && view.mTopPage + 1 <= view.mPageCount){
			rcPage = view.pageRects.get(view.mTopPage);
			if(rcPage.top - yPos < h / 2)
				view.mCurPage = view.mTopPage + 1;
		}
	}
	public void getViewPages(PageRender view,Rect rcClip,List<LayoutObject> vobjs){
		if(view.mPageCount == 0)
			return;
		// Walks 0-based indexes from mTopPage-1 to mLastPage-1 and tags each entry with its
		// 1-based page, so calcViewPage must have set both values.
		for(int i=view.mTopPage-1;i<view.mLastPage;i++){
			PageBox rcPage = view.pageRects.get(i);
			LayoutObject vobj = new LayoutObject();
			vobj.type = 1;
			vobj.page = i + 1;
			vobj.ptViewOrg1.y = rcPage.top;
			vobj.ptViewOrg1.x = rcPage.left;
			vobj.ptViewOrg.y =rcPage.TopLeft().y;
			vobj.ptViewOrg.x =rcPage.TopLeft().x;
			vobj.box.set(0, 0, rcPage.width(), rcPage.height());
			vobj.width= rcPage.right - rcPage.left;
			vobj.height =rcPage.bottom - rcPage.top;
			vobj.scale =rcPage.scale;
			vobjs.add(vobj);
		}
	}
	public void turnToPage(PageRender view,int nPage,int x,int y){
		if(view.mPageCount == 0)
			return;
		// nPage is 1-based. With x and y both -1, it scrolls to the page top at x 0. Otherwise it
		// offsets into the page, keeps xPos no lower than 0 and yPos no higher than the page top,
		// and forces xPos to 0 when x is 0. It scrolls only when the target differs from the
		// current content offset.
		Rect rcClient = view.getBounds();
		PageBox rcPage = view.pageRects.get(nPage-1);
		int xPos,yPos;
		if((x == -1) && (y == -1)){
			xPos = 0;
			yPos = rcPage.top;
		}else{
			Point ptOrg = rcPage.TopLeft();
			Point ptMax = rcPage.BottomRight();
			xPos = ptOrg.x + x;
			yPos = rcPage.top + y;
			int w = rcClient.width();
			if(xPos + w > ptMax.x+ ptOrg.x)
				xPos = ptMax.x + ptOrg.x - w;
			if(xPos < 0)
				xPos=0;
			if(yPos < rcPage.top)
				yPos = rcPage.top;
			if(x == 0)
				xPos = 0;
		}
		Point ptOffset = view.contentOffset();
		int orgX = ptOffset.x;
		int orgY = ptOffset.y;
		if((xPos != orgX) || (yPos != orgY))
			view.scrollRectToVisible(new Rect(xPos,yPos,xPos + rcClient.width(),yPos + rcClient.height()));
	}
	public void turnToPageQuick(PageRender view,int nPage,int x,int y){
		if(view.mPageCount == 0)
			return;
		// Computes the same target as turnToPage, but scrolls through scrollRectToVisibleQuick.
		Rect rcClient = view.getBounds();
		PageBox rcPage = view.pageRects.get(nPage-1);
		int xPos,yPos;
		if((x == -1) && (y == -1)){
			xPos = 0;
			yPos = rcPage.top;
		}else{
			Point ptOrg = rcPage.TopLeft();
			Point ptMax = rcPage.BottomRight();
			xPos = ptOrg.x + x;
			yPos = rcPage.top + y;
			int w = rcClient.width();
			if(xPos + w > ptMax.x+ ptOrg.x)
				xPos = ptMax.x + ptOrg.x - w;
			if(xPos < 0)
				xPos=0;
			if(yPos < rcPage.top)
				yPos = rcPage.top;
			if(x == 0)
				xPos = 0;
		}
		Point ptOffset = view.contentOffset();
		int orgX = ptOffset.x;
		int orgY = ptOffset.y;
		if((xPos != orgX) || (yPos != orgY))
			view.scrollRectToVisibleQuick(new Rect(xPos,yPos,xPos + rcClient.width(),yPos + rcClient.height()));
	}
	
}
