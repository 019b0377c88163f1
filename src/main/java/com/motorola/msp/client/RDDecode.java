/*
 * Collects scanned barcode data and feeds it to the service until the service reports the set
 * complete. It relies on RDMenu.mspService already being connected. onCreate clears barcodes held
 * from an earlier run. Each decode intent delivered through onNewIntent is unpacked by
 * ProcessScannerData into byte arrays and passed one by one to handleBarcode. handleBarcode hands
 * each array to the service and shows progress text, or warns on rejected data. When the service
 * says all barcodes are in, it returns RESULT_OK with result 0; RDMenu treats that as the signal
 * to start monitor mode 0. The pause, resume, destroy and configuration overrides only call their
 * superclass.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.msp.R;

import java.util.ArrayList;

public class RDDecode extends Activity
{
    /**
     * Extra key whose value is the ArrayList of byte arrays read in ProcessScannerData.
     */
    public final static String DECODE_DATA_TAG = "com.motorolasolutions.emdk.datawedge.decode_data"; //Scan data tag
    /**
     * Toast text for data that mspAddBarcodeData answers with 0.
     */
    public final static CharSequence INVALID_BC_DATA = "Bad scanner data.  Please try again..."; 	 //Invalid data warning
    
    
    /** Called when the activity is first created. */
    @Override  
        protected void onCreate(Bundle savedInstanceState)  
        {  
            try  
            {
                super.onCreate(savedInstanceState);  
                SetOrientation.modelSetOrientation(this);
                setContentView(R.layout.rddecode);  
                // Resets the service's barcode collection so this run starts empty; a
                // RemoteException is only printed and the screen still appears.
                RDMenu.mspService.mspResetBarcodes(); 
            }  
            catch (RemoteException e)  
            {  
    			e.printStackTrace();  
            }  
        }  

    @Override  
        public void onNewIntent(Intent DecodeIntent)  
        {   
            super.onNewIntent(DecodeIntent);  
            // Scan intents delivered to the already-running activity are processed here.
            ProcessScannerData(DecodeIntent);                                                                           //Processes the Scanner Data 
        }  

    @Override  
        public void onDestroy()  
        {  
            super.onDestroy();    	       
        }  

    @Override  
        protected void onResume()  
        {  
            super.onResume();  
        }  

    @Override  
        protected void onPause()  
        {  
            super.onPause();  
        } 

    @Override
        public void onConfigurationChanged(Configuration config)
        {
            super.onConfigurationChanged(config);
        }

    public void ProcessScannerData(Intent ScannerServiceIntent)                                                         //Scanner Service_Intent
        {
            // Intents with any other action are ignored.
            if(ScannerServiceIntent.getAction().contentEquals("com.motorolasolutions.msp.DECODE"))                      //Is this a decode intent?
            {
                // A missing extra yields null and nothing is processed; elements are treated as
                // raw barcode byte arrays.
                ArrayList<byte[]> ScanDataList = (ArrayList<byte[]>)ScannerServiceIntent.getSerializableExtra(DECODE_DATA_TAG); //Extract the Barcode data recieved from the data tag of the intent
                if(ScanDataList != null)                                                                                //Is there any Barcode data?
                {
                     // Elements are handed over in list order, one service call each.
                     for(int Index = 0; Index < ScanDataList.size(); Index++)                                                //For all the elements inside the scan data list
                     {
                       handleBarcode(ScanDataList.get(Index));
                     }
                }
            }
        }

    public void handleBarcode(byte[] ScanDataFromScannerService)                                             			//The barcode data of the scan         
        {
            try 
            {
                // A nonzero return means the service accepted the data; 0 leads to the
                // invalid-data toast.
                int BCResult = RDMenu.mspService.mspAddBarcodeData(ScanDataFromScannerService); 
                if(BCResult != 0) 
                {
                    // 0 means more barcodes are still needed, so the service's progress string
                    // replaces the DecodeStatus text.
                    if(RDMenu.mspService.mspIsDoneBarcodes() == 0)  
                    {
                        String MSPBCStatus = RDMenu.mspService.mspGetBarcodeStatus();          							//Get the current barcode status string
                        TextView DecodeStatus = (TextView) findViewById(R.id.DecodeStatus); 							//Get the text view handle
                        DecodeStatus.setText(MSPBCStatus);                               							//Set the string
                    }
                    else
                    {
                    	Intent returnIntent = new Intent();
                    	// Result 0 as a long, matching RDMenu's getLongExtra("result", 0) check
                    	// for request code 1.
                    	returnIntent.putExtra( "result", (long)0 );
                    	setResult( RESULT_OK, returnIntent );
                    	finish();
                    	// Returns so no more UI work follows finish().
                    	return;
                    }

                }
                else
                {
                    Toast toastInvalid_BCData = Toast.makeText(this, INVALID_BC_DATA, Toast.LENGTH_SHORT);//Toast Invalid
                    toastInvalid_BCData.show();                                                           //Show warning
                } 
            }
            catch (RemoteException e) 
            {
                e.printStackTrace();
            }    
        }
}
