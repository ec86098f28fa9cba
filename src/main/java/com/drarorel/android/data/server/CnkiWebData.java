package com.drarorel.android.data.server;

/**
 * Base of the account-server clients: the server root and the user token sent with each request.
 */
public class CnkiWebData {
	protected String mServer = null;
	protected String mUserToken = null;

	public void initial(String sServer, String sUserToken) {
		mServer = sServer;
		mUserToken = sUserToken;
	}
}
