/*
 * Checks the launcher after a login: the More list rows for the account, the update check, About
 * and the instructions, the test row past the list's end, and the recharge screen's recharge,
 * balance and history tabs. Each test first registers a new number through the login screens. It
 * then builds a second launcher, which finds the first-launch flag set and starts no login screen.
 * Server answers are awaited through waitFor and waitForText, and dialogs and toasts are read
 * through Robolectric's shadows.
 */
package gimi.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

	/** Registers a new number through the app, then starts the launcher again, as after a login. */
	private static LinphoneActivity loggedIn() throws Exception {
		String number = newNumber();
		LoginActivity login = register(number, "secret1");
		// Waiting for the login screen to finish ensures the account and the first-launch flag are
		// saved before the launcher is built.
		waitFor(() -> login.isFinishing());
		return Robolectric.buildActivity(LinphoneActivity.class).setup().get();
	}

	private static void clickRow(LinphoneActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.moreList);
		// performItemClick is given no row view and passes position as both the position and the
		// id.
		list.performItemClick(null, position, position);
	}

	@Test
	public void moreListShowsTheAccountAndItsScreens() throws Exception {
		LinphoneActivity main = loggedIn();
		// No login screen is started, because the first-launch flag is now set.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.findViewById(R.id.settings).isSelected());
		ListView list = (ListView) main.findViewById(R.id.moreList);
		// Rows 0 to 3: the account, then the rows this test uses for the update check, About and
		// the instructions.
		assertEquals(4, list.getAdapter().getCount());
		View account = list.getAdapter().getView(0, null, list);
		assertEquals(LinphonePreferences.instance().getAccountUsername(0), ((TextView) account.findViewById(R.id.menuString1)).getText().toString());

		clickRow(main, 2);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The about text is formatted with the installed versionName, 1.0.
		assertEquals(main.getString(R.string.about_text, "1.0"), ((TextView) about.findViewById(R.id.AboutText)).getText().toString());
		about.dismiss();

		clickRow(main, 3);
		WebView instructions = (WebView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webInstructionView);
		assertEquals("file:///android_asset/instructions.html", shadowOf(instructions).getLastLoadedUrl());
		// The asset exists and is not empty.
		assertTrue(main.getAssets().open("instructions.html").read() > 0);
	}

	@Test
	public void updateCheckComparesTheServersVersionFile() throws Exception {
		LinphoneActivity main = loggedIn();
		// A version code of 2 exceeds the installed one, so the update dialog appears, and its
		// positive button opens the file's address.
		Files.write(version.toPath(), "2\nhttp://update-server.example/gimi.apk\n".getBytes(StandardCharsets.UTF_8));
		clickRow(main, 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.soft_update_info), shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("http://update-server.example/gimi.apk", install.getDataString());

		// With 1 the toast says the app is current, which puts the installed code at exactly 1.
		Files.write(version.toPath(), "1\nhttp://update-server.example/gimi.apk\n".getBytes(StandardCharsets.UTF_8));
		clickRow(main, 1);
		waitFor(() -> main.getString(R.string.update_error_latest).equals(ShadowToast.getTextOfLatestToast()));

		// Without the file, the check gets no two lines and reports a missing version file.
		Files.delete(version.toPath());
		clickRow(main, 1);
		waitFor(() -> main.getString(R.string.update_error_no_versionfile).equals(ShadowToast.getTextOfLatestToast()));

		// Each check ended and cleared the flag, so About opens again.
		clickRow(main, 2);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.AboutText) != null);
	}

	@Test
	public void testRowOpensTheStoredAccountSettings() throws Exception {
		LinphoneActivity main = loggedIn();
		MoreListFragment more = (MoreListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// Position 4 lies past the four adapter rows, so it is invoked directly on the fragment;
		// it opens SettingsActivity.
		more.onItemClick(null, null, 4, 4);
		Intent settings = shadowOf(main).getNextStartedActivity();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		EditTextPreference username = (EditTextPreference) screen.findPreference(main.getString(R.string.pref_username_key));
		assertEquals(LinphonePreferences.instance().getAccountUsername(0), username.getText());
		EditTextPreference key = (EditTextPreference) screen.findPreference(main.getString(R.string.pref_identification_key));
		key.setText("edited");
		// An edit on the settings screen is returned by LoginActivity.getIdentificationKey right
		// away.
		assertEquals("edited", LoginActivity.instance().getIdentificationKey());
	}

	@Test
	public void rechargeBalanceAndHistory() throws Exception {
		LinphoneActivity main = loggedIn();
		click(main, R.id.recharge);
		assertTrue(main.findViewById(R.id.recharge).isSelected());
		// Opening the recharge tab selects both it and the recharge sub-tab.
		assertTrue(main.findViewById(R.id.rechargeRecharge).isSelected());

		type(main, R.id.recharge_card_password, CARD_PASSWORD);
		// A four-digit card id is rejected straight after the click, with no wait.
		type(main, R.id.recharge_card_id, "1000");
		click(main, R.id.recharge_recharge_button);
		assertEquals(main.getString(R.string.recharge_recharge_card_id_error), text(main, R.id.recharge_recharge_error));

		type(main, R.id.recharge_card_id, CARD_ID);
		click(main, R.id.recharge_recharge_button);
		// The first use of the card succeeds; using it again fails as an illegal account.
		waitForText(main, R.id.recharge_recharge_error, R.string.recharge_recharge_success);
		click(main, R.id.recharge_recharge_button);
		waitForText(main, R.id.recharge_recharge_error, R.string.recharge_recharge_result_fail_illegal_account);

		// On the balance tab the same button fetches the balance, which lands in the card-id
		// field: 50, from the card just used.
		click(main, R.id.rechargeBalance);
		assertTrue(main.findViewById(R.id.rechargeBalance).isSelected());
		assertFalse(main.findViewById(R.id.rechargeRecharge).isSelected());
		click(main, R.id.recharge_recharge_button);
		waitFor(() -> text(main, R.id.recharge_card_id).equals("50"));

		click(main, R.id.rechargeHistory);
		// The history tab leads back to the More list with the settings tab selected.
		assertTrue(main.findViewById(R.id.moreList) != null);
		assertTrue(main.findViewById(R.id.settings).isSelected());
	}

	@Test
	public void rechargeFailuresPastTheLimitAndUnknownBalance() throws Exception {
		LinphoneActivity main = loggedIn();
		click(main, R.id.recharge);
		// Replacing each 1 with 9 gives 900000000000000009, a card id that is not in the cards
		// file.
		type(main, R.id.recharge_card_id, CARD_ID.replace('1', '9'));
		type(main, R.id.recharge_card_password, CARD_PASSWORD);
		// Three refused attempts are answered as illegal accounts; the fourth reaches the limit.
		for (int i = 0; i < 3; i++) {
			click(main, R.id.recharge_recharge_button);
			waitForText(main, R.id.recharge_recharge_error, R.string.recharge_recharge_result_fail_illegal_account);
			// Blanking the error view lets the next wait see a fresh answer.
			type(main, R.id.recharge_recharge_error, "");
		}
		click(main, R.id.recharge_recharge_button);
		waitForText(main, R.id.recharge_recharge_error, R.string.recharge_recharge_result_fail_reach_limit);

		// A saved but unregistered number makes the balance request fail.
		saveLogin(newNumber());
		click(main, R.id.rechargeBalance);
		click(main, R.id.recharge_recharge_button);
		waitForText(main, R.id.recharge_recharge_error, R.string.get_balance_failed);
	}
}
