/*
 * Lays out a paged document for a view that shows one page, or one two-page spread, at a time.
 * layoutPages picks the scale, sizes the total content area szTotal and fills each entry of
 * view.pageRects. getViewPages then turns the rects of the current page or spread into
 * LayoutObject entries for drawing. turnToPage and turnToPageQuick set the current page and reset
 * scrolling, and calcViewPage derives the top and last visible page from it. mCurPage, mTopPage
 * and mLastPage are 1-based, so each is reduced by one to index pageRects.
 */
package com.drarorel.android.pageview;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.drarorel.android.cajviewercloud.PageRender;
import com.drarorel.android.cnkireader.PageLayout;

import java.util.List;

public class SinglePageLayout extends PageLayout {


    /**
     * Must run before getViewPages, which reads szTotal and pageRects; with no pages it returns
     * and changes nothing. In double-page mode one scale from the largest page size sets every
     * slot, while single-page mode fits each page into one shared box sized from mRMSPageWidth and
     * mRMSPageHeight.
     */
    @Override
    public void layoutPages(PageRender view) {
        float widthF, heightF, scaleF;
        Rect rcview;
        if (view.mPageCount == 0) return;
        rcview = view.getBounds();
        if (view.isDoublePage()) {
            // FITWIDTH fits a page of the largest size into half the view width and the full view
            // height, both less margins, and takes the smaller scale so it fits both ways.
            if (view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH) {
                float scale1 = (rcview.height() - view.PageMarge.cy * 2) / mulDiv(view.mMaxPageHeight, view.deviceDPI, 7200);
                float scale2 = (rcview.width() / 2 - view.PageMarge.cx * 2) / mulDiv(view.mMaxPageWidth, view.deviceDPI, 7200);
                view.setScale(Math.min(scale1, scale2));
            } else if (view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH2) {
                // FITWIDTH2 allows twice the view height and the full view width for one slot, so
                // the spread can be larger than the view.
                float scale1 = (2 * rcview.height() - view.PageMarge.cy * 2) / mulDiv(view.mMaxPageHeight, view.deviceDPI, 7200);
                float scale2 = (rcview.width() - view.PageMarge.cx * 2) / mulDiv(view.mMaxPageWidth, view.deviceDPI, 7200);
                view.setScale(Math.min(scale1, scale2));
            }
            // widthF and heightF are one page slot at the chosen scale; the spread is two slots
            // wide.
            widthF = mulDiv(view.mMaxPageWidth, view.getScaleF(), 7200);
            heightF = this.szTotal.height = (int) mulDiv(view.mMaxPageHeight, view.getScaleF(), 7200);
            this.szTotal.width = (int) (widthF * 2);
            // Content smaller than the view minus margins is widened to the whole view; otherwise
            // margins are added. E.g. view width 1000 and margin cx 20: a spread of 900 (below
            // 960) becomes 1000, and one of 980 becomes 1020.
            if (this.szTotal.width < (rcview.width() - view.PageMarge.cx * 2))
                this.szTotal.width = rcview.width();
            else
                this.szTotal.width += view.PageMarge.cx * 2;
            if (this.szTotal.height < (rcview.height() - view.PageMarge.cy * 2))
                this.szTotal.height = rcview.height();
            else
                this.szTotal.height += view.PageMarge.cy * 2;
            int i;
            // Pairs pages 0 and 1, 2 and 3 and so on; the loop stops before a last unpaired page,
            // which the block after it handles.
            for (i = 0; i < (view.mPageCount - 1); i += 2) {
                PageSize sz = view.pageSizes.get(i);
                float w = mulDiv(sz.cx, view.getScaleF(), 7200);
                float h = mulDiv(sz.cy, view.getScaleF(), 7200);
                // The left page is centered in the left slot.
                float top = (heightF - h) / 2;
                float left = (widthF - w) / 2;
                view.pageRects.get(i).setRect(left, top, left + w, top + h);
                // The vertical extent is then reset so the box spans the full slot height from 0,
                // whatever the page's own height.
                view.pageRects.get(i).top = 0;
                view.pageRects.get(i).bottom = (int) heightF;
                sz = view.pageSizes.get(i + 1);
                w = mulDiv(sz.cx, view.getScaleF(), 7200);
                h = mulDiv(sz.cy, view.getScaleF(), 7200);
                top = (heightF - h) / 2;
                // The right page starts at the slot edge widthF rather than being centered in its
                // slot.
                left = widthF;
                view.pageRects.get(i + 1).setRect(left, top, left + w, top + h);
                view.pageRects.get(i + 1).top = 0;
                view.pageRects.get(i + 1).bottom = (int) heightF;

            }
            // With an odd page count the last page gets a left slot of its own; e.g. with 5 pages
            // the loop covers indexes 0 to 3 and leaves i at 4.
            if (i < view.mPageCount) {
                PageSize sz = view.pageSizes.get(i);
                float w = mulDiv(sz.cx, view.getScaleF(), 7200);
                float h = mulDiv(sz.cy, view.getScaleF(), 7200);
                float top = (heightF - h) / 2;
                float left = (widthF - w) / 2;
                view.pageRects.get(i).setRect(left, top, left + w, top + h);
                view.pageRects.get(i).top = 0;
                view.pageRects.get(i).bottom = (int) heightF;
            }

        } else {
            float scale;
            // Outside the fit modes the view's current mScale is kept.
            scale = view.mScale;
            if (view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH) {
                float scale1 = (rcview.height() - view.PageMarge.cy * 2) / mulDiv(view.mRMSPageHeight, view.deviceDPI, 7200);
                float scale2 = (rcview.width() - view.PageMarge.cx * 2) / mulDiv(view.mRMSPageWidth, view.deviceDPI, 7200);
                scale = Math.min(scale1, scale2);
            } else if (view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH2) {
                // In single-page mode FITWIDTH2 allows twice the view height and twice the view
                // width.
                float scale1 = (2 * rcview.height() - view.PageMarge.cy * 2) / mulDiv(view.mRMSPageHeight, view.deviceDPI, 7200);
                float scale2 = (2 * rcview.width() - view.PageMarge.cx * 2) / mulDiv(view.mRMSPageWidth, view.deviceDPI, 7200);
                scale = Math.min(scale1, scale2);
            }
            scaleF = scale * view.deviceDPI;
            view.setScale(scale);
            // The shared box is the RMS page size at this scale; every page is fitted into it.
            widthF = this.szTotal.width = (int) mulDiv(view.mRMSPageWidth, scaleF, 7200);
            heightF = this.szTotal.height = (int) mulDiv(view.mRMSPageHeight, scaleF, 7200);
            if (this.szTotal.width < (rcview.width() - view.PageMarge.cx * 2))
                this.szTotal.width = rcview.width();
            else
                this.szTotal.width += view.PageMarge.cx * 2;
            if (this.szTotal.height < (rcview.height() - view.PageMarge.cy * 2))
                this.szTotal.height = rcview.height();
            else
                this.szTotal.height += view.PageMarge.cy * 2;

            for (int i = 0; i < view.mPageCount; i++) {
                PageSize sz = view.pageSizes.get(i);
                // Each page gets its own scale, the smaller of the ratios that fill the box height
                // and width. E.g. a box 800 wide by 1000 high and a page measuring 500 by 500 at
                // scale 1 give ratios 2 and 1.6, so scale 1.6 and an 800 by 800 page.
                float scale1 = heightF / mulDiv(sz.cy, view.deviceDPI, 7200);
                float scale2 = widthF / mulDiv(sz.cx, view.deviceDPI, 7200);
                scale = Math.min(scale1, scale2);
                scaleF = scale * view.deviceDPI;
                float w = mulDiv(sz.cx, scaleF, 7200);
                float h = mulDiv(sz.cy, scaleF, 7200);
                // The page is centered within the whole content area szTotal, not just within the
                // box.
                float top = (this.szTotal.height - h) / 2;
                float left = (this.szTotal.width - w) / 2;
                PageBox box = view.pageRects.get(i);
                // setRect is given the page size at origin 0,0, and the int edges are then set to
                // the centered position; getViewPages reads rcBox for ptViewOrg and the int edges
                // for ptViewOrg1.
                box.setRect(0, 0, w, h);
                box.top = (int) top;
                box.left = (int) left;
                box.bottom = (int) (top + h);
                box.right = (int) (left + w);
                // The per-page scale is kept so getViewPages can pass it on in LayoutObject.scale
                // instead of mScale.
                box.scale = scale;
                box.scaleF = scaleF;
            }
        }
    }

    /**
     * A spread shows mCurPage and the page after it when one exists; with 5 pages and mCurPage 5
     * only page 5 is visible.
     */
    @Override
    public void calcViewPage(PageRender view, int px, int py) {
        if (view.mPageCount == 0) return;
        view.mTopPage = view.mCurPage;
        view.mLastPage = view.mCurPage;
        if (view.isDoublePage() && (view.mPageCount > view.mLastPage))
            view.mLastPage++;
    }

    /**
     * Appends one LayoutObject per visible page to vobjs: the top page and, in a spread, the last
     * page too.
     */
    @Override
    public void getViewPages(PageRender view, Rect rcClip, List<LayoutObject> vobjs) {
        float widthF, heighF;
        if (view.mPageCount == 0) return;
        widthF = mulDiv(view.mMaxPageWidth, view.getScaleF(), 7200);
        heighF = mulDiv(view.mMaxPageHeight, view.getScaleF(), 7200);
        PageBox box;
        LayoutObject p;
        if (view.isDoublePage()) {
            Point ptOffset = new Point(0, 0);
            // contentRect is one slot wide when only one page is visible and two slots wide
            // otherwise; its left edge is always placed as if the full two-slot spread were
            // centered in szTotal.
            if (view.mLastPage == view.mTopPage) {
                this.contentRect.left = (int) ((this.szTotal.width - widthF * 2) / 2);
                this.contentRect.top = (int) ((this.szTotal.height - heighF) / 2);
                this.contentRect.right = (int) (this.contentRect.left + widthF);
                this.contentRect.bottom = (int) (this.contentRect.top + heighF);

            } else {
                this.contentRect.left = (int) ((this.szTotal.width - widthF * 2) / 2);
                this.contentRect.top = (int) ((this.szTotal.height - heighF) / 2);
                this.contentRect.right = (int) (this.contentRect.left + widthF * 2);
                this.contentRect.bottom = (int) (this.contentRect.top + heighF);

            }
            box = view.pageRects.get(view.mTopPage - 1);
            p = new LayoutObject();
            p.type = 1;
            p.page = view.mTopPage;
            p.ptViewOrg.y = box.TopLeft().y - ptOffset.y;
            p.ptViewOrg.x = box.TopLeft().x - ptOffset.x;
            p.box.set(0 , 0,
                    box.width() + 1, box.height());
            p.scale = view.mScale;
            vobjs.add(p);
            if (view.mTopPage < view.mLastPage) {
                box = view.pageRects.get(view.mLastPage - 1);
                p = new LayoutObject();
                p.type = 1;
                p.page = view.mLastPage;
                p.ptViewOrg.y = box.TopLeft().y - ptOffset.y;
                p.ptViewOrg.x = box.TopLeft().x - ptOffset.x;
                // The right page's drawing box starts at its own left edge rather than at 0.
                p.box.set(box.left, 0, box.left + box.width() + 1, box.height());
                p.scale = view.mScale;
                vobjs.add(p);
            }

        } else {
            box = view.pageRects.get(view.mCurPage - 1);
            p = new LayoutObject();
            p.type = 1;
            p.page = view.mCurPage;
            // ptViewOrg1 takes the centered int edges from layoutPages, while ptViewOrg takes the
            // rcBox origin.
            p.ptViewOrg1.y = box.top;
            p.ptViewOrg1.x = box.left;
            p.ptViewOrg.y = box.rcBox.top;
            p.ptViewOrg.x = box.rcBox.left;
            p.box.set(0, 0, box.width(), box.height());
            p.width = box.right - box.left;
            p.height = box.bottom - box.top;
            p.scale = box.scale;
            vobjs.add(p);
        }
    }

    @Override
    public void turnToPage(PageRender view, int pageNo, int px, int py) {
        if (view.mPageCount == 0) return;
        view.mCurPage = pageNo;
        // Spreads always start on an odd page: page 4 gives mCurPage 3 and the spread 3 and 4.
        if (view.isDoublePage() && pageNo % 2 == 0) view.mCurPage = pageNo - 1;
        int origX = view.myview.getScrollX();
        int origY = view.myview.getScrollY();
        // Scrolling is reset to the origin, and layoutTiledView is called directly only if the
        // scroll position read beforehand was already 0,0.
        view.setContentOffset(0, 0 );
        if ((origX == 0) && (origY == 0))
            view.myview.layoutTiledView();
    }

    /**
     * Returns null when there are no pages. x is always 0; y is half the top page box height minus
     * yf when yf lies in the upper half, else 0. E.g. box height 1000 and yf 300 give y 200, while
     * yf 600 gives 0.
     */
    public static Point calPosition(PageRender view, int xf, int yf) {
        Point p = null;
        if (view.mPageCount == 0) return p;
        p = new Point(0, 0);
        PageBox box;
        PageSize sz = view.pageSizes.get(view.mCurPage - 1);
        box = view.pageRects.get(view.mTopPage - 1);
        int width = box.right - box.left;
        int height = box.bottom - box.top;
        int h = view.myview.getHeight();
        int w = view.myview.getWidth();
        if (height - yf * 2 > 0)
            p.y = height / 2 - yf;
        Log.d("single", "pos:" + p.x + ":" + p.y + " xy:" + xf + ":" + yf + " width:" + width + " h:" + height + "v:" + w + " " + h);
        return p;
    }

    /**
     * Same steps as turnToPage.
     */
    @Override
    public void turnToPageQuick(PageRender view, int pageNo, int px, int py) {
        if (view.mPageCount == 0) return;
        view.mCurPage = pageNo;
        if (view.isDoublePage() && pageNo % 2 == 0) view.mCurPage = pageNo - 1;
        int origX = view.myview.getScrollX();
        int origY = view.myview.getScrollY();
        view.setContentOffset(0, 0 );
        if ((origX == 0) && (origY == 0))
            view.myview.layoutTiledView();
    }


}
