/*
 * Shared base for the Robolectric tests. It runs one VendorServer per test class, fed a temporary
 * cards file and a version file that the tests rewrite, and captures the server's output for later
 * searching. Helpers type, click and wait on the main looper as a user would. The app's own
 * network threads really run, so every step that waits on the server goes through waitFor, which
 * alternates running queued main-thread tasks with short sleeps.
 */
package gimi.tele;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import gimi.tele.server.VendorServer;

/** Runs the stand-in server on this machine's ports 1000 and 80, and drives the app as a user. */
public abstract class AppTestSupport {
	/**
	 * The first card in the cards file; MainScreenTest expects a balance of 50 after recharging
	 * with it.
	 */
	static final String CARD_ID = "100000000000000001";
	static final String CARD_PASSWORD = "200000000001";
	static File version;
	private static ByteArrayOutputStream printed;
	private static VendorServer server;
	/**
	 * 1000 gives 13800001000; numbers stay at 11 digits up to a nextNumber of 9999.
	 */
	private static int nextNumber = 1000;

	@BeforeClass
	public static void startServer() throws IOException {
		// Each line holds a card id, its password and an amount.
		File cards = File.createTempFile("cards", ".txt");
		Files.write(cards.toPath(), (CARD_ID + " " + CARD_PASSWORD + " 50\n100000000000000002 200000000002 25.5\n").getBytes(StandardCharsets.UTF_8));
		// The server serves this file to the update check; it stays empty until a test writes it.
		version = File.createTempFile("version", ".txt");
		printed = new ByteArrayOutputStream();
		// Auto-flush makes each printed line visible to printed() without waiting for a buffer to
		// fill.
		server = new VendorServer(new PrintStream(printed, true), cards, version);
		// Port 1000 is the one sendGimiSmsNotifiy connects to, and port 80 takes the update
		// check's plain HTTP request.
		server.start(1000, 80);
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.stop();
	}

	/** A new 11-digit number for each use, so that tests share no account on the server. */
	static String newNumber() {
		return "1380000" + nextNumber++;
	}

	/** The last thing the server printed that matches regex, group 1. */
	static String printed(String regex) {
		// Searches everything printed so far and keeps the last match, so a repeated request
		// yields its newest code; the result is null when nothing matched, and regex must define
		// group 1.
		Matcher m = Pattern.compile(regex).matcher(new String(printed.toByteArray(), StandardCharsets.UTF_8));
		String last = null;
		while (m.find()) {
			last = m.group(1);
		}
		return last;
	}

	/** A saved account that the launcher opens the main screen for, as after a login. */
	static void saveLogin(String number) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_username_key", number).putString("pref_auth_userid_key", number)
				.putBoolean("first_launch_suceeded_once_key", true).commit();
	}

	/** Runs the main looper until condition holds, while the app's network threads work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 400 rounds of 25 ms, about ten seconds; idle runs what worker threads posted to
		// the main looper, such as onUpdateChecked.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		// One last check after the loop, so a timeout fails the test with the message "timed out".
		assertTrue("timed out", condition.call());
	}

	static void waitForText(final Activity activity, final int id, final int stringId) throws Exception {
		waitFor(() -> text(activity, id).equals(activity.getString(stringId)));
	}

	/** Starts the launcher and returns the login screen that it opens. */
	static LoginActivity launch() {
		// On fresh preferences the launcher starts LoginActivity; that intent is captured and used
		// to build the login screen.
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		Intent login = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers number with password through the register screen, with the code the server printed. */
	static LoginActivity register(String number, String password) throws Exception {
		LoginActivity login = launch();
		click(login, R.id.login_start_register);
		type(login, R.id.register_menu_phone_number, number);
		click(login, R.id.register_menu_button_verify_code);
		waitForText(login, R.id.setup_error, R.string.registration_menu_vcode_ok);
		type(login, R.id.register_menu_password, password);
		type(login, R.id.register_menu_password_confirm, password);
		// Uses the newest code the server printed for this number.
		type(login, R.id.register_menu_verify_code, printed(number + ": your verification code is (\\d{6})"));
		// Returns without waiting, so callers wait for the outcome themselves.
		click(login, R.id.register);
		return login;
	}
}
