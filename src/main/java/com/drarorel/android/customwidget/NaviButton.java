/*
 * A button with two looks, NORMAL and HIGH, each with its own top drawable and text colour.
 * setData stores the name, both drawables and the position, then applies the given status.
 * setHeight and setWidth edit the current AbsListView.LayoutParams in place, so setLayoutParams(w,
 * h) or other AbsListView.LayoutParams must already be set.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.Button;

//首页按钮
public class NaviButton extends Button
{
    public  static final int NORMAL      = 0;
    public  static final int HIGH        = 1;

    private Drawable         normalDrawable;
 
    /**
     * Mirrors the last status applied by setNormal or setHightLight.
     */
    public int mStatus = NORMAL;
    private Drawable         selectDrawable; 
    
    private String           name;
    public 	int				 mPos;
    public NaviButton(Context context)
    {
        super(context);

        setGravity(Gravity.CENTER);
        setTextSize(15.0f);
    }

    // init height and width;
    public void setLayoutParams(int w, int h)
    {
        AbsListView.LayoutParams p = new AbsListView.LayoutParams(w, h);
        setLayoutParams(p);
    }

    @Override
    public void setHeight(int height)
    {
        AbsListView.LayoutParams p = (AbsListView.LayoutParams)this
                .getLayoutParams();
        p.height = height;
    }

    @Override
    public void setWidth(int w)
    {
        AbsListView.LayoutParams p = (AbsListView.LayoutParams)this
                .getLayoutParams();
        p.width = w;
    }

    public String getName()
    {
        return name;
    }

    public int getPos() 
    {
		return mPos;
	}
    public void setNormal()
    {
        mStatus = NORMAL;
        // setCompoundDrawables draws the drawable with its existing bounds, so the caller must
        // have set bounds on the drawables passed to setData.
        setCompoundDrawables(null, normalDrawable, null, null);
        setText(name);
        setTextColor(0xff777777);
    }

    public void setHightLight()
    {
         mStatus = HIGH;
        setCompoundDrawables(null, selectDrawable, null, null);
        setText(name);
        setTextColor(0xff1b9bf4);
    }

    @Override
    public void setEnabled(boolean status)
    {
        // Disabling turns the text dark grey. Enabling leaves the colour unchanged, so calling
        // setStatus again restores it.
        if (!status)
        {
            setTextColor(0xff333333);

        }

        super.setEnabled(status);
    }

    public void setStatus(int status)
    {
        // Values other than NORMAL and HIGH are ignored and leave the button as it is.
        switch (status)
        {
            case NORMAL: 
                setNormal();
                break;

            case HIGH:
                setHightLight();
                break;
        }
    }
    
    public void setData(String sName, Drawable normal, Drawable high,int status,int pos )
    {
        name = sName;
        normalDrawable = normal;
        selectDrawable = high;
        mPos = pos;
        setStatus(status);
    }

 }
