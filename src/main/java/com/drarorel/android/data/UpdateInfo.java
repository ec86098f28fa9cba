/*
 * Checks for a newer app version and downloads it through the system DownloadManager. checkUpdate
 * starts a background thread, at most once a day unless forced. The thread fetches the version
 * XML, fills this object through UpdateInfoParserHandler and posts mMsg to mHandler, with arg1 set
 * to 1 when a newer version is available and not already downloading. The UI passes that flag to
 * checkUpdateDownLoad(context, msg, bManual), which shows a dialog. Accepting the dialog enqueues
 * the APK and starts a polling thread that installs it on success. getDownloadStatus and
 * haveCompleteUpdate recognize a download by the version in its local file name,
 * cajviewer_<version>.apk.
 */
package com.drarorel.android.data;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.cajviewercloud.SetupActivity;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.HttpGetThread;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateInfo {
private static final String TAG = "UpdateInfo";
	
	/**
	 * Static, so one polling thread is shared across all instances. It is replaced each time
	 * DownloadCAJViewer runs.
	 */
	private static Thread msDownloadCAJViewerQueryThread = null;
	/**
	 * Volatile because the polling loop reads it on its own thread at every pass.
	 */
	private static volatile boolean msStopDownloadCAJViewerQueryThread = false;
	private static Thread msCheckUpdateThread = null;
	
	/**
	 * Version code from the server XML, compared with mCurrentVersionCode, which is set elsewhere.
	 */
	public int mVersionCode = 0;
	public String mVersionName;
	public String mDownloadUrl;
	public String mVersionInfo;
	public int mCurrentVersionCode;
	public String mCurrentVersionName;
	/**
	 * -1 means no tracked download. getDownloadStatus and haveCompleteUpdate return early on it.
	 */
	public long mDownloadId;
	/**
	 * Text date of the last check, parsed by GeneralUtil.FormatParse. Empty means no check has
	 * been recorded.
	 */
	public String mCheckUpdateDate = "";
	
	public Handler mHandler = null;
	public int mMsg;
	
	/**
	 * Returns the DownloadManager status of the tracked download. It returns -1 when there is no
	 * id or no row, when the row has no local URI, when the file name has a different version than
	 * targetVersion, or when the file is gone. Each path closes the cursor.
	 */
	public int getDownloadStatus(String targetVersion)
	{
		if (mDownloadId == -1)
			return -1;		
		DownloadManager dm = MyFavorites.msDownloadManager;	    
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(mDownloadId);
		Cursor cursor = dm.query(query);		
		if (cursor.moveToFirst()) {
			int columnIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			String downloadUri = cursor.getString(columnIndex);
			if (downloadUri != null) {
				int nIndex = downloadUri.indexOf("cajviewer_");
				if(nIndex != -1) {
					String str = downloadUri.substring(nIndex + "cajviewer_".length());
					// For ".../cajviewer_3.2.1.apk" the tail is "3.2.1.apk". With no "-" it is cut
					// at ".apk", giving "3.2.1". For "cajviewer_3.2.1-1.apk" the cut at "-" also
					// gives "3.2.1".
					nIndex = str.indexOf("-");
					if(nIndex == -1) {
						nIndex = str.indexOf(".apk");
					}
					String versionName = str.substring(0, nIndex);
					if(!versionName.equals(targetVersion)) {
						cursor.close();
						return -1;
					}
					File file = new File(URI.create(downloadUri));
					if (file != null && file.exists()) {
						columnIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS);			
						int status = cursor.getInt(columnIndex);	
						cursor.close();
						return status;
					}
				}
			}
		}		
		cursor.close();
		return -1;
	}
	
	/**
	 * True only for a tracked, matching, existing file whose status is successful.
	 */
	public boolean isDownloadComplete(String targetVersion) 
	{
		int status = getDownloadStatus(targetVersion);
		if (status != -1 && status == DownloadManager.STATUS_SUCCESSFUL)
			return true;
		return false;
	}
	/**
	 * Any status other than failed counts, so pending, running, paused and successful all return
	 * true.
	 */
	public boolean isDownloading(String targetVersion) 
	{
		int status = getDownloadStatus(targetVersion);
		if (status != -1 && status != DownloadManager.STATUS_FAILED)
			return true;
		return false;
	}
	/**
	 * Returns 1, 0 or -1 by comparing three dotted numeric parts in order. For example, "3.10.0"
	 * against "3.9.2" returns 1 because 10 > 9. A null or non-three-part new version sorts lower;
	 * otherwise a null or non-three-part old version sorts higher. A non-numeric part throws
	 * NumberFormatException.
	 */
	public int versionCompare(String newVersion, String oldVersion)
	{
		if(newVersion == null) {
			return -1;
		} else if(oldVersion == null) {
			return 1;
		}
		// Equal strings return 0 before splitting, so "1.0" against "1.0" is 0 even though neither
		// has three parts.
		if(newVersion.equals(oldVersion)) {
			return 0;
		}
		String[] strVcurs = newVersion.split("\\.");
		String[] strVlots = oldVersion.split("\\.");
		if(strVcurs.length != 3) {
			return -1;
		}
		if(strVlots.length != 3) {
			return 1;
		}
		if(Integer.valueOf(strVcurs[0]) < Integer.valueOf(strVlots[0])) {
			return -1;
		} else if(Integer.valueOf(strVcurs[0]) > Integer.valueOf(strVlots[0])) {
			return 1;
		}
		if(Integer.valueOf(strVcurs[1]) < Integer.valueOf(strVlots[1])) {
			return -1;
		} else if(Integer.valueOf(strVcurs[1]) > Integer.valueOf(strVlots[1])) {
			return 1;
		}
		if(Integer.valueOf(strVcurs[2]) < Integer.valueOf(strVlots[2])) {
			return -1;
		} else if(Integer.valueOf(strVcurs[2]) > Integer.valueOf(strVlots[2])) {
			return 1;
		}
		return 0;
	}
	/**
	 * Unlike getDownloadStatus, this takes the version from the file name instead of matching one.
	 * It requires that version to be newer than mCurrentVersionName and the status to be
	 * successful. On success it appends the version to the caller's buffer and returns the local
	 * URI string; otherwise it returns null and leaves the buffer unchanged.
	 */
	public String haveCompleteUpdate(StringBuffer versionName)
	{
		if (mDownloadId == -1)
			return null;		
		DownloadManager dm = MyFavorites.msDownloadManager;	    
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(mDownloadId);
		Cursor cursor = dm.query(query);
		if (cursor.moveToFirst()) {
			int columnIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			String downloadUri = cursor.getString(columnIndex);
			if (downloadUri != null) {
				int nIndex = downloadUri.indexOf("cajviewer_");
				if(nIndex != -1) {
					String str = downloadUri.substring(nIndex + "cajviewer_".length());
					nIndex = str.indexOf("-");
					if(nIndex == -1) {
						nIndex = str.indexOf(".apk");
					}
					String targetVersion = str.substring(0, nIndex);
					if (versionCompare(targetVersion, mCurrentVersionName) > 0) 
					{
						File file = new File(URI.create(downloadUri));
						if (file.exists()) {
							columnIndex = cursor
									.getColumnIndex(DownloadManager.COLUMN_STATUS);
							int status = cursor.getInt(columnIndex);	
							if (status == DownloadManager.STATUS_SUCCESSFUL) {
								versionName.append(targetVersion);
								cursor.close();
								return downloadUri;
							}
						}
					}
				}
			}
		}
		cursor.close();
		return null;
	}
	
	/**
	 * Compares integer codes, not names. It also returns false once the APK with that name is
	 * pending, running or downloaded, because isDownloading counts those statuses.
	 */
	public boolean haveNewVersion()
	{
		return mVersionCode > mCurrentVersionCode && !isDownloading(mVersionName);
	}
	
	/**
	 * Returns the object even when parsing fails, holding whatever fields were set before the
	 * error.
	 */
	public static UpdateInfo fromXML(Context context , byte[] bytes) {
		InputStream  inputStream = new ByteArrayInputStream(bytes);   
		SAXParserFactory factory = SAXParserFactory.newInstance();
		UpdateInfo ver = new UpdateInfo();
		UpdateInfoParserHandler handler = new UpdateInfoParserHandler(ver);
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, handler);
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 		
		return ver;
	}
	/**
	 * Fills this instance in place. It returns true only when the parse completes.
	 */
	private boolean fromXML(byte[] bytes) {
		boolean bRet = false;
		InputStream  inputStream = new ByteArrayInputStream(bytes);   
		SAXParserFactory factory = SAXParserFactory.newInstance();
		UpdateInfoParserHandler handler = new UpdateInfoParserHandler(this);
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(inputStream, handler);
			bRet = true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 		
		return bRet;
	}
	
	/**
	 * Only sets the interrupt flag of a live check thread. Nothing is joined or cleared.
	 */
	public static void StopCheckThread() {
		if(msCheckUpdateThread != null && msCheckUpdateThread.isAlive()) {
			msCheckUpdateThread.interrupt();
		}
	}
	
	/**
	 * Gives the anonymous Thread subclass in checkUpdate a reference to the enclosing instance.
	 */
	public UpdateInfo getThis() {
		return this;
	}
	
	public Thread getThread() {
		return msCheckUpdateThread;
	}
	/**
	 * Unless forced, the check is skipped when fewer than a whole day has passed: elapsed
	 * milliseconds divided by 86,400,000, so 23 hours gives 0 and the method returns null without
	 * a thread. An unparsable stored date lets the check go ahead.
	 */
	public Thread checkUpdate(boolean bForce) {
		if(!bForce) {
			if(!mCheckUpdateDate.isEmpty()) {
				Date date1 = GeneralUtil.FormatParse(mCheckUpdateDate);
				if(date1 != null) {
					Date date2 = new Date();
					long timeSpan = date2.getTime() - date1.getTime();
					long days = timeSpan / (60 * 60 * 24 * 1000);
					if(days <= 0) {
						return null;
					}
				}
			}
		}
		// The date is recorded before the fetch, so a failed fetch still counts as today's check.
		mCheckUpdateDate = GeneralUtil.getTodayString();
		msCheckUpdateThread = new Thread() {

			@Override
			public void run() {
				boolean bOK  = checkUpdateDownLoad();
				if(mHandler != null) {
					UpdateInfo update  = getThis();
					Message msg = mHandler.obtainMessage(mMsg);
					msg.obj = update;		
					// msg.obj is always this instance. arg1 is 1 only when parsing succeeded and
					// haveNewVersion holds.
					if(update != null && update.haveNewVersion() && bOK ) {
						msg.arg1 = 1;
					} else {
						msg.arg1 = 0;
					}
					mHandler.sendMessage(msg);
				}
			}			
		};
		msCheckUpdateThread.start();
		return msCheckUpdateThread;
	}
	
	/**
	 * Blocking HTTP GET followed by parsing into this instance, so it runs on the check thread. It
	 * returns false when no bytes arrive or parsing fails.
	 */
	public boolean checkUpdateDownLoad( ) {
		Log.d(TAG, "checkUpdateDownLoad " + ServerAddr.CAJVIEWER_ANDROID);
		byte[] bytes  = HttpGetThread.httpGet1( ServerAddr.CAJVIEWER_ANDROID);
		if (bytes != null) {
			return fromXML(bytes);
		} else {
			return false;
		}
		
	}

	/**
	 * msg is the arg1 flag from the check thread. With 0, the no-new-version dialog is shown only
	 * when bManual is false. With 1, the dialog text comes from UserData.mUpdateInfo, while the
	 * update button downloads this instance's URL and version name and stores the id in
	 * mDownloadId.
	 */
	public void checkUpdateDownLoad(final Context context, int msg, boolean bManual) {
	 
		final UpdateInfo info = UserData.mUpdateInfo;
		switch (msg) {
		case 0:
			if(!bManual) {
				new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.text_no_new_version)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
							}
						}).create().show();
			}
			break;
		case 1:
			String str = context.getResources().getString(R.string.text_new_version);
			String versionName = info.mVersionName;
			String versionInfo = info.mVersionInfo;
			AlertDialog dlg = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(str+versionName + "\r\n" + versionInfo)
					.setPositiveButton(R.string.text_goto_update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									mDownloadId = DownloadCAJViewer(mDownloadUrl,mVersionName);
									
								}
							})
					.setNegativeButton(R.string.text_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
								}
							}).create();								
			dlg.show();	
			break;
		default:
			
			break;
		}
		
	}
	// Returns true only when a running query thread was asked to stop and has finished
	public static boolean IsDownloadCAJViewerQueryThreadRunning(boolean bStop) {
		// When bStop is false nothing changes, even if the thread is running.
		if(msDownloadCAJViewerQueryThread == null || !msDownloadCAJViewerQueryThread.isAlive() || !bStop) {
			return false;
		}
		msStopDownloadCAJViewerQueryThread = true;
		// Spins until the loop notices the flag. Because the loop sleeps 500 ms per pass, this can
		// take that long plus one query.
		while(msDownloadCAJViewerQueryThread.isAlive()) {
			
		}
		msDownloadCAJViewerQueryThread = null;
		return true;
	}
	
	/**
	 * Saves to the root directory as cajviewer_<version>.apk, the name that the status methods
	 * parse. The polling thread looks up the id held by UserData.mUpdateInfo. While no row matches
	 * that id, the loop keeps polling.
	 */
	public static long DownloadCAJViewer(String urlstr, String version) {
		Uri uri = Uri.parse(urlstr);
		Log.d("uri", uri.toString());
		DownloadManager.Request request = new DownloadManager.Request(
				uri);
		request.setTitle("CAJViewer " + version);
		request.setDestinationUri(Uri.fromFile(new File(
				UserData.getRootDir(), "cajviewer_" + version + ".apk")));
		long downloadid = MyFavorites.msDownloadManager.enqueue(request);
		Log.d("uri", "downloadid " + downloadid);
		
		// Reset before starting, so an earlier stop request does not end the new loop at once.
		msStopDownloadCAJViewerQueryThread = false;
		msDownloadCAJViewerQueryThread = new Thread() {
			@Override
			public void run() {
				DownloadManager dm = MyFavorites.msDownloadManager;
				Cursor cursor;
				while(!msStopDownloadCAJViewerQueryThread) {
					try {
						// 500 ms between queries. An interrupt is only logged, and polling
						// continues.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(UserData.mUpdateInfo.mDownloadId);
					cursor = dm.query(query);
					if (!cursor.moveToFirst()) {
						cursor.close();
						continue;
					}
					int columnIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);	
					int size = cursor.getInt(columnIndex);
					Log.d(TAG , "file size " + size);
					columnIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);	
					cursor.getInt(columnIndex);
					columnIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS);	
					
					int status = cursor.getInt(columnIndex);
					Log.d(TAG , "download status " + status);
					// Success installs the file and refreshes the setup screen, then ends the
					// loop. Failure ends the loop with no action. Any other status keeps polling.
					if(status == DownloadManager.STATUS_SUCCESSFUL) {
						columnIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						String uriString = cursor.getString(columnIndex);
						cursor.close();
						MainActivity.InstallApk(uriString);
						SetupActivity.SetupUpdateInfo();
						break;
					} else if(DownloadManager.STATUS_FAILED == status) {
						cursor.close();
						break;
					} else {
						cursor.close();
					}
				}
			}
			
		};
		msDownloadCAJViewerQueryThread.start();
		return downloadid;
	}
	
	/**
	 * ACTION_VIEW with the APK MIME type hands the file to whichever activity handles package
	 * installs.
	 */
	public static void InstallApk(Uri uriString, Context context)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uriString,
								"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Collects the text of each element and copies the four known tags into the target UpdateInfo
	 * when they end. Other tags are ignored.
	 */
	public static class UpdateInfoParserHandler extends DefaultHandler {
	    // ===========================================================
	    // Fields
	    // ===========================================================

		private StringBuffer currentValue = new StringBuffer();
		private UpdateInfo mInfo = null;
		public UpdateInfoParserHandler(UpdateInfo info) {
			mInfo = info;
		}
	    // ===========================================================
	    // Methods
	    // ===========================================================
	    @Override
	    public void startElement(String uri, String localName, String qName,
	            Attributes attributes) throws SAXException {
	        // Clearing at each start tag means a leaf element's end sees only its own text.
	        currentValue.delete(0, currentValue.length());
	    }

	    /**
	     * This will be called when the tags of the XML end.
	     **/
	    @Override
	    public void endElement(final String uri, final String localName,
	            final String qName) throws SAXException {		   
	    	if(qName.equals("version-name")) {
	    		mInfo.mVersionName = currentValue.toString().trim();
			} else if(qName.equals("version-code")) {
				// A non-numeric code throws NumberFormatException. fromXML does not catch it
				// because it catches only parser, SAX and IO exceptions.
				mInfo.mVersionCode = Integer.parseInt(currentValue.toString().trim());
			} else if(qName.equals("url")) {
				mInfo.mDownloadUrl = currentValue.toString().trim();
			} else if(qName.equals("info")) {
				mInfo.mVersionInfo = currentValue.toString().trim();
			}
	    	
	    }

	    /**
	     * Collects the text content of the current element.
	     **/

	    @Override
	    public void characters(final char[] ch, final int start, final int length)
	            throws SAXException {
	    	
	        currentValue.append(ch, start, length);
	        
	    }

	    /**
	     * External entities are never fetched; they resolve to empty content.
	     **/
	    @Override
	    public InputSource resolveEntity(String publicId, String systemId)
	            throws IOException, SAXException {
	        return new InputSource(new StringReader(""));
	    }
	}

}
