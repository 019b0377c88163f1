/*
 * Shows the agent's live status on two text lines. The service calls the ICallback stub, which
 * hands each update to statusCallbackHandler, built with hStatus. The handler reads the
 * statusEvent, statusString and statusLong values from each message and passes them to UpdateUI as
 * a StatusEvent. The callback is registered in onResume and unregistered in onPause through
 * AgentMenu's shared proxy, so AgentMenu must have bound the service before this screen is shown.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.widget.TextView;

import com.motorola.msp.R;
import com.motorola.msp.service.ICallback;
import com.motorola.msp.service.StatusCallbackHandler;

public class AgentMonitor extends Activity {

	/**
	 * Each call is passed to statusCallbackHandler, whose Handler hStatus makes UpdateUI run in
	 * handleMessage on this activity's thread.
	 */
	private ICallback statusCallback = new ICallback.Stub() {
	    @Override
		public void statusUpdate(int statusEvent, String statusString, String statusString2, long statusLong) throws RemoteException {
	    	statusCallbackHandler.statusUpdate(statusEvent, statusString, statusString2, statusLong);
	    }
	 };
	
	private TextView statusText1;
	private TextView statusText2;
	/**
	 * The two lines are static so that the last status survives a new instance; onResume shows
	 * them at once, before the resent status arrives.
	 */
	static String szStatus1="";
	static String szStatus2="";	
	Handler hStatus;
	StatusCallbackHandler statusCallbackHandler;
	/**
	 * Set to 1 only by AgentMenu's mode path; event 25 then closes this screen with a result.
	 */
	static int mode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent inIntent = getIntent();
		SetOrientation.modelSetOrientation(this);
		setContentView(R.layout.monitor);
			
		statusText1 = (TextView) findViewById(R.id.text1);
		statusText2 = (TextView) findViewById(R.id.text2);
		
		hStatus = new Handler() {
			public void handleMessage(Message msg) {
				
				 StatusEvent s = new StatusEvent(msg.getData().getInt("statusEvent"),
							msg.getData().getString("statusString"),
							msg.getData().getLong("statusLong"));

				 UpdateUI(s);                      
	        }
	    };
		
		statusCallbackHandler = new StatusCallbackHandler(hStatus);
		
		mode = inIntent.getIntExtra("mode", 0);
	}

	
	@Override
	public void onResume() { 
 		super.onResume();
		try {
			// As in onPause, the general catch covers AgentMenu's shared proxy having been cleared;
			// the screen then shows the last lines it has.
			AgentMenu.mspService.registerStatusCallback(statusCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Ask the service to resend the last status
		try {
			// A newly registered callback would otherwise stay blank until the next event, so the
			// service is asked to repeat its last status.
			AgentMenu.mspService.mspResendLastStatus();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		if(szStatus1!= null){
			statusText1.setText(szStatus1);
		}
		if(szStatus2!= null){
			statusText2.setText(szStatus2);
		}		
			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    try {
			// Pairs with the registration in onResume. The general catch also covers the shared
			// proxy having been cleared while this screen was paused.
			AgentMenu.mspService.unregisterStatusCallback(statusCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	
		private void UpdateUI(StatusEvent s) {
		int nMessageId = 0;
		int nStatus = 0;
		
		// This check comes before the switch, so in mode 1 event 25 never shows a message: the
		// screen unregisters, returns RESULT_OK and finishes, and AgentMenu then finishes too.
		if((mode==1)&&(s.statusEvent == StatusId.STATUS_IDLE)) {
			try {
				AgentMenu.mspService.unregisterStatusCallback(statusCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();			
			}
			Intent returnIntent = new Intent();
			setResult(RESULT_OK,returnIntent);        
			finish();
		}else {
			// map the status event to a message id; nStatus 1 fills line 1, otherwise line 2
			switch(s.statusEvent){
	    		case StatusId.STATUS_CONNECT_START:
	    			 nMessageId = 1;
	    			 nStatus = 1;
	    			 szStatus2 = "";
	    			break;
	    		case StatusId.STATUS_CONNECT_COMPLETE:
	    			 if(s.statusLong == 0)
	    				 nMessageId = 2;
	    			 else
	    				 nMessageId	= 3;
	    			 
	    			 nStatus = 1;
	    			 szStatus2 = "";
	    			break;
	    		case StatusId.STATUS_BUNDLE_START:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId = 5;
	    		    break;
	    		case StatusId.STATUS_BUNDLE_COMPLETE:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			if(s.statusLong == 0)
	    				 nMessageId	= 6;
	    			else
	    				 nMessageId	= 7;
	    			break;
	    		case StatusId.STATUS_PACKAGE_START: 
	    			nStatus = 2;
	    			nMessageId	= 8;
	    			break;
	    		case StatusId.STATUS_PACKAGE_COMPLETE: 
	    			nStatus = 2;
	    			if(s.statusLong == 0)
	    				 nMessageId	= 9;
	    			else
	    				 nMessageId	= 10;
	    			break;
	    		case StatusId.STATUS_PACKAGE_PROGRESS:
	    			nStatus = 2;
	    			nMessageId	= 28;
	    			break;
	    		case StatusId.STATUS_JOB_START:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId	= 14;
	    			break;
	    		case StatusId.STATUS_JOB_COMPLETE:
	    			nMessageId = 15;
	    			nStatus = 1;
	    			szStatus2 = "";
	    			break;
	    		case StatusId.STATUS_REBOOTING:
	    			nStatus = 2;
	    			nMessageId	= 12;
	    			break;
	    		case StatusId.STATUS_DISCONNECT:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId	= 4;
	    			break;
	    		case StatusId.STATUS_JOB_DEFERRED:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId	= 16;
	    			break;
	    		case StatusId.STATUS_PACKAGE_DELETE:
	    			nStatus = 2;
	    			nMessageId	= 11;
	    			break;
	    		case StatusId.STATUS_RECONNECT_START:
	    			nMessageId = 110;
	    			nStatus = 1;
	    			szStatus2 = "";
	    			break;	
	    		case StatusId.STATUS_BUNDLE_LOADING:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId	= 124;
	    			break;	  
	    		case StatusId.STATUS_INSTALL_COMMAND:
	    			nStatus = 2;
	    			nMessageId	= 126;
	    			break;	
	    		case StatusId.STATUS_UNINSTALL_COMMAND:
	    			nStatus = 2;
	    			nMessageId	= 125;
	    			break;	
	    		case StatusId.STATUS_CHECKIN_COMMAND:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId = 150;
	    			break;
	    		case StatusId.STATUS_CHECKIN_CONDITION:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId = 151;
	    			break;
	    		case StatusId.STATUS_JOB_DETACHED:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId = 157;
	    			break;
	    		case StatusId.STATUS_JOB_WAITING:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId = 158;
	    			break;
	    		case StatusId.STATUS_UPLOAD_DISCOVERY:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId = 161;
	    			break;
	    		case StatusId.STATUS_UPLOAD_CONTROL:
	    			nStatus = 1;
	    			szStatus2 = "";
	    			nMessageId = 162;
	    			break;
				case StatusId.STATUS_IDLE:
						nStatus = 1;
						szStatus2 = "";
						nMessageId = 106;
	    			break;
	    		default:
    				break;
	    	};
	    	
	    	if(nMessageId != 0) {
	    		if(nStatus == 1) {
	    			try {
						// The text comes from the service, which is given the id plus the event's
						// string and number.
						szStatus1 = AgentMenu.mspService.mspGetMessageString(nMessageId, s.statusString, s.statusLong);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	    		}else{
	    			try {
	    				szStatus2 = AgentMenu.mspService.mspGetMessageString(nMessageId, s.statusString, s.statusLong);
	    			} catch (RemoteException e) {
						e.printStackTrace();
					}
	    			
	    		}
	    	}else {
	    		if(s.statusEvent == StatusId.STATUS_AIRBEAM_MSG) {
	    			szStatus1 = s.statusString;
	    			szStatus2 = "";
	    		}else{
	    			szStatus1 = null;
	    		}
	    	} 
	    	if((szStatus1 == null)||(szStatus2 == null)) {
	    		if(szStatus1 == null)
	    			szStatus1 = "";
	    		if(s.statusEvent != 0) {
		        	szStatus2 = s.statusEvent+ ": " + s.statusString +" "+ s.statusLong;
	    		}else{
	    			szStatus2 = "";
	    		}
	    	}
			
			statusText1.setText(szStatus1);
			statusText2.setText(szStatus2);
		}
	}		
}
