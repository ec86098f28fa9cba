/*
 * Plain holder that pairs a journal with the ImageView meant to show its cover and the image URL
 * to load; setters accept any value without checks.
 */
package com.drarorel.android.data.server;

import android.widget.ImageView;

public class JournalImageView {

	private Journal journal;
	private ImageView imageview;
	private String imageUrl;
	
	public JournalImageView(){
		
	}
	
	/**
	 * Stores the three references as given; none is checked for null.
	 */
	public JournalImageView(Journal journal, ImageView imageview, String imageUrl){
		
		this.journal = journal;
		this.imageview = imageview;
		this.imageUrl = imageUrl;
	}
	
	public Journal getJournal() {
		return journal;
	}
	public void setJournal(Journal journal) {
		this.journal = journal;
	}
	public ImageView getImageview() {
		return imageview;
	}
	public void setImageview(ImageView imageview) {
		this.imageview = imageview;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
}
