/*
 * Reads and writes the account entries of the default shared preferences, resolving each key from
 * a string resource through the context that LinphoneManager holds. AccountBuilder lets a new
 * account be collected field by field and saved in one commit.
 */
package gimi.tele;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gimi.tele.core.LinphoneCore;
import gimi.tele.core.LinphoneCoreException;

/**
 * The stored account, in the app's default shared preferences. The app keeps one account, so the
 * account index only says which account the caller means.
 */
public class LinphonePreferences {
	private static LinphonePreferences instance;

	private LinphonePreferences() {
	}

	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	/**
	 * Every read and write goes through here, so LinphoneManager.createAndStart must have run
	 * first.
	 */
	private static Context context() {
		return LinphoneManager.getInstance().getContext();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	private static String getString(int key, String value) {
		return prefs().getString(context().getString(key), value);
	}

	/**
	 * commit writes synchronously; its result is not checked here.
	 */
	public void setDefaultAccount(int accountIndex) {
		prefs().edit().putInt(context().getString(R.string.pref_default_account_key), accountIndex).commit();
	}

	/**
	 * n is ignored: the single stored username is returned, or null if none was saved.
	 */
	public String getAccountUsername(int n) {
		return getString(R.string.pref_username_key, null);
	}

	public String getAccountUserId(int n) {
		return getString(R.string.pref_auth_userid_key, null);
	}

	public void firstLaunchSuccessful() {
		prefs().edit().putBoolean(context().getString(R.string.first_launch_suceeded_once_key), true).commit();
	}

	/**
	 * Fields left unset are still null when saveNewAccount runs.
	 */
	public static class AccountBuilder {
		private final LinphoneCore lc;
		private String username, userId, domain, password;

		public AccountBuilder(LinphoneCore lc) {
			this.lc = lc;
		}

		public AccountBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		public AccountBuilder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public AccountBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		public AccountBuilder setPassword(String password) {
			this.password = password;
			return this;
		}

		public void saveNewAccount() throws LinphoneCoreException {
			Context c = context();
			// All four entries go in one commit; a null field removes its key rather than storing
			// a value.
			boolean saved = prefs().edit()
					.putString(c.getString(R.string.pref_username_key), username)
					.putString(c.getString(R.string.pref_auth_userid_key), userId)
					.putString(c.getString(R.string.pref_domain_key), domain)
					.putString(c.getString(R.string.pref_passwd_key), password)
					.commit();
			// commit returns false when the write to storage fails, and that failure is turned
			// into a LinphoneCoreException.
			if (!saved) {
				throw new LinphoneCoreException("The account could not be saved");
			}
		}
	}
}
