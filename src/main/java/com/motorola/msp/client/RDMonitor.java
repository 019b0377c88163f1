/*
 * Runs one service operation chosen by the "mode" extra and shows its progress on two status
 * lines. It returns the final result to the caller. onCreate registers statusCallback, asks the
 * service to resend its last status, and then issues the command for the mode. Updates from the
 * service go through statusCallback into StatusCallbackHandler, which was given hStatus. hStatus
 * rebuilds a StatusEvent from the message bundle and calls UpdateUI. UpdateUI turns events into
 * message-table strings, and event 0 ends the activity. The status strings are static, so onResume
 * can restore them on a new instance; the callback is unregistered in onDestroy.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.msp.R;
import com.motorola.msp.service.ICallback;
import com.motorola.msp.service.StatusCallbackHandler;

public class RDMonitor extends Activity
{
    StatusCallbackHandler statusCallbackHandler;
    /**
     * Static and read by UpdateUI; mode 3, sent by RDMenu, matches no command branch, so the
     * monitor only watches.
     */
    private static int mode = 0;  //0=process barcode, 1=search connected, 2=search unconnected, 4=process profile, 5=restart rd, 6=show done message

    private TextView statusText1;
    private TextView statusText2;
    /**
     * Static so the latest lines survive into a new instance, where onResume puts them back.
     */
    static String szStatus1 = "";
    static String szStatus2 = "";
    /**
     * Created in onCreate on the UI thread, so handleMessage and UpdateUI run where views can be
     * changed.
     */
    Handler hStatus;
    private Intent inIntent = null;


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
        super.onCreate( savedInstanceState );
        
        SetOrientation.modelSetOrientation( this );

        inIntent = getIntent();
        setContentView( R.layout.monitor );

        statusText1 = (TextView)this.findViewById( R.id.text1 );
		statusText2 = (TextView)this.findViewById( R.id.text2 );
		
		hStatus = new Handler()
		{
            @Override
            public void handleMessage( Message msg )
            {
            	// Only the event code, the first string and the long are read from the bundle.
            	StatusEvent s = new StatusEvent( msg.getData().getInt( "statusEvent" ),
            	        							msg.getData().getString( "statusString" ),
            	        							msg.getData().getLong( "statusLong" ) );
            	UpdateUI( s );            	
            }
		};
		
        statusCallbackHandler = new StatusCallbackHandler( hStatus );
		
		try
	    {
	        // Registration must precede the resend below, or the replayed status would have no
	        // listener.
	        RDMenu.mspService.registerStatusCallback( statusCallback );
		}
	    catch( RemoteException e )
	    {
	        e.printStackTrace();
	    }
	    
        // get most recent status for ui  - next onward will come thru callback
		try
	    {
	        RDMenu.mspService.mspResendLastStatus();
		}
	    catch( RemoteException e )
	    {
	        e.printStackTrace();
	    }		
	    
	    // A missing extra gives 0, which processes barcodes.
	    mode = inIntent.getIntExtra( "mode", 0 ); // optional command for monitor
	    if( mode == 0 ) // process barcode
	    {
			try
			{
	            RDMenu.mspService.mspProcessBarcode();
            }
	        catch( RemoteException e )
	        {
	            e.printStackTrace();
	        }			
	    }
	    else if( mode == 1 ) // search connected
    	{
			try
			{
	            RDMenu.mspService.mspOnDemand( 0 );
            }
	        catch( RemoteException e )
	        {
	            e.printStackTrace();
	        }			
    	}
	    else if( mode == 2 ) // search unconnected
    	{
			try
			{
	            RDMenu.mspService.mspOnDemand( 1 );
            }
	        catch( RemoteException e )
	        {
	            e.printStackTrace();
	        }			
    	}
	    else if( mode == 4 ) // process profile
    	{
			try
			{
	            // The profile path comes from the "profile" extra and is passed unchanged.
	            RDMenu.mspService.mspProcessProfileFromFile( inIntent.getStringExtra( "profile" ) );
            }
	        catch( RemoteException e )
	        {
	            e.printStackTrace();
	        }			
    	}
	    else if( mode == 5 ) // restart rd
    	{
			try
			{
	            RDMenu.mspService.mspRestartRD();
            }
	        catch( RemoteException e )
	        {
	            e.printStackTrace();
	        }			
    	}
	}
	
	
    public void onResume()
    {
    	super.onResume();
    	
    	// Restores text from this or an earlier instance's updates.
    	if( szStatus1 != null )
    	{
	        statusText1.setText( szStatus1 );
	    }
	    
    	if( szStatus2 != null )
    	{
	        statusText2.setText( szStatus2 );
	    }
	}

	
    public void onDestroy()
    {
		try
	    {
	        // Stops the service from calling back into the finished activity; a service that
	        // disconnected calls back no more.
	        if( RDMenu.mspService != null )
	        {
	            RDMenu.mspService.unregisterStatusCallback( statusCallback );
	        }
		}
	    catch( RemoteException e )
	    {
	        e.printStackTrace();
	    }	
        
        super.onDestroy();
    }
    
	
    public void onPause()
    {
    	super.onPause();
    }	
    
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
    	boolean bRet = true;
    	
		if( keyCode == KeyEvent.KEYCODE_BACK )
        {
			if( event.getRepeatCount() == 0 )
			{
				bRet = true;
				// swallow back here; cancelling is handled in onKeyUp
			}
			else
			{
				// Only auto-repeated back presses reach the default handling.
				bRet = super.onKeyDown( keyCode, event );
			}
		}
        else
		{
			bRet = super.onKeyDown( keyCode, event );			
		}
		return( bRet );
	}
    

    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
    	boolean bRet = true;
    	
		// Releasing back asks the service to cancel and shows a toast. The key is consumed without
		// calling super, so the activity is not closed here.
		if( keyCode == KeyEvent.KEYCODE_BACK )
        {
			try
			{
	            RDMenu.mspService.mspCancelMspOperation();
                Toast.makeText( RDMonitor.this, "Cancelling.  Please wait.", Toast.LENGTH_SHORT ).show();
            }
	        catch( RemoteException e )
	        {
	            e.printStackTrace();
	        }        	
        }
        else
        {
            bRet = super.onKeyUp( keyCode, event );
        }
        
		return( bRet );
	}


	    
    /**
     * Used only in mode 6. It clears both status lines and shows the success or error text. OK
     * starts the agent again if it is enabled and finishes without setting a result.
     */
    private void doneMessage( long lResult )
    {
		String szMessage[] = new String[2];
		
	    szStatus1 = "";
	    szStatus2 = "";
	    statusText1.setText( szStatus1 );
        statusText2.setText( szStatus2 );

    	if( lResult == 0 )  // success
    	{
			try
			{
				szMessage[0] = RDMenu.mspService.mspGetMessageString( 78, "", 0 );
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
				RDMenu.mspService.mspGetProvisioningError( (int)lResult, szMessage );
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
	            try
	            {
	                if( RDMenu.mspService.mspIsAgentEnabled() == 1 )
				    {
		                RDMenu.mspService.mspStartAgent( 0 );
				    }
	            }
	            catch( RemoteException e )
	            {
	                e.printStackTrace();
	            }
                finish();
            }

        }).show();          
    }

        
	private void UpdateUI( StatusEvent s )
	{
		// Event 0 ends the operation: mode 6 shows the dialog, and every other mode returns
		// statusLong as the int result RDMenu reads with default -1.
		if( s.statusEvent == 0 )  // done
		{
			if( mode == 6 )
			{
			    doneMessage( s.statusLong );
			}
			else
			{
	            Intent returnIntent = new Intent();
    	        returnIntent.putExtra( "result", (int)s.statusLong );
        	    setResult( RESULT_OK, returnIntent );
            	finish();		
            	return;
			}
		}
	    else
	    {    	
	    	int nMessageId = 0;
	    	int nStatus = 0;
	
			// map the status event to a message id; nStatus selects which status line gets it
			switch( s.statusEvent )
			{
			case StatusId.STATUS_CONNECT_START:
				nMessageId = 1;
		    	nStatus = 1;
		    	szStatus2 = "";
				break;
			case StatusId.STATUS_CONNECT_COMPLETE:
				if( s.statusLong == 0 )
				{
					nMessageId = 2;
				}
				else
				{
					nMessageId = 3;
				}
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
				if( s.statusLong == 0 )
				{
					nMessageId = 6;
				}
				else
				{
					nMessageId = 7;
				}				
				break;
			case StatusId.STATUS_PACKAGE_START:
				nStatus = 2;
				nMessageId = 8;						
				break;
			case StatusId.STATUS_PACKAGE_COMPLETE:
				nStatus = 2;
				if( s.statusLong == 0 )
				{
					nMessageId = 9;
				}
				else
				{
					nMessageId = 10;
				}				
				break;
			case StatusId.STATUS_PACKAGE_PROGRESS:
				nStatus = 2;
				nMessageId = 28;						
				break;
			case StatusId.STATUS_REBOOTING:
				nStatus = 2;
				nMessageId = 12;
				break;
			case StatusId.STATUS_DISCONNECT:
		    	nStatus = 1;
		    	szStatus2 = "";
				nMessageId = 4;			
				break;
			case StatusId.STATUS_PACKAGE_DELETE:
				nStatus = 2;
				nMessageId = 11;
				break;
			case StatusId.STATUS_RECONNECT_START:
		    	nMessageId = 110;			
		    	nStatus = 1;
		    	szStatus2 = "";
				break;
			case StatusId.STATUS_BUNDLE_LOADING:
		    	nStatus = 1;
		    	szStatus2 = "";
				nMessageId = 124;
				break;
			case StatusId.STATUS_INSTALL_COMMAND:
				nStatus = 2;
				nMessageId = 126;
				break;
			case StatusId.STATUS_UNINSTALL_COMMAND:
				nStatus = 2;
				nMessageId = 125;
				break;
			case StatusId.STATUS_UPLOAD_DISCOVERY:
		    	nStatus = 1;
		    	szStatus2 = "";
				nMessageId = 161;
				break;
			case StatusId.STATUS_IDLE:
		    	nStatus = 1;
		    	szStatus2 = "";
				// A message id of 0 means no table text, so this event shows through the raw
				// fallback below.
				nMessageId = 0;
				break;
			case StatusId.STATUS_LOAD_PROFILE_LIST:
		    	nStatus = 1;
		    	szStatus2 = "";
				nMessageId = 95;
				break;
			case StatusId.STATUS_LOAD_PROFILE:
		    	nStatus = 1;
		    	szStatus2 = "";
				nMessageId = 96;
				break;
			case StatusId.STATUS_RD_ATTEMPT:
		    	nStatus = 1;
		    	szStatus2 = "";
				nMessageId = 168;
				break;
			case StatusId.STATUS_APPLY_SETTINGS:
		    	nStatus = 1;
		    	szStatus2 = "";
				nMessageId = 75;
				break;
			// Unlisted events also keep id 0 and use the fallback.
			default:
				break;
			}

			if( nMessageId != 0 )
			{
		    	if( nStatus == 1 )
		    	{
		    		try
		    		{
			    		// The service formats the text from the id plus the event's string and
			    		// long.
			    		szStatus1 = RDMenu.mspService.mspGetMessageString( nMessageId, s.statusString, s.statusLong );
			    	}
					catch( RemoteException e )
					{
	    		        e.printStackTrace();
	        		}
		    	}
		    	else
		    	{
		    		try
		    		{
		    			szStatus2 = RDMenu.mspService.mspGetMessageString( nMessageId, s.statusString, s.statusLong );
			    	}
					catch( RemoteException e )
					{
	    		        e.printStackTrace();
	        		}
		    	}
			}
			else
			{
				// Null forces the fallback below.
				szStatus1 =  null;
			}
			
			if( szStatus1 == null || szStatus2 == null )
			{
				if( szStatus1 == null )
				{
					szStatus1 = "";
				}				

				if( s.statusEvent != 0 )
				{
					szStatus2 = s.statusEvent + ": " + s.statusString + " " + s.statusLong;
				}
				else
				{
					szStatus2 = "";
				}
			}

	        statusText1.setText( szStatus1 );
	        statusText2.setText( szStatus2 );
		}	    
	}

    /**
     * Incoming binder calls run off the UI thread, so updates are passed to statusCallbackHandler
     * instead of touching views here.
     */
    private ICallback statusCallback = new ICallback.Stub()
    {

        public void statusUpdate( int statusEvent, String statusString, String statusString2, long statusLong ) throws RemoteException
        {
            statusCallbackHandler.statusUpdate( statusEvent, statusString, statusString2, statusLong );
        }

    };
}
