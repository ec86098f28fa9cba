package com.drarorel.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {
	/**
	 * Captures a region of the activity's window and also writes it as a PNG to savePath, where
	 * OCR, picture search and sharing read it. The corners may come in any order and are taken
	 * below the status bar, like the reader's own coordinates. The region is cut to the window;
	 * null when nothing of it is left or the PNG cannot be written.
	 */
	public static Bitmap shoot(Activity activity, String savePath, int x1, int y1, int x2, int y2) {
		View view = activity.getWindow().getDecorView();
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		Rect rect = new Rect(Math.min(x1, x2), Math.min(y1, y2) + statusBarHeight,
				Math.max(x1, x2), Math.max(y1, y2) + statusBarHeight);
		if (!rect.intersect(0, 0, view.getWidth(), view.getHeight()) || rect.isEmpty()) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-rect.left, -rect.top);
		view.draw(canvas);

		try {
			FileOutputStream out = new FileOutputStream(savePath);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					throw new IOException("PNG could not be written: " + savePath);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			bitmap.recycle();
			return null;
		}
		return bitmap;
	}
}
