/*
 * Carries a status update from the binder thread to a screen's Handler: the four values go into
 * the data Bundle of one Message, under the keys that the monitors read.
 */
package com.motorola.msp.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class StatusCallbackHandler
{
	private Handler handler;

	public StatusCallbackHandler( Handler handler )
	{
		this.handler = handler;
	}

	public void statusUpdate( int statusEvent, String statusString, String statusString2, long statusLong )
	{
		Bundle data = new Bundle();
		data.putInt( "statusEvent", statusEvent );
		data.putString( "statusString", statusString );
		data.putString( "statusString2", statusString2 );
		data.putLong( "statusLong", statusLong );

		Message msg = handler.obtainMessage();
		msg.setData( data );
		handler.sendMessage( msg );
	}
}
