/*
 * Checks that, with no successful login, building LinphoneActivity starts LoginActivity, and that
 * a LoginActivity built from that very intent shows login_start_login. Robolectric records started
 * activities instead of launching them, so the intent is read from the shadow and the activity is
 * built by hand.
 */
package gimi.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensLoginStartUntilALoginSucceeded() {
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		View start = login.findViewById(R.id.login_start_login);
		assertNotNull(start);
		assertEquals(View.VISIBLE, start.getVisibility());
	}
}
