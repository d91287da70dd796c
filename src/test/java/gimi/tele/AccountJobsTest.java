/*
 * Drives LoginActivity's register, login and forgotten-password screens end to end against the
 * local server from AppTestSupport, waiting on each asynchronous answer by the text it leaves in
 * an error view. Every test takes fresh numbers from newNumber. registeredOnAnotherPhone registers
 * a number and then wipes the preferences, so the account exists only on the server and the
 * launcher shows the login screen again. Verification codes and recovered passwords are taken from
 * the server's printed output.
 */
package gimi.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A number registered through the app with password secret1; then the app's data is cleared. */
	private static String registeredOnAnotherPhone() throws Exception {
		String number = newNumber();
		register(number, "secret1");
		// Waiting for the saved username makes sure registration has finished before the wipe.
		waitFor(() -> number.equals(prefs().getString("pref_username_key", null)));
		// Clearing also drops first_launch_suceeded_once_key, so the next launch opens
		// LoginActivity.
		prefs().edit().clear().commit();
		return number;
	}

	@Test
	public void registerWithTheCodeTheServerSent() throws Exception {
		String number = newNumber();
		LoginActivity login = register(number, "secret1");
		// Right after the code request, the verify button shows a two-digit seconds value such as
		// 59s.
		assertTrue(text(login, R.id.register_menu_button_verify_code).matches("\\d{2}s"));
		// A successful registration finishes the login screen on its own.
		waitFor(() -> login.isFinishing());

		assertEquals(number, prefs().getString("pref_username_key", null));
		assertEquals("vendor.example", prefs().getString("pref_domain_key", null));
		// The identification key is only checked to be non-empty.
		assertFalse(prefs().getString("pref_identification_key", "").isEmpty());
		assertTrue(prefs().getBoolean("first_launch_suceeded_once_key", false));
		// The server prints a notice line carrying the number; it can arrive after the login
		// screen has finished, so it is awaited.
		waitFor(() -> number.equals(printed("Notice 3 for (\\d+) from Gimi")));
	}

	@Test
	public void codeAndRegistrationFailuresShowTheirReasons() throws Exception {
		String taken = registeredOnAnotherPhone();

		LoginActivity login = launch();
		click(login, R.id.login_start_register);
		click(login, R.id.register_menu_button_verify_code);
		// The empty-number message is checked straight after the click, with no wait.
		assertEquals(login.getString(R.string.verification_code_please_input_phonenubmer), text(login, R.id.setup_error));

		type(login, R.id.register_menu_phone_number, taken);
		click(login, R.id.register_menu_button_verify_code);
		waitForText(login, R.id.setup_error, R.string.registration_menu_vcode_phonenumber_exists);

		type(login, R.id.register_menu_phone_number, "1234567");
		click(login, R.id.register_menu_button_verify_code);
		// A seven-digit number gets its own reason, which arrives asynchronously.
		waitForText(login, R.id.setup_error, R.string.registration_menu_vcode_invalid_phonenumber);

		String number = newNumber();
		type(login, R.id.register_menu_phone_number, number);
		click(login, R.id.register_menu_button_verify_code);
		waitForText(login, R.id.setup_error, R.string.registration_menu_vcode_ok);
		type(login, R.id.register_menu_password, "secret1");
		type(login, R.id.register_menu_password_confirm, "secret2");
		// The mismatch message appears as soon as the confirmation is typed, with no click.
		assertEquals(login.getString(R.string.login_menu_conform_password_incorrect), text(login, R.id.setup_error));
		type(login, R.id.register_menu_password_confirm, "secret1");
		String code = printed(number + ": your verification code is (\\d{6})");
		// Picks a six-digit code that cannot equal the printed one: 000001 if the server printed
		// 000000, otherwise 000000.
		type(login, R.id.register_menu_verify_code, code.equals("000000") ? "000001" : "000000");
		// The password changed after its confirmation no longer matches it: nothing is sent.
		type(login, R.id.register_menu_password, "secret3");
		click(login, R.id.register);
		assertEquals("", text(login, R.id.setup_error));
		type(login, R.id.register_menu_password, "secret1");
		click(login, R.id.register);
		// With the passwords matching again, the wrong code reaches the server and is refused.
		waitForText(login, R.id.setup_error, R.string.registration_menu_result_fail_illegal_verification_code);
		// A failed registration leaves the login screen open.
		assertFalse(login.isFinishing());
	}

	@Test
	public void logInWithTheRegisteredNumber() throws Exception {
		String number = registeredOnAnotherPhone();

		LoginActivity login = launch();
		click(login, R.id.login_start_login);
		type(login, R.id.login_menu_password, "secret1");
		type(login, R.id.login_menu_username, "12345");
		click(login, R.id.login);
		// Too short: the check's text stays, and nothing is sent.
		assertEquals(login.getString(R.string.login_menu_username_incorrect), text(login, R.id.login_menu_error));

		type(login, R.id.login_menu_username, newNumber());
		click(login, R.id.login);
		// A well-formed but unregistered number fails as an unknown account.
		waitForText(login, R.id.login_menu_error, R.string.login_menu_result_fail_illegal_account);

		type(login, R.id.login_menu_username, number);
		type(login, R.id.login_menu_password, "secret2");
		click(login, R.id.login);
		waitForText(login, R.id.login_menu_error, R.string.login_menu_result_fail_illegal_password);

		type(login, R.id.login_menu_password, "secret1");
		click(login, R.id.login);
		// After success the login screen finishes, and the number, password, first-launch flag and
		// identification key are saved.
		waitForText(login, R.id.login_menu_error, R.string.login_menu_result_successful);
		assertTrue(login.isFinishing());
		assertEquals(number, prefs().getString("pref_username_key", null));
		assertEquals("secret1", prefs().getString("pref_passwd_key", null));
		assertTrue(prefs().getBoolean("first_launch_suceeded_once_key", false));
		assertNotNull(prefs().getString("pref_identification_key", null));
	}

	@Test
	public void forgottenPasswordIsSentUpToTheServersLimit() throws Exception {
		String number = registeredOnAnotherPhone();

		LoginActivity login = launch();
		click(login, R.id.login_start_login);
		click(login, R.id.login_menu_forget_password);
		click(login, R.id.login_forget_pwd);
		assertEquals(login.getString(R.string.verification_code_please_input_phonenubmer), text(login, R.id.login_forget_passwrod_error));
		type(login, R.id.login_forget_pwd_phonenumber, "1380000");
		assertEquals(login.getString(R.string.login_forget_pwd_phonenumber_incorrect), text(login, R.id.login_forget_passwrod_error));

		type(login, R.id.login_forget_pwd_phonenumber, newNumber());
		click(login, R.id.login_forget_pwd);
		waitForText(login, R.id.login_forget_passwrod_error, R.string.login_forget_pwd_result_fail_illegal_account);

		type(login, R.id.login_forget_pwd_phonenumber, number);
		// The server answers three requests for the number with success; the fourth is refused at
		// the limit.
		for (int i = 0; i < 3; i++) {
			click(login, R.id.login_forget_pwd);
			waitForText(login, R.id.login_forget_passwrod_error, R.string.login_forget_pwd_result_successful);
			// Blanking the error view between rounds makes each waitForText wait for a new answer
			// instead of matching the previous one.
			type(login, R.id.login_forget_passwrod_error, "");
		}
		// The printed password is the one set at registration.
		assertEquals("secret1", printed(number + ": your password is (\\S+)"));
		click(login, R.id.login_forget_pwd);
		waitForText(login, R.id.login_forget_passwrod_error, R.string.login_forget_pwd_result_fail_reach_apply_limits);

		click(login, R.id.login_back);
		// login_back leads from the forgotten-password screen back to the login form.
		assertNotNull(login.findViewById(R.id.login_menu_username));
	}

	@Test
	public void backReturnsToTheStartScreenAndExitEndsTheApp() throws Exception {
		LoginActivity login = launch();
		// The launcher that launch built, reached through its static instance.
		LinphoneActivity main = LinphoneActivity.instance();
		click(login, R.id.login_start_login);
		click(login, R.id.back);
		click(login, R.id.login_start_register);
		click(login, R.id.back);
		// Back from either form returns to the start screen without finishing the activity.
		assertNotNull(login.findViewById(R.id.login_start_login));
		assertFalse(login.isFinishing());

		// A recreated login screen (a tablet turning to landscape) still knows which screen it shows.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		// recreate destroys the activity and rebuilds it from its saved state.
		controller.recreate();
		click(controller.get(), R.id.login_start_login);
		assertNotNull(controller.get().findViewById(R.id.login_menu_username));

		click(login, R.id.login_exit);
		assertTrue(login.isFinishing());
		// Exit on the login screen also finishes the launcher behind it.
		assertTrue(main.isFinishing());
	}
}
