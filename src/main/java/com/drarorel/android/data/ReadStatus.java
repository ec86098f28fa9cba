package com.drarorel.android.data;

/**
 * Reading statistics of one platform for a book record, kept in the record under
 * "ReadStatus_Android", "ReadStatus_Windows", ... and sent as an <item platform="..."> of the
 * read-status payload.
 */
public class ReadStatus {
	private String mPlatform;
	private Integer mReadDuration; // seconds
	private Integer mOpenTimes;
	private String mLatestRead;

	public ReadStatus(String platform, Integer readDuration, Integer openTimes, String latestRead) {
		mPlatform = platform;
		mReadDuration = readDuration;
		mOpenTimes = openTimes;
		mLatestRead = latestRead;
	}

	public String getPlatform() {
		return mPlatform;
	}

	public Integer getReadDuration() {
		return mReadDuration;
	}

	public Integer getOpenTimes() {
		return mOpenTimes;
	}

	public String getLatestRead() {
		return mLatestRead;
	}

	public void setLatestRead(String latestRead) {
		mLatestRead = latestRead;
	}

	public void addOpenTimes(int n) {
		mOpenTimes = (mOpenTimes == null ? 0 : mOpenTimes.intValue()) + n;
	}

	public void addReadDuration(int seconds) {
		mReadDuration = (mReadDuration == null ? 0 : mReadDuration.intValue()) + seconds;
	}
}
