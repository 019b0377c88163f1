/*
 * Opens the package list and log menu from the menus and checks their rows; the log test waits for
 * agent.log to reach four lines before opening the log screen.
 */
package com.motorola.msp.client;

import static com.motorola.msp.Start.until;
import static com.motorola.msp.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.msp.Start;

import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest
{
	@Test
	public void package_list_shows_the_installed_packages_with_their_versions() throws Exception
	{
		device();
		RDMenu menu = menu( RDMenu.class );
		// Position 3 of the staging menu is "Package List".
		click( menu, 3 );
		PackageList packages = open( menu );
		assertEquals( "Package List", packages.getTitle().toString() );
		assertTrue( rows( packages ).contains( "com.motorola.msp 1.0" ) );
	}

	@Test
	public void log_menu_shows_a_line_per_status_event_of_a_check_in() throws Exception
	{
		device( "AGENTSERVER=" + serve( "/agent.rd", "FROM=server" ) );
		AgentMenu menu = menu( AgentMenu.class );
		// Position 5 is the blank last agent row; the wait that follows expects four lines in
		// agent.log.
		click( menu, 5 );
		assertTrue( until( () -> file( "agent.log" ).exists() && Files.readAllLines( file( "agent.log" ).toPath() ).size() == 4 ) );
		// Position 3 of the agent menu is "Log Menu".
		click( menu, 3 );
		List<String> lines = rows( open( menu ) );
		assertEquals( 4, lines.size() );
		// The first line carries event 1, the served URL and 0; any port digits are accepted.
		assertTrue( lines.get( 0 ).matches( ".* 1 http://127\\.0\\.0\\.1:\\d+/agent\\.rd 0" ) );
		assertTrue( lines.get( 1 ).endsWith( " 2  0" ) );
		assertTrue( lines.get( 3 ).endsWith( " 25  0" ) );
	}

	/** A test ends only when the check-in or operation that it started has ended. */
	@After
	public void end() throws Exception
	{
		Start.end();
	}
}
