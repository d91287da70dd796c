/*
 * Runs account login. Watchers track whether the username is 6 to 16 characters and the password 6
 * to 12. The login button starts a netWaitThread when isLoginAllowed agrees. The worker builds,
 * encrypts and sends a login packet carrying device details, then posts onLoginResult through
 * mHandler. loginInProcess is set before the worker starts and cleared only in onLoginResult, so
 * one attempt runs at a time and back is blocked meanwhile. The reply reaches onLoginResult
 * through static fields of GimPrivateDatagramImpl.
 */
package gimi.tele;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class LoginMenu extends Fragment implements View.OnClickListener, GimPrivatePtoDefination{
    private EditText username;
    private EditText password;
    /**
     * Shared by both watchers, so a valid edit in one field also clears an error about the other;
     * the last edit's message wins.
     */
    private TextView errorMessage;
    private TextView login,back;
    private ImageView forgetPasswordButton;	
	private netWaitThread netThread;
	/**
	 * Created with the fragment, so onLoginResult runs on the thread that created the fragment,
	 * not on the worker.
	 */
	private Handler mHandler = new Handler();
	private boolean loginInProcess = false;
	private boolean usernameOk = false;
	private boolean passwordOk = false;
	private static final int NUM_PHONE_NUMBER = 11; 
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view =  inflater.inflate(R.layout.login_menu, container, false);		
		username = (EditText) view.findViewById(R.id.login_menu_username);
		password = (EditText) view.findViewById(R.id.login_menu_password);
		ImageView usernameOkIV = (ImageView)view.findViewById(R.id.setup_username_ok);
		addUsernameHandler(username, usernameOkIV);
		usernameOkIV.setVisibility(View.GONE);	
		ImageView passwordOkIV = (ImageView)view.findViewById(R.id.setup_password_ok);
		addPasswordHandler(password, passwordOkIV);
		passwordOkIV.setVisibility(View.GONE);
		
		
		errorMessage = (TextView) view.findViewById(R.id.login_menu_error);						
		forgetPasswordButton = (ImageView) view.findViewById(R.id.login_menu_forget_password);
		forgetPasswordButton.setEnabled(true);
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginActivity.instance().launchForgetPwdMenu();
				}
		});	
		
		// Without verification-code registration the forgotten-password button and its label are
		// hidden, while its click listener stays attached.
		if (!getResources().getBoolean(R.bool.registration_by_verification_code_needed)) {
			TextView text = (TextView)view.findViewById(R.id.login_menu_forget_password_text);
			forgetPasswordButton.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		}
						
		login = (TextView) view.findViewById(R.id.login);
        login.setOnClickListener(this);

        back = (TextView) view.findViewById(R.id.back);
        back.setOnClickListener(this);
        
        return view;
	}
	
	/**
	 * Test mode skips the field checks and the in-process check; AccountLogin still refuses to
	 * start a second worker while one runs.
	 */
	public boolean isLoginAllowed(){
		if( LinphoneActivity.instance().getTestMode() )
			return true;
		else
			return usernameOk && passwordOk && (! loginInProcess);
	}
	
	public boolean isBackAllowed(){
		return (! loginInProcess);
	}	
		
	/**
	 * Always returns true; while a login runs it only shows the in-process text again.
	 */
	public boolean AccountLogin(){						
		errorMessage.setText(R.string.login_menu_login_in_process);
		if( loginInProcess == false){
			loginInProcess = true;				
			netThread = new netWaitThread();
			netThread.start();
		} else 
			errorMessage.setText(R.string.login_menu_login_in_process);			
		return true;
	}
	
    /**
     * Bounds are inclusive: 6 and 12 characters pass, 5 and 13 fail.
     */
    private boolean isPasswordCorrect(String password) {	               
	    return	password.length() >= 6 && password.length() <= 12;
    }	
		
	/**
	 * Inclusive bounds, so 6 and 16 characters pass and 5 or 17 fail.
	 */
	private boolean isUsernameCorrect(String username){
	    return	username.length() >= 6 && username.length() <= 16;
	}	
	
	private void addUsernameHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed from the whole field on every edit, so deleting back below six
				// characters clears usernameOk again.
				usernameOk = false;
				if (isUsernameCorrect(field.getText().toString())) {
					usernameOk = true;						
					errorMessage.setText("");					
				} else {
					errorMessage.setText(R.string.login_menu_username_incorrect);
				}
			}
		});
	}	
	
	private void addPasswordHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordOk = false;
				if (isPasswordCorrect(field.getText().toString())) {
					passwordOk = true;						
					errorMessage.setText("");					
				} else {
					errorMessage.setText(R.string.login_menu_password_incorrect);
				}
			}
		});
	}		

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A tap on login does nothing, with no message, unless isLoginAllowed agrees.
		if (id == R.id.login) {
			if (isLoginAllowed()) AccountLogin();
		} else if (id == R.id.back) {
			LoginActivity.instance().handleBackEvent();
		}
	}
	
	private class netWaitThread extends Thread {
		
		
		public void run() {
			
			byte pkt[] = GimPrivateDatagramImpl.buildLoginPacket(username.getText().toString(), password.getText().toString(), LoginActivity.instance().getIdentificationKey(),
					LinphoneActivity.instance().getMcc(),LinphoneActivity.instance().getMnc(),LinphoneActivity.instance().getNtType(), 
			        LinphoneActivity.instance().getDeviceType(), LinphoneActivity.instance().getOsType(), LinphoneActivity.instance().getPhoneInfo(),
			        LinphoneActivity.instance().getApplicationName());	
			
			
			byte src [] = new byte[512];
			byte dest [] = new byte [512];	
			int i;
			// Masking reads the length byte as unsigned, so a stored -56 becomes 200 rather than a
			// negative loop bound.
			int tlens = 0xff & pkt[1];
			
			//编码
			for(i = 0; i < tlens + 1; i++){
				src[i] = pkt[i + 1];	
			}
			LinphoneManager.getLc().pktEnc(dest, src, tlens + 1);
			// The length byte plus tlens body bytes are encrypted and padded to 8-byte blocks:
			// tlens 200 gives 201 input bytes and encryptLen 208.
			int encryptLen = (((tlens + 1) + 7) / 8) * 8;
			// Ciphertext overwrites pkt from index 2, so pkt must hold encryptLen+2 bytes; pkt[1]
			// then stores 208 as the signed byte -48.
			for (i = 0; i < encryptLen; i++){
				pkt[i + 2] = dest[i];
			}
			pkt[1] = (byte)encryptLen;
			
			final Socket netSocket = new Socket();
			try {
				final InetSocketAddress hostAddress = new InetSocketAddress(InetAddress.getByName("www.vendor.example"), 1000);
				
				netSocket.connect(hostAddress, socketTimeout);
				OutputStream outStream = netSocket.getOutputStream();		
				// Masked again because the new length may exceed 127; with 208, the write sends
				// 210 bytes.
				tlens = 0xff & pkt[1];
				outStream.write(pkt, 0, tlens  + 2);
				outStream.flush();										
				
				byte rpkt []= GimPrivateDatagramImpl.readNetworkPacket(netSocket);
				// A null reply is treated like a connection failure.
				if(rpkt == null) { 
					GimPrivateDatagramImpl.serverUnavailable = true;
				} else {
					GimPrivateDatagramImpl.serverUnavailable = false;
					GimPrivateDatagramImpl.processGimMessage(rpkt);
				}
				
				
			} catch (UnknownHostException e) {
				GimPrivateDatagramImpl.serverUnavailable = true;
			} catch (IOException e) {
				GimPrivateDatagramImpl.serverUnavailable = true;
			} catch (IllegalArgumentException e) {
				GimPrivateDatagramImpl.serverUnavailable = true;
			} finally {
				try {
					netSocket.close();
				} catch (IOException e) {
				}
			}
						
			// Posted after success and after each caught failure, so onLoginResult runs and clears
			// loginInProcess in those cases.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLoginResult();
				}
			});
			
			netThread = null;
		}	
	}		
	
    private void onLoginResult() {
    	// The key is saved before the outcome is checked, so it is stored on failure and when the
    	// server is unavailable too.
    	LoginActivity.instance().saveIdentificationKey(GimPrivateDatagramImpl.key);	
	   	if(GimPrivateDatagramImpl.serverUnavailable == true) {
	   		errorMessage.setText(R.string.no_response_from_server);
	   	} else {
	   		if(GimPrivateDatagramImpl.loginResult == 1){
		   		errorMessage.setText(R.string.login_menu_result_successful);
		   		// The entered username is passed twice and the domain comes from
		   		// GimPrivateDatagramImpl; the account is saved before login_success and the
		   		// default settings are applied.
		   		LoginActivity.instance().saveCreatedAccount(username.getText().toString(), password.getText().toString(), GimPrivateDatagramImpl.domain, username.getText().toString());
		   		LoginActivity.instance().login_success();	
		   		LinphoneManager.getInstance().setLcDefaultSetting();
	   		} else if(GimPrivateDatagramImpl.loginFailReason == 1) {
	   			errorMessage.setText(R.string.login_menu_result_fail_illegal_account);
	   		}else if(GimPrivateDatagramImpl.loginFailReason == 2) {
	   			errorMessage.setText(R.string.login_menu_result_fail_illegal_password);
	   		}
	   	}
	   	
	   	loginInProcess = false;
    }
    
}
