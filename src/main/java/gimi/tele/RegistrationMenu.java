/*
 * Runs the account-registration screen. Text watchers check four fields on every edit and set one
 * flag per field, and the register and verification-code actions go ahead only when those flags
 * agree. Each request runs on its own worker thread, which builds a packet with
 * GimPrivateDatagramImpl, encrypts its body through pktEnc, sends it over a TCP socket and passes
 * the reply to processGimMessage. The thread then posts a UI-thread callback through mHandler,
 * which reads GimPrivateDatagramImpl's static result fields, re-enables the controls and clears
 * the in-process flag. While a request is in process the controls are disabled and isBackAllowed
 * returns false.
 */
package gimi.tele;

import android.os.Bundle;
import android.os.CountDownTimer;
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

public class RegistrationMenu extends Fragment implements View.OnClickListener ,GimPrivatePtoDefination {
	private static final int NUM_PHONE_NUMBER = 11;
	/**
	 * Created along with the fragment, so it is bound to that thread's looper; the worker threads
	 * post their result callbacks through it so views are only touched there.
	 */
	private Handler mHandler = new Handler();
	private EditText phoneNumber, password, passwordConfirm, verificationCode;
	private TextView back,register, verificationCodeButton;
	private TextView errorMessage;
	/**
	 * Drives the seconds-left label on the verification-code button after a code request starts.
	 */
	private TimeCount time;
	private netWaitThread netThread;
	private vcodeWaitThread vcodeThread;
	
	/**
	 * Set when a registration request starts and cleared only in onRegistrationResult; it stops a
	 * second request from starting and makes isBackAllowed return false.
	 */
	private boolean registrationInProcess = false ;
	/**
	 * Same role for the verification-code request; cleared only at the end of onVcodeResult.
	 */
	private boolean verificationCodeInProcess = false;
	
	/**
	 * Each Ok flag is recomputed from scratch by its field's text watcher on every edit and read
	 * together by isRegistrationAllowed.
	 */
	private boolean  phoneNumberOk = false;
	
	private boolean  passwordOk = false;
	private boolean  passwordConfirmOk = false;

	private boolean verificationCodeOk = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registration_menu, container, false);

		phoneNumber = (EditText) view.findViewById(R.id.register_menu_phone_number);
		addPhoneNumberHandler(phoneNumber,null);
		
		password = (EditText) view.findViewById(R.id.register_menu_password);
		addPasswordHandler(password,null);

		passwordConfirm = (EditText) view.findViewById(R.id.register_menu_password_confirm); 
		addConfirmPasswordHandler(password,passwordConfirm,null);

		verificationCode = (EditText)view.findViewById(R.id.register_menu_verify_code);
		addVerificationCodeHandler(verificationCode,null);
		
		errorMessage = (TextView) view.findViewById(R.id.setup_error);
		
		verificationCodeButton = (TextView)view.findViewById(R.id.register_menu_button_verify_code);
		verificationCodeButton.setEnabled(true);
		
		// Counts down 60000 ms in 1000 ms steps; each tick shows the whole seconds left followed
		// by the unit string.
		time = new TimeCount(60000, 1000,getString(R.string.count_down_timer_unit));

		verificationCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty number gets its own prompt, separate from the too-short or too-long
				// case below.
				if(phoneNumber.getText().toString().length() ==0){
					errorMessage.setText(R.string.verification_code_please_input_phonenubmer);
					return;
				}
				// A number outside 6 to 16 characters just returns here, because the phone watcher
				// already showed an error while it was typed.
				if(isPhoneNumberCorrect(phoneNumber.getText().toString())){
					errorMessage.setText(R.string.verification_code_in_process);
				}else{
					return;
				}
				if(!verificationCodeInProcess){
					enableAllControl(false);
					verificationCodeInProcess = true;

					vcodeThread = new vcodeWaitThread();
					vcodeThread.start();
					
					// The countdown starts with the request, so the button shows seconds left
					// before any reply arrives.
					time.start();
				}else{
					errorMessage.setText(R.string.verification_code_in_process);
				}
			}
		});
		
		back = (TextView) view.findViewById(R.id.back);
		back.setOnClickListener(this);

		register = (TextView) view.findViewById(R.id.register);
		register.setOnClickListener(this);
		
		boolean needVcode = false;
		
		String mcc = LinphoneActivity.instance().getMcc();
		if (mcc.equals("460")){
			needVcode = false;
		}
		
		// The verification-code field and its button stay visible only when the resource flag asks
		// for a code; otherwise they are hidden but still take up layout space.
		if(	getResources().getBoolean(R.bool.registration_by_verification_code_needed)||needVcode){
			
		}else{
			verificationCode.setVisibility(View.INVISIBLE);
			verificationCodeButton.setVisibility(View.INVISIBLE);
		
		}
		
		return view;
	}


	@Override
	public void onDestroy() {
		// Cancelling stops further ticks from writing to the button after the fragment is
		// destroyed.
		time.cancel();
		super.onDestroy();
	}	
	
	/**
	 * Returns true only when every field flag is set and no registration is running; in the
	 * no-code branch it also fills in the code first, so only the other three flags matter there.
	 */
	public boolean  isRegistrationAllowed(){
		boolean needVcode = false;
		if (LinphoneActivity.instance().getMcc().equals("460")){
			needVcode = false;
		}

		if(getResources().getBoolean(R.bool.registration_by_verification_code_needed)||needVcode){
			if(phoneNumberOk && passwordOk && passwordConfirmOk  && verificationCodeOk && !registrationInProcess ){
				return true;
			}
		}else{
			// No verification code is needed, so a fixed code is filled in
			verificationCode.setText("666666");
			// The setText above already fires the code watcher, which sets this flag and clears
			// errorMessage; setting it here as well makes the check below hold either way.
			verificationCodeOk = true;
			
			String mcc = LinphoneActivity.instance().getMcc();
			// This message is written after setText, so the watcher's clearing of errorMessage
			// does not erase it; this case always returns false.
			if (mcc.equals("000")){
				errorMessage.setText(R.string.register_no_wireless_network);
			}
			else if(phoneNumberOk && passwordOk && passwordConfirmOk  && verificationCodeOk && !registrationInProcess ){
				return true;
			}
		}
		return false;
	}
	/**
	 * Back is refused while either network request is running, so no result callback arrives after
	 * the user has left.
	 */
	public boolean  isBackAllowed(){
		if(!registrationInProcess && !verificationCodeInProcess)
			return true;
		return false;
	}
	
	/**
	 * This only changes the enabled state; the countdown changes the button's clickable state
	 * separately, so after a result the button can be enabled but still unclickable until the
	 * timer ends.
	 */
	private void enableAllControl(boolean isEnable){
		phoneNumber.setEnabled(isEnable);
		password.setEnabled(isEnable);
		passwordConfirm.setEnabled(isEnable);
		verificationCode.setEnabled(isEnable);
		verificationCodeButton.setEnabled(isEnable);
	}
	/**
	 * Accepts 6 to 16 characters of any kind; for example, 5 characters fails and 11 passes.
	 */
	private boolean isPhoneNumberCorrect(String phonenumber){
		return phonenumber != null && (phonenumber.length() >= 6) && (phonenumber.length() <= 16);
	}
	
	/**
	 * Accepts a length of 6 to 12 characters; the content is not checked.
	 */
	private boolean isPasswordCorrect(String password){
		return (password.length() >= 6) && (password.length() <= 12);
	}
	
	/**
	 * Exact, case-sensitive match; two empty fields count as matching.
	 */
	private boolean isConfirmPasswordCorrect(String password,String passwordConfirm){
		return password.equals(passwordConfirm);
	}
	
	/**
	 * Only the length is checked: exactly 6 characters.
	 */
	private boolean isVerificationCodeCorrect(String verificationCode){
		return verificationCode.length() == 6;
	}
	
	private void addPhoneNumberHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// The flag is cleared first so that any edit leaving the text invalid also
				// withdraws an earlier approval.
				phoneNumberOk = false;
				if(isPhoneNumberCorrect(field.getText().toString())){
					phoneNumberOk = true;
					errorMessage.setText("");
				}else{
					errorMessage.setText(R.string.login_menu_username_incorrect);
				}
			}
		});
	}
	private void addPasswordHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordOk = false;
				if(isPasswordCorrect(field.getText().toString())){
					passwordOk = true;
					errorMessage.setText("");
				}else{
					errorMessage.setText(R.string.login_menu_password_incorrect);
				}
			}
		});
	}

	private void addConfirmPasswordHandler(final EditText passwordField, final EditText confirmField, final ImageView icon) {
		TextWatcher passwordListener = new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on edits of the confirm field and compares it against the current password
				// text.
				passwordConfirmOk = false;
				if(isConfirmPasswordCorrect(passwordField.getText().toString(), confirmField.getText().toString())){
					passwordConfirmOk = true;
					errorMessage.setText("");
				}else{
					errorMessage.setText(R.string.login_menu_conform_password_incorrect);
				}
			}

		};
		confirmField.addTextChangedListener(passwordListener);
		// An edit of the password itself must clear or set the match too; its own handler shows the message.
		passwordField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordConfirmOk = isConfirmPasswordCorrect(passwordField.getText().toString(), confirmField.getText().toString());
			}
		});
	}
	
	private void addVerificationCodeHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				verificationCodeOk = false;
				if(isVerificationCodeCorrect(field.getText().toString())){
					verificationCodeOk = true;
					errorMessage.setText("");
				}else{
					errorMessage.setText(R.string.registration_menu_verification_code_incorrect);
				}
			}
		});
	}
	
	/**
	 * Register does nothing unless isRegistrationAllowed passes; that check may itself show a
	 * message or fill in the code.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.register) {
			if(isRegistrationAllowed()){
				createAccount();
			}
		} else if (id == R.id.back) {
			LoginActivity.instance().handleBackEvent();
		}
	}
	
	/**
	 * Always returns true, even when a request is already running and nothing new starts.
	 */
	public boolean createAccount() {
			errorMessage.setText(R.string.registration_menu_login_in_process);
			if(!registrationInProcess){
				enableAllControl(false);
				registrationInProcess = true;

				netThread = new netWaitThread();
				netThread.start();
				
			}else{
				errorMessage.setText(R.string.registration_menu_login_in_process);
			}
			return true;
	}
	/**
	 * Runs on the UI thread after processGimMessage has handled the reply, or after
	 * serverUnavailable was set on failure.
	 */
	private void onVcodeResult(){
		
		enableAllControl(true);
		
		if(GimPrivateDatagramImpl.serverUnavailable){
			errorMessage.setText(R.string.no_response_from_server);
		}else if(GimPrivateDatagramImpl.verificationCodeResult == 1 ){
			errorMessage.setText(R.string.registration_menu_vcode_ok);
			// The key sent with the server's approval is stored, and buildVerificationCodePacket
			// and buildRegistrationPacket read it back later through getIdentificationKey.
			LoginActivity.instance().saveIdentificationKey(GimPrivateDatagramImpl.key); 
		}else if(GimPrivateDatagramImpl.verificationCodeFailReason == 1){
			errorMessage.setText(R.string.registration_menu_vcode_phonenumber_exists);
			time.cancel();
			verificationCodeButton.setClickable(true);
			verificationCodeButton.setText(R.string.register_menu_button_verify_code);
		}else if(GimPrivateDatagramImpl.verificationCodeFailReason == 2){
			errorMessage.setText(R.string.registration_menu_vcode_invalid_phonenumber);
			time.cancel();
			verificationCodeButton.setClickable(true);
			verificationCodeButton.setText(R.string.register_menu_button_verify_code);
		}
		// Cleared last, whatever the outcome, so that isBackAllowed and the button's click handler
		// allow a new request.
		verificationCodeInProcess = false;
	}

	private void onRegistrationResult(){
		enableAllControl(true);
		
		if(GimPrivateDatagramImpl.serverUnavailable){
			errorMessage.setText(R.string.no_response_from_server);
		}else{
			if(GimPrivateDatagramImpl.registrationResult == 1){
				errorMessage.setText(R.string.registration_menu_result_successful);
				// The phone number is passed as both the first and the last argument; the
				// account's domain comes from the server reply.
				LoginActivity.instance().saveCreatedAccount(phoneNumber.getText().toString(), password.getText().toString(),GimPrivateDatagramImpl.domain,phoneNumber.getText().toString());
				LinphoneManager.getInstance().setDomain(GimPrivateDatagramImpl.domain);
				LoginActivity.instance().saveIdentificationKey(GimPrivateDatagramImpl.key); 
				LoginActivity.instance().registration_success();

				if (LinphoneActivity.isInstanciated()) {
					LinphoneActivity.instance().sendGimiSmsNotifiy();
				}

				// Runs after the account, domain and key are stored and the activities are told of
				// the success.
				LinphoneManager.getInstance().setLcDefaultSetting();
			}else if(GimPrivateDatagramImpl.registrationFailReason == 1){
				errorMessage.setText(R.string.registration_menu_result_fail_illegal_account);
			}else if(GimPrivateDatagramImpl.registrationFailReason == 2){
				errorMessage.setText(R.string.registration_menu_result_fail_illegal_verification_code);
			}else{
				errorMessage.setText(R.string.no_response_from_server);
			}
		}
		registrationInProcess = false;
		
	}
	/**
	 * Turns the button into a countdown label and keeps it unclickable until onFinish restores its
	 * text and clickability.
	 */
	class TimeCount extends CountDownTimer {
		private String displayUnit ; 
 		public TimeCount(long millisInFuture, long countDownInterval,String unit) {
			super(millisInFuture, countDownInterval);
			displayUnit = unit;
		}

		@Override
		public void onFinish() {
			verificationCodeButton.setText(getString(R.string.register_menu_button_verify_code));
			verificationCodeButton.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			verificationCodeButton.setClickable(false);
			// For example, 42500 ms left gives 42500 / 1000 = 42 by integer division, so the
			// button reads 42 followed by the unit.
			verificationCodeButton.setText(millisUntilFinished / 1000 + displayUnit);
		}
	}
	
	/**
	 * Worker for the verification-code request; it reads the phone field and shares its results
	 * only through GimPrivateDatagramImpl's static fields.
	 */
	private class vcodeWaitThread extends Thread{

		@Override
		public void run() {
			byte[] pkt = GimPrivateDatagramImpl.buildVerificationCodePacket(
						LinphoneActivity.instance().getApplicationName(),
						LinphoneActivity.instance().getMcc(), 
						phoneNumber.getText().toString(),
						LoginActivity.instance().getIdentificationKey());
			
			
			// Fixed 512-byte work buffers for the length byte plus payload and for the encrypted
			// output.
			byte[] src = new byte[512];
			byte[] encPkt= new byte[512];
		
			int k,l ;
			// Copies the length byte pkt[1] and the payload after it, so the length byte itself is
			// encrypted along with the data.
			for (k = 0; k < (pkt[1]+1)  ; k++) {
				src[k] = pkt[k+1];
			}
			LinphoneManager.getLc().pktEnc(encPkt, src, pkt[1]+1);
			// Rounds up to whole 8-byte blocks, for example 13 + 1 = 14 bytes gives (14 + 7) / 8 =
			// 2 blocks, so k = 16.
			k = (pkt[1] +1+7)/8;//Useful pkt to be encrypted len:k*8 
			k *= 8;	
			for (l = 0; l <k ; l ++) {//Assign encrypted data into pkt	
				pkt[l + 2] = encPkt[l];
			}
			// The length byte now holds the encrypted size, and pkt must have room for k + 2
			// bytes: byte 0, the length byte and k encrypted bytes.
			pkt[1] = (byte) k;

		
			Socket netSocket = new Socket();
			try {
				// 关键是要写这个socket对象的地址和端口号。
				InetSocketAddress hostAddress = new InetSocketAddress(
						InetAddress.getByName("www.registration.example"), 1000);

				netSocket.connect(hostAddress, socketTimeout);
				OutputStream outStream = netSocket.getOutputStream();
				// Sends byte 0, the new length byte and the k encrypted bytes, for example 16 + 2
				// = 18 bytes.
				outStream.write(pkt, 0, pkt[1]+2);
				outStream.flush();

				byte[] rpkt = GimPrivateDatagramImpl.readNetworkPacket(netSocket);
				// A null reply is treated the same as a network error.
				if(rpkt == null){
					GimPrivateDatagramImpl.serverUnavailable = true;
				}else{
					GimPrivateDatagramImpl.serverUnavailable = false;
					GimPrivateDatagramImpl.processGimMessage(rpkt);
				}
			} catch (UnknownHostException e) {
				GimPrivateDatagramImpl.serverUnavailable = true;
			} catch (IOException e) {
				GimPrivateDatagramImpl.serverUnavailable = true;
			} catch (IllegalArgumentException e){
				GimPrivateDatagramImpl.serverUnavailable = true;
			} finally {
				try {
					netSocket.close();
				} catch (IOException e) {
				}
			}

			// The callback is posted whatever the outcome, so the controls are always re-enabled
			// and the flag cleared.
			mHandler.post(new Runnable() {
				public void run() {
					onVcodeResult();
				}
			});
			vcodeThread = null;
		}
		
	}
	private class netWaitThread extends Thread{

		@Override
		public void run() {
			byte[] pkt = GimPrivateDatagramImpl.buildRegistrationPacket(phoneNumber.getText().toString(), password.getText().toString(), verificationCode.getText().toString(), LoginActivity.instance().getIdentificationKey(), 
							LinphoneActivity.instance().getMcc(), LinphoneActivity.instance().getMnc(), LinphoneActivity.instance().getNtType(), LinphoneActivity.instance().getDeviceType(), LinphoneActivity.instance().getOsType(), 
							LinphoneActivity.instance().getPhoneInfo(), LinphoneActivity.instance().getApplicationName());
			
			byte[] src = new byte[512];
			byte[] encPkt= new byte[512];
		
			int len,k,l ;
			// The length is read unsigned, so a length byte of 200 gives 200 instead of a negative
			// number.
			len = pkt[1] & 0xFF;
			for (k = 0; k < len + 1; k++) {
				src[k] = pkt[k+1];
			}
			LinphoneManager.getLc().pktEnc(encPkt, src, len + 1);
			// Same rounding as the code request, for example len 20 gives (21 + 7) / 8 = 3 blocks,
			// so k = 24 bytes are copied back from pkt[2] onward.
			k = (len+1+7)/8;//Useful pkt to be encrypted len:k*8 
			k *= 8;	
			for (l = 0; l <k ; l ++) {//Assign encrypted data into pkt	
				pkt[l+2] = encPkt[l];
			}
			pkt[1] = (byte) k;

		
			Socket netSocket = new Socket();
			try {
				// 关键是要写这个socket对象的地址和端口号。
				InetSocketAddress hostAddress = new InetSocketAddress(
						InetAddress.getByName("www.registration.example"), 1000);

				netSocket.connect(hostAddress, socketTimeout);
				OutputStream outStream = netSocket.getOutputStream();
				// The encrypted length is read back unsigned from the byte just written, so the
				// send size is k + 2.
				k = pkt[1] & 0xFF;
				outStream.write(pkt, 0, k + 2);
				outStream.flush();

				byte[] rpkt = GimPrivateDatagramImpl.readNetworkPacket(netSocket);
				if(rpkt == null){
					GimPrivateDatagramImpl.serverUnavailable = true;
				}else{
					GimPrivateDatagramImpl.serverUnavailable = false;
					GimPrivateDatagramImpl.processGimMessage(rpkt);
				}
			} catch (UnknownHostException e) {
				GimPrivateDatagramImpl.serverUnavailable = true;
			} catch (IOException e) {
				GimPrivateDatagramImpl.serverUnavailable = true;
			} catch (IllegalArgumentException e){
				GimPrivateDatagramImpl.serverUnavailable = true;
			} finally {
				try {
					netSocket.close();
				} catch (IOException e) {
				}
			}

			mHandler.post(new Runnable() {
				public void run() {
					onRegistrationResult();
				}
			});
			// Dropped after the result is posted; registrationInProcess, not this field, is what
			// stops a second request.
			netThread = null;
		
		}
		
	}
	
	
}
