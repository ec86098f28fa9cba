package com.drarorel.android.data;

/**
 * An organisation account row of the "Me" page. Row 0 of UserData.mOrgAccountList is the built-in
 * entry with an empty name and password.
 */
public class OrgAccount {
	private String mTitle;
	private String mName;
	private String mPassword;

	public OrgAccount(String title, String name, String password) {
		mTitle = title;
		mName = name;
		mPassword = password;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}
}
