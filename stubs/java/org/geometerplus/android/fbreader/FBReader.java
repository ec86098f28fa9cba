// A stand-in for the EPUB reader program's FBReader activity (a host program, not rebuilt), not
// the real one: it shows the path of the book it is given.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FBReader extends Activity {
	public static final String BOOK_PATH_KEY = "BookPath";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra(BOOK_PATH_KEY));
		setContentView(text);
	}
}
