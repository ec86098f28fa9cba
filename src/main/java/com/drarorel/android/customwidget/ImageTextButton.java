/*
 * Draws one image and one line of text itself inside a FrameLayout, either stacked or side by
 * side, without using child views. All three constructors pass into init, which reads the styled
 * attributes and sets up one shared Paint. onMeasure and onDraw both depend on that Paint's text
 * size. onMeasure sizes the view from the image, text, gap and padding for the chosen gravity, and
 * onDraw places the drawable and the text by the same rules. drawableStateChanged passes the
 * view's state to the image and triggers a redraw.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.drarorel.android.cajviewercloud.R;

public class ImageTextButton extends FrameLayout {

	private String mText;
	private Drawable mDrawable;
	private ColorStateList mTextColor;
	private int mGap;
	private int mTextGravity;
	private int mTextSize;
	private int mImageWidth;
	private int mImageHeight;
	private Paint mPaint;

	public ImageTextButton(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		mPaint = new Paint();
		// A FrameLayout without a background skips onDraw unless drawing is enabled.
		setWillNotDraw(false);
		// Attributes are read by index into the styleable array, so each index must match the
		// position of its attribute there.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton, defStyle, 0);
		mText = ta.getString(0);
		mTextSize = ta.getDimensionPixelSize(1, 20);
		// The default of 1 equals Gravity.CENTER_HORIZONTAL, so the image sits above the text.
		// Gravity.LEFT puts the text to the right of the image; any other value leaves both at 0,0
		// and measures 0x0 unless the layout gives a size.
		mTextGravity = ta.getInt(3, 1);
		mTextColor = ta.getColorStateList(2);
		// Without a text color the text draws in the paint's own color.
		if (mTextColor == null)
			mTextColor = ColorStateList.valueOf(mPaint.getColor());
		mDrawable = ta.getDrawable(4);
		mImageWidth = ta.getDimensionPixelSize(5, 10);
		mImageHeight = ta.getDimensionPixelSize(6, 10);
		mGap = ta.getDimensionPixelSize(7, 10);
		// This is set before any measureText call, so measuring and drawing use the same text
		// size.
		mPaint.setTextSize(mTextSize);
		ta.recycle();
	}

	@Override
	protected void drawableStateChanged() {
		Drawable d = mDrawable;
		super.drawableStateChanged();
		// A stateful drawable gets the view's current states, so a selector can switch images on
		// press or selection.
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
			invalidate();
		}
	}


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int textStartLeft = 0;
		int textStartTop = 0;
		int imageStartLeft = 0;
		int imageStartTop = 0;
		if (mDrawable != null) {
			if (mTextGravity == Gravity.CENTER_HORIZONTAL) {
				// The image is centered horizontally just below the top padding; with width 100
				// and image width 40 it starts at x 30.
				imageStartLeft = (getWidth() - mImageWidth) / 2;
				imageStartTop = getPaddingTop();
			} else if (mTextGravity == Gravity.LEFT) {
				imageStartLeft = getPaddingLeft();
				imageStartTop = (getHeight() - mImageHeight) / 2;
			}
			mDrawable.setBounds(imageStartLeft, imageStartTop, mImageWidth + imageStartLeft, mImageHeight + imageStartTop);
			mDrawable.draw(canvas);
		}
		

		// Pressed takes priority over selected, and selected over disabled; any other state keeps
		// the default color. The negated attribute matches a color meant for the not-enabled
		// state.
		mPaint.setColor(mTextColor.getDefaultColor());
		if (isPressed()) {
			mPaint.setColor(mTextColor.getColorForState(new int[] {
					android.R.attr.state_pressed,
					android.R.attr.state_enabled
			}, 0));
		} else if (isSelected()) {
			mPaint.setColor(mTextColor.getColorForState(new int[] {
					android.R.attr.state_selected,
					android.R.attr.state_enabled
			}, 0));
		} else if (!isEnabled()) {
			mPaint.setColor(mTextColor.getColorForState(new int[] {
					-android.R.attr.state_enabled
			}, 0));
		}
		
		if (mText != null) {
			if (mTextGravity == Gravity.CENTER_HORIZONTAL) {
				int textWidth = (int) mPaint.measureText(mText);
				textStartLeft = (getWidth() - textWidth) / 2;
				// The text baseline sits on the bottom padding edge, so the text fills the space
				// below the image.
				textStartTop = getHeight() - getPaddingBottom();
			} else if (mTextGravity == Gravity.LEFT) {
				textStartLeft = getPaddingLeft() + mImageWidth + mGap;
				// Half the height plus half the text size roughly centers the text; height 60 and
				// size 20 give a baseline of 40.
				textStartTop = (getHeight() + mTextSize) / 2;
			}
			canvas.drawText(mText, textStartLeft, textStartTop, mPaint);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs first, so getMeasuredWidth below holds the FrameLayout's own measured width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = 0;
		int measuredHeight = 0;
		if (mTextGravity == Gravity.CENTER_HORIZONTAL) {
			// With image height 10, text size 20, gap 10 and no padding, the height is 40.
			measuredHeight = mImageHeight + mTextSize + mGap + getPaddingTop() + getPaddingBottom();
			int textWidth = mText == null ? 0 : (int) mPaint.measureText(mText);
			measuredWidth = Math.max(textWidth, mImageWidth) + getPaddingLeft() + getPaddingRight();
		} else if (mTextGravity == Gravity.LEFT) {
			measuredHeight = mImageHeight + getPaddingTop() + getPaddingBottom();
			int textWidth = mText == null ? 0 : (int) mPaint.measureText(mText);
			measuredWidth = mImageWidth + getPaddingLeft() + getPaddingRight() + mGap + textWidth;
			measuredWidth = Math.max(measuredWidth, getMeasuredWidth());
		}
		// resolveSize keeps an exact size given by the parent and caps the wanted size at an
		// at-most limit.
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
				resolveSize(measuredHeight, heightMeasureSpec));
	}
}
