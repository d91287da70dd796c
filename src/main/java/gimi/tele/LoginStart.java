/*
 * Shows the start screen, whose two text buttons hand off to LoginActivity: one opens the login
 * menu and the other the registration menu. The fragment's own onClick does nothing, since each
 * button gets its own anonymous listener.
 */
package gimi.tele;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LoginStart extends Fragment implements View.OnClickListener{
	
	private TextView loginAccount;
	private TextView registerAccount;
	    
	@Override
	public void onClick(View v) {
	}		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view =  inflater.inflate(R.layout.login_start, container, false);		
		
		loginAccount = (TextView) view.findViewById(R.id.login_start_login);
		loginAccount.setEnabled(true);
		loginAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginActivity.instance().launchLoginMenu();
				}
		});
		
		registerAccount = (TextView) view.findViewById(R.id.login_start_register);
		registerAccount.setEnabled(true);
		registerAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginActivity.instance().launchRegisterMenu();
				}
		});
        
        return view;
	}
}
