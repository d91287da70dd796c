/*
 * Keeps one process-wide manager that holds the LinphoneCore and the domain the server sent, and
 * passes the saved account and the login state on to that core.
 */
package gimi.tele;

import android.content.Context;

import gimi.tele.core.LinphoneCore;

/**
 * Holds the engine's core for the application. It is made by the start with the application
 * context; a new application context (a new process) gets a new manager.
 */
public class LinphoneManager {
	/**
	 * Null until createAndStart runs, and getLc and LinphonePreferences dereference it, so calling
	 * them first throws NullPointerException.
	 */
	private static LinphoneManager instance;
	private final Context mContext;
	private final LinphoneCore mLc = new LinphoneCore();
	private String mDomain;

	private LinphoneManager(Context context) {
		mContext = context;
	}

	public static synchronized LinphoneManager createAndStart(Context context) {
		// The replacement brings a fresh LinphoneCore, so a domain or login state set on the old
		// core is not carried over.
		if (instance == null || instance.mContext != context) {
			instance = new LinphoneManager(context);
		}
		return instance;
	}

	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	public static LinphoneCore getLc() {
		return getInstance().mLc;
	}

	public Context getContext() {
		return mContext;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	/** Gives the core the saved default account, with the domain the server sent. */
	public void setLcDefaultSetting() {
		LinphonePreferences prefs = LinphonePreferences.instance();
		// mDomain stays null until setDomain is called, and that null is passed on as is.
		mLc.setDefaultAccount(prefs.getAccountUsername(0), prefs.getAccountUserId(0), mDomain);
	}

	public void ActiveLogin(boolean active) {
		mLc.setLoginActive(active);
	}
}
