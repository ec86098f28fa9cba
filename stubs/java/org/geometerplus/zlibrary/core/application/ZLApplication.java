// A stand-in for the EPUB reader program's ZLApplication, not the real one: the running
// application, which runs actions by their ids.
package org.geometerplus.zlibrary.core.application;

import java.util.HashMap;
import java.util.Map;

public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	private final Map<String, Runnable> myActions = new HashMap<String, Runnable>();

	protected ZLApplication() {
		ourInstance = this;
	}

	public static ZLApplication Instance() {
		return ourInstance;
	}

	protected void addAction(String id, Runnable action) {
		myActions.put(id, action);
	}

	/** An id with no action does nothing. */
	public void doAction(String id) {
		Runnable action = myActions.get(id);
		if (action != null)
			action.run();
	}
}
