/*
 * Holds the note objects for one page in a list, in the order they were added. It draws them in
 * that order and returns the first one that a hit test or a type search finds. Because it is a
 * plain list, duplicates are allowed, and removeObject drops only the first equal entry.
 */
package com.drarorel.android.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class PageNoteObjects {
	List<NoteObject> objects = new ArrayList<NoteObject>();
	int page;
	public PageNoteObjects(int page){
		this.page = page;
	}
	public void addObject(NoteObject obj){
		objects.add(obj);
		
	}
	public void removeObject(NoteObject obj){
		objects.remove(obj);
	}
	public void draw(Canvas canvas,Paint paint,Point ptOffset,float scale)
	{
		for(int i=0;i<objects.size();i++)
		{
			NoteObject obj = (NoteObject)objects.get(i);
			obj.draw(canvas, paint, ptOffset, scale);
		}
	}
	/**
	 * Scans from the start, so where objects overlap, the earliest added object wins even though
	 * later ones are drawn over it.
	 */
	public NoteObject hitTest(Point point){
		for(int i=0;i<this.objects.size();i++){
			NoteObject obj = objects.get(i);
			if(obj.hitTest(point))
				return obj;
		}
		return null;
	}
	
	/**
	 * Returns the first object of the given type at index from or later, or null if there is none.
	 * A from equal to the size returns null because the loop never runs; from must not be
	 * negative.
	 */
	public NoteObject getObject(int type,int from){
		if(objects.size() < from)
			return null;
		for(int i=from;i<objects.size();i++){
			NoteObject obj = objects.get(i);
			if(obj.type == type)
				return obj;
		}
		return null;
	}
}
