/*
 * Runs the forgotten-password request for a phone number. A text watcher marks the number valid
 * only at exactly eleven characters. GetPassword starts a netWaitThread that builds, encrypts and
 * sends one packet over a TCP socket, and the worker then posts onGetPasswordResult back through
 * mHandler to show the outcome. getPasswordInProcess is set before the worker starts and cleared
 * only in onGetPasswordResult, so one request runs at a time and isBackAllowed blocks leaving
 * meanwhile. The outcome passes through static fields of GimPrivateDatagramImpl, which the worker
 * writes and the posted callback reads.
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

public class LoginForgetPwd extends Fragment implements View.OnClickListener, GimPrivatePtoDefination{
    private EditText username;
    private TextView errorMessage;
	/**
	 * Worker for the current request; set in GetPassword and set back to null as the worker's last
	 * step.
	 */
	private netWaitThread netThread;
	/**
	 * Created with the fragment, so posted callbacks run on the thread that created the fragment
	 * rather than on the worker.
	 */
	private Handler mHandler = new Handler();
	private boolean getPasswordInProcess = false;
	/**
	 * True only while the field holds exactly NUM_PHONE_NUMBER characters; rewritten on every edit
	 * and cleared by onClick.
	 */
	private boolean usernameOk = false;	
	
	private static final int NUM_PHONE_NUMBER = 11; 
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view =  inflater.inflate(R.layout.login_forget_pwd, container, false);		
		username = (EditText) view.findViewById(R.id.login_forget_pwd_phonenumber);
		ImageView usernameOkIV = (ImageView)view.findViewById(R.id.setup_username_ok);
		addUsernameHandler(username, usernameOkIV);
		usernameOkIV.setVisibility(View.GONE);
		errorMessage = (TextView) view.findViewById(R.id.login_forget_passwrod_error);				
		
        return view;
	}
	
	/**
	 * Shows the input prompt when the field is empty; the result is false then anyway, because an
	 * empty field never sets usernameOk.
	 */
	public boolean isForgetPwdAllowed(){		
		if( username.getText().toString().length() == 0 ){			
			errorMessage.setText(R.string.verification_code_please_input_phonenubmer);						
		}							
		return usernameOk && !getPasswordInProcess;
	}
	
	public boolean isBackAllowed(){
		return (! getPasswordInProcess);
	}
	
	/**
	 * Always returns true; a call while a request runs only shows the in-process text again
	 * instead of starting a second worker.
	 */
	public boolean GetPassword(){						
		errorMessage.setText(R.string.login_menu_login_in_process);
		if( getPasswordInProcess == false){
			getPasswordInProcess = true;				
			netThread = new netWaitThread();
			netThread.start();
		} else 
			errorMessage.setText(R.string.login_menu_login_in_process);			
		return true;
	}
	/**
	 * Checks length only, so any eleven characters pass while ten or twelve fail.
	 */
	private boolean isUsernameCorrect(String username){		    
	    return username.length() == NUM_PHONE_NUMBER;
	}	
	
	private void addUsernameHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				usernameOk = false;
				if (isUsernameCorrect(field.getText().toString())) {
					usernameOk = true;						
					errorMessage.setText("");					
				} else {
					errorMessage.setText(R.string.login_forget_pwd_phonenumber_incorrect);
				}									
			}
		});
	}	
	
	@Override
	public void onClick(View v) {
		
		// Clearing the flag makes isForgetPwdAllowed return false until the next edit brings the
		// number back to eleven characters.
		usernameOk = false;
	}	
	
	private class netWaitThread extends Thread {
		
		
		public void run() {
			
			byte pkt[] = GimPrivateDatagramImpl.buildGetPasswordPacket(username.getText().toString(), LoginActivity.instance().getIdentificationKey());		
			
			// src receives the length byte pkt[1] followed by that many body bytes,
			// pkt[1..pkt[1]+1]; both buffers cap this at 512 bytes.
			byte src[] = new byte [512];
			byte dest[] = new byte [512];	
			int i;
			
			//编码
			for(i = 0; i < (pkt[1] + 1); i++){
				src[i] = pkt[i + 1];	
			}
			LinphoneManager.getLc().pktEnc(dest, src, pkt[1] + 1);
			// pktEnc output is padded to whole 8-byte blocks: a length byte of 20 gives 21 input
			// bytes and encryptLen (21+7)/8*8 = 24.
			int encryptLen = (((pkt[1] + 1) + 7) / 8) * 8;
			// The ciphertext, encrypted length byte included, is written from pkt[2] on, so pkt
			// must hold encryptLen+2 bytes; pkt[0] is kept and pkt[1] becomes the new length.
			for (i = 0; i < encryptLen; i++){
				pkt[i + 2] = dest[i];
			}
			pkt[1] = (byte)encryptLen;
			
			final Socket netSocket = new Socket();
			try {
				final InetSocketAddress hostAddress = new InetSocketAddress(InetAddress.getByName("www.vendor.example"), 1000);
				
				netSocket.connect(hostAddress, socketTimeout);
				OutputStream outStream = netSocket.getOutputStream();		
				// Sends pkt[0], the new length byte and the ciphertext, 26 bytes in the example
				// above.
				outStream.write(pkt, 0, pkt[1]  + 2);
				outStream.flush();										
				
				byte rpkt []= GimPrivateDatagramImpl.readNetworkPacket(netSocket);
				// A null reply counts as server unavailable, the same as the connection failures
				// caught below.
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
			
			// Reached after success and after each caught failure, so onGetPasswordResult clears
			// getPasswordInProcess in those cases.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onGetPasswordResult();
				}
			});
			
			netThread = null;
		}					
	}		
	
    private void onGetPasswordResult() {
    		
	   	// Result 1 means success; fail reasons 1 and 2 get their own messages, and any other
	   	// reason leaves the in-process text showing.
	   	if(GimPrivateDatagramImpl.serverUnavailable == true) {
	   		errorMessage.setText(R.string.no_response_from_server);
	   	} else {
	   		if(GimPrivateDatagramImpl.getPasswordResult == 1){
		   		errorMessage.setText(R.string.login_forget_pwd_result_successful);		   						   			
	   		} else if(GimPrivateDatagramImpl.getPasswordFailReason == 1) {
	   			errorMessage.setText(R.string.login_forget_pwd_result_fail_illegal_account);
	   		}else if(GimPrivateDatagramImpl.getPasswordFailReason == 2) {
	   			errorMessage.setText(R.string.login_forget_pwd_result_fail_reach_apply_limits);
	   		}
	   	}
				
	   	getPasswordInProcess = false;
    }    
    
}
