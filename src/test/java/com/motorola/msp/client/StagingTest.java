/*
 * Drives the staging screens through Robolectric and checks each run's result-dialog text and side
 * effects. Most tests call device() with setting lines such as "RDSERVER=" plus a served URL, then
 * pick a staging menu row or launch RDWebEnroll, RDResume or RDMonitor by intent. next and finish
 * run the monitor that was started, dialog reads the final text, and the service is asked which
 * settings were applied. Some tests pass a CountDownLatch to serve, and the URL is not answered
 * until it is counted down; this lets the tests act while an operation is still running.
 * RDMenu.mspService is set directly where a screen needs the service without going through a menu.
 */
package com.motorola.msp.client;

import static com.motorola.msp.Start.until;
import static com.motorola.msp.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.motorola.msp.R;
import com.motorola.msp.Start;
import com.motorola.msp.service.IMspService;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StagingTest
{
	/**
	 * Result-dialog texts returned by operate, enroll and dialog, shared by several tests.
	 */
	static final String SUCCESS = "Rapid deployment completed successfully.";
	static final String BAD_PROFILE = "The profile is bad or could not be read.";
	static final String UNREACHED = "The server could not be reached.";
	static final String NOT_SET = "No staging server or network is set.";

	@Test
	public void scanned_barcodes_are_joined_applied_and_their_packages_fetched() throws Exception
	{
		String apk = serve( "/app.apk", "APK" );
		IMspService service = device();
		RDMenu menu = menu( RDMenu.class );
		click( menu, 0 );
		ActivityController<RDDecode> scanner = Start.launch( shadowOf( menu ).getNextStartedActivityForResult().intent );
		// The first part is labelled 1 of 2, so the status view reads "1 of 2" after it.
		scan( scanner, "1/2\nRDSSID=staging" );
		assertEquals( "1 of 2 barcodes scanned", ((TextView)scanner.get().findViewById( R.id.DecodeStatus )).getText().toString() );
		// A part with no i/n header is refused with a toast.
		scan( scanner, "RDSSID=staging" );
		assertEquals( "Bad scanner data.  Please try again...", ShadowToast.getTextOfLatestToast() );
		scan( scanner, "2/2\nPACKAGE=" + apk );
		reply( menu, scanner.get() );

		// watch starts collecting status messages before the monitor runs, so the list holds every
		// step of the run.
		List<String> seen = watch();
		finish( menu, next( menu ) );
		assertEquals( SUCCESS, dialog() );
		assertTrue( seen.containsAll( List.of( "Loading profile barcode", "Applying settings", "Downloading package app.apk", "Package downloaded" ) ) );
		assertEquals( "staging", service.mspGetAirbeamSetting( "RDSSID" ) );
		assertTrue( file( "app.apk" ).exists() );
		// One package is left to install, and the notification text reads "1 packages".
		Notification notification = notifications().get( 0 );
		assertEquals( R.drawable.msp_notify, notification.icon );
		assertEquals( "1 packages wait to be installed.", notification.extras.getString( Notification.EXTRA_TEXT ) );
	}

	@Test
	public void search_connected_fetches_the_staging_profile() throws Exception
	{
		String url = serve( "/staging.rd", "FROM=staging" );
		IMspService service = device( "RDSERVER=" + url );
		List<String> seen = watch();
		assertEquals( SUCCESS, operate( 1 ) );
		assertTrue( seen.containsAll( List.of( "Searching for staging server " + url, "Connecting to " + url, "Connected", "Loading profile staging.rd" ) ) );
		assertEquals( "staging", service.mspGetAirbeamSetting( "FROM" ) );
		// This profile names no package, so no notification is posted.
		assertTrue( notifications().isEmpty() );
	}

	@Test
	public void search_without_a_server_or_with_it_down_ends_in_its_error() throws Exception
	{
		device();
		assertEquals( NOT_SET, operate( 1 ) );
		// Once a server is set but serve is given a null body, the search ends in UNREACHED rather
		// than NOT_SET.
		device( "RDSERVER=" + serve( "/staging.rd", null ) );
		assertEquals( UNREACHED, operate( 1 ) );
	}

	@Test
	public void search_unconnected_joins_the_staging_network_first() throws Exception
	{
		String url = serve( "/staging.rd", "FROM=staging" );
		// Search unconnected needs RDSSID as well as RDSERVER; with both set, it adds the staging
		// network.
		device( "RDSERVER=" + url, "RDSSID=staging" );
		assertEquals( SUCCESS, operate( 2 ) );
		WifiManager wifi = (WifiManager)RuntimeEnvironment.getApplication().getSystemService( Context.WIFI_SERVICE );
		// WifiManager keeps SSIDs wrapped in quotes.
		assertEquals( "\"staging\"", wifi.getConfiguredNetworks().get( 0 ).SSID );

		// Dropping RDSSID while keeping the server makes search unconnected report NOT_SET.
		device( "RDSERVER=" + url );
		assertEquals( NOT_SET, operate( 2 ) );
	}

	@Test
	public void a_running_agent_is_stopped_and_the_user_asked_to_retry() throws Exception
	{
		IMspService service = device( "AGENTSERVER=http://127.0.0.1/agent.rd" );
		RDMenu menu = menu( RDMenu.class );
		// Rows 0 to 2 are the scan and both searches; the agent is started before each click.
		for( int row = 0; row < 3; row++ )
		{
			service.mspStartAgent( 0 );
			click( menu, row );
			assertEquals( "MSP Agent is running.  Attempting to stop.  Please retry.", dialog() );
			assertEquals( 0, service.mspIsAgentRunning() );
			// No activity was started for a result, so the operation did not begin.
			assertEquals( null, shadowOf( menu ).getNextStartedActivityForResult() );
		}
	}

	@Test
	public void web_enroll_applies_a_file_or_downloaded_profile_and_refuses_a_bad_one() throws Exception
	{
		IMspService service = device();
		assertEquals( SUCCESS, enroll( Uri.fromFile( profile( "file.rd", "FROM=file" ) ) ) );
		assertEquals( "file", service.mspGetAirbeamSetting( "FROM" ) );

		// The directory is created before a downloaded profile is enrolled.
		new File( "/sdcard/download/" ).mkdirs();
		assertEquals( SUCCESS, enroll( Uri.parse( serve( "/web.rd", "FROM=web" ) ) ) );
		assertEquals( "web", service.mspGetAirbeamSetting( "FROM" ) );

		// Text with no key=value line is refused as BAD_PROFILE.
		assertEquals( BAD_PROFILE, enroll( Uri.fromFile( profile( "bad.rd", "no settings" ) ) ) );
		// The profile reads, but its package download fails, so the result is UNREACHED.
		assertEquals( UNREACHED, enroll( Uri.fromFile( profile( "pkg.rd", "PACKAGE=" + serve( "/app.apk", null ) ) ) ) );
	}

	@Test
	public void web_enroll_downloads_off_the_main_thread_and_ends_when_the_download_fails() throws Exception
	{
		device();
		new File( "/sdcard/download/" ).mkdirs();
		CountDownLatch gate = new CountDownLatch( 1 );
		RDWebEnroll slow = Start.<RDWebEnroll>launch( new Intent( Intent.ACTION_VIEW, Uri.parse( serve( "/slow.rd", "FROM=slow", gate ) ) ) ).get();
		// While the latch is closed, idling the main looper returns and no monitor has started, so
		// the download does not hold the main thread.
		ShadowLooper.idleMainLooper();
		assertEquals( null, shadowOf( slow ).peekNextStartedActivityForResult() );
		gate.countDown();
		assertTrue( until( () -> shadowOf( slow ).peekNextStartedActivityForResult() != null ) );

		RDWebEnroll failed = Start.<RDWebEnroll>launch( new Intent( Intent.ACTION_VIEW, Uri.parse( serve( "/down.rd", null ) ) ) ).get();
		assertTrue( until( failed::isFinishing ) );
		// A failed download finishes the screen with result -1.
		assertEquals( -1, shadowOf( failed ).getResultIntent().getIntExtra( "result", 0 ) );
	}

	@Test
	public void web_enroll_handles_its_link_once_when_the_ready_broadcast_comes_before_the_binding() throws Exception
	{
		// Setting the static service lets the screen see a service without a menu.
		RDMenu.mspService = device();
		RDWebEnroll enroll = Robolectric.buildActivity( RDWebEnroll.class, new Intent( Intent.ACTION_VIEW, Uri.fromFile( profile( "file.rd", "FROM=file" ) ) ) ).create().get();
		// The ready broadcast is delivered right after create, before any binding is made.
		enroll.mBroadcastReceiver.onReceive( enroll, new Intent( "com.motorola.msp.server.AGENT_SERVICE_READY" ) );
		ShadowLooper.idleMainLooper();
		assertTrue( shadowOf( enroll ).getNextStartedActivityForResult() != null );
		// A second started monitor would appear here if the link were handled twice.
		assertEquals( null, shadowOf( enroll ).getNextStartedActivityForResult() );
	}

	@Test
	public void screens_destroyed_after_the_service_disconnected_close_quietly() throws Exception
	{
		IMspService service = device();
		// Web enroll, resume and a mode 3 monitor are each closed after the service is cleared;
		// the test passes if no call throws.
		for( Intent screen : new Intent[] { new Intent( Intent.ACTION_VIEW, Uri.fromFile( profile( "file.rd", "FROM=file" ) ) ),
			new Intent( "com.motorola.msp.client.RD_RESUME" ), new Intent( "com.motorola.msp.client.RD_MONITOR" ).putExtra( "mode", 3 ) } )
		{
			RDMenu.mspService = service;
			ActivityController<?> controller = Start.launch( screen );
			ShadowLooper.idleMainLooper();
			RDMenu.mspService = null;
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void an_interrupted_deployment_is_resumed_when_the_service_starts() throws Exception
	{
		// The file is written before device(), so the service finds it when it starts.
		profile( "interrupted.rd", "FROM=resumed" );
		IMspService service = device();
		Application app = RuntimeEnvironment.getApplication();
		// The service starts the resume screen through the application, so the test polls for it.
		until( () -> shadowOf( app ).peekNextStartedActivity() != null );
		RDResume resume = Start.<RDResume>launch( shadowOf( app ).getNextStartedActivity() ).get();
		finish( resume, next( resume ) );
		assertEquals( SUCCESS, dialog() );
		assertEquals( "resumed", service.mspGetAirbeamSetting( "FROM" ) );
		// The interrupted profile is deleted once it has been applied.
		assertFalse( file( "interrupted.rd" ).exists() );

		resume = Start.<RDResume>launch( new Intent( "com.motorola.msp.client.RD_RESUME" ) ).get();
		finish( resume, next( resume ) );
		assertEquals( "There is no interrupted deployment to resume.", dialog() );
	}

	@Test
	public void back_cancels_the_operation_and_a_relaunched_monitor_returns_its_result() throws Exception
	{
		CountDownLatch gate = new CountDownLatch( 1 );
		IMspService service = device( "RDSERVER=" + serve( "/staging.rd", "FROM=staging", gate ) );
		RDMenu menu = menu( RDMenu.class );
		click( menu, 1 );
		RDMonitor monitor = next( menu );
		// Back is pressed while the latch holds the staging request open.
		back( monitor );
		assertEquals( "Cancelling.  Please wait.", ShadowToast.getTextOfLatestToast() );
		gate.countDown();
		finish( menu, monitor );
		assertEquals( "The operation was cancelled.", dialog() );
		// The cancelled run applied none of the profile's settings.
		assertEquals( null, service.mspGetAirbeamSetting( "FROM" ) );

		// A relaunched mode 3 monitor finishes at once with the last result, 3. After
		// mspResetLastStatus, an idle monitor that is backed out of also returns 3.
		assertEquals( 3, result( monitor( 3 ) ) );
		service.mspResetLastStatus();
		RDMonitor idle = monitor( 3 );
		back( idle );
		assertEquals( 3, result( idle ) );
	}

	@Test
	public void mode_six_shows_the_last_result_and_its_ok_starts_the_agent() throws Exception
	{
		IMspService service = device( "AGENTSERVER=http://127.0.0.1/agent.rd" );
		assertEquals( NOT_SET, operate( 1 ) );
		// Mode 6 shows the last result, NOT_SET, again; its neutral button starts the agent.
		monitor( 6 );
		ShadowLooper.idleMainLooper();
		assertEquals( NOT_SET, dialog() );
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_NEUTRAL ).performClick();
		assertTrue( until( () -> service.mspIsAgentRunning() == 1 ) );
	}

	/** Picks row of a new staging menu, runs the monitor it opens, and returns the result dialog's text. */
	private static String operate( int row ) throws Exception
	{
		RDMenu menu = menu( RDMenu.class );
		click( menu, row );
		finish( menu, next( menu ) );
		return dialog();
	}

	/** Opens a profile link in RDWebEnroll, runs the monitor, and returns the result dialog's text. */
	private static String enroll( Uri profile ) throws Exception
	{
		RDWebEnroll enroll = Start.<RDWebEnroll>launch( new Intent( Intent.ACTION_VIEW, profile ) ).get();
		until( () -> shadowOf( enroll ).peekNextStartedActivityForResult() != null );
		finish( enroll, next( enroll ) );
		return dialog();
	}

	/**
	 * Writes text into the named file and returns that file; it is used for direct profiles and
	 * for the interrupted one.
	 */
	private static File profile( String name, String text ) throws Exception
	{
		FileWriter out = new FileWriter( file( name ) );
		out.write( text );
		out.close();
		return file( name );
	}

	/**
	 * Wraps one barcode's bytes in a list under DECODE_DATA_TAG and delivers it to the running
	 * scanner through newIntent, as a decode broadcast would.
	 */
	private static void scan( ActivityController<RDDecode> scanner, String data )
	{
		ArrayList<byte[]> barcodes = new ArrayList<byte[]>();
		barcodes.add( data.getBytes() );
		Intent decode = new Intent( "com.motorolasolutions.msp.DECODE" ).putExtra( RDDecode.DECODE_DATA_TAG, barcodes );
		scanner.newIntent( decode );
	}

	private static RDMonitor monitor( int mode ) throws Exception
	{
		return Start.<RDMonitor>launch( new Intent( "com.motorola.msp.client.RD_MONITOR" ).putExtra( "mode", mode ) ).get();
	}

	/**
	 * Sends a key-down and then a key-up for Back, so the monitor sees a whole press.
	 */
	private static void back( RDMonitor monitor )
	{
		monitor.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		monitor.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
	}

	/**
	 * Waits for the monitor to finish, then reads its "result" extra, or -1 if the extra is
	 * absent.
	 */
	private static int result( RDMonitor monitor ) throws Exception
	{
		until( monitor::isFinishing );
		return shadowOf( monitor ).getResultIntent().getIntExtra( "result", -1 );
	}

	private static List<Notification> notifications()
	{
		// Reads every notification the shadow NotificationManager has recorded, in posting order.
		return shadowOf( (NotificationManager)RuntimeEnvironment.getApplication().getSystemService( Context.NOTIFICATION_SERVICE ) ).getAllNotifications();
	}

	/** A test ends only when the check-in or operation that it started has ended. */
	@After
	public void end() throws Exception
	{
		Start.end();
	}
}
