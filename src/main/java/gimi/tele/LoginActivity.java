/*
 * Runs the sign-in flow in one fragment container, swapping between a start screen, a login menu,
 * a registration menu and a forgotten-password menu. The field currentFragment records which of
 * these is shown, and every launch, handle and back method checks it before casting the
 * container's fragment or replacing it. That means it must be set in the same step as every
 * replacement. Clicks are routed by view id to the shown fragment, whose is...Allowed checks
 * decide whether anything happens. Public methods reachable through the static instance() store a
 * created account and an identification key and end the activity with RESULT_OK.
 */
package gimi.tele;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import gimi.tele.core.LinphoneCoreException;
import gimi.tele.mediastream.Log;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {
	private SharedPreferences mPref;
	/**
	 * Set at the end of onCreate and cleared in onDestroy, so instance() returns null before the
	 * first creation and after this object is destroyed.
	 */
	private static LoginActivity instance;
	/**
	 * Stays null if the layout has no fragment container; every guard compares it with a non-null
	 * constant, so all navigation then does nothing.
	 */
	private LoginFragments currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.isTablet)
				&& getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// Tablets are kept in landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.login);
		if (findViewById(R.id.fragmentContainer) != null) {
			if (savedInstanceState == null){
				LoginStart loginStart = new LoginStart();
		        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, loginStart).commit();
		        currentFragment = LoginFragments.LOGINSTART;
			} else {
				// On recreation the fragment manager restores the shown fragment itself, so only
				// the matching enum value is read back instead of adding a new LoginStart.
				currentFragment = (LoginFragments) savedInstanceState.getSerializable("CurrentFragment");
			}
        }
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		initUI();
		instance = this;
	}
	/**
	 * Replaces without adding to the back stack. commitAllowingStateLoss lets the switch run even
	 * after onSaveInstanceState, where commit() would throw IllegalStateException.
	 */
	private void changeFragment(Fragment newFragment){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, newFragment);
        transaction.commitAllowingStateLoss();
	}
	public void ActivateRegistrationFrame(){
	}

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // An enum is Serializable, which is what lets it travel in the bundle read back in
        // onCreate.
        outState.putSerializable("CurrentFragment", currentFragment);
        super.onSaveInstanceState(outState);
    }

	public static LoginActivity instance() {
		return instance;
	}

	private void initUI() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.login_login) {
			handleLogin();

		} else if (id == R.id.login_exit) {
			finish();
			LinphoneActivity.instance().exit();
		} else if (id == R.id.login_register) {
			handleRegistration();

		} else if (id == R.id.login_forget_pwd) {
			handleForgetPassword();

		} else if (id == R.id.login_back) {
			handleBackEvent();
		}
	}

	private void handleLogin() {
		FragmentManager fragmentManager =  getSupportFragmentManager();
		if (currentFragment == LoginFragments.LOGIN) {
			// The cast holds only because currentFragment is kept in step with the fragment
			// actually in the container.
			LoginMenu loginmenu = (LoginMenu) fragmentManager.findFragmentById(R.id.fragmentContainer);
			if (loginmenu != null && loginmenu.isLoginAllowed()){
				loginmenu.AccountLogin();
			}
		}
	}
	
	private void handleRegistration() {
		FragmentManager fragmentManager =  getSupportFragmentManager();
		if (currentFragment == LoginFragments.REGISTER) {
			RegistrationMenu registrationMenu = (RegistrationMenu) fragmentManager.findFragmentById(R.id.fragmentContainer);
			if (registrationMenu != null && registrationMenu.isRegistrationAllowed()){
				registrationMenu.createAccount();
			}
		}
	}

	private void handleForgetPassword() {
		FragmentManager fragmentManager =  getSupportFragmentManager();
		if (currentFragment == LoginFragments.LOGIN_FORGET_PWD) {
			LoginForgetPwd loginForgetPwdMenu = (LoginForgetPwd) fragmentManager.findFragmentById(R.id.fragmentContainer);
			if (loginForgetPwdMenu != null && loginForgetPwdMenu.isForgetPwdAllowed()){
				loginForgetPwdMenu.GetPassword();
			}
		}
	}
	public void handleBackEvent() {
		FragmentManager fragmentManager =  getSupportFragmentManager();
		if (currentFragment == LoginFragments.REGISTER){
			RegistrationMenu registrationMenu = (RegistrationMenu) fragmentManager.findFragmentById(R.id.fragmentContainer);
			if (registrationMenu != null && registrationMenu.isBackAllowed()){
				LoginStart fragment = new LoginStart();
				changeFragment(fragment);
				currentFragment = LoginFragments.LOGINSTART;
			} 
		} else if (currentFragment == LoginFragments.LOGIN) {
			LoginMenu loginmenu = (LoginMenu) fragmentManager.findFragmentById(R.id.fragmentContainer);
			if (loginmenu != null && loginmenu.isBackAllowed()){
				LoginStart fragment = new LoginStart();
				changeFragment(fragment);
				currentFragment = LoginFragments.LOGINSTART;
			} 
		} else if (currentFragment == LoginFragments.LOGIN_FORGET_PWD) {
			LoginForgetPwd loginForgetPwdMenu = (LoginForgetPwd) fragmentManager.findFragmentById(R.id.fragmentContainer);
			if (loginForgetPwdMenu != null && loginForgetPwdMenu.isBackAllowed()){
				// Back from the forgotten-password screen returns to the login menu, the only
				// state launchForgetPwdMenu opens it from, not to the start screen.
				LoginMenu fragment = new LoginMenu();
				changeFragment(fragment);
				currentFragment = LoginFragments.LOGIN;
			} 
		}
	}
	
	public void launchLoginMenu () {
		if (currentFragment == LoginFragments.LOGINSTART) {
			LoginMenu loginmenu = new LoginMenu();
			changeFragment(loginmenu);
			currentFragment = LoginFragments.LOGIN;
		}
	}
	public void launchRegisterMenu () {
		if (currentFragment == LoginFragments.LOGINSTART) {
			RegistrationMenu regmenu = new RegistrationMenu();
			changeFragment(regmenu);
			currentFragment = LoginFragments.REGISTER;
		}
	}
	public void launchForgetPwdMenu () {
		if (currentFragment == LoginFragments.LOGIN) {
			LoginForgetPwd loginForgetPwdMenu = new LoginForgetPwd();
			changeFragment(loginForgetPwdMenu);
			currentFragment = LoginFragments.LOGIN_FORGET_PWD;
		}
	}
	
	private void writePreference(int key, String value) {
		// commit() writes synchronously and returns whether it succeeded; the result is ignored
		// here.
		mPref.edit().putString(getString(key), value).commit();
	}
	
	private void writePreference(String key, String value) {
		mPref.edit().putString(key, value).commit();
	}

	private void writePreference(int key, int value) {
		mPref.edit().putInt(getString(key), value).commit();
	}

	private void writePreference(int key, boolean value) {
		mPref.edit().putBoolean(getString(key), value).commit();
	}
	public void saveCreatedAccount(String username, String password, String domain, String userid) {
		// Requires a non-empty username, but only refuses a null password, so an empty password is
		// still saved.
		if (username != null && username.length() > 0 && password != null){
			LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
			.setUsername(username)
			.setUserId(userid)
			.setDomain(domain)
			.setPassword(password);
			try {
				// If saving throws, the stack trace is printed and the default account is still
				// set to index 0 afterwards.
				builder.saveNewAccount();
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
		}
			LinphonePreferences.instance().setDefaultAccount(0);
		
			LinphonePreferences.instance().setDefaultAccount(0);
		}
	}

	public void saveIdentificationKey(String key) {
		String key_saved	= mPref.getString(getString(R.string.pref_identification_key), "");
		// Stores a key only if none is stored yet. For example, with "" stored, "abc" is written;
		// with "abc" stored, a later "xyz" is ignored.
		if (key != null && key_saved.isEmpty() && !key.isEmpty()) {
			writePreference(getString(R.string.pref_identification_key), key);
		}
	}
	
	public String getIdentificationKey() {
		return mPref.getString(getString(R.string.pref_identification_key), "");
	}

	public String getPhoneNumber() {
		// The phone number is read as the username of account index 0, the index
		// saveCreatedAccount makes the default.
		return LinphonePreferences.instance().getAccountUsername(0);
	}

	/**
	 * Unlike login_success, this also calls ActiveLogin(true) on LinphoneManager; both record the
	 * first-launch flag, return RESULT_OK and finish.
	 */
	public void registration_success() {
		writePreference(R.string.first_launch_suceeded_once_key, true);
		LinphonePreferences.instance().firstLaunchSuccessful();
		
		LinphoneManager.getInstance().ActiveLogin(true);
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void login_success() {
		setResult(Activity.RESULT_OK);
		writePreference(R.string.first_launch_suceeded_once_key, true);
		LinphonePreferences.instance().firstLaunchSuccessful();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A login screen opened since this one keeps its own reference.
		if (instance == this) {
			instance = null;
		}
		Log.e("conDestroy");
	}

	// The back key is swallowed on this screen.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode ==  KeyEvent.KEYCODE_BACK) {
		 	return true;
		 }
		return false;
	}

	public void returnToLastFragment() {
		getSupportFragmentManager().popBackStackImmediate();
	}

}
