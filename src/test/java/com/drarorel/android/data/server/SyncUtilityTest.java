package com.drarorel.android.data.server;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarorel.android.cajviewercloud.AppRunner;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.util.MessageHolder;

/** Sign-in and the per-user store, through the calls the personal screen and the sync make. */
@RunWith(RobolectricTestRunner.class)
public class SyncUtilityTest {

	private int loginResult;

	/** Logs the account in as PersonalActivity's login button does; returns the reply's arg1. */
	private int login(String name, String password) {
		MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
		account.setUserName(name);
		account.setUserPwd(password);
		loginResult = -1;
		MainActivity.GetCnkiToken().startGetUserTokenCloud(account, MainActivity.GetSyncUtility(),
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						loginResult = msg.arg1;
					}
				}, 0);
		for (int i = 0; i < 100 && loginResult == -1; i++)
			AppRunner.idle(100);
		return loginResult;
	}

	@Test
	public void wrongPasswordIsRefused() {
		AppRunner.startMain(false);
		SyncUtility sync = MainActivity.GetSyncUtility();
		assertEquals(CnkiToken.LOGIN_FAILED, login("demo01", "demo124"));
		assertFalse(sync.isLogin());
		assertEquals(R.string.text_login_error_1003, MessageHolder.getLoginErrorMsgId(sync.getLoginErrorCode()));
		assertEquals(CnkiToken.LOGIN_FAILED, login("nobody01", "demo123"));
		assertEquals(CnkiToken.LOGIN_SUCCESS, login("demo01", "demo123"));
		assertTrue(sync.isLogin());
	}

	@Test
	public void recordAddedUpdatedAndReadBack() throws Exception {
		AppRunner.startMain(false);
		assertEquals(CnkiToken.LOGIN_SUCCESS, login("demo01", "demo123"));
		SyncUtility sync = MainActivity.GetSyncUtility();
		Map<String, Object> book = new HashMap<String, Object>();
		book.put("fn", "journals_JSJS201504001");
		book.put("Name", "基于深度学习的图像检索方法研究");
		book.put("Author", "王明");
		book.put("Latest Read Time", "2015-06-01 10:00:00");
		book.put("LastReadPage", 7);
		sync.updateOrAddRemoteBookInfoFromLocal(book, true, true, true);
		assertNotNull(book.get("SyncTime"));
		book.put("Name", "图像检索");
		book.put("LastReadPage", 9);
		// the book's information only; the read status stays as added
		sync.updateOrAddRemoteBookInfoFromLocal(book, false, true, false);

		Map<String, Object> back = new HashMap<String, Object>();
		back.put("fn", "journals_JSJS201504001");
		assertTrue(sync.updateLocalBookInfoFromRemote(back, true));
		assertEquals("图像检索", back.get("Name"));
		assertEquals("王明", back.get("Author"));
		assertEquals(7, back.get("LastReadPage"));
		assertEquals("2015-06-01 10:00:00", back.get("Latest Read Time"));
		assertEquals(book.get("SyncTime"), back.get("SyncTime"));
	}
}
