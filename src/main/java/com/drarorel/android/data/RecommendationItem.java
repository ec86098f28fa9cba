/*
 * Keeps the column span, row span and position of one grid cell, and lets the cell go through a
 * Parcel: writeToParcel writes the three ints and the private Parcel constructor reads them back
 * in the same order.
 */
package com.drarorel.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

/**
 * A cell of the recommended journals grid. Cell 0 is the focus slider, which spans a whole row;
 * every journal cell is 1 x 1.
 */
public class RecommendationItem implements AsymmetricItem {
	private int columnSpan;
	private int rowSpan;
	private int position;

	public RecommendationItem() {
		// Defaults to a 1 x 1 cell at position 0.
		this(1, 1, 0);
	}

	public RecommendationItem(int columnSpan, int rowSpan, int position) {
		this.columnSpan = columnSpan;
		this.rowSpan = rowSpan;
		this.position = position;
	}

	private RecommendationItem(Parcel in) {
		// The order must match writeToParcel; otherwise the spans and position come back swapped.
		columnSpan = in.readInt();
		rowSpan = in.readInt();
		position = in.readInt();
	}

	@Override
	public int getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	@Override
	public int getRowSpan() {
		return rowSpan;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(columnSpan);
		dest.writeInt(rowSpan);
		dest.writeInt(position);
	}

	/**
	 * Parcelable needs this public static CREATOR to rebuild items through the Parcel constructor.
	 */
	public static final Parcelable.Creator<RecommendationItem> CREATOR = new Parcelable.Creator<RecommendationItem>() {
		@Override
		public RecommendationItem createFromParcel(Parcel in) {
			return new RecommendationItem(in);
		}

		@Override
		public RecommendationItem[] newArray(int size) {
			return new RecommendationItem[size];
		}
	};
}
