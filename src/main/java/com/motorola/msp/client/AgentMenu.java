/*
 * Builds the agent's main menu and keeps it in step with the background MSP service. onResume
 * starts the service if no running service has that class name, then binds to it through the
 * static connection sc. When the binding arrives, sc stores the proxy in mspService and broadcasts
 * SERVICE_CONNECTED through the application context. The activity's receiver turns that broadcast,
 * and the service's own status broadcasts, into setListAdapter calls, which read the service state
 * to fill the list. Other screens read the static mspService directly, so it is non-null only
 * between connection and onDestroy.
 */
package com.motorola.msp.client;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.msp.R;
import com.motorola.msp.service.IMspService;
import com.motorola.msp.service.MspService;

import java.util.Arrays;
import java.util.List;

public class AgentMenu extends ListActivity {
	/**
	 * Shared service proxy. sc sets it on connection and clears it on disconnect, and onDestroy
	 * clears it too; AgentMonitor and ClientInfo call through it without binding themselves.
	 */
	public static IMspService mspService = null;
	static boolean bStartedService = false;
	/**
	 * Six slots whose index is the click id; slot 5 holds "Start Agent",
	 * "Stop Agent" or an empty string.
	 */
	static String [] menuOptions = new String[6];
	/**
	 * Application context kept for the static sc, which has no activity of its own to send its
	 * broadcast from.
	 */
	static Context appContext = null;
	/**
	 * A non-zero "mode" extra makes the first connection open the monitor for a result; that
	 * result then finishes this menu.
	 */
	static int mode = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent inIntent = getIntent();
		SetOrientation.modelSetOrientation(this);
		appContext = super.getApplicationContext();
		setContentView(R.layout.menu);
		
    	//Register receiver for broadcast server replies
		IntentFilter intentFilter= new IntentFilter();
		intentFilter.addAction("com.motorola.msp.server.AGENT_STATUS_CHANGE");
        intentFilter.addAction("com.motorola.msp.client.agentmenu.SERVICE_CONNECTED");
        intentFilter.addAction("com.motorola.msp.server.AGENT_SERVICE_READY");
        // The receiver stays registered until onDestroy unregisters it, so broadcasts that arrive
        // while the activity is paused still rebuild the list.
        registerReceiver(mBroadcastReceiver, intentFilter);	
		
		
		
		menuOptions[0]="Monitor";
		menuOptions[1]="Force Check-In";
		menuOptions[2]="Package List";
		menuOptions[3]="Log Menu";
		menuOptions[4]="View Client Info";
		
		getListView().setTextFilterEnabled(true);
		
		mode = inIntent.getIntExtra("mode", 0);
		
	}
	

	
	/**
	 * Rebuilds the list from live service state. When the service is missing or not ready, it only
	 * shows a toast and leaves the current list as it is.
	 */
	public void setListAdapter(int runningFlag) {
		
		// Reset first so that a Start/Stop label from an earlier call can't survive when the
		// option is now hidden or not allowed.
		menuOptions[5] = "";		
		
		try {    			
			if((mspService != null)&&(mspService.mspIsServiceReady())) {
            	
            	if(mspService.mspIsUIEnabled()==0){
            		// If the service reports the UI as disabled, the menu closes without ever
            		// getting an adapter.
            		Toast.makeText(this,"MSP Agent UI disabled.", Toast.LENGTH_SHORT).show();
					finish(); //exit
            	}
            	else{
						if(mspService.mspIsServiceReady()==true) {
								
								int disableOptions=0;
								String ret = mspService.mspGetAirbeamSetting("DISABLEOPTIONS30");
								// A null setting leaves disableOptions at 0, so nothing is hidden.
								// For example, "2" or "3" has the 2 bit set, which keeps slot 5
								// empty.
								if(ret!=null)
									disableOptions = Integer.parseInt(ret);
								// bit 2 hides the start/stop agent option
								if((disableOptions&2) == 0) {
				    				 	// Not running and enabled gives "Start Agent"; not running
				    				 	// and not enabled leaves slot 5 empty; any non-zero
				    				 	// running value gives "Stop Agent".
				    				 	if(mspService.mspIsAgentRunning() == 0){
				    				 		if(mspService.mspIsAgentEnabled() == 1)
				    				 			menuOptions[5] = "Start Agent";
				    				 	}else{
				    				 		menuOptions[5] = "Stop Agent";
				    				 	} 
				    			}
			    		}
						
						// The array always has six entries, so an empty slot 5 still shows as a
						// blank sixth row.
						setListAdapter(new ArrayAdapter<String>(this,
								android.R.layout.simple_list_item_1, menuOptions));
            		
				}
			}else {
				Toast.makeText(this,"Service not ready  Please wait.",Toast.LENGTH_LONG).show();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs when the bind from onResume completes. It only stores the proxy and broadcasts, and the
	 * registered receiver does the list work.
	 */
	static ServiceConnection sc= new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			mspService = IMspService.Stub.asInterface(service);
			Intent i = new Intent("com.motorola.msp.client.agentmenu.SERVICE_CONNECTED");
			appContext.sendBroadcast(i);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mspService = null;
		}
	};

	/**
	 * Searches every running service, since Integer.MAX_VALUE removes the count limit, for an
	 * exact class-name match; an empty list returns false.
	 */
	public static boolean isServiceStarted(Context context,String className) { 
	        boolean bResult=false;
	        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
	        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE); 
	        if(serviceList.size()==0)
	                return bResult; 
	        for(int i=0; i<serviceList.size(); i++) {
	                ActivityManager.RunningServiceInfo srvInfo = serviceList.get(i);
	                ComponentName serviceName = srvInfo.service; 
	                if(serviceName.getClassName().equals(className)) { 
	                        bResult=true;
	                        break; 
	                } 
	        }
	        return bResult; 
	}
	
	@Override
	public void onDestroy(){
		 try {
				// unbindService throws if the connection is not bound, for example when no
				// onResume ran, so the failure is caught so that teardown goes on.
				unbindService(sc);
		  } catch(Exception e) {
			   e.printStackTrace();
		  }
		 
		// Cleared so that the next onResume, in any instance, binds again instead of using a dead
		// proxy.
		mspService = null;
		unregisterReceiver(mBroadcastReceiver);
		 
		 super.onDestroy();
	}			
	
	@Override
	public void onPause() {
	    super.onPause();
	}
		
	@Override
	public void onResume() {
	    super.onResume();
	    // With no proxy, binding is asynchronous, and the list is filled later by the
	    // SERVICE_CONNECTED broadcast. With a proxy already held, the list is refreshed at once.
	    if(mspService == null) {
	        bStartedService = false;
	        if(isServiceStarted(this, MspService.class.getName()) == true){
	        }else{
		        bStartedService = true;
		        startService(new Intent(this, MspService.class));
	        }
	        
	        String name = "com.motorola.msp.service.MspService.REMOTE_SERVICE";
	        // Binds by action string with BIND_AUTO_CREATE, so the binding also creates the
	        // service if startService did not.
	        bindService(new Intent(name).setPackage(getPackageName()),
	                             sc, Context.BIND_AUTO_CREATE);
	       
	    } else {
	    	setListAdapter(-1);
	    }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		boolean ready = false;
		try{
			if((mspService != null)&&(mspService.mspIsServiceReady())==true) {
				// The flag becomes true only when the service exists and reports ready; false
				// shows a toast and ignores the click.
				ready = true;
			}
			if(ready==false){
				Toast.makeText(this,"Service not ready  Please retry.",Toast.LENGTH_SHORT).show();
                return;
			}
		}catch (RemoteException e2) {
			e2.printStackTrace();
			return;
		}
		// The text filter may hide rows, so the picked row's text gives the menuOptions index
		// that each case matches.
		id = Arrays.asList(menuOptions).indexOf(l.getItemAtPosition(position));
		switch((int) id) {

		case 0: //monitor
				try {
					// The monitor opens only when the agent reports exactly 1 (running); otherwise
					// the click does nothing.
					if(mspService.mspIsAgentRunning()==1) {
						Intent i = new Intent();
					  	i.setAction("com.motorola.msp.client.AGENT_MONITOR");							
					  	startActivity(i);						
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;

		case 1: //force check-in
			try {
				if(mspService.mspIsAgentRunning()==1) {
					// The check-in request is sent first, then the monitor opens to show its
					// progress.
					mspService.mspForceCheckin();
					Intent i = new Intent();
				  	i.setAction("com.motorola.msp.client.AGENT_MONITOR");							
				  	startActivity(i);						
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;

		
		case 2: //package list
				Intent i = new Intent();
				i.setAction("com.motorola.msp.client.PACKAGE_LIST");
				startActivity(i);  	
				break;			
			
		case 3: //Log Menu
				Intent i3 = new Intent();
				i3.setAction("com.motorola.msp.client.LOG_LIST");
				startActivity(i3);  	
				break;			
				
		
		case 4: //view client info
				Intent i2 = new Intent();
				i2.setAction("com.motorola.msp.client.CLIENT_INFO");
				startActivity(i2);  				
		
		    break;
		    
		case 5: //start/stop agent	    	
			//Must be Start/Stop
			if(menuOptions[(int) id].equals("Stop Agent")) {
			try {
				mspService.mspStopAgent();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			} else if(menuOptions[(int) id].equals("Start Agent")) {
					try {
						mspService.mspStartAgent(0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}			
			}
				
		    break;
		default:
		    break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the mode-driven monitor is started for a result, so its return closes this menu as
      // well.
      finish();
	}  
	
	
	//Broadcast Receiver
		public BroadcastReceiver mBroadcastReceiver = new MspAgentMenuReceiver();
		
		public class MspAgentMenuReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.motorola.msp.server.AGENT_STATUS_CHANGE") || intent.getAction().equals("com.motorola.msp.server.AGENT_SERVICE_READY")){
					int running = intent.getIntExtra("running", 0);
					// Both status changes and service readiness rebuild the list, which picks up a
					// changed Start/Stop label.
					setListAdapter(running);
				}else if(intent.getAction().equals("com.motorola.msp.client.agentmenu.SERVICE_CONNECTED")){
					setListAdapter(-1);
					// On connection in mode, the monitor gets mode 1 and request code 1; it
					// finishes itself with RESULT_OK on status event 25.
					if(mode!=0) {
						Intent i = new Intent();
						i.setAction("com.motorola.msp.client.AGENT_MONITOR");
						i.putExtra("mode", 1);
						startActivityForResult(i, 1);  	
					}
				}
			}			
			
		}
}
