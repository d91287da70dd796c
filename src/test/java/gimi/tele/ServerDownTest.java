/*
 * Drives the app's screens by clicking and typing into views by id, with every request sent while
 * nothing answers. The login, forgotten-password and register requests all run on one
 * LoginActivity, one after another. Recharge and balance run on LinphoneActivity. Each step waits
 * for no_response_from_server in that screen's error view before moving on, so a request that
 * hangs or shows another message fails the test.
 */
package gimi.tele;

import static gimi.tele.AppTestSupport.click;
import static gimi.tele.AppTestSupport.launch;
import static gimi.tele.AppTestSupport.saveLogin;
import static gimi.tele.AppTestSupport.type;
import static gimi.tele.AppTestSupport.waitForText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** No stand-in server runs here: each request shows that the server did not answer. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
	@Test
	public void eachLoginRequestShowsNoResponse() throws Exception {
		LoginActivity login = launch();
		click(login, R.id.login_start_login);
		type(login, R.id.login_menu_username, "13800001111");
		type(login, R.id.login_menu_password, "secret1");
		click(login, R.id.login);
		waitForText(login, R.id.login_menu_error, R.string.no_response_from_server);

		click(login, R.id.login_menu_forget_password);
		type(login, R.id.login_forget_pwd_phonenumber, "13800001111");
		click(login, R.id.login_forget_pwd);
		waitForText(login, R.id.login_forget_passwrod_error, R.string.no_response_from_server);

		click(login, R.id.login_back);
		click(login, R.id.back);
		click(login, R.id.login_start_register);
		type(login, R.id.register_menu_phone_number, "13800001111");
		// The verification-code request and the later register request both report on setup_error.
		// Waiting for the text after each one keeps the first failure from being taken for the
		// second.
		click(login, R.id.register_menu_button_verify_code);
		waitForText(login, R.id.setup_error, R.string.no_response_from_server);
		type(login, R.id.register_menu_password, "secret1");
		type(login, R.id.register_menu_password_confirm, "secret1");
		type(login, R.id.register_menu_verify_code, "123456");
		click(login, R.id.register);
		waitForText(login, R.id.setup_error, R.string.no_response_from_server);
	}

	@Test
	public void rechargeAndBalanceShowNoResponse() throws Exception {
		// StartTest shows that LinphoneActivity opens LoginActivity when no login has succeeded.
		// saveLogin runs before the activity is built so that the recharge views are reached on
		// the main activity.
		saveLogin("13800001111");
		LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		click(main, R.id.recharge);
		type(main, R.id.recharge_card_id, AppTestSupport.CARD_ID);
		type(main, R.id.recharge_card_password, AppTestSupport.CARD_PASSWORD);
		click(main, R.id.recharge_recharge_button);
		waitForText(main, R.id.recharge_recharge_error, R.string.no_response_from_server);

		// The balance request reuses the same button and error view as the recharge, after
		// rechargeBalance is clicked.
		click(main, R.id.rechargeBalance);
		click(main, R.id.recharge_recharge_button);
		waitForText(main, R.id.recharge_recharge_error, R.string.no_response_from_server);
	}
}
