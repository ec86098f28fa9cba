/*
 * Signs up a new account through the sign-up form of the personal tab, typing each field and then
 * moving focus away. It checks the toasts for a rejected name and a taken name, the marker
 * drawable for an accepted name, and the password match. It also checks that register is enabled
 * only once the licence is accepted, the licence link's intent, the e-mail check, and that the new
 * account ends up signed in.
 */
package com.drarorel.android.customwidget;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.EditText;

import com.drarorel.android.cajviewercloud.AppRunner;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.R;

@RunWith(RobolectricTestRunner.class)
public class SingInFragmentTest {

	/** Types into a field, then moves the focus on to the next one, as the user does. */
	private static void type(View form, int id, String text, int next) {
		EditText e = (EditText) form.findViewById(id);
		e.requestFocus();
		e.setText(text);
		// Moving focus off the field ends the edit. The wait after it lets any check or server
		// reply finish before the caller reads the latest toast.
		form.findViewById(next).requestFocus();
		AppRunner.idle(1500);
	}

	/** Sign-up with the user-name rules and server check, the licence link, then the new account signed in. */
	@Test
	public void signUpChecksFieldsAndSignsIn() {
		MainActivity main = AppRunner.startMain(true);
		main.findViewById(R.id.button_user).performClick();
		AppRunner.idle(500);
		PersonalActivity p = AppRunner.child(main, "Personal");
		p.findViewById(R.id.btn_sign_in).performClick();
		AppRunner.idle(1000);
		View form = p.findViewById(R.id.user_reg_layout);
		EditText user = (EditText) form.findViewById(R.id.username);
		// Register starts disabled.
		assertFalse(form.findViewById(R.id.user_reg).isEnabled());
		type(form, R.id.username, "ab#", R.id.email);
		assertEquals("用户名只能包含字母、数字及_ @ .", ShadowToast.getTextOfLatestToast());
		type(form, R.id.username, "demo01", R.id.email);
		assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
		// getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
		// drawable. It is absent after a taken name and set once a free name is accepted.
		assertNull(user.getCompoundDrawables()[2]);
		type(form, R.id.username, "signup09", R.id.email);
		assertNotNull(user.getCompoundDrawables()[2]);
		type(form, R.id.password, "pw0909", R.id.email);
		// The confirmation differs from the password, and the mismatch toast appears once focus
		// leaves that field.
		type(form, R.id.password1, "pw0908", R.id.email);
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(form, R.id.password1, "pw0909", R.id.email);
		form.findViewById(R.id.accept_user_license_agreement).performClick();
		assertTrue(form.findViewById(R.id.user_reg).isEnabled());
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedActivity() != null);
		// The started-activity queue was drained above, so the next intent popped is the licence
		// link's.
		form.findViewById(R.id.user_license_agreement).performClick();
		assertEquals("http://portal.example/register/terms.htm", app.getNextStartedActivity().getDataString());
		((EditText) form.findViewById(R.id.email)).setText("signup09@example");
		// The first address is refused with a toast when register is pressed. The second, which
		// differs in its domain and its letter case, is accepted, and the account is then signed
		// in.
		form.findViewById(R.id.user_reg).performClick();
		assertEquals("电子邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.email)).setText("Signup09@Example.org"); // capitals are valid
		form.findViewById(R.id.user_reg).performClick();
		AppRunner.idle(4000);
		assertEquals("signup09", PersonalActivity.GetMyCnkiAccount().getUserName());
		assertTrue(PersonalActivity.GetMyCnkiAccount().isLogin1());
	}
}
