/*
 * Builds the "more" list. onCreateView collects the entry titles, with a test entry only in test
 * mode, and a parallel icon table. onResume attaches a fresh MoreListAdapter that binds title,
 * icon and, for the first row, the account user id. onItemClick dispatches by row position to
 * LinphoneActivity. A static isCheckUpdate flag, set when CheckUpdate returns true and cleared
 * through ClearUpdateFlag, blocks repeat update checks and the about page while it is set.
 */
package gimi.tele;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MoreListFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{
    private LayoutInflater mInflater;
    private List<String> menuString;
    /**
     * Indexed by list position in getView, so its order must match menuString; position 4 is the
     * test entry when present.
     */
    private int []iconId;   
    private ListView moreList;
    
    /**
     * Static, so it outlives this fragment instance and is reset only by ClearUpdateFlag.
     */
    private static boolean isCheckUpdate = false;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		mInflater = inflater;
		View view =  inflater.inflate(R.layout.more, container, false);	
		
	    if (LinphoneActivity.isInstanciated()) {
	        LinphoneActivity.instance().hideStatusBar();
	    }	       	    	
	    
	    ArrayList<String> alist = new ArrayList<String>();
	    alist.add(getString(R.string.more_account));	    
	    
	    alist.add(getString(R.string.more_update));
	    
	    alist.add(getString(R.string.more_about));
	    alist.add(getString(R.string.menu_instructions));
	    
	    
	    // With test mode the list has five rows, otherwise four, so position 4 exists only in test
	    // mode.
	    if( LinphoneActivity.isInstanciated() && LinphoneActivity.instance().getTestMode() )
		    alist.add(getString(R.string.more_test));
	    
	    menuString = alist;
	   
	    iconId = new int[7];
	    iconId[0]= R.drawable.icon_more_myaccount;
	    iconId[1]= R.drawable.icon_more_update;	    

	    iconId[2]= R.drawable.icon_more_about;
	    iconId[3]= R.drawable.icon_more_about;
	    iconId[4]= R.drawable.icon_more_recharge;
	    iconId[5]= R.drawable.icon_more_share;
	    iconId[6]= R.drawable.icon_more_suggest;	    	    
	    
	    moreList =  (ListView)view.findViewById(R.id.moreList);
	    moreList.setOnItemClickListener(this);

        
        return view;
        
	}
	
	@Override
	public void onResume() {
		super.onResume();
					
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);

			if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
				LinphoneActivity.instance().hideStatusBar();
			}	
			
		}
				 
		// A new adapter on every resume rebinds all rows, so the first row's user id reflects the
		// current preferences.
		moreList.setAdapter(new MoreListAdapter(false));				    
		
	}		
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		
		menu.setHeaderTitle(getString(R.string.history_contract_opt));
		menu.add(0, v.getId(), 0, getString(R.string.history_contract_delete_single));
	}
	
	
	@Override
	public void onClick(View v) {
	}				
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Position 0, the account row, has no action here; the update flag is set only when
		// CheckUpdate returns true, so a false result allows another try.
		if (position == 1) { //更新
			if( LinphoneActivity.isInstanciated() )
				if(!isCheckUpdate)
					if(LinphoneActivity.instance().CheckUpdate() == true)
						isCheckUpdate = true;
		} else if (position == 2) { //关于
			// The about page is not shown while an update check is marked as running.
			if( LinphoneActivity.isInstanciated() ) 
				if(!isCheckUpdate) 
					LinphoneActivity.instance().displayAbout();
		}else if (position == 3) { //使用说明
			if (LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().displayInstructionSettings();			
			}				
		}else if (position == 4) { //测试
			if (LinphoneActivity.isInstanciated()) 
				LinphoneActivity.instance().displayOldSettings();										
		}				
	}
	
	
	class MoreListAdapter extends BaseAdapter {
        private boolean useNativeAPI; 
        MoreListAdapter(boolean useNativeAPI) {
            this.useNativeAPI = useNativeAPI; 
        }
        
		@Override
		public int getCount() {			
        	return menuString.size();			
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position rather than the row text.
			return position;
		}

		@Override
		public long getItemId(int position) {
			
				return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
	    	if (convertView != null) {
	    		view = convertView;
	    	} else {
	    		view = mInflater.inflate(R.layout.more_list_cell, parent, false);
	    	}	   

	   	    TextView menuStringV = (TextView) view.findViewById(R.id.menuString);
	   	    menuStringV.setText(menuString.get(position));
	        
	   	    ImageView icon = (ImageView) view.findViewById(R.id.icon);
	   	    icon.setImageResource(iconId[position]);
	   	    
	   	    // The first row also shows the user id of account 0 from LinphonePreferences in
	   	    // menuString1.
	   	    if (position == 0) {
		   	 LinphonePreferences lpp = LinphonePreferences.instance();
		
		     final String username = lpp.getAccountUserId(0);
		     TextView menuStringV1 = (TextView) view.findViewById(R.id.menuString1);
		     menuStringV1.setText(username);
	   	    }
	   	    return view;
		}
	}
	
	/**
	 * Lets the update row start a check again and re-enables the about row.
	 */
	public static void ClearUpdateFlag(){
		isCheckUpdate = false;
	}
}
