/*
 * Binds the shared service and, once connected, starts the monitor activity in mode 5 a single
 * time per onCreate, then reports the monitor's outcome in a dialog. The binder is published
 * through RDMenu.mspService, the reference the other screens also read. The stored launching
 * intent acts as a one-shot trigger, and the connection clears it after starting the monitor. A
 * non-OK monitor result reopens the monitor in mode 3. An OK result leads to doneMessage, which
 * returns the numeric result to the caller and finishes.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.motorola.msp.service.IMspService;
import com.motorola.msp.service.MspService;

public class RDResume extends Activity
{
	/**
	 * Launching intent, used only as a flag: non-null means the monitor has not yet been started
	 * for this creation.
	 */
	private static Intent intent = null;
	
	private static boolean stoppingAgent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		intent = getIntent();
		
		startService(new Intent(this, MspService.class));
		String serviceName = "com.motorola.msp.service.MspService.REMOTE_SERVICE";
		bindService(new Intent(serviceName).setPackage(getPackageName()), sc, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onResume()
	{
		// Rebinds only when the shared service reference is missing, for example after
		// onServiceDisconnected has cleared it.
		if (RDMenu.mspService == null)
		{
			startService(new Intent(this, MspService.class));
			String serviceName = "com.motorola.msp.service.MspService.REMOTE_SERVICE";
			bindService(new Intent(serviceName).setPackage(getPackageName()), sc, Context.BIND_AUTO_CREATE);
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() 
	{
		try
		{
			// On exit, restarts the agent when the service reports it enabled, unless
			// stoppingAgent is set.
			if ( (RDMenu.mspService != null) && (RDMenu.mspService.mspIsAgentEnabled() == 1) && !stoppingAgent)
			{
				RDMenu.mspService.mspStartAgent(0);
			}
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
	    try
	    {
			// unbindService throws when the connection is not bound; that is ignored so onDestroy
			// still reaches super.
			unbindService(sc);
	    }
	    catch (Exception re){}
	    super.onDestroy();
	}
	
/**
 * ******************************************************************************
 * methods that override Activity
 * ******************************************************************************
 */
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
/**
 * ******************************************************************************
 * methods that override Activity
 * ******************************************************************************
 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Requests 3 and 4 are handled alike: RESULT_OK goes to doneMessage with the result extra,
		// or -1 if it is absent, and anything else reopens the monitor in mode 3 under request 3.
		if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				doneMessage(data.getIntExtra("result", -1));
			}
			else
			{
				Intent intent = new Intent();
				intent.setAction("com.motorola.msp.client.RD_MONITOR");
				intent.putExtra("mode", 3);
				startActivityForResult(intent, 3);
			}
		}
		else if (requestCode == 4)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				doneMessage(data.getIntExtra("result", -1));
			}
			else
			{
				Intent intent = new Intent();
				intent.setAction("com.motorola.msp.client.RD_MONITOR");
				intent.putExtra("mode", 3);
				startActivityForResult(intent, 3);
			}
		}
	}
	
	/**
	 * Sends a notification when the service has pending tasks, then picks the text. Result 0 gives
	 * message string 78; any other value, such as -1, is passed to mspGetProvisioningError to fill
	 * messages. Only messages[0] is shown, and it stays null if the remote call throws. OK returns
	 * the result as an int extra with RESULT_OK and finishes.
	 */
	private void doneMessage(long lResult)
	{
		String [] messages = new String[2];
		
		try
		{
			if (RDMenu.mspService.mspTaskCount() != 0)
			{
				RDMenu.mspService.ImspSendNotification();
			}
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		
		if (lResult == 0)
		{
			try
			{
				messages[0] = RDMenu.mspService.mspGetMessageString(78, "", 0);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				RDMenu.mspService.mspGetProvisioningError((int)lResult, messages);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}

		new AlertDialog.Builder(RDResume.this)
			.setTitle("Rapid Deployment")
			.setMessage(messages[0])
			.setNeutralButton("OK",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result", (int) lResult);
						setResult(RESULT_OK, returnIntent);
						
						finish();
					}
				})
			.show();
	}
	
/**
 * ******************************************************************************
 * private methods
 * ******************************************************************************
 */
	private void processBlob(String filename)
	{
		// Starts the monitor in mode 4 with the profile path under request 4, so its answer comes
		// back through onActivityResult.
		Intent intent = new Intent();
		intent.setAction("com.motorola.msp.client.RD_MONITOR");
		intent.putExtra("mode", 4);
		intent.putExtra("profile", filename);
		startActivityForResult(intent, 4);
	}	

/**
 * ******************************************************************************
 * Service Setup
 * ******************************************************************************
 */
	private ServiceConnection sc = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is published before anything else so that doneMessage and onDestroy can
			// reach the service.
			RDMenu.mspService = IMspService.Stub.asInterface(binder);
			
			try
			{
				RDMenu.mspService.mspResetLastStatus();
				// Clearing intent after the launch stops a later reconnection from starting the
				// monitor again. Mode 5 uses request 4, so its result takes the request-4 branch
				// of onActivityResult.
				if (intent != null)
				{
					Intent intent2 = new Intent();
					intent2.setAction("com.motorola.msp.client.RD_MONITOR");
					intent2.putExtra("mode", 5);
					RDResume.this.startActivityForResult(intent2, 4);
					intent = null;
				}
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			RDMenu.mspService = null;
		}
	};

}
