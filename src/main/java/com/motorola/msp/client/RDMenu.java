/*
 * Main menu of the client. It starts and binds the service and publishes the binder in the static
 * mspService, which RDDecode and RDMonitor also use. The list of OPTIONS appears only after the
 * service reports ready. onServiceConnected broadcasts SERVICE_CONNECTED, and the receiver
 * registered in onCreate then calls setListAdapter; agent status broadcasts re-run the same check.
 * Item clicks start the scan activity (request 1), the monitor (request 2) or plain info screens.
 * onActivityResult chains a successful scan into monitor mode 0 (request 3), and relaunches the
 * monitor in mode 3 until an OK result arrives. An OK result is shown by doneMessage, which then
 * finishes this activity with the result.
 */
package com.motorola.msp.client;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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

public class RDMenu extends ListActivity
{
    /**
     * Kept so the connection callback can send its broadcast.
     */
    static Context appContext = null;
    /**
     * Public and static so other activities reach the service as RDMenu.mspService; null before
     * the connection and after a disconnect.
     */
    public static IMspService mspService = null;
    /**
     * Order matters: onListItemClick switches on the picked option's index in this array, so
     * "Scan Barcodes" is 0 and "Exit" is 6.
     */
    static final String[] OPTIONS = new String[] { "Scan Barcodes", "Search Connected", "Search Unconnected", "Package List", "Log Menu", "View Client Info", "Exit" };
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver mBroadcastReceiver = new MspRDMenuReceiver();
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );    
        SetOrientation.modelSetOrientation( this );
        
        appContext = super.getApplicationContext();
        
    	setContentView( R.layout.menu );
    	
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.motorola.msp.client.rdmenu.SERVICE_CONNECTED" );
        intentFilter.addAction( "com.motorola.msp.server.AGENT_STATUS_CHANGE" );
        intentFilter.addAction( "com.motorola.msp.server.AGENT_SERVICE_READY" );
        // SERVICE_CONNECTED is sent by sc below; any of the three actions leads to the same
        // readiness check.
        registerReceiver( mBroadcastReceiver, intentFilter );    
    }
    
    public class MspRDMenuReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        	// Every matching broadcast retries setListAdapter, so the list shows once the service
        	// is ready and a toast appears each time it is not.
        	setListAdapter();
        }
    }
    
    /**
     * Builds the menu list only when the service is bound and mspIsServiceReady is true; otherwise
     * it asks the user to wait.
     */
    public void setListAdapter()
    {
    	try
    	{
	    	// The null check comes first so no remote call is made before binding.
	    	if( mspService == null || !mspService.mspIsServiceReady() )
	    	{
		        Toast.makeText( this, "Service not ready  Please wait.", Toast.LENGTH_LONG ).show();
	    	}
	    	else
	    	{
		        setListAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, OPTIONS ) );
		        getListView().setTextFilterEnabled( true );
	    	}
    	}
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
    }
    
    private ServiceConnection sc = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder boundService)
        {
            mspService = IMspService.Stub.asInterface(boundService);
            // Announces the connection through a broadcast so that MspRDMenuReceiver runs the
            // readiness check and builds the list.
            Intent i = new Intent("com.motorola.msp.client.rdmenu.SERVICE_CONNECTED");
            appContext.sendBroadcast(i);
        }

        public void onServiceDisconnected(ComponentName className)
        {
        	mspService = null;
        }
    };    
    
    public void onResume()
    {
		super.onResume();

    	// With no service yet, it is started and then bound, and the list is built later via the
    	// connection broadcast; with a service already bound, the list is rebuilt directly.
    	if( mspService == null )
	    {
        	// start the service if needed
        	startService( new Intent( this, MspService.class ) );
				
	        // bind to the MspService "mspService" (commands)
	        if( mspService == null )
	        {
				String szService = "com.motorola.msp.service.MspService.REMOTE_SERVICE";
	            bindService( new Intent(szService).setPackage(getPackageName()), sc, Context.BIND_AUTO_CREATE );
	        }
	    }
	    else
	    {
	        setListAdapter();
	    }
    }      
    
    public void onDestroy()
    {
        try
        {
            unregisterReceiver( mBroadcastReceiver );
            // When leaving, an enabled agent is started with argument 0; the scan and search items
            // stop a running agent.
            if( mspService != null && mspService.mspIsAgentEnabled() == 1 )
            {
            	mspService.mspStartAgent( 0 );
            }        	
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
        
        try
        {
            // Unbinding when not bound throws, which the empty catch ignores.
            unbindService( sc );
        }
        catch( Exception e )
        {
        }
        
        super.onDestroy();
    }
    
    public void onPause()
    {
        super.onPause();
    }

	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Request code 0 needs no follow-up.
		if( requestCode == 0 )
		{
		}
		else if( requestCode == 1 )
		{
			if( resultCode == RESULT_OK )
			{
		    	// 0 is RDDecode's signal that all barcodes are in; any other value or a non-OK
		    	// result leaves the user on the menu.
		    	long lResult = data.getLongExtra( "result", 0 );
		    	if( lResult == 0 )
		    	{
		    		// successful, now run in monitor mode
            		Intent i = new Intent();
            		i.setAction( "com.motorola.msp.client.RD_MONITOR" );
            		i.putExtra( "mode", 0 );  // 0 = process scanned barcodes
            		startActivityForResult( i, 3 );
		    	}
		    }
		}
		else if( requestCode == 2 )
		{
			if( resultCode == RESULT_OK )
			{
		    	// -1 is used when the monitor returned no result extra.
		    	int nResult = data.getIntExtra( "result", -1 );
		    	doneMessage( nResult );
		    }
		    else
		    {
        		// Without an OK result, the monitor is started again in mode 3, which issues no
        		// command and only watches for the final status.
        		Intent i = new Intent();
        		i.setAction( "com.motorola.msp.client.RD_MONITOR" );
        		i.putExtra( "mode", 3 );  // 3 = monitor only, no command
        		startActivityForResult( i, 2 );		    
		    }
		}
		else if( requestCode == 3 )
		{
			if( resultCode == RESULT_OK )
			{
		    	int nResult = data.getIntExtra( "result", -1 );
		    	doneMessage( nResult );
		    }
		    else
		    {
        		Intent i = new Intent();
        		i.setAction( "com.motorola.msp.client.RD_MONITOR" );
        		i.putExtra( "mode", 3 );  // 3 = monitor only, no command
        		startActivityForResult( i, 3 );		    
		    }
		}
 	}
 	
    /**
     * Sends a notification when the service reports pending tasks. It then fetches the success or
     * error text and shows it; OK passes lResult on as this activity's int result and finishes.
     */
    private void doneMessage( long lResult )
    {
		// Only element 0 is displayed; the error call receives the whole array.
		String szMessage[] = new String[2];
		
		try
		{
			if( mspService.mspTaskCount() != 0 )
			{
				mspService.ImspSendNotification();
			}
		}
		catch( RemoteException e )
		{
			e.printStackTrace();
		}        
    	
    	if( lResult == 0 )  // success
    	{
			try
			{
				// Success text is taken from the service's message table rather than written here.
				szMessage[0] = mspService.mspGetMessageString( 78, "", 0 );
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}        
    	}
    	else  // error
    	{
			try
			{
				// The long result is narrowed to int for the service call.
				mspService.mspGetProvisioningError( (int)lResult, szMessage );
			}
			catch( RemoteException e )
			{
				e.printStackTrace();
			}        
    	}
		
        new AlertDialog.Builder( this )
        .setTitle( "Rapid Deployment" )
        .setMessage( szMessage[0] )
        .setNeutralButton( "OK", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int whichButton )
            {
               	Intent returnIntent = new Intent();
               	returnIntent.putExtra( "result", (int)lResult );
               	setResult( RESULT_OK, returnIntent );
                finish();
            }

        }).show();          
    }
    
    /**
     * Informs the user that the agent was asked to stop; OK only dismisses, and the menu item must
     * be chosen again.
     */
    private void agentRunningMessage()
    {
        new AlertDialog.Builder( this )
        .setTitle( "Rapid Deployment" )
        .setMessage( "MSP Agent is running.  Attempting to stop.  Please retry." )
        .setNeutralButton( "OK", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int whichButton )
            {
            }

        }).show();          
    }
    
    public void onListItemClick( ListView l, View v, int position, long id )
    {    	
		try
		{
	    	if( mspService == null || !mspService.mspIsServiceReady() )
	    	{
	            Toast.makeText( this, "Service not ready  Please retry.", Toast.LENGTH_SHORT ).show();
	            return;
	    	}
		}
		catch( RemoteException e2 )
		{
			e2.printStackTrace();
			return;
		}

        // The text filter may hide rows, so the option is found by the picked row's text, not by
        // its position.
        id = Arrays.asList( OPTIONS ).indexOf( l.getItemAtPosition( position ) );
        switch( (int)id )
        {
        case 0:  // rd scan barcodes
        	{
				try
				{
					// An operation starts only when the agent reports 0 (not running); otherwise
					// the agent is stopped and the user is asked to retry.
					if( mspService.mspIsAgentRunning() == 0 )
					{
						// Clears the service's last status before a new operation; RDMonitor asks
						// for that last status when it starts.
						mspService.mspResetLastStatus();
						
		            	Intent i = new Intent();
		                i.setAction( "com.motorola.msp.client.RD_SCAN" );
		                i.putExtra( "mode", 1 );  // 1 = scan
		                // Request code 1 routes the result to the scan branch of onActivityResult.
		                startActivityForResult( i, 1 );	       	
					}
					else
					{
						mspService.mspStopAgent();
						agentRunningMessage();
					}					
				}
				catch( RemoteException e )
				{
					e.printStackTrace();
				}        	        	
	        }
	        break;
        case 1:  // rd search connected
        	{
				try
				{
					if( mspService.mspIsAgentRunning() == 0 )
					{
						mspService.mspResetLastStatus();
						
		            	Intent i = new Intent();
		                i.setAction( "com.motorola.msp.client.RD_MONITOR" );
		                i.putExtra( "mode", 1 );  // 1 = search connected
		                // Both searches use request code 2, whose results go straight to
		                // doneMessage or to a mode 3 relaunch.
		                startActivityForResult( i, 2 );
					}
					else
					{
						mspService.mspStopAgent();
						agentRunningMessage();
					}
				}
				catch( RemoteException e )
				{
					e.printStackTrace();
				}        	
	        }
	        break;
        case 2:  // rd search unconnected
        	{
				try
				{
					if( mspService.mspIsAgentRunning() == 0 )
					{
						mspService.mspResetLastStatus();
						
		            	Intent i = new Intent();
		                i.setAction( "com.motorola.msp.client.RD_MONITOR" );
		                i.putExtra( "mode", 2 );  // 2 = search unconnected
		                startActivityForResult( i, 2 );	       	
					}
					else
					{
						mspService.mspStopAgent();
						agentRunningMessage();
					}
				}
				catch( RemoteException e )
				{
					e.printStackTrace();
				}        	
	        }
	        break;
        case 3:  // package list
            {
               	Intent i = new Intent();
               	i.setAction( "com.motorola.msp.client.PACKAGE_LIST" );
               	// The information screens use plain startActivity, so no result comes back.
               	startActivity( i );
            }
        	break;
        case 4:  // log menu
            {
               	Intent i = new Intent();
               	i.setAction( "com.motorola.msp.client.LOG_LIST" );
               	startActivity( i );
            }
        	break;
        case 5:  // client info
            {
               	Intent i = new Intent();
               	i.setAction( "com.motorola.msp.client.CLIENT_INFO" );
               	startActivity( i );
            }
        	break;
        case 6:  // exit
        	// Cleanup of the receiver, agent and binding happens in onDestroy.
        	finish();
            break;
        }	        	
    }
}
