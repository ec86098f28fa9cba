/*
 * A callback that receives the value from a validated dialog.
 */
package org.geometerplus.android.fbreader.preferences;

public interface ZLOptionHandler {
	void onDialogValidated(Object value);
}
