/*
 * Lets the user redeem a prepaid card or ask for the account balance, switching between the two
 * modes with tab buttons that change which fields are shown and what the main button does. Text
 * watchers check the card number and password lengths as the user types. The main button starts a
 * background thread only when no request of either kind is running. That thread builds a packet,
 * encrypts it in place, sends it over a socket and hands the reply to GimPrivateDatagramImpl,
 * whose static fields carry the outcome. A Runnable posted back through mHandler then shows the
 * outcome and clears the in-process flag, which lets the next request start.
 */
package gimi.tele;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class rechargeRechargeFragment extends Fragment implements OnClickListener, GimPrivatePtoDefination {
	private EditText cardID,cardPassword;
	private TextView errorMessage;
	private ImageView rechargeRechargeButton;
	private TextView rechargeFragmentButton, rechargeBalanceButton, rechargeHistoryButton, rechargeRechargeButtonText;
	/**
	 * Created without a looper argument, so it binds to the looper of the thread that constructs
	 * the fragment; posts from netWaitThread run there, where the views may be touched.
	 */
	private Handler mHandler=new Handler();
	private boolean cardIDOK=false;
	private boolean cardPasswordOK=false;
	/**
	 * Zero until onCreateView sets the recharge mode. The main button and netWaitThread both
	 * branch on this value, and at zero neither does anything.
	 */
	private int activeWnd=0;
	static final int active_wnd_recharge=1;
	static final int active_wnd_balance=2;
	/**
	 * Exact lengths the watchers demand, so a card number of 17 or 19 characters leaves cardIDOK
	 * false.
	 */
	static final int  number_chars_of_card_id=18;
	static final int number_chars_of_card_password=12;
	boolean rechargeInProcess=false;
	boolean balanceInProcess=false;
	netWaitThread netThread;
	private SharedPreferences mPref;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recharge_recharge, container, false);

		cardID = (EditText) view.findViewById(R.id.recharge_card_id);
		addCardIDHandler(cardID,null);
		cardPassword = (EditText) view.findViewById(R.id.recharge_card_password);
		addCardPasswordHandler(cardPassword,null);
		errorMessage = (TextView) view.findViewById(R.id.recharge_recharge_error);
		errorMessage.setText("");
		
		rechargeRechargeButton = (ImageView) view.findViewById(R.id.recharge_recharge_button);
		rechargeRechargeButton.setEnabled(true);
		rechargeRechargeButtonText=(TextView) view.findViewById(R.id.recharge_recharge_button_text);
		rechargeRechargeButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {	
				if(activeWnd==active_wnd_recharge)
				{
					doRecharge();					
				}else if(activeWnd==active_wnd_balance)
				{
					// The card number field doubles as the balance display, so it is emptied
					// before the query. The error text its watcher sets on clearing is then
					// replaced by doBalance's in-process text.
					cardID.setText("");
					doBalance();
				}
			}
		});
		initButtons(view);
		mPref  = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().hideStatusBar();
		}
		activeWnd=active_wnd_recharge;
		return view;
	}
	
	private void addCardIDHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit and recomputes the flag from the whole field, so deleting one
				// character from a valid 18-character number clears the flag and shows the error
				// again. Both watchers write the same message view, so whichever fired last
				// decides what it shows.
				cardIDOK=false;
				if(field.getText().toString().length()==number_chars_of_card_id)
				{
					cardIDOK=true;
					errorMessage.setText("");
				}
				else
					errorMessage.setText(R.string.recharge_recharge_card_id_error);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	

	private void addCardPasswordHandler(final EditText field, final ImageView icon) {
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same rule as the card number watcher, with a required length of 12.
				cardPasswordOK=false;
				if(field.getText().toString().length()==number_chars_of_card_password)
				{
					cardPasswordOK=true;
					errorMessage.setText("");
				}
				else
					errorMessage.setText(R.string.recharge_recharge_card_password_error);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	 private void doRecharge()
	 {
		
		// If either field has the wrong length nothing is sent, and the watcher's error text stays
		// visible.
		if(cardIDOK&&cardPasswordOK)
		{
			errorMessage.setText(R.string.recharge_recharge_in_process);
			// rechargeInProcess is cleared only by onRechargeResult. Recharge and balance share the
			// static result fields, so at most one request of either kind is in flight at a time.
			if(rechargeInProcess==false&&balanceInProcess==false)
			{
				rechargeInProcess=true;
				netThread=new netWaitThread();
				netThread.start();
			}else
			{		
				errorMessage.setText(R.string.recharge_recharge_in_process);
			}
		}			
	 }
	 
	 private void doBalance()
	 {
		
		errorMessage.setText(R.string.recharge_balance_in_process);
		// balanceInProcess is cleared only by onBalanceResult. No balance request starts while a
		// recharge is in flight, as both write the same static result fields.
		if(balanceInProcess==false&&rechargeInProcess==false)
		{
			balanceInProcess=true;
			netThread=new netWaitThread();
			netThread.start();
		}else
		{		
			errorMessage.setText(R.string.recharge_balance_in_process);
		}		
	 }
	 
	 private void showBalanceView()
	 {
		 	// Turns the card number field into a non-focusable display for the returned balance.
		 	// Its setText("") fires the watcher, so the error text is cleared only after that.
		 	cardPassword.setVisibility(View.GONE);	 	
		 	activeWnd=active_wnd_balance;
		 	cardID.setHint(R.string.recharge_card_balance_hint);		 	
		 	cardID.setText("");
		 	cardID.setFocusable(false);
		 	errorMessage.setText("");
		 	rechargeRechargeButtonText.setText(R.string.recharge_button_balance);	
	 }
	 
	private void showRechargeView()
	{
		// Restores the password field and the editable card number. Both setText("") calls fire
		// their watchers and set error text, which the final errorMessage.setText("") wipes.
		cardPassword.setVisibility(View.VISIBLE);
		cardPassword.setText("");
		activeWnd=active_wnd_recharge;
		cardID.setHint(R.string.recharge_card_id_hint);
		cardID.setFocusable(true);
		cardID.setFocusableInTouchMode(true);
		cardID.requestFocus();
		cardID.requestFocusFromTouch();
		cardID.setText("");
		errorMessage.setText("");
		rechargeRechargeButtonText.setText(R.string.recharge_button_rechcarge);
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.RECHARGE);
		}
		// Clearing fires the watchers too, so the message is reset last.
		cardID.getText().clear();
		cardPassword.getText().clear();
		errorMessage.setText("");
	}

	void initButtons(View view) {
		rechargeFragmentButton = (TextView) view.findViewById(R.id.rechargeRecharge);
		rechargeFragmentButton.setOnClickListener(this);
		// The recharge tab starts selected, matching activeWnd set at the end of onCreateView.
		rechargeFragmentButton.setSelected(true);
		rechargeBalanceButton = (TextView) view.findViewById(R.id.rechargeBalance);
		rechargeBalanceButton.setOnClickListener(this);
		rechargeHistoryButton = (TextView) view.findViewById(R.id.rechargeHistory);
		rechargeHistoryButton.setOnClickListener(this);
	}

	@Override
	 public void onClick(View v) {
		 	int id = v.getId();
		    // The recharge and balance tabs keep exactly one of the two selected, while the
		    // history tab leaves this fragment through the activity.
		    switch (id) {
		        case R.id.rechargeRecharge:
		            rechargeFragmentButton.setSelected(true);
		            rechargeBalanceButton.setSelected(false);
		            showRechargeView();
		            break;
		        case R.id.rechargeBalance:
		            rechargeFragmentButton.setSelected(false);
		            rechargeBalanceButton.setSelected(true);
		            showBalanceView();
		            break;
		        case R.id.rechargeHistory:
		        	LinphoneActivity.instance().returnToLastFragment();
		            break;
			 }
	 }
	
	private void onRechargeResult() {
			 if (GimPrivateDatagramImpl.serverUnavailable) {
				 errorMessage.setText(R.string.no_response_from_server);	
			 } else {
				
				 if (GimPrivateDatagramImpl.rechargeResult == 1) {
					 errorMessage.setText(R.string.recharge_recharge_success);
				 } else {				
					// Only reasons 1 and 2 have their own text; any other failure value leaves the
					// in-process message on screen.
					if (GimPrivateDatagramImpl.rechargeFailReason == 1) {
						errorMessage.setText(R.string.recharge_recharge_result_fail_illegal_account);
					} else if (GimPrivateDatagramImpl.rechargeFailReason == 2) {
						errorMessage.setText(R.string.recharge_recharge_result_fail_reach_limit);
					}
				}		
			 }
			 // Cleared whatever the outcome, so another recharge or a balance query may start.
			 rechargeInProcess=false;
	}
	
	private void onBalanceResult() {
		 if (GimPrivateDatagramImpl.serverUnavailable==true) {
			 errorMessage.setText(R.string.no_response_from_server);				
		 } else {

			 // A null balance and an empty one both count as failure.
			 if (GimPrivateDatagramImpl.balance == null || GimPrivateDatagramImpl.balance.length() ==0) {
				 errorMessage.setText(R.string.get_balance_failed);
			 } else {
				 // Putting the balance in the card number field fires its watcher, which sets the
				 // length error unless the balance is exactly 18 characters; the next line clears
				 // it either way.
				 cardID.setText(GimPrivateDatagramImpl.balance);
				 errorMessage.setText("");
			 }			
		 }	
		 balanceInProcess=false;
	}

	/**
	 * Runs one request off the UI thread, picking recharge or balance from activeWnd as read when
	 * the thread starts. Results travel back through static fields of GimPrivateDatagramImpl and
	 * are shown on the UI thread via mHandler.
	 */
	private class netWaitThread extends Thread {
		
		@Override
		public void run() {
			byte [] pkt;
			byte [] rpkt;
			byte []pktBuf;
			
			if(activeWnd==active_wnd_recharge)
			{
				String phoneNumber = LinphonePreferences.instance().getAccountUsername(0);
				String key = mPref.getString(getString(R.string.pref_identification_key), "");
				pkt = GimPrivateDatagramImpl.buildRechargePacket(phoneNumber, key, cardID.getText().toString(), cardPassword.getText().toString());
				pktBuf=new byte[512];
				byte [] encBufSrc=new byte[512];
				int i=0;
				// Copies the length byte at index 1 plus the pkt[1] bytes after it, so the length
				// byte is encrypted along with the payload. Index 0 is left as built.
				for(i=0;i<pkt[1]+1;i++)
				{
					encBufSrc[i]=pkt[i+1];
				}
				LinphoneManager.getLc().pktEnc(pktBuf, encBufSrc,pkt[1]+1);
				int len;
				
				// encrypted length is rounded up to whole 8-byte blocks
				len=(pkt[1]+1+7)/8*8;
				// Example: pkt[1]=20 gives 21 bytes to encrypt and len=(21+7)/8*8=24. Those 24
				// encrypted bytes overwrite pkt from index 2, and pkt[1] then holds 24, so the
				// write below sends 26 bytes.
				for(i=0;i<len;i++)
				{
					pkt[i+2]=pktBuf[i];
				}
				pkt[1]=(byte)len;	
				
				Socket netSocket = new Socket();
				// Every failure path sets serverUnavailable, and the finally closes the socket.
				// The result Runnable below therefore always runs and clears rechargeInProcess;
				// without that no further request could start.
				try {
					InetSocketAddress hostAddress=new InetSocketAddress(InetAddress.getByName("www.recharge-server.example"),1000);
					netSocket.connect(hostAddress, socketTimeout);
					OutputStream os=netSocket.getOutputStream();
					os.write(pkt, 0, pkt[1]+2);
					os.flush();	
					// A null reply is treated like a failed connect: it is reported as no response
					// from the server.
					rpkt=GimPrivateDatagramImpl.readNetworkPacket(netSocket);
					if(rpkt==null)
					{
						 GimPrivateDatagramImpl.serverUnavailable=true;
					}else
					{
						GimPrivateDatagramImpl.serverUnavailable=false;
						GimPrivateDatagramImpl.processGimMessage(rpkt);
					}
				} catch (UnknownHostException e) {
					GimPrivateDatagramImpl.serverUnavailable=true;
				} catch (IOException e) {
					GimPrivateDatagramImpl.serverUnavailable=true;
				}catch (IllegalArgumentException e)
				{
					GimPrivateDatagramImpl.serverUnavailable=true;
				}finally
				{
					try {
						netSocket.close();
					} catch (IOException e) {
					}
				}
				
				// The handler runs this on its own thread, where it reads the static fields
				// written above.
				mHandler.post(new Runnable() {					
					 @Override
					 public void run() {	
						 onRechargeResult();
					 	}
				});
			}else if(activeWnd==active_wnd_balance)
			{
				// Same steps as the recharge branch, but the packet is built from only the phone
				// number and key.
				String phoneNumber = LinphonePreferences.instance().getAccountUsername(0);
				String key  = mPref.getString(getString(R.string.pref_identification_key), "");
				pkt=GimPrivateDatagramImpl.buildGetBalancePacket(phoneNumber, key);
				pktBuf=new byte[512];
				byte [] encBufSrc=new byte[512];
				int i=0;
				for(i=0;i<pkt[1]+1;i++)
				{
					encBufSrc[i]=pkt[i+1];
				}
				LinphoneManager.getLc().pktEnc(pktBuf, encBufSrc,pkt[1]+1);
				int len;
				
				// encrypted length is rounded up to whole 8-byte blocks
				len=(pkt[1]+1+7)/8*8;
				for(i=0;i<len;i++)
				{
					pkt[i+2]=pktBuf[i];
				}
				pkt[1]=(byte)len;	
				
				Socket netSocket = new Socket();
				try {
					InetSocketAddress hostAddress=new InetSocketAddress(InetAddress.getByName("www.recharge-server.example"),1000);
					netSocket.connect(hostAddress, socketTimeout);
					OutputStream os=netSocket.getOutputStream();
					os.write(pkt, 0, pkt[1]+2);
					os.flush();	
					rpkt=GimPrivateDatagramImpl.readNetworkPacket(netSocket);
					if(rpkt==null)
					{
						 GimPrivateDatagramImpl.serverUnavailable=true;
					}else
					{
						GimPrivateDatagramImpl.serverUnavailable=false;
						GimPrivateDatagramImpl.processGimMessage(rpkt);
					}
				} catch (UnknownHostException e) {
					GimPrivateDatagramImpl.serverUnavailable=true;
				} catch (IOException e) {
					GimPrivateDatagramImpl.serverUnavailable=true;
				}catch (IllegalArgumentException e)
				{
					GimPrivateDatagramImpl.serverUnavailable=true;
				}finally
				{
					try {
						netSocket.close();
					} catch (IOException e) {
					}
				}
				
				mHandler.post(new Runnable() {					
					 @Override
					 public void run() {	
						 onBalanceResult();
					 	}
				});
			}
			// Cleared once the result is posted. doRecharge and doBalance create a new thread for
			// each request, so this reference is never restarted.
			netThread=null;
		}
		
	}
	
	@Override
	public void onDestroy()
	{
		
		super.onDestroy();
	}	
}
