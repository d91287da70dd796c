/*
 * Hosts the tab screens in one fragment container and gives other screens, through instance(),
 * device, network and package details plus two background network jobs. onCreate must run first:
 * it starts LinphoneManager, which LinphonePreferences and the new-registration notice depend on,
 * and it publishes the static instance. The notice and the update check each run on their own
 * thread. The update check hands its result back to the main thread through mHandler, where
 * onUpdateChecked shows a dialog or toast and clears both its own busy flag and
 * MoreListFragment's.
 */
package gimi.tele;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import gimi.tele.mediastream.Log;

/**
 * The launcher: the main screen with the More list and the Recharge screen as tabs. Until a login
 * has succeeded it opens LoginActivity over itself.
 */
public class LinphoneActivity extends FragmentActivity implements View.OnClickListener, GimPrivatePtoDefination {
	/**
	 * Reported as both MCC and MNC when no usable operator string is available.
	 */
	private static final String NO_OPERATOR = "000";
	/**
	 * Set in onCreate and never cleared here, so it keeps pointing at the latest launcher created,
	 * even after that launcher finishes.
	 */
	private static LinphoneActivity instance;
	/**
	 * Created during construction on the main thread, so runnables that worker threads post to it
	 * run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private View statusBar, settings, recharge;
	/**
	 * Read and written only on the main thread: CheckUpdate sets it and onUpdateChecked clears it.
	 */
	private boolean updateInProcess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before anything reads LinphonePreferences, which gets its context from
		// LinphoneManager.
		LinphoneManager.createAndStart(getApplicationContext());
		setContentView(R.layout.main);
		statusBar = findViewById(R.id.statusBar);
		settings = findViewById(R.id.settings);
		settings.setOnClickListener(this);
		recharge = findViewById(R.id.recharge);
		recharge.setOnClickListener(this);
		instance = this;

		// On recreation the fragment manager restores the fragment that was shown, so a
		// MoreListFragment is added only on first creation, or a second one would stack up; the
		// login check likewise runs only then.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new MoreListFragment()).commit();
			// LinphonePreferences.firstLaunchSuccessful sets this flag; until then every fresh
			// start opens LoginActivity over the main screen.
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.first_launch_suceeded_once_key), false)) {
				startActivity(new Intent(this, LoginActivity.class));
			}
		}
	}

	public static LinphoneActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.settings) {
			changeFragment(new MoreListFragment());
		} else if (id == R.id.recharge) {
			changeFragment(new rechargeRechargeFragment());
		}
	}

	/**
	 * Each switch goes on the back stack so that returnToLastFragment can undo it;
	 * commitAllowingStateLoss lets a switch requested after the state was saved go through instead
	 * of throwing.
	 */
	private void changeFragment(Fragment newFragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, newFragment)
				.addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Exactly one tab ends up selected for either value.
	 */
	public void selectMenu(FragmentsAvailable menu) {
		settings.setSelected(menu == FragmentsAvailable.SETTINGS);
		recharge.setSelected(menu == FragmentsAvailable.RECHARGE);
	}

	public void hideStatusBar() {
		statusBar.setVisibility(View.GONE);
	}

	public void returnToLastFragment() {
		getSupportFragmentManager().popBackStackImmediate();
	}

	public void exit() {
		finish();
	}

	public boolean getTestMode() {
		return getResources().getBoolean(R.bool.gim_enalbe_test_mode);
	}

	/** The network operator as MCC followed by MNC, or null when there is none. */
	private String getNetworkOperator() {
		String operator = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
		// Requires more than three characters so that both parts are non-empty: "310260" gives MCC
		// "310" and MNC "260", while "" or "310" gives null.
		return operator != null && operator.length() > 3 ? operator : null;
	}

	public String getMcc() {
		String operator = getNetworkOperator();
		return operator == null ? NO_OPERATOR : operator.substring(0, 3);
	}

	public String getMnc() {
		String operator = getNetworkOperator();
		return operator == null ? NO_OPERATOR : operator.substring(3);
	}

	public String getNtType() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null) {
			return "NONE";
		}
		// Any active network that is not Wi-Fi, Ethernet included, is reported as MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}

	public String getDeviceType() {
		return Build.MODEL;
	}

	public String getOsType() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public String getPhoneInfo() {
		return Build.MANUFACTURER;
	}

	public String getApplicationName() {
		return getString(R.string.app_name);
	}

	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so a missing entry is treated as an
			// impossible state instead of being returned as null.
			throw new IllegalStateException(e);
		}
	}

	/** Tells the server, off the main thread, of the account just registered. No answer is awaited. */
	public void sendGimiSmsNotifiy() {
		// The packet is built on the caller's thread before the new thread starts, so the account
		// name and operator codes are read there.
		final byte[] pkt = GimPrivateDatagramImpl.buildSendSmsPacket(LinphonePreferences.instance().getAccountUsername(0), "", (short) 0,
				SEND_MESSAGE_TYPE_NEW_REG, getApplicationName(), getMcc(), getMnc(), null);
		new Thread() {
			@Override
			public void run() {
				byte[] src = new byte[512];
				byte[] dest = new byte[512];
				// Byte 1 holds the payload length; the length byte and the len bytes after it, len
				// + 1 in all, are encrypted together.
				int len = 0xff & pkt[1];
				System.arraycopy(pkt, 1, src, 0, len + 1);
				LinphoneManager.getLc().pktEnc(dest, src, len + 1);
				// The cipher output is padded to whole 8-byte blocks: a 20-byte payload gives 21
				// input bytes and an encryptLen of 24.
				int encryptLen = ((len + 1 + 7) / 8) * 8;
				// The ciphertext overwrites the packet from byte 2 on and byte 1 becomes its
				// length, so pkt must hold at least encryptLen + 2 bytes; byte 0 is sent as built.
				System.arraycopy(dest, 0, pkt, 2, encryptLen);
				pkt[1] = (byte) encryptLen;

				// try-with-resources closes the socket whether or not the write succeeds; a
				// failure is only logged, and connect waits at most socketTimeout milliseconds.
				try (Socket netSocket = new Socket()) {
					netSocket.connect(new InetSocketAddress(InetAddress.getByName(serverAddress), 1000), socketTimeout);
					OutputStream outStream = netSocket.getOutputStream();
					outStream.write(pkt, 0, encryptLen + 2);
					outStream.flush();
				} catch (IOException e) {
					Log.e("New registration notice not sent: ", e);
				}
			}
		}.start();
	}

	/**
	 * Starts a check for a newer version off the main thread. Returns false while a check is
	 * running. When it ends, MoreListFragment's update flag is cleared.
	 */
	public boolean CheckUpdate() {
		// A second call while a check is running starts nothing and reports false.
		if (updateInProcess) {
			return false;
		}
		updateInProcess = true;
		new Thread() {
			@Override
			public void run() {
				String[] versionFile = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL("http://" + gimUpdateServerDomain + "/version.txt").openConnection();
					connection.setConnectTimeout(socketTimeout);
					connection.setReadTimeout(socketTimeout);
					// Any status other than 200 leaves versionFile null.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
						// Only the first two lines are read; a shorter body leaves null entries,
						// which onUpdateChecked reports as a missing version file.
						versionFile = new String[] { reader.readLine(), reader.readLine() };
						reader.close();
					}
					connection.disconnect();
				} catch (IOException e) {
					Log.e("Version file not read: ", e);
				}
				final String[] result = versionFile;
				// Posting runs onUpdateChecked on the main thread, where the flag and the views
				// may be touched.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onUpdateChecked(result);
					}
				});
			}
		}.start();
		return true;
	}

	/** versionFile holds the newest version code and the address of its package. */
	private void onUpdateChecked(String[] versionFile) {
		// -1 stands for no usable version file; a parsed negative number lands in the same branch.
		int versionCode = -1;
		if (versionFile != null && versionFile[0] != null && versionFile[1] != null) {
			try {
				versionCode = Integer.parseInt(versionFile[0].trim());
			} catch (NumberFormatException e) {
				Log.e("Bad version file: ", versionFile[0]);
			}
		}
		if (versionCode < 0) {
			Toast.makeText(this, R.string.update_error_no_versionfile, Toast.LENGTH_LONG).show();
		} else if (versionCode > getPackageInfo().versionCode) {
			final Uri packageAddress = Uri.parse(versionFile[1].trim());
			new AlertDialog.Builder(this)
					.setTitle(R.string.soft_update_title)
					.setMessage(R.string.soft_update_info)
					.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the package address from the file's second line with whatever
							// handles ACTION_VIEW for it.
							startActivity(new Intent(Intent.ACTION_VIEW, packageAddress));
						}
					})
					.setNegativeButton(R.string.soft_update_later, null)
					.show();
		} else {
			Toast.makeText(this, R.string.update_error_latest, Toast.LENGTH_LONG).show();
		}
		// Cleared on every outcome, so the next CheckUpdate call starts a new check.
		updateInProcess = false;
		MoreListFragment.ClearUpdateFlag();
	}

	public void displayAbout() {
		View about = getLayoutInflater().inflate(R.layout.about, null);
		((TextView) about.findViewById(R.id.AboutText)).setText(getString(R.string.about_text, getPackageInfo().versionName));
		new AlertDialog.Builder(this).setView(about).show();
	}

	public void displayInstructionSettings() {
		WebView instructions = (WebView) getLayoutInflater().inflate(R.layout.tutorials, null);
		instructions.loadUrl("file:///android_asset/instructions.html");
		new AlertDialog.Builder(this).setView(instructions).show();
	}

	public void displayOldSettings() {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
