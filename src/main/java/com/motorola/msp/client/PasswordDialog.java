/*
 * Shows a password prompt for the service, then reports the typed text back to it. The prompt text
 * and button labels come from the launching intent's extras. onCreate binds the service if the
 * static reference is still empty, copies the extras into static fields and calls showDialog(0),
 * which builds the dialog in onCreateDialog. The positive button, the negative button or a pause
 * before any password is stored each end in returnResult. returnResult sends mPassword (null when
 * nothing was accepted) through mspCompletePasswordDialog, once the service is bound, and finishes.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.motorola.msp.R;
import com.motorola.msp.service.IMspService;

public class PasswordDialog extends Activity
{
    /**
     * Static, so it outlives a single instance; once one instance is connected, later instances
     * skip bindService in onCreate.
     */
    private static IMspService mspService = null;           // MspService interface (commands)
    /**
     * True between onPause and the next onResume.
     */
    private static boolean mPausing = false;
    private static AlertDialog.Builder adb = null;
    private static AlertDialog ad = null;
    /**
     * Filled from the intent in onCreate before showDialog, and read by onCreateDialog; a null
     * prompt simply leaves the title or message unset.
     */
    private static String mPrompt1 = null;
    private static String mPrompt2 = null;
    private static String mButtonText1 = null;
    private static String mButtonText2 = null;

    /**
     * Stays null unless the positive button is pressed, so null is what the service receives for a
     * cancel or pause.
     */
    private String mPassword = null;
    private EditText passwordEdit;

    /**
     * Static connection shared by all instances; it is the only writer of mspService.
     */
    static ServiceConnection sc = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder boundService)
        {
            mspService = IMspService.Stub.asInterface(boundService);
        }

        public void onServiceDisconnected(ComponentName className)
        {
            mspService =  null;
        }
    };



	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		SetOrientation.modelSetOrientation( this );		
		
        // bind to the MspService "mspService" (commands)
        if( mspService == null )
        {
			String szService = "com.motorola.msp.service.MspService.REMOTE_SERVICE";
            // Binding completes asynchronously, so mspService remains null until
            // onServiceConnected runs.
            bindService( new Intent(szService).setPackage(getPackageName()), sc, Context.BIND_AUTO_CREATE );
        }
		

        Intent inIntent = getIntent();
        mPrompt1 = inIntent.getStringExtra("prompt1");
        mPrompt2 = inIntent.getStringExtra("prompt2");
        mButtonText1 = inIntent.getStringExtra("buttontext1");
        mButtonText2 = inIntent.getStringExtra("buttontext2");
        
        // The platform calls onCreateDialog the first time id 0 is shown; the id is not examined
        // there.
        showDialog( 0 );
	}
	
    public void onPause()
    {
    	mPausing = true;
        super.onPause();

        // Once a button has run returnResult, the activity is finishing, so the pause caused by its
        // finish() does not report again.
        if( mPassword == null && !isFinishing() )
        {
        	// if we get paused without a password being entered return cancel result
        	returnResult();
        }
    }

    public void onResume()
    {
    	mPausing = false;
        super.onResume();
    }
    
    protected Dialog onCreateDialog( int id )
    {
        adb = new AlertDialog.Builder( this );
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated layout supplies the password_edit field that the positive handler reads.
        View textEntryView = factory.inflate(R.layout.password, null);

        if( mPrompt1 != null )
        {
	        adb.setTitle( mPrompt1 );
        }
        if( mPrompt2 != null )
        {
	        adb.setMessage( mPrompt2 );
        }
        adb.setView( textEntryView );
        adb.setPositiveButton( mButtonText1, new DialogInterface.OnClickListener()
        {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
			                // The field is found through ad, which is assigned by create() below
			                // before the dialog can be shown or clicked.
			                passwordEdit = (EditText)ad.findViewById(R.id.password_edit);
			                mPassword = passwordEdit.getText().toString();
							returnResult();
                        }
                } );

        adb.setNegativeButton( mButtonText2, new DialogInterface.OnClickListener()
        {

                        public void onClick( DialogInterface dialog, int whichButton )
                        {
							// mPassword is left untouched here, so the service is sent null.
							returnResult();
                        }
                } );
        ad = adb.create();
        // Non-cancelable, so the back key cannot dismiss it; only the two buttons or a pause end
        // the prompt.
        ad.setCancelable( false );
        return( ad );
    }
    
    void returnResult()
    {
        try
        {
			// Before the binding has connected there is no service to tell.
			if( mspService != null )
			{
				mspService.mspCompletePasswordDialog( mPassword );
			}
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }

		// Ends the activity whether or not the remote call succeeded.
		finish();
    }

    public void onDestroy()
    {
        try
        {
            // Only an instance that called bindService holds sc; for any other, the exception from
            // unbindService is absorbed by the empty catch.
            unbindService( sc );
        }
        catch( Exception e )
        {
        }
        
        super.onDestroy();
    }
}
