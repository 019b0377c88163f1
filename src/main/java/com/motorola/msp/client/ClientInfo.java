/*
 * Shows the client version, model and OS, and the UUID split into three parts, all read from the
 * service on each onResume. It has no binding of its own: it uses AgentMenu's shared proxy if set,
 * and otherwise RDMenu.mspService.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.motorola.msp.R;
import com.motorola.msp.service.IMspService;

public class ClientInfo extends Activity {
	IMspService mspService = null;
	Bundle b;
	private TextView textView;
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetOrientation.modelSetOrientation(this);
		Intent inIntent = getIntent();
		b = inIntent.getExtras();

		setContentView(R.layout.clientinfo);
		
	}

	@Override
	public void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onResume() {
	    super.onResume();

		// Chosen again on every resume, because either menu may have lost its binding since the
		// last one.
		if(AgentMenu.mspService!=null) 
			mspService = AgentMenu.mspService;
		else
			mspService = RDMenu.mspService;
	
		try {
			textView = (TextView) findViewById(R.id.clientVersionText);
			textView.setText(mspService.mspClientVersion());
			textView = (TextView) findViewById(R.id.modelText);
			textView.setText(mspService.mspGetModel());
			textView = (TextView) findViewById(R.id.osText);
			textView.setText(mspService.mspGetOS());
			
			// The UUID must have at least 20 characters, or substring throws. A 36-character value
			// splits into 4 device-class characters, then characters 4–19 (16), then the remaining
			// 16.
			String uuid = mspService.mspGetUUID();
			
			textView = (TextView) findViewById(R.id.deviceClassText);
			textView.setText(uuid.substring(0, 4));

			textView = (TextView) findViewById(R.id.uuid1Text);
			textView.setText(uuid.substring(4, 20));

			textView = (TextView) findViewById(R.id.uuid2Text);
			textView.setText(uuid.substring(20));
			

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// neither menu holds the service now: the lines keep what they showed
			e.printStackTrace();
		}
	}
}
