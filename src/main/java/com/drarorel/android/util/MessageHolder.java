package com.drarorel.android.util;

import com.drarorel.android.cajviewercloud.R;

/**
 * Maps server error codes to the string resources that explain them. 0 means no text is known
 * for the code, and the caller shows the code itself or nothing.
 */
public class MessageHolder {
	/** Set by SyncUtility.login when no reply came from the server. */
	public static final int LOGIN_ERROR_NO_CONNECT = -1;
	public static final int LOGIN_ERROR_1003 = 1003;
	/** The account is signed in on too many clients. */
	public static final int LOGIN_ERROR_MAX_CLIENT = 1004;

	public static int getLoginErrorMsgId(int errorcode) {
		switch (errorcode) {
		case LOGIN_ERROR_NO_CONNECT:
			return R.string.text_login_error_no_connect;
		case LOGIN_ERROR_1003:
			return R.string.text_login_error_1003;
		case LOGIN_ERROR_MAX_CLIENT:
			return R.string.text_login_error_max_client;
		default:
			return 0;
		}
	}

	/**
	 * The "Error" value of a failed journal QR download reply, 1 to 13.
	 */
	public static int qrErrorMsgId(int errorCode) {
		switch (errorCode) {
		case 1:
			return R.string.text_qr_error_1;
		case 2:
			return R.string.text_qr_error_2;
		case 3:
			return R.string.text_qr_error_3;
		case 4:
			return R.string.text_qr_error_4;
		case 5:
			return R.string.text_qr_error_5;
		case 6:
			return R.string.text_qr_error_6;
		case 7:
			return R.string.text_qr_error_7;
		case 8:
			return R.string.text_qr_error_8;
		case 9:
			return R.string.text_qr_error_9;
		case 10:
			return R.string.text_qr_error_10;
		case 11:
			return R.string.text_qr_error_11;
		case 12:
			return R.string.text_qr_error_12;
		case 13:
			return R.string.text_qr_error_13;
		default:
			return 0;
		}
	}
}
