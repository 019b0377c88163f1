/*
 * The background service that every screen binds to. It keeps the settings (NAME=VALUE lines in
 * the files folder), the last status and the log, and runs the agent's check-ins and the rapid
 * deployment operations on one worker thread. Each step goes to the registered callbacks as a
 * status event, numbered as in client.StatusId; event 0 ends an operation with its result.
 */
package com.motorola.msp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.motorola.msp.R;
import com.motorola.msp.client.PasswordDialog;
import com.motorola.msp.client.StatusEvent;
import com.motorola.msp.client.StatusId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binder calls arrive on binder threads, while loading, check-ins, operations and log appends run
 * one at a time on worker; status, send and the two last-status binder methods lock this object.
 */
public class MspService extends Service
{
	private static final Charset UTF8 = Charset.forName( "UTF-8" );
	/**
	 * Prefixes a new uuid: "ANDR" followed by the 32 hex digits of a random UUID with its dashes
	 * removed.
	 */
	private static final String DEVICE_CLASS = "ANDR";
	/**
	 * The first line of a barcode: part i of n.
	 */
	private static final Pattern BARCODE_PART = Pattern.compile( "(\\d{1,9})/(\\d{1,9})(\r?\n|$)" );

	/**
	 * Texts of the message ids that the monitors map the service's events to; %1$s takes the
	 * event's string and %2$d its number.
	 */
	private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();
	static
	{
		MESSAGES.put( 1, "Connecting to %1$s" );
		MESSAGES.put( 2, "Connected" );
		// Example: event number 2 formats as "Connect failed (error 2)"; texts without %1$s or
		// %2$d ignore that argument.
		MESSAGES.put( 3, "Connect failed (error %2$d)" );
		MESSAGES.put( 4, "Disconnected" );
		MESSAGES.put( 8, "Downloading package %1$s" );
		MESSAGES.put( 9, "Package downloaded" );
		MESSAGES.put( 10, "Package download failed (error %2$d)" );
		MESSAGES.put( 75, "Applying settings" );
		MESSAGES.put( 78, "Rapid deployment completed successfully." );
		MESSAGES.put( 96, "Loading profile %1$s" );
		MESSAGES.put( 106, "Agent idle" );
		MESSAGES.put( 168, "Searching for staging server %1$s" );
	}

	/**
	 * Texts of the operations' error codes, indexed by code.
	 */
	private static final String[] ERRORS = { null,
		"The profile is bad or could not be read.",
		"The server could not be reached.",
		"The operation was cancelled.",
		"There is no interrupted deployment to resume.",
		"No staging server or network is set." };

	/**
	 * Written by store on the worker and read by binder threads; its iteration order, and so the
	 * order of lines in the settings file, is unspecified.
	 */
	private final Map<String, String> settings = new ConcurrentHashMap<String, String>();
	private final RemoteCallbackList<ICallback> callbacks = new RemoteCallbackList<ICallback>();
	/**
	 * A single thread keeps tasks in submission order, so the startup load finishes before any
	 * later check-in or operation reads settings.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by part number; a TreeMap returns its values in ascending key order, so parts are
	 * joined in order whatever order they were scanned in.
	 */
	private final TreeMap<Integer, String> barcodes = new TreeMap<Integer, String>();
	/**
	 * Part count n of the set being scanned; 0 means no part has been accepted yet.
	 */
	private int barcodeCount = 0;
	/**
	 * Set by the worker once settings and uuid are loaded; volatile so binder threads see the
	 * change.
	 */
	private volatile boolean ready = false;
	private volatile String uuid = null;
	private boolean agentRunning = false;
	/**
	 * Set while a stop-agent password prompt is open; mspCompletePasswordDialog acts only while it
	 * is set.
	 */
	private boolean passwordPending = false;
	/**
	 * True from operation's call until the worker finishes that operation; mspCancelMspOperation
	 * uses it to choose between flagging and answering at once.
	 */
	private volatile boolean busy = false;
	private volatile boolean cancelled = false;
	/**
	 * Packages saved by the current or last profile; reset at the start of each process call.
	 */
	private volatile int taskCount = 0;
	/**
	 * The last status sent, resent on request; null when there is none.
	 */
	private StatusEvent lastStatus = null;

	/**
	 * Ends an operation early with its error code.
	 */
	private static class Failure extends Exception
	{
		/**
		 * Index into ERRORS: 1 bad profile, 2 server unreachable, 3 cancelled, 4 nothing to
		 * resume, 5 no server or network set.
		 */
		final int code;

		Failure( int code )
		{
			this.code = code;
		}
	}

	private interface Operation
	{
		void run() throws Failure;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Loading runs on the worker, so onCreate returns without waiting for disk reads.
		worker.execute( new Runnable()
		{
			public void run()
			{
				try
				{
					// Passing null for packages drops any PACKAGE lines from stored settings; a
					// missing file simply leaves the map empty.
					parse( read( file( "settings" ) ), settings, null );
				}
				catch( IOException e )
				{
					// first start: no settings yet
				}
				try
				{
					// The uuid is created once and saved, so later starts read back the same
					// value.
					uuid = read( file( "uuid" ) );
				}
				catch( IOException e )
				{
					uuid = DEVICE_CLASS + UUID.randomUUID().toString().replace( "-", "" );
					save( file( "uuid" ), uuid, false );
				}
				// Set only after uuid is assigned, so a caller that waited for ready gets a
				// non-null uuid.
				ready = true;
				sendBroadcast( new Intent( "com.motorola.msp.server.AGENT_SERVICE_READY" ) );

				// process deletes this file when it finishes, so it exists only when the service
				// stopped during a deployment; the resume screen is then started.
				if( file( "interrupted.rd" ).exists() )
				{
					Intent i = new Intent( "com.motorola.msp.client.RD_RESUME" ).setPackage( getPackageName() );
					startActivity( i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
				}
			}
		} );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		// Interrupts the worker; queued tasks that have not started, such as pending log writes,
		// are dropped.
		worker.shutdownNow();
		callbacks.kill();
		super.onDestroy();
	}

	private File file( String name )
	{
		return new File( getFilesDir(), name );
	}

	private static byte[] readAll( InputStream in ) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			int n;
			// Reads until end of stream; the stream is closed in the finally even when a read
			// throws.
			while( (n = in.read( buf )) > 0 )
			{
				out.write( buf, 0, n );
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	private static String read( File file ) throws IOException
	{
		return new String( readAll( new FileInputStream( file ) ), UTF8 );
	}

	private static String fetch( String url ) throws IOException
	{
		// HttpURLConnection throws IOException on an error status, so a 503 answer counts as a
		// failed fetch.
		return new String( readAll( new URL( url ).openStream() ), UTF8 );
	}

	/**
	 * Errors are printed and swallowed, so callers cannot tell whether the write succeeded.
	 */
	private static void save( File file, String text, boolean append )
	{
		try
		{
			OutputStream out = new FileOutputStream( file, append );
			try
			{
				out.write( text.getBytes( UTF8 ) );
			}
			finally
			{
				out.close();
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the NAME=VALUE lines of text: PACKAGE lines into packages, when given, the others into
	 * values. Returns how many such lines there were.
	 */
	private static int parse( String text, Map<String, String> values, List<String> packages )
	{
		int count = 0;
		for( String line : text.split( "\r?\n" ) )
		{
			int eq = line.indexOf( '=' );
			// Lines without '=' or starting with it are skipped; "A=" gives A the empty string,
			// and a repeated name keeps its last value.
			if( eq > 0 )
			{
				String name = line.substring( 0, eq ).trim();
				String value = line.substring( eq + 1 ).trim();
				if( !name.equals( "PACKAGE" ) )
				{
					values.put( name, value );
				}
				else if( packages != null )
				{
					packages.add( value );
				}
				// PACKAGE lines are counted even when packages is null and they are dropped.
				count++;
			}
		}
		return count;
	}

	private void store( Map<String, String> values )
	{
		// Merges: settings missing from values keep their old values, then the whole map is
		// rewritten to the file.
		settings.putAll( values );
		StringBuilder text = new StringBuilder();
		for( Map.Entry<String, String> setting : settings.entrySet() )
		{
			text.append( setting.getKey() ).append( '=' ).append( setting.getValue() ).append( '\n' );
		}
		save( file( "settings" ), text.toString(), false );
	}

	/**
	 * Sends an event to every callback, keeps it as the last status and logs it.
	 */
	private synchronized void status( int event, String string, long number )
	{
		lastStatus = new StatusEvent( event, string, number );
		// Example: event 0 with a null string and number 3 logs the date, the time, "0", an empty
		// field, then "3", followed by the platform line separator.
		final String line = String.format( Locale.US, "%1$tF %1$tT %2$d %3$s %4$d%n", new Date(), event, string == null ? "" : string, number );
		// Queued on the worker; when status is called from the worker, the write runs after the
		// current task ends.
		worker.execute( new Runnable()
		{
			public void run()
			{
				save( file( "agent.log" ), line, true );
			}
		} );
		// send runs under this lock because RemoteCallbackList rejects a beginBroadcast while
		// another broadcast is in progress.
		send( lastStatus );
	}

	private synchronized void send( StatusEvent status )
	{
		int n = callbacks.beginBroadcast();
		for( int i = 0; i < n; i++ )
		{
			try
			{
				// The second string is always passed as null.
				callbacks.getBroadcastItem( i ).statusUpdate( status.statusEvent, status.statusString, null, status.statusLong );
			}
			catch( RemoteException e )
			{
				// the callback's process is gone; RemoteCallbackList drops it
			}
		}
		callbacks.finishBroadcast();
	}

	private void setAgentRunning( boolean running )
	{
		agentRunning = running;
		sendBroadcast( new Intent( "com.motorola.msp.server.AGENT_STATUS_CHANGE" ).putExtra( "running", running ? 1 : 0 ) );
	}

	private int disableOptions()
	{
		String value = settings.get( "DISABLEOPTIONS30" );
		// Bit 0 of this value disables the UI (see mspIsUIEnabled); an unset value counts as 0.
		return value == null ? 0 : Integer.parseInt( value );
	}

	/**
	 * Fetches url with events 1 and 2; a failure is error 2.
	 */
	private String connect( String url ) throws Failure
	{
		status( StatusId.STATUS_CONNECT_START, url, 0 );
		try
		{
			String text = fetch( url );
			status( StatusId.STATUS_CONNECT_COMPLETE, null, 0 );
			return text;
		}
		catch( IOException e )
		{
			// Event 2 carries 2 as its number on failure and 0 on success.
			status( StatusId.STATUS_CONNECT_COMPLETE, null, 2 );
			throw new Failure( 2 );
		}
	}

	private void checkin()
	{
		worker.execute( new Runnable()
		{
			public void run()
			{
				try
				{
					Map<String, String> values = new HashMap<String, String>();
					parse( connect( settings.get( "AGENTSERVER" ) ), values, null );
					store( values );
				}
				catch( Failure f )
				{
					// event 2 told of it
				}
				// Sent on success and on failure alike; settings are stored before these, so a
				// screen that sees idle can read them.
				status( StatusId.STATUS_DISCONNECT, null, 0 );
				status( StatusId.STATUS_IDLE, null, 0 );
			}
		} );
	}

	/**
	 * Runs one rapid deployment operation on the worker; it ends with event 0 and its result.
	 */
	private void operation( final Operation op )
	{
		// Set on the calling thread before queueing, so a cancel that arrives right after the
		// start flags this operation.
		busy = true;
		cancelled = false;
		worker.execute( new Runnable()
		{
			public void run()
			{
				int result = 0;
				try
				{
					op.run();
				}
				catch( Failure f )
				{
					result = f.code;
				}
				// Cleared before event 0, so a later cancel answers with its own event 0 and code
				// 3.
				busy = false;
				status( 0, null, result );
			}
		} );
	}

	private void step() throws Failure
	{
		// Cancelling takes effect only at the next check; a fetch already under way runs to its
		// end.
		if( cancelled )
		{
			throw new Failure( 3 );
		}
	}

	private static String name( String path )
	{
		return path.substring( path.lastIndexOf( '/' ) + 1 );
	}

	/**
	 * Applies a profile: its settings, then each of its packages, fetched into the files folder.
	 * While it runs, the profile is kept as the interrupted deployment.
	 */
	private void process( String name, String profile ) throws Failure
	{
		step();
		status( StatusId.STATUS_LOAD_PROFILE, name, 0 );
		File interrupted = file( "interrupted.rd" );
		// Saved before parsing and deleted in the finally whatever the outcome, so it survives
		// only if the process dies mid-run.
		save( interrupted, profile, false );
		try
		{
			Map<String, String> values = new HashMap<String, String>();
			List<String> packages = new ArrayList<String>();
			taskCount = 0;
			// A profile with only PACKAGE lines still counts as valid; one with no NAME=VALUE line
			// at all fails with error 1.
			if( parse( profile, values, packages ) == 0 )
			{
				throw new Failure( 1 );
			}
			step();
			status( StatusId.STATUS_APPLY_SETTINGS, null, 0 );
			// Settings are applied before any package, and a later package failure does not undo
			// them.
			store( values );

			for( String url : packages )
			{
				step();
				status( StatusId.STATUS_PACKAGE_START, name( url ), 0 );
				String data;
				try
				{
					data = fetch( url );
				}
				catch( IOException e )
				{
					status( StatusId.STATUS_PACKAGE_COMPLETE, null, 2 );
					throw new Failure( 2 );
				}
				// Saved under the URL's last path segment, so two URLs with the same segment
				// overwrite each other.
				save( file( name( url ) ), data, false );
				status( StatusId.STATUS_PACKAGE_COMPLETE, null, 0 );
				taskCount++;
			}
		}
		finally
		{
			interrupted.delete();
		}
	}

	private void joinWifi( String ssid )
	{
		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService( WIFI_SERVICE );
		wifi.setWifiEnabled( true );
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects an ASCII SSID in double quotes; no key management means an
		// open network.
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.NONE );
		wifi.enableNetwork( wifi.addNetwork( config ), true );
	}

	/**
	 * One stub is returned to every client; long work is handed to worker through checkin or
	 * operation.
	 */
	private final IMspService.Stub binder = new IMspService.Stub()
	{
		public boolean mspIsServiceReady()
		{
			return ready;
		}

		public String mspGetAirbeamSetting( String name )
		{
			return settings.get( name );
		}

		public String mspClientVersion()
		{
			try
			{
				return getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
			}
			catch( PackageManager.NameNotFoundException e )
			{
				return null;
			}
		}

		public String mspGetModel()
		{
			return Build.MODEL;
		}

		public String mspGetOS()
		{
			return "Android " + Build.VERSION.RELEASE;
		}

		public String mspGetUUID()
		{
			return uuid;
		}

		public int mspIsUIEnabled()
		{
			// Example: DISABLEOPTIONS30=1 gives 0 and =2 gives 1, since only bit 0 is tested here.
			return (disableOptions() & 1) != 0 ? 0 : 1;
		}

		public int mspIsEnterprise()
		{
			return new File( "/enterprise" ).isDirectory() ? 1 : 0;
		}

		public void registerStatusCallback( ICallback callback )
		{
			callbacks.register( callback );
		}

		public void unregisterStatusCallback( ICallback callback )
		{
			callbacks.unregister( callback );
		}

		public void mspResendLastStatus()
		{
			// Same lock as send, so a resend cannot overlap a broadcast in progress.
			synchronized( MspService.this )
			{
				if( lastStatus != null )
				{
					send( lastStatus );
				}
			}
		}

		public void mspResetLastStatus()
		{
			synchronized( MspService.this )
			{
				lastStatus = null;
			}
		}

		public String mspGetMessageString( int id, String string, long number )
		{
			String text = MESSAGES.get( id );
			return text == null ? null : String.format( Locale.US, text, string, number );
		}

		public void mspGetProvisioningError( int code, String[] messages )
		{
			// Writes into the first element of the caller's array; code 3 gives the cancel text,
			// while 0 or 7 gives "Error 0" or "Error 7".
			messages[0] = (code > 0 && code < ERRORS.length) ? ERRORS[code] : "Error " + code;
		}

		public int mspIsAgentEnabled()
		{
			return settings.get( "AGENTSERVER" ) != null ? 1 : 0;
		}

		public int mspIsAgentRunning()
		{
			return agentRunning ? 1 : 0;
		}

		public void mspStartAgent( int n )
		{
			// A second start while the agent is running does nothing; a start runs one check-in.
			if( mspIsAgentEnabled() == 1 && !agentRunning )
			{
				setAgentRunning( true );
				checkin();
			}
		}

		public void mspStopAgent()
		{
			// Without a password set, the agent stops at once and no prompt is shown.
			if( settings.get( "AGENTPASSWORD" ) == null )
			{
				setAgentRunning( false );
				return;
			}
			passwordPending = true;
			Intent i = new Intent( MspService.this, PasswordDialog.class );
			i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			i.putExtra( "prompt1", "MSP Agent" );
			i.putExtra( "prompt2", "Enter the password to stop the agent." );
			i.putExtra( "buttontext1", "OK" );
			i.putExtra( "buttontext2", "Cancel" );
			startActivity( i );
		}

		public void mspCompletePasswordDialog( String password )
		{
			// Only an exact match stops the agent; a wrong or null answer leaves it running, and
			// either way the prompt is used up.
			if( passwordPending && password != null && password.equals( settings.get( "AGENTPASSWORD" ) ) )
			{
				setAgentRunning( false );
			}
			passwordPending = false;
		}

		public void mspForceCheckin()
		{
			checkin();
		}

		public void mspResetBarcodes()
		{
			barcodes.clear();
			barcodeCount = 0;
		}

		public int mspAddBarcodeData( byte[] data )
		{
			String text = new String( data, UTF8 );
			Matcher part = BARCODE_PART.matcher( text );
			// The "i/n" header must begin the data; example "2/3\nA=1" stores "A=1" under 2 and
			// fixes n at 3 for the set.
			if( !part.lookingAt() )
			{
				return 0;
			}
			int i = Integer.parseInt( part.group( 1 ) );
			int n = Integer.parseInt( part.group( 2 ) );
			// n=0 rejects every part; a part whose n differs from the set's is refused until
			// mspResetBarcodes. A repeated i replaces the earlier part.
			if( i < 1 || i > n || (!barcodes.isEmpty() && n != barcodeCount) )
			{
				return 0;
			}
			barcodeCount = n;
			barcodes.put( i, text.substring( part.end() ) );
			return 1;
		}

		public int mspIsDoneBarcodes()
		{
			// Keys lie in 1..n, so size n means every part is present; an empty set is never done.
			return (barcodeCount > 0 && barcodes.size() == barcodeCount) ? 1 : 0;
		}

		public String mspGetBarcodeStatus()
		{
			return barcodes.size() + " of " + barcodeCount + " barcodes scanned";
		}

		public void mspProcessBarcode()
		{
			StringBuilder text = new StringBuilder();
			for( String part : barcodes.values() )
			{
				text.append( part ).append( '\n' );
			}
			// Built now on the binder thread, so barcodes changed after this call do not alter the
			// queued profile.
			final String profile = text.toString();
			operation( new Operation()
			{
				public void run() throws Failure
				{
					process( "barcode", profile );
				}
			} );
		}

		public void mspProcessProfileFromFile( final String path )
		{
			operation( new Operation()
			{
				public void run() throws Failure
				{
					String profile;
					try
					{
						profile = read( new File( path ) );
					}
					catch( IOException e )
					{
						// An unreadable file fails before process runs, so no interrupted.rd is
						// written.
						throw new Failure( 1 );
					}
					process( name( path ), profile );
				}
			} );
		}

		public void mspOnDemand( final int type )
		{
			operation( new Operation()
			{
				public void run() throws Failure
				{
					String url = settings.get( "RDSERVER" );
					String ssid = settings.get( "RDSSID" );
					// Sent before the checks, so a client sees the attempt even when the operation
					// ends with error 5.
					status( StatusId.STATUS_RD_ATTEMPT, url, 0 );
					if( url == null || (type == 1 && ssid == null) )
					{
						throw new Failure( 5 );
					}
					// Type 1 joins the configured open network first; other types use whatever
					// network is up.
					if( type == 1 )
					{
						joinWifi( ssid );
					}
					step();
					// The server's answer is itself the profile, named after the URL's last
					// segment.
					process( name( url ), connect( url ) );
				}
			} );
		}

		public void mspRestartRD()
		{
			operation( new Operation()
			{
				public void run() throws Failure
				{
					File interrupted = file( "interrupted.rd" );
					if( !interrupted.exists() )
					{
						throw new Failure( 4 );
					}
					try
					{
						// process rewrites the file with the same text and deletes it when done.
						process( interrupted.getName(), read( interrupted ) );
					}
					catch( IOException e )
					{
						throw new Failure( 1 );
					}
				}
			} );
		}

		public void mspCancelMspOperation()
		{
			// While an operation is busy the worker ends it with code 3 at its next step;
			// otherwise event 0 with code 3 is sent at once, so a waiting client still gets an
			// end.
			if( busy )
			{
				cancelled = true;
			}
			else
			{
				status( 0, null, 3 );
			}
		}

		public int mspTaskCount()
		{
			return taskCount;
		}

		public void ImspSendNotification()
		{
			Notification notification = new Notification.Builder( MspService.this )
				.setSmallIcon( R.drawable.msp_notify )
				.setContentTitle( getString( R.string.rd_name ) )
				.setContentText( taskCount + " packages wait to be installed." )
				.getNotification();
			((NotificationManager)getSystemService( NOTIFICATION_SERVICE )).notify( 1, notification );
		}
	};
}
