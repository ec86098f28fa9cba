// A stand-in for the AsymmetricGridView library's AsymmetricItem, not the real one: a grid item
// that covers getColumnSpan() columns and getRowSpan() rows, and can be kept in a Parcel.
package com.felipecsl.asymmetricgridview.library.model;

import android.os.Parcelable;

public interface AsymmetricItem extends Parcelable {
	int getColumnSpan();

	int getRowSpan();
}
