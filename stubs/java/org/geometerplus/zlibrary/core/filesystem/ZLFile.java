// A stand-in for the EPUB reader program's ZLFile, not the real one: a plain file by its path.
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;

public class ZLFile {
	private final File myFile;

	private ZLFile(File file) {
		myFile = file;
	}

	public static ZLFile createFileByPath(String path) {
		return new ZLFile(new File(path));
	}

	public boolean exists() {
		return myFile.exists();
	}

	public String getPath() {
		return myFile.getPath();
	}

	public String getShortName() {
		return myFile.getName();
	}
}
