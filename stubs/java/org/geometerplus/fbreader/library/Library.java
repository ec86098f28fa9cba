// A stand-in for the EPUB reader program's Library, not the real one: the cover of an EPUB is the
// first entry of its zip whose name holds "cover".
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Library {
	/** A cover as the bytes of its entry; an empty entry is a cover without image data. */
	public static final class Cover implements ZLImage {
		public final byte[] data;

		Cover(byte[] data) {
			this.data = data;
		}
	}

	/** Null when the file is no zip or has no cover entry. */
	public static ZLImage getCover(ZLFile file) {
		try {
			ZipFile zip = new ZipFile(file.getPath());
			try {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					if (entry.getName().toLowerCase().contains("cover")) {
						InputStream in = zip.getInputStream(entry);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;)
							out.write(buf, 0, n);
						return new Cover(out.toByteArray());
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
		}
		return null;
	}
}
