/*
 * Draws one page of the document in a View: once a page bitmap is available it is drawn with the
 * page's note objects and selected text on top, and until then a white frame with an animated
 * loading icon is shown. setViewPages must supply the page's LayoutObject and compute the target
 * rects before onDraw runs, and layoutView positions the view and starts the animation timer. The
 * timer runs on its own thread and only advances mLoadingIndex and posts to handler, which
 * invalidates on the view's thread. The loading frames and the count of running timers are static,
 * shared by every TiledView.
 */
package com.drarorel.android.pageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarorel.android.cajviewercloud.PageRender;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.note.NoteObject;
import com.drarorel.android.note.PageNoteObjects;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class TiledView extends View {
    /**
     * Twelve loading animation frames, decoded once by the first constructor that finds null and
     * reused by all instances.
     */
    static Bitmap[] mLoading = null;
    /**
     * Number of TiledView instances with a running timer; layoutView starts no new timer while it
     * is 3 or more, and close and setBitmap decrement it when they cancel one.
     */
    static int test_count = 0;
    Paint paint = new Paint();
    LayoutObject obj1 = null;
    LayoutObject obj2 = null;
    /**
     * dstRect1 is where the page bitmap is drawn; dstRect2 is where the loading icon goes.
     */
    Rect dstRect1 = new Rect();
    Rect dstRect2 = new Rect();
    Bitmap mBakBitmap = null;
    /**
     * Index of the frame in mLoading to draw, cycled 0 to 11 by the timer.
     */
    int mLoadingIndex = 0;
    /**
     * Half the icon_size dimension in pixels, so the loading icon is drawn as a square of side 2 *
     * mIconSize.
     */
    int mIconSize;


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the view; message 0 from the timer becomes an invalidate there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    invalidate();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    PageRender.MyView myview;

    public TiledView(Context context) {
        super(context);
    }

    public TiledView(Context context, PageRender.MyView view) {
        super(context);
        myview = view;
        this.setBackgroundResource(R.drawable.view_frame);
        Resources res = getResources();
        paint.setAntiAlias(true);
        if (mLoading == null) {
            mLoading = new Bitmap[12];
            mLoading[0] = BitmapFactory.decodeResource(res, R.drawable.blue_loading0);
            mLoading[1] = BitmapFactory.decodeResource(res, R.drawable.blue_loading1);
            mLoading[2] = BitmapFactory.decodeResource(res, R.drawable.blue_loading2);
            mLoading[3] = BitmapFactory.decodeResource(res, R.drawable.blue_loading3);
            mLoading[4] = BitmapFactory.decodeResource(res, R.drawable.blue_loading4);
            mLoading[5] = BitmapFactory.decodeResource(res, R.drawable.blue_loading5);
            mLoading[6] = BitmapFactory.decodeResource(res, R.drawable.blue_loading6);
            mLoading[7] = BitmapFactory.decodeResource(res, R.drawable.blue_loading7);
            mLoading[8] = BitmapFactory.decodeResource(res, R.drawable.blue_loading8);
            mLoading[9] = BitmapFactory.decodeResource(res, R.drawable.blue_loading9);
            mLoading[10] = BitmapFactory.decodeResource(res, R.drawable.blue_loading10);
            mLoading[11] = BitmapFactory.decodeResource(res, R.drawable.blue_loading11);
        }
        mIconSize = (int) res.getDimensionPixelSize(R.dimen.icon_size) / 2;
    }

    Timer mUpdateTimer = null;

    /**
     * Stops the loading animation and releases its timer slot; with no timer running it does
     * nothing, so calling it twice is harmless.
     */
    public void close() {
        if (mUpdateTimer != null) {
            test_count--;
            mUpdateTimer.cancel();
            mUpdateTimer = null;
            mBakBitmap = null;
        }
    }

    public LayoutObject getTopPageObject() {
        return obj1;
    }

    /**
     * Requires setViewPages to have set a non-null left object.
     */
    public int getTopPage() {
        return obj1.page;
    }

    /**
     * The view is laid out 5 pixels larger on each side; setViewPages shifts the page origin by
     * the same 5 and onDraw insets its fill by 5, so the page sits inside that border.
     */
    public void layoutView(int left, int top, int right, int bottom) {
        mLoadingIndex = 0;
        layout(left - 5, top - 5, right + 5, bottom + 5);
        setVisibility(VISIBLE);
        if ((mUpdateTimer == null) && (test_count < 3)) {
            test_count++;
            mUpdateTimer = new Timer();
            // After a 1 second delay the timer fires every 200 ms, wrapping the index from 11 back
            // to 0.
            mUpdateTimer.schedule(new TimerTask() {
                public void run() {
                    int next = mLoadingIndex + 1;
                    if (next >= mLoading.length)
                        next = 0;
                    mLoadingIndex = next;
                    handler.sendEmptyMessage(0);
                }
            }, 1000, 200);
        }
    }

    /**
     * Stores the page objects and computes the draw rects. It adds 5 to objleft's ptViewOrg in
     * place, so passing the same object twice shifts it by 10.
     */
    public void setViewPages(LayoutObject objleft, LayoutObject objright) {
        int statusBarHeight = 0;
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0;
        DisplayMetrics mDisplay = this.getResources().getDisplayMetrics();
        // status bar height is read from the internal dimension resources
        try {
            // If the lookup fails the height stays 0 and the full screen height is used.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = this.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        int realHeight = mDisplay.heightPixels - statusBarHeight;
        int realWidth = mDisplay.widthPixels;
        int width, height;
        obj1 = objleft;
        obj2 = objright;
        if (obj1 != null) {
            obj1.ptViewOrg.x += 5;
            obj1.ptViewOrg.y += 5;
            dstRect1.set(obj1.ptViewOrg.x, obj1.ptViewOrg.y, obj1.width + obj1.ptViewOrg.x, obj1.height + obj1.ptViewOrg.y);
            // The icon is centered in the part of the page that fits on screen: e.g. a page 2000
            // wide on a 1080 pixel screen puts the icon centre at origin x plus 540.
            width = Math.min(realWidth, obj1.width);
            height = Math.min(realHeight, obj1.height);
            dstRect2.set(obj1.ptViewOrg.x, obj1.ptViewOrg.y, width + obj1.ptViewOrg.x, height + obj1.ptViewOrg.y);
            dstRect2.set(dstRect2.centerX() - mIconSize, dstRect2.centerY() - mIconSize,
                    dstRect2.centerX() + mIconSize, dstRect2.centerY() + mIconSize);

        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap;
        if (obj1 != null) {
            // While getPageImage returns null, the inset area is filled white and the current
            // loading frame is drawn; each timer tick redraws with the next frame.
            bitmap = myview.getPageImage(obj1.page, obj1.scale, 1);
            if (bitmap != null) {
                setBitmap(bitmap, canvas);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffffffff);
                canvas.drawRect(5, 5, getWidth() - 5, getHeight() - 5, paint);
                canvas.drawBitmap(mLoading[mLoadingIndex], null, dstRect2, paint);
            }
        }

    }

    private void setBitmap(Bitmap bitmap, Canvas canvas) {
        PageNoteObjects objs;
        NoteObject noteobject;
        // The first bitmap drawn stops the animation timer and frees its slot in test_count.
        if (mUpdateTimer != null) {
            test_count--;
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        canvas.drawBitmap(bitmap, null, dstRect1, paint);
        // Note objects and the selected text object are drawn after the bitmap so they lie on top,
        // positioned from ptViewOrg and scaled by the page scale times device DPI.
        objs = myview.getPageObjects(obj1.page, false);
        if (objs != null)
            objs.draw(canvas, paint, obj1.ptViewOrg, obj1.scale * myview.getDeviceDPI());

        noteobject = myview.getSelectTextObject(obj1.page);
        if (noteobject != null)
            noteobject.draw(canvas, paint, obj1.ptViewOrg, obj1.scale * myview.getDeviceDPI());

    }

}
