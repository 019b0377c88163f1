/*
 * Checks the two list menus under Robolectric. Most tests call device() from the shared Steps
 * helpers first, then open a menu and either read its rows or click them. The filter helper types
 * keypad text, waits for one row to remain and clicks position 0. A test that clicks position 0
 * and sees the surviving option run proves that clicks follow the filtered list rather than the
 * full menu.
 */
package com.motorola.msp.client;

import static com.motorola.msp.Steps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;

import com.motorola.msp.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Test
	public void staging_menu_lists_its_options_once_the_service_is_ready() throws Exception
	{
		device();
		assertEquals( asList( "Scan Barcodes", "Search Connected", "Search Unconnected", "Package List", "Log Menu", "View Client Info", "Exit" ),
			rows( menu( RDMenu.class ) ) );
	}

	@Test
	public void agent_menu_lists_its_options_once_the_service_is_ready() throws Exception
	{
		device();
		// The sixth agent row is asserted as an empty string, so giving it a label changes this
		// expectation.
		assertEquals( asList( "Monitor", "Force Check-In", "Package List", "Log Menu", "View Client Info", "" ),
			rows( menu( AgentMenu.class ) ) );
	}

	@Test
	public void without_a_service_the_menu_asks_to_wait() throws Exception
	{
		// Start.end() runs and device() is skipped, so the menu opens with no service behind it.
		Start.end();
		RDMenu menu = Robolectric.buildActivity( RDMenu.class ).setup().get();
		// Idling lets posted work such as the toast run before the asserts read it.
		ShadowLooper.idleMainLooper();
		assertEquals( "Service not ready  Please wait.", ShadowToast.getTextOfLatestToast() );
		assertEquals( null, menu.getListAdapter() );
	}

	@Test
	public void a_row_picked_from_a_filtered_menu_runs_its_own_option() throws Exception
	{
		device();
		RDMenu menu = menu( RDMenu.class );
		filter( menu, "Exit" );
		assertTrue( menu.isFinishing() );

		AgentMenu agent = menu( AgentMenu.class );
		filter( agent, "View" );
		// Only "View Client Info", the fifth row, matches "View", yet position 0 is clicked; the
		// started action shows the filtered row was used.
		assertEquals( "com.motorola.msp.client.CLIENT_INFO", shadowOf( agent ).getNextStartedActivity().getAction() );
	}

	/** Types text on the keypad, as the text filter takes it, and picks the one row left. */
	private static void filter( ListActivity menu, String text ) throws Exception
	{
		menu.getListView().setFilterText( text );
		// List filtering completes asynchronously, so until polls for the single row before
		// clicking.
		Start.until( () -> menu.getListAdapter().getCount() == 1 );
		click( menu, 0 );
	}
}
