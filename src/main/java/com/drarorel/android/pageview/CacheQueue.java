/*
 * Keeps rendered page bitmaps in a list with a soft size limit. It looks them up by page and frees
 * bitmaps for pages outside a kept range or out of view. objectForPage searches newest first, so
 * if one page has several entries, the latest added is returned.
 */
package com.drarorel.android.pageview;

import com.drarorel.android.cajviewercloud.PageRender;

import java.util.ArrayList;
import java.util.List;

public class CacheQueue {
	List<ImageCacheObject> objs = new ArrayList<ImageCacheObject>();
	int maxCacheObj=100;
	PageRender render;
	public CacheQueue(PageRender render){
		this.render = render;
	}
	public ImageCacheObject objectForPage(int page){
		for(int i=objs.size()-1;i>=0;i--){
			ImageCacheObject obj = objs.get(i);
			if(obj != null && obj.Page == page)
				return obj;
		}
		return null;
	}
	public void save(){
		for(int i=0;i<objs.size();i++){
			ImageCacheObject obj = objs.get(i);
			obj.save();
		}
	}
	/**
	 * Removes every entry whose page is outside topPage..lastPage inclusive and recycles its
	 * bitmap. i advances only when an entry is kept, because a removal shifts the next entry into
	 * slot i.
	 */
	public void clear(int  topPage, int lastPage)
	{
		int i=0;
		while(i < objs.size())
		{
			ImageCacheObject obj = objs.get(i);
			if((obj.Page >=topPage) && (obj.Page <= lastPage)){
				i++;
				continue;
			}
			if(obj.Image != null)
				obj.Image.recycle();
			objs.remove(i);
		}
	}
	public void addObject(ImageCacheObject anObject){
		objs.add(anObject);
		// Evicts at most one entry per add: the oldest one that the render reports as not in view.
		// The loop skips the entry just added. If every page is in view, the list stays over the
		// limit.
		if(objs.size() > maxCacheObj){
			for(int i=0;i<objs.size()-1;i++){
				ImageCacheObject obj = objs.get(i);
				if(!render.pageInView(obj.Page)){
					objs.remove(i);
					obj.save();
					break;
				}
			}
		}
	}
	public void setMaxCacheObj(int maxobj){
		// The limit is twice the given count, with a floor of 3; for example 1 gives 3 and 5 gives
		// 10.
		maxCacheObj = maxobj * 2;
		if(maxCacheObj < 3)
			maxCacheObj = 3;
	}
}
