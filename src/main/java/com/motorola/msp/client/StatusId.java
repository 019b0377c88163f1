/*
 * Status codes 1 through 30, one per constant with no gaps or repeats, named for connection,
 * bundle, package, job, command, upload and profile stages. They are shorts, so they widen to int
 * without a cast, for example into StatusEvent's statusEvent field.
 */
package com.motorola.msp.client;

public class StatusId
{
	/**
	 * Numbering starts at 1, so 0 never matches any of these codes.
	 */
	public static final short STATUS_CONNECT_START    = 1;
	public static final short STATUS_CONNECT_COMPLETE = 2;
	public static final short STATUS_BUNDLE_START     = 3;
	public static final short STATUS_BUNDLE_COMPLETE  = 4;
	public static final short STATUS_PACKAGE_START    = 5;
	public static final short STATUS_PACKAGE_COMPLETE = 6;
	public static final short STATUS_PACKAGE_PROGRESS = 7;
	public static final short STATUS_JOB_START        = 8;
	public static final short STATUS_JOB_COMPLETE     = 9;
	public static final short STATUS_REBOOTING           = 10;
	public static final short STATUS_DISCONNECT       = 11;    
	public static final short STATUS_JOB_DEFERRED     = 12; 
	public static final short STATUS_PACKAGE_DELETE   = 13;        
	public static final short STATUS_BUNDLE_RESTART   = 14;
	public static final short STATUS_RECONNECT_START  = 15;
	public static final short STATUS_BUNDLE_LOADING   = 16;
	public static final short STATUS_INSTALL_COMMAND  = 17;
	public static final short STATUS_UNINSTALL_COMMAND  = 18;
	public static final short STATUS_CHECKIN_COMMAND  = 19;
	public static final short STATUS_CHECKIN_CONDITION = 20;
	public static final short STATUS_JOB_DETACHED     = 21;
	public static final short STATUS_JOB_WAITING      = 22;
	public static final short STATUS_UPLOAD_DISCOVERY = 23;
	public static final short STATUS_UPLOAD_CONTROL   = 24;
	public static final short STATUS_IDLE             = 25;
	public static final short STATUS_LOAD_PROFILE_LIST= 26;
	public static final short STATUS_LOAD_PROFILE     = 27;
	public static final short STATUS_RD_ATTEMPT       = 28; 
	public static final short STATUS_APPLY_SETTINGS   = 29; 
	/**
	 * 30 is the highest value; a code added at the end would take 31 to keep the range unbroken.
	 */
	public static final short STATUS_AIRBEAM_MSG      = 30;
}
