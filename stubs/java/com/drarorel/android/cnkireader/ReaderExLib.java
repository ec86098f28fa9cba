// A stand-in for the native document engine that the app binds as ReaderExLib, not the real one.
// It reads UTF-8 text files as documents: a form feed starts a new page, every page is A4, and
// all geometry is in the engine's units of 1/7200 inch.
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReaderExLib {
	public static final String TAG = "ReaderExLib";

	/** A4, 210 x 297 mm. */
	public static final int PAGE_WIDTH = 59528;
	public static final int PAGE_HEIGHT = 84189;
	/** One inch on every side. */
	public static final int MARGIN = 7200;
	/** 12 pt text on 18 pt lines. */
	public static final int FONT_SIZE = 1200;
	public static final int LINE_HEIGHT = 1800;

	/** Error codes that GetErrorCode gives for a document that did not open. */
	public static final int ERROR_CANNOT_READ = 1;
	public static final int ERROR_NOT_TEXT = 2;
	public static final int ERROR_NO_DOCUMENT_PATH = 3;

	/** Message ids sent to the registered ReaderMessageObj. */
	public static final int MSG_PAGE_READY = 5;
	public static final int MSG_DOWNLOAD_COMPLETE = 8;

	/** PreparePage's answer for a page that can be drawn. */
	public static final int PAGE_READY = 3;

	/** GetDocInfoEx ids: the file's size and the bytes downloaded so far (4 bytes, low first), the local path. */
	public static final int INFO_FILE_SIZE = 10, INFO_CUR_SIZE = 11, INFO_PATH = 13;

	private static final int FORM_FEED = 0x0C;

	private static final Object sLock = new Object();
	private static int sNextHandle = 1;
	private static final Map<Integer, Document> sDocuments = new HashMap<Integer, Document>();
	private static final Map<Integer, Integer> sErrors = new HashMap<Integer, Integer>();
	private static final Map<String, String> sSysMetrics = new HashMap<String, String>();
	private static final Map<Integer, String> sBaseFonts = new HashMap<Integer, String>();
	private static String[] sFontDirs = new String[0];
	private static String sLogPath;
	private static int sLogLevel;
	private static ReaderMessageObj sMessageObj;
	private static final List<int[]> sMessages = new ArrayList<int[]>();

	/** One laid-out line of a page; xLeft holds each character's left edge. */
	static class Line {
		int top;
		int[] xLeft;
		int lastWidth;
		String text;
	}

	/** A line starting with '#': a catalog entry. */
	static class Heading {
		int level;
		String title;
		int page;
		int y;
		List<Heading> children = new ArrayList<Heading>();
	}

	static class Page {
		List<Line> lines = new ArrayList<Line>();
		List<Heading> headings = new ArrayList<Heading>();
	}

	static class Document {
		int handle;
		String path;
		String url;
		List<Page> pages = new ArrayList<Page>();
		boolean complete;
		volatile boolean closed;
		volatile int size, received;
		/** The page count the download's reply gave, 0 when it gave none. */
		int pageCount;
		Paint paint;
	}

	// ------------------------------------------------------------------ set-up

	public static void SetLogPath(String file, int level) {
		sLogPath = file;
		sLogLevel = level;
	}

	public static void Init(String dataDir, String[] fontDirs, String tmpDir) {
		sFontDirs = fontDirs;
	}

	/** "DocumentPath" is the folder that downloads are saved in. */
	public static void SetSysMetrics(String key, String value) {
		synchronized (sLock) {
			sSysMetrics.put(key, value);
		}
	}

	/** The stand-in has no licensed parts, so the client id is only logged. */
	public static void SetKey(String clientId) {
		log(3, "key " + clientId);
	}

	public static void SetNotifyMessageCallback(ReaderMessageObj msgObj) {
		synchronized (sMessages) {
			sMessageObj = msgObj;
		}
	}

	/**
	 * Hands the queued messages over, on the calling thread and oldest first, to the message
	 * object registered last (a test process may hold several bookshelves), else to msgObj.
	 */
	public static void PeekMessage(ReaderMessageObj msgObj) {
		List<int[]> messages;
		synchronized (sMessages) {
			messages = new ArrayList<int[]>(sMessages);
			sMessages.clear();
			if (sMessageObj != null)
				msgObj = sMessageObj;
		}
		for (int[] m : messages) {
			msgObj.OnMessage(m[0], m[1], m[2]);
		}
	}

	/** Extracts the entries of zipFile under prefix into destDir, without the prefix. */
	public static void UnZip(String zipFile, String prefix, String destDir) {
		try {
			ZipFile zip = new ZipFile(zipFile);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					if (!name.startsWith(prefix) || name.length() == prefix.length())
						continue;
					File dest = new File(destDir, name.substring(prefix.length()));
					if (entry.isDirectory()) {
						dest.mkdirs();
						continue;
					}
					dest.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					FileOutputStream out = new FileOutputStream(dest);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			log(1, "unzip " + zipFile + ": " + e);
		}
	}

	/** Closes every document and stops their downloads. */
	public static void Shutdown() {
		synchronized (sLock) {
			for (Document doc : sDocuments.values()) {
				doc.closed = true;
			}
			sDocuments.clear();
			sErrors.clear();
		}
		synchronized (sMessages) {
			sMessages.clear();
		}
	}

	// ------------------------------------------------------------------ fonts

	/** The English family name of a TrueType/OpenType file, or null when it cannot be read. */
	public static String GetFontName(String ttfPath) {
		FontFile font = FontFile.read(new File(ttfPath));
		return font != null ? font.englishName() : null;
	}

	/** The face the document text is drawn with for charset (0x86, 0x88, 0x81, 0x80). */
	public static void SetBaseFontEx(String face, int charset) {
		synchronized (sLock) {
			sBaseFonts.put(charset, face);
		}
	}

	/** One entry per family name and charset of each font file in the folders given to Init. */
	public static FontList GetFontList() {
		FontList list = new FontList();
		for (File file : fontFiles()) {
			FontFile font = FontFile.read(file);
			if (font == null)
				continue;
			for (int i = 0; i < font.names.size(); i++) {
				for (int charset : font.charsets) {
					list.AddFont(font.names.get(i), charset, font.langids.get(i));
				}
			}
		}
		return list;
	}

	private static List<File> fontFiles() {
		List<File> files = new ArrayList<File>();
		for (String dir : sFontDirs) {
			File[] children = new File(dir).listFiles();
			if (children == null)
				continue;
			for (File f : children) {
				String n = f.getName().toLowerCase();
				if (n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".ttc"))
					files.add(f);
			}
		}
		return files;
	}

	/** The simplified Chinese base font, else any other base font, found among the font files. */
	private static Typeface baseTypeface() {
		List<String> faces = new ArrayList<String>();
		synchronized (sLock) {
			if (sBaseFonts.get(0x86) != null)
				faces.add(sBaseFonts.get(0x86));
			faces.addAll(sBaseFonts.values());
		}
		if (faces.isEmpty())
			return Typeface.DEFAULT;
		for (String face : faces) {
			for (File file : fontFiles()) {
				FontFile font = FontFile.read(file);
				if (font != null && font.names.contains(face))
					return Typeface.createFromFile(file);
			}
		}
		return Typeface.DEFAULT;
	}

	// ------------------------------------------------------------------ open and close

	public static CAJObject OpenEx(String path) {
		if (path.startsWith("http:") || path.startsWith("https:"))
			return openUrl(path);
		return openFile(path);
	}

	/**
	 * cam, blocksize and pwd describe the encryption of a protected file; the text documents of
	 * this stand-in have none, so the file opens as OpenEx opens it.
	 */
	public static CAJObject OpenExPwd(String path, int cam, int blocksize, String pwd) {
		return openFile(path);
	}

	private static CAJObject openFile(String path) {
		byte[] data;
		try {
			data = readFile(new File(path));
		} catch (IOException e) {
			log(1, "open " + path + ": " + e);
			return failed(ERROR_CANNOT_READ);
		}
		String text;
		try {
			text = Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			log(1, "open " + path + ": not UTF-8 text");
			return failed(ERROR_NOT_TEXT);
		}
		Document doc = new Document();
		doc.path = path;
		doc.paint = newPaint();
		String[] pageTexts = stripBom(text).split("\f", -1);
		for (int i = 0; i < pageTexts.length; i++) {
			doc.pages.add(layoutPage(pageTexts[i], i + 1, doc.paint));
		}
		doc.complete = true;
		register(doc);
		log(3, "open " + path + ": " + doc.pages.size() + " pages");
		return new CAJObject(doc.handle, 0);
	}

	/**
	 * Returns, once the reply's headers are in, with an open handle whose page count is the
	 * reply's X-Page-Count and whose file is DocumentPath/<ID>.caj for a link naming its document
	 * by instanceid=TYPE:ID, else DocumentPath/<last part of the URL>. A thread downloads it; each
	 * page becomes readable when the form feed that ends it (or the end of the file) arrives.
	 */
	private static CAJObject openUrl(String url) {
		String folder;
		synchronized (sLock) {
			folder = sSysMetrics.get("DocumentPath");
		}
		if (folder == null) {
			log(1, "open " + url + ": no DocumentPath");
			return failed(ERROR_NO_DOCUMENT_PATH);
		}
		final HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			log(1, "open " + url + ": " + e);
			return failed(ERROR_CANNOT_READ);
		}
		final Document doc = new Document();
		doc.url = url;
		doc.paint = newPaint();
		doc.pageCount = conn.getHeaderFieldInt("X-Page-Count", 0);
		register(doc);
		String instance = Uri.parse(url).getQueryParameter("instanceid");
		String name = instance != null ? instance.substring(instance.indexOf(':') + 1) + ".caj" : url;
		int q = name.indexOf('?');
		if (q >= 0)
			name = name.substring(0, q);
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0)
			name = "document" + doc.handle;
		new File(folder).mkdirs();
		doc.path = new File(folder, name).getAbsolutePath();
		Thread thread = new Thread("ReaderExLib download " + doc.handle) {
			@Override
			public void run() {
				download(doc, conn);
			}
		};
		thread.start();
		return new CAJObject(doc.handle, 0);
	}

	private static void download(Document doc, HttpURLConnection conn) {
		log(3, "download " + doc.url + " to " + doc.path);
		try {
			InputStream in = conn.getInputStream();
			doc.size = conn.getContentLength();
			FileOutputStream out = new FileOutputStream(doc.path);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			try {
				while (!doc.closed && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					doc.received += n;
					int start = 0;
					for (int i = 0; i < n; i++) {
						if (buf[i] == FORM_FEED) {
							page.write(buf, start, i - start);
							addDownloadedPage(doc, page.toByteArray());
							page.reset();
							start = i + 1;
						}
					}
					page.write(buf, start, n - start);
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			if (doc.closed)
				return;
			addDownloadedPage(doc, page.toByteArray());
			synchronized (doc) {
				doc.complete = true;
			}
			postMessage(MSG_DOWNLOAD_COMPLETE, doc.handle, 0);
			log(3, "download complete " + doc.url);
		} catch (IOException e) {
			log(1, "download " + doc.url + ": " + e);
		}
	}

	private static void addDownloadedPage(Document doc, byte[] bytes) {
		int pageNo;
		synchronized (doc) {
			pageNo = doc.pages.size() + 1;
		}
		String text = new String(bytes, Charset.forName("UTF-8"));
		if (pageNo == 1)
			text = stripBom(text);
		synchronized (doc) {
			doc.pages.add(layoutPage(text, pageNo, doc.paint));
		}
		postMessage(MSG_PAGE_READY, doc.handle, pageNo);
	}

	public static void CloseEx(int handle, int flag) {
		synchronized (sLock) {
			Document doc = sDocuments.remove(handle);
			if (doc != null)
				doc.closed = true;
		}
	}

	public static int GetErrorCode(int errorHandle) {
		synchronized (sLock) {
			Integer code = sErrors.get(errorHandle);
			return code != null ? code : 0;
		}
	}

	public static void ReleaseErrorObject(int errorHandle) {
		synchronized (sLock) {
			sErrors.remove(errorHandle);
		}
	}

	/** Ids 10 and 11 (file size, bytes received) and 13 (the local path in UTF-8); other ids give null. */
	public static byte[] GetDocInfoEx(int handle, int id) {
		Document doc = document(handle);
		if (doc == null)
			return null;
		if (id == INFO_FILE_SIZE || id == INFO_CUR_SIZE) {
			int v = id == INFO_FILE_SIZE ? doc.size : doc.received;
			return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
		}
		return id == INFO_PATH ? doc.path.getBytes(Charset.forName("UTF-8")) : null;
	}

	// ------------------------------------------------------------------ pages

	/**
	 * While a download runs, the count its reply gave, else the pages arrived and the one still
	 * arriving.
	 */
	public static int GetPageCount(int handle) {
		Document doc = document(handle);
		if (doc == null)
			return 0;
		synchronized (doc) {
			return doc.complete ? doc.pages.size() : doc.pageCount > 0 ? doc.pageCount : doc.pages.size() + 1;
		}
	}

	/** {width, height} of a page: every page is A4. */
	public static int[] GetPageSize(int handle, int page) {
		Document doc = document(handle);
		if (doc == null || page < 1 || page > GetPageCount(handle))
			return null;
		return new int[] { PAGE_WIDTH, PAGE_HEIGHT };
	}

	/** 3 when the page can be drawn, 0 while it is still downloading or does not exist. */
	public static int PreparePage(int handle, int page, boolean text) {
		return page(handle, page) != null ? PAGE_READY : 0;
	}

	/**
	 * Draws the page at zoomPercent and dpi, black text on white, and returns the width x height
	 * pixels whose top-left is (left, top) of the drawn page. zoomPercent is a whole percentage:
	 * when the slice is the whole page at that percentage, the exact scale is taken from the
	 * slice's width.
	 */
	public static PixmapObject DrawPageSlice1(int handle, int page, int flag, int rotate,
			int zoomPercent, int left, int top, int width, int height, int reserved1,
			int reserved2, int dpi) {
		Document doc = document(handle);
		Page p = page(doc, page);
		if (p == null || width <= 0 || height <= 0)
			return null;
		float scale = zoomPercent * dpi / (100f * 7200f);
		float fit = (float) width / PAGE_WIDTH;
		if (left == 0 && top == 0 && Math.abs(fit * 720000f / dpi - zoomPercent) < 1)
			scale = fit;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-left, -top);
		canvas.scale(scale, scale);
		synchronized (doc) {
			Paint.FontMetrics fm = doc.paint.getFontMetrics();
			float baseline = (LINE_HEIGHT - (fm.descent - fm.ascent)) / 2 - fm.ascent;
			for (Line line : p.lines) {
				canvas.drawText(line.text, line.xLeft[0], line.top + baseline, doc.paint);
			}
		}
		PixmapObject pixmap = new PixmapObject();
		pixmap.bitmap = bitmap;
		return pixmap;
	}

	/** The page's text lines, or null when the page cannot be read yet. */
	public static PageTextObject GetTexInfo(int handle, int page) {
		Page p = page(handle, page);
		if (p == null)
			return null;
		PageTextObject obj = new PageTextObject(page);
		if (p.lines.isEmpty())
			return obj;
		StringBuilder text = new StringBuilder();
		int count = 0;
		for (Line line : p.lines) {
			obj.AddLine(line.text.length(), LINE_HEIGHT, line.top, null, line.lastWidth, null);
			text.append(line.text);
			count += line.text.length();
		}
		int[] xLeft = new int[count];
		int pos = 0;
		for (Line line : p.lines) {
			System.arraycopy(line.xLeft, 0, xLeft, pos, line.xLeft.length);
			pos += line.xLeft.length;
		}
		obj.AddLine(0, 0, 0, xLeft, 0, text.toString());
		return obj;
	}

	/**
	 * The characters of the page that lie in the rectangle spanned by (x1, y1) and (x2, y2), one
	 * rect per line, the lines' texts joined by newlines. mode is not used by this stand-in.
	 */
	public static SelectTextObject SelectTextEx(int handle, int page, int x1, int y1, int x2,
			int y2, int mode) {
		Page p = page(handle, page);
		if (p == null)
			return null;
		int l = Math.min(x1, x2), r = Math.max(x1, x2);
		int t = Math.min(y1, y2), b = Math.max(y1, y2);
		SelectTextObject obj = new SelectTextObject();
		obj.Page = page;
		StringBuilder found = new StringBuilder();
		for (Line line : p.lines) {
			if (line.top > b || line.top + LINE_HEIGHT <= t)
				continue;
			int first = -1, last = -1;
			int n = line.xLeft.length;
			for (int i = 0; i < n; i++) {
				int cl = line.xLeft[i];
				int cr = i + 1 < n ? line.xLeft[i + 1] : cl + line.lastWidth;
				if (cl <= r && cr > l) {
					if (first < 0)
						first = i;
					last = i;
				}
			}
			if (first < 0)
				continue;
			int right = last + 1 < n ? line.xLeft[last + 1] : line.xLeft[last] + line.lastWidth;
			obj.AddRect(line.xLeft[first], line.top, right, line.top + LINE_HEIGHT);
			if (found.length() > 0)
				found.append('\n');
			found.append(line.text, first, last + 1);
			obj.Found += last + 1 - first;
		}
		obj.FoundText = found.toString();
		return obj;
	}

	/**
	 * The lines that begin with '#' as a catalog: the number of '#' is the level, and an entry
	 * nests under the nearest earlier entry of a lower level. Null when there is none.
	 */
	public static byte[] GetCatalogXML(int handle) {
		Document doc = document(handle);
		if (doc == null)
			return null;
		List<Heading> headings = new ArrayList<Heading>();
		synchronized (doc) {
			for (Page p : doc.pages) {
				headings.addAll(p.headings);
			}
		}
		if (headings.isEmpty())
			return null;
		Heading root = new Heading();
		List<Heading> open = new ArrayList<Heading>();
		for (Heading h : headings) {
			while (!open.isEmpty() && open.get(open.size() - 1).level >= h.level)
				open.remove(open.size() - 1);
			(open.isEmpty() ? root : open.get(open.size() - 1)).children.add(h);
			open.add(h);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><catalog>");
		appendItems(xml, root.children);
		xml.append("</catalog>");
		return xml.toString().getBytes(Charset.forName("UTF-8"));
	}

	// ------------------------------------------------------------------ helpers

	private static Paint newPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTypeface(baseTypeface());
		paint.setTextSize(FONT_SIZE);
		return paint;
	}

	/**
	 * Lines are cut at '\n' and wrapped at the right margin, after the last space when the line
	 * has one; empty lines take their height but hold no text line.
	 */
	static Page layoutPage(String text, int pageNo, Paint paint) {
		Page page = new Page();
		int contentWidth = PAGE_WIDTH - 2 * MARGIN;
		int top = MARGIN;
		for (String s : text.split("\n", -1)) {
			if (s.endsWith("\r"))
				s = s.substring(0, s.length() - 1);
			if (s.startsWith("#")) {
				Heading h = new Heading();
				while (h.level < s.length() && s.charAt(h.level) == '#')
					h.level++;
				h.title = s.substring(h.level).trim();
				h.page = pageNo;
				h.y = top;
				page.headings.add(h);
			}
			if (s.length() == 0) {
				top += LINE_HEIGHT;
				continue;
			}
			float[] widths = new float[s.length()];
			paint.getTextWidths(s, widths);
			for (int i = 0; i < widths.length; i++) {
				// a host without font metrics (Robolectric's legacy graphics) measures 0
				if (widths[i] <= 0)
					widths[i] = s.charAt(i) < 0x80 ? FONT_SIZE / 2 : FONT_SIZE;
			}
			int start = 0;
			while (start < s.length()) {
				float x = 0;
				int end = start;
				int lastSpace = -1;
				while (end < s.length() && (end == start || x + widths[end] <= contentWidth)) {
					if (s.charAt(end) == ' ')
						lastSpace = end;
					x += widths[end];
					end++;
				}
				if (end < s.length() && lastSpace > start)
					end = lastSpace + 1;
				Line line = new Line();
				line.top = top;
				line.text = s.substring(start, end);
				line.xLeft = new int[end - start];
				float left = MARGIN;
				for (int i = start; i < end; i++) {
					line.xLeft[i - start] = Math.round(left);
					left += widths[i];
				}
				line.lastWidth = Math.round(widths[end - 1]);
				page.lines.add(line);
				top += LINE_HEIGHT;
				start = end;
			}
		}
		return page;
	}

	private static void appendItems(StringBuilder xml, List<Heading> items) {
		xml.append("<items>");
		for (Heading h : items) {
			xml.append("<item><name>").append(escape(h.title)).append("</name>");
			xml.append("<dest type=\"0\" page=\"").append(h.page).append("\" x=\"")
					.append(MARGIN).append("\" y=\"").append(h.y).append("\"/>");
			if (!h.children.isEmpty())
				appendItems(xml, h.children);
			xml.append("</item>");
		}
		xml.append("</items>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private static String stripBom(String s) {
		return s.startsWith("\uFEFF") ? s.substring(1) : s;
	}

	private static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void register(Document doc) {
		synchronized (sLock) {
			doc.handle = sNextHandle++;
			sDocuments.put(doc.handle, doc);
		}
	}

	private static CAJObject failed(int code) {
		int h;
		synchronized (sLock) {
			h = sNextHandle++;
			sErrors.put(h, code);
		}
		return new CAJObject(0, h);
	}

	private static Document document(int handle) {
		synchronized (sLock) {
			return sDocuments.get(handle);
		}
	}

	private static Page page(int handle, int page) {
		return page(document(handle), page);
	}

	private static Page page(Document doc, int page) {
		if (doc == null)
			return null;
		synchronized (doc) {
			if (page < 1 || page > doc.pages.size())
				return null;
			return doc.pages.get(page - 1);
		}
	}

	/** Messages are queued for the registered message object until PeekMessage. */
	private static void postMessage(int msgId, int handle, int param) {
		synchronized (sMessages) {
			if (sMessageObj != null)
				sMessages.add(new int[] { msgId, handle, param });
		}
	}

	private static void log(int level, String msg) {
		Log.d(TAG, msg);
		if (sLogPath == null || level > sLogLevel)
			return;
		try {
			FileWriter w = new FileWriter(sLogPath, true);
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg
					+ "\n");
			w.close();
		} catch (IOException e) {
			Log.d(TAG, "log: " + e);
		}
	}

	/**
	 * The parts of a TrueType/OpenType file the font calls need: the family names (name id 1) of
	 * the Windows platform with their language ids, and the charsets that the OS/2 code page
	 * ranges declare.
	 */
	static class FontFile {
		List<String> names = new ArrayList<String>();
		List<Integer> langids = new ArrayList<Integer>();
		List<Integer> charsets = new ArrayList<Integer>();

		String englishName() {
			int i = langids.indexOf(1033);
			if (i < 0)
				i = 0;
			return names.isEmpty() ? null : names.get(i);
		}

		/** Reads the first font of a .ttc collection, else the file itself; null on failure. */
		static FontFile read(File file) {
			try {
				RandomAccessFile f = new RandomAccessFile(file, "r");
				try {
					long base = 0;
					if (f.readInt() == 0x74746366) { // 'ttcf'
						f.seek(12);
						base = f.readInt() & 0xFFFFFFFFL;
					}
					f.seek(base + 4);
					int numTables = f.readUnsignedShort();
					long nameOffset = -1, os2Offset = -1;
					for (int i = 0; i < numTables; i++) {
						f.seek(base + 12 + i * 16);
						int tag = f.readInt();
						f.readInt();
						long offset = f.readInt() & 0xFFFFFFFFL;
						if (tag == 0x6E616D65) // 'name'
							nameOffset = offset;
						else if (tag == 0x4F532F32) // 'OS/2'
							os2Offset = offset;
					}
					if (nameOffset < 0)
						return null;
					FontFile font = new FontFile();
					font.readNames(f, nameOffset);
					if (font.names.isEmpty())
						return null;
					font.readCharsets(f, os2Offset);
					return font;
				} finally {
					f.close();
				}
			} catch (IOException e) {
				return null;
			}
		}

		private void readNames(RandomAccessFile f, long offset) throws IOException {
			f.seek(offset + 2);
			int count = f.readUnsignedShort();
			int strings = f.readUnsignedShort();
			String macName = null;
			for (int i = 0; i < count; i++) {
				f.seek(offset + 6 + i * 12);
				int platform = f.readUnsignedShort();
				int encoding = f.readUnsignedShort();
				int language = f.readUnsignedShort();
				int nameId = f.readUnsignedShort();
				int length = f.readUnsignedShort();
				int strOffset = f.readUnsignedShort();
				if (nameId != 1)
					continue;
				byte[] b = new byte[length];
				f.seek(offset + strings + strOffset);
				f.readFully(b);
				if (platform == 3 && (encoding == 0 || encoding == 1 || encoding == 10)) {
					String name = new String(b, Charset.forName("UTF-16BE"));
					boolean known = false;
					for (int j = 0; j < names.size(); j++) {
						if (names.get(j).equals(name) && langids.get(j) == language)
							known = true;
					}
					if (!known) {
						names.add(name);
						langids.add(language);
					}
				} else if (platform == 1 && encoding == 0 && language == 0) {
					macName = new String(b, Charset.forName("ISO-8859-1"));
				}
			}
			if (names.isEmpty() && macName != null) {
				names.add(macName);
				langids.add(1033);
			}
		}

		/**
		 * Code page bits 0 (1252), 17 (932), 18 (936), 19 (949), 20 (950) give the charsets 0,
		 * 128, 134, 129, 136. Without an OS/2 table that has them, the font counts as charset 0.
		 */
		private void readCharsets(RandomAccessFile f, long offset) throws IOException {
			if (offset >= 0) {
				f.seek(offset);
				int version = f.readUnsignedShort();
				if (version >= 1) {
					f.seek(offset + 78);
					int range = f.readInt();
					int[] bits = { 0, 17, 18, 19, 20 };
					int[] sets = { 0, 128, 134, 129, 136 };
					for (int i = 0; i < bits.length; i++) {
						if ((range & (1 << bits[i])) != 0)
							charsets.add(sets[i]);
					}
				}
			}
			if (charsets.isEmpty())
				charsets.add(0);
		}
	}
}
