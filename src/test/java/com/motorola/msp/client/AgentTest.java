package com.motorola.msp.client;

import static com.motorola.msp.Start.until;
import static com.motorola.msp.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.msp.R;
import com.motorola.msp.Start;
import com.motorola.msp.service.IMspService;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgentTest
{
	@Test
	public void start_agent_checks_in_and_offers_stop() throws Exception
	{
		// Row 5 of the agent menu toggles between Start Agent and Stop Agent.
		IMspService service = device( "AGENTSERVER=" + serve( "/agent.rd", "FROM=server" ) );
		AgentMenu menu = menu( AgentMenu.class );
		assertEquals( "Start Agent", rows( menu ).get( 5 ) );
		click( menu, 5 );
		// FROM=server is present only after the check-in has stored the server's answer.
		assertTrue( until( () -> "server".equals( service.mspGetAirbeamSetting( "FROM" ) ) ) );
		assertEquals( "Stop Agent", rows( menu ).get( 5 ) );
	}

	@Test
	public void disable_options_hide_start_stop_or_close_the_menu() throws Exception
	{
		// Value 2 leaves bit 0 clear, so the menu stays but row 5 is blank; value 1 disables the
		// UI and closes the menu.
		device( "AGENTSERVER=http://127.0.0.1/agent.rd", "DISABLEOPTIONS30=2" );
		assertEquals( "", rows( menu( AgentMenu.class ) ).get( 5 ) );

		device( "DISABLEOPTIONS30=1" );
		AgentMenu menu = menu( AgentMenu.class );
		assertEquals( "MSP Agent UI disabled.", ShadowToast.getTextOfLatestToast() );
		assertTrue( menu.isFinishing() );
	}

	@Test
	public void monitor_shows_the_check_in_and_then_the_last_status_at_once() throws Exception
	{
		CountDownLatch gate = new CountDownLatch( 1 );
		// The gate holds the server's answer until the monitor is open, so it sees each step live.
		String url = serve( "/agent.rd", "FROM=server", gate );
		device( "AGENTSERVER=" + url );
		AgentMenu menu = menu( AgentMenu.class );
		click( menu, 5 );
		click( menu, 0 );
		// Registered before the monitor opens, so its status lines are watched from creation.
		List<String> seen = watch();
		open( menu );
		gate.countDown();
		assertTrue( until( () -> seen.contains( "Agent idle" ) ) );
		assertTrue( seen.containsAll( List.of( "Connecting to " + url, "Connected", "Disconnected" ) ) );

		// A second monitor, opened after the check-in ended, must show the last status at once.
		click( menu, 0 );
		AgentMonitor again = open( menu );
		assertEquals( "Agent idle", text( again, R.id.text1 ) );
	}

	@Test
	public void force_check_in_stores_the_servers_settings_in_the_monitor() throws Exception
	{
		IMspService service = device( "AGENTSERVER=" + serve( "/agent.rd", "FROM=server" ) );
		// Started directly on the service, so row 1 forces a check-in on a running agent.
		service.mspStartAgent( 0 );
		AgentMenu menu = menu( AgentMenu.class );
		click( menu, 1 );
		assertTrue( open( menu ) instanceof AgentMonitor );
		assertTrue( until( () -> "server".equals( service.mspGetAirbeamSetting( "FROM" ) ) ) );
	}

	@Test
	public void force_check_in_to_a_server_that_is_down_shows_connect_failed() throws Exception
	{
		CountDownLatch gate = new CountDownLatch( 1 );
		// A null body answers 503, so the fetch fails and the monitor shows error 2.
		IMspService service = device( "AGENTSERVER=" + serve( "/agent.rd", null, gate ) );
		service.mspStartAgent( 0 );
		AgentMenu menu = menu( AgentMenu.class );
		click( menu, 1 );
		List<String> seen = watch();
		open( menu );
		gate.countDown();
		assertTrue( until( () -> seen.contains( "Connect failed (error 2)" ) ) );
	}

	@Test
	public void stop_agent_without_a_password_stops_at_once() throws Exception
	{
		IMspService service = device( "AGENTSERVER=http://127.0.0.1/agent.rd" );
		service.mspStartAgent( 0 );
		AgentMenu menu = menu( AgentMenu.class );
		click( menu, 5 );
		assertTrue( until( () -> rows( menu ).get( 5 ).equals( "Start Agent" ) ) );
		assertEquals( 0, service.mspIsAgentRunning() );
	}

	@Test
	public void stop_agent_asks_for_the_password_and_stops_only_on_the_right_one() throws Exception
	{
		IMspService service = device( "AGENTSERVER=http://127.0.0.1/agent.rd", "AGENTPASSWORD=secret" );
		service.mspStartAgent( 0 );
		AgentMenu menu = menu( AgentMenu.class );
		// A wrong password and a cancel each leave the agent running, as the next pass asserts;
		// "secret" stops it.
		for( String typed : new String[] { "wrong", null, "secret" } )
		{
			assertEquals( 1, service.mspIsAgentRunning() );
			click( menu, 5 );
			open( menu );
			// Lets the password screen show its AlertDialog before the test reads it.
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals( "MSP Agent", org.robolectric.Shadows.shadowOf( dialog ).getTitle() );
			if( typed == null )
			{
				dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
			}
			else
			{
				((EditText)dialog.findViewById( R.id.password_edit )).setText( typed );
				dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
			}
			ShadowLooper.idleMainLooper();
		}
		assertTrue( until( () -> rows( menu ).get( 5 ).equals( "Start Agent" ) ) );
		assertEquals( 0, service.mspIsAgentRunning() );
	}

	@Test
	public void mode_one_opens_the_monitor_and_closes_when_the_agent_is_idle() throws Exception
	{
		CountDownLatch gate = new CountDownLatch( 1 );
		IMspService service = device( "AGENTSERVER=" + serve( "/agent.rd", "FROM=server", gate ) );
		service.mspStartAgent( 0 );
		// Mode 1 makes the menu start the monitor for a result; the menu is expected to close once
		// the monitor ends.
		AgentMenu menu = Robolectric.buildActivity( AgentMenu.class, new Intent().putExtra( "mode", 1 ) ).setup().get();
		until( () -> menu.getListAdapter() != null );
		AgentMonitor monitor = next( menu );
		gate.countDown();
		finish( menu, monitor );
		assertTrue( menu.isFinishing() );
	}

	@Test
	public void client_info_shows_the_service_values_and_the_uuid_survives_a_restart() throws Exception
	{
		device();
		AgentMenu menu = menu( AgentMenu.class );
		click( menu, 4 );
		ClientInfo info = open( menu );
		assertEquals( "1.0", text( info, R.id.clientVersionText ) );
		assertEquals( Build.MODEL, text( info, R.id.modelText ) );
		assertEquals( "Android " + Build.VERSION.RELEASE, text( info, R.id.osText ) );
		// The device class and the 32 hex digits match the "ANDR"-prefixed uuid the service
		// creates.
		assertEquals( "ANDR", text( info, R.id.deviceClassText ) );
		String uuid = text( info, R.id.uuid1Text ) + text( info, R.id.uuid2Text );
		assertTrue( uuid.matches( "[0-9a-f]{32}" ) );

		// Restarts the service without touching its files, so the saved uuid must come back
		// unchanged.
		Start.host();
		RDMenu rdMenu = menu( RDMenu.class );
		click( rdMenu, 5 );
		info = open( rdMenu );
		assertEquals( uuid, text( info, R.id.uuid1Text ) + text( info, R.id.uuid2Text ) );
	}

	@Test
	public void exit_from_the_staging_menu_starts_an_enabled_agent_only() throws Exception
	{
		// One pass with an agent server and one without; row 6 exits the staging menu.
		for( String server : new String[] { "AGENTSERVER=http://127.0.0.1/agent.rd", "OTHER=1" } )
		{
			IMspService service = device( server );
			ActivityController<RDMenu> menu = Robolectric.buildActivity( RDMenu.class ).setup();
			until( () -> menu.get().getListAdapter() != null );
			click( menu.get(), 6 );
			assertTrue( menu.get().isFinishing() );
			menu.pause().stop().destroy();
			assertEquals( server.startsWith( "AGENTSERVER" ) ? 1 : 0, service.mspIsAgentRunning() );
		}
	}

	@Test
	public void monitor_and_client_info_resumed_after_the_menus_service_dropped_keep_their_lines() throws Exception
	{
		device();
		menu( AgentMenu.class );
		ActivityController<AgentMonitor> monitor = Robolectric.buildActivity( AgentMonitor.class ).setup();
		ActivityController<ClientInfo> info = Robolectric.buildActivity( ClientInfo.class ).setup();
		String shown = text( monitor.get(), R.id.text1 );
		// Drops the menu's static proxy, so the resumed screens must keep their lines without it.
		AgentMenu.mspService = null;
		monitor.pause().resume();
		info.pause().resume();
		assertEquals( shown, text( monitor.get(), R.id.text1 ) );
		assertEquals( Build.MODEL, text( info.get(), R.id.modelText ) );
	}

	@Test
	public void password_dialog_answered_before_its_service_is_bound_closes() throws Exception
	{
		// Ends the service first, so the dialog is answered with no service bound.
		Start.end();
		PasswordDialog dialog = Robolectric.buildActivity( PasswordDialog.class, new Intent().putExtra( "buttontext2", "Cancel" ) ).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue( dialog.isFinishing() );
	}

	private static String text( android.app.Activity screen, int id )
	{
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	/** A test ends only when the check-in or operation that it started has ended. */
	@After
	public void end() throws Exception
	{
		Start.end();
	}
}
