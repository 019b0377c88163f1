/*
 * Plain holder pairing a status event code with its text and a long value.
 */
package com.motorola.msp.client;

public class StatusEvent
{
	public int    statusEvent;
	public String statusString;
	public long   statusLong;
	
	public StatusEvent(int event, String text, long lValue)
	{
		statusEvent  = event;
		statusString = text;
		statusLong   = lValue;
	}
}
