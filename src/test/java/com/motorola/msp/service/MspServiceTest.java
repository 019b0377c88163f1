/*
 * Calls the service returned by device() directly. The tests check barcode part counting, message
 * and error text, and whether a profile's settings survive restart().
 */
package com.motorola.msp.service;

import static com.motorola.msp.Steps.device;
import static com.motorola.msp.Steps.file;
import static com.motorola.msp.Steps.restart;
import static org.junit.Assert.assertEquals;

import com.motorola.msp.Start;

import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MspServiceTest
{
	@Test
	public void barcode_parts_must_be_i_of_the_same_n_and_count_once() throws Exception
	{
		IMspService service = device();
		// A part without an i/n header line is refused with 0.
		assertEquals( 0, service.mspAddBarcodeData( "RDSSID=staging".getBytes() ) );
		// An i greater than n, here 3 of 2, is refused.
		assertEquals( 0, service.mspAddBarcodeData( "3/2\nRDSSID=staging".getBytes() ) );
		assertEquals( 1, service.mspAddBarcodeData( "1/2\nRDSSID=staging".getBytes() ) );
		// Once a 2-part set is open, a part from a 3-part set is refused.
		assertEquals( 0, service.mspAddBarcodeData( "2/3\nRDSSID=other".getBytes() ) );
		// A repeated part 1 still returns 1 but is counted once, so the status stays "1 of 2".
		assertEquals( 1, service.mspAddBarcodeData( "1/2\nRDSSID=staging".getBytes() ) );
		assertEquals( "1 of 2 barcodes scanned", service.mspGetBarcodeStatus() );
		assertEquals( 0, service.mspIsDoneBarcodes() );
		// Part 2 with no settings still completes the set.
		assertEquals( 1, service.mspAddBarcodeData( "2/2".getBytes() ) );
		assertEquals( 1, service.mspIsDoneBarcodes() );
		service.mspResetBarcodes();
		assertEquals( 0, service.mspIsDoneBarcodes() );
		// After a reset, the count and total both go back to zero.
		assertEquals( "0 of 0 barcodes scanned", service.mspGetBarcodeStatus() );
	}

	@Test
	public void messages_take_the_events_values_and_unknown_ids_have_none() throws Exception
	{
		IMspService service = device();
		assertEquals( "Connecting to http://server/", service.mspGetMessageString( 1, "http://server/", 0 ) );
		// A null value is allowed; the code, 2, is written into the text.
		assertEquals( "Connect failed (error 2)", service.mspGetMessageString( 3, null, 2 ) );
		// Event id 5 has no message, so the result is null.
		assertEquals( null, service.mspGetMessageString( 5, "x", 0 ) );
		String[] messages = new String[2];
		// The text for code 42 is written into the first slot of the given array.
		service.mspGetProvisioningError( 42, messages );
		assertEquals( "Error 42", messages[0] );
	}

	@Test
	public void a_profiles_settings_are_kept_across_a_restart() throws Exception
	{
		IMspService service = device( "RDSERVER=http://127.0.0.1/staging.rd" );
		FileWriter profile = new FileWriter( file( "staging.rd" ) );
		profile.write( "RDSSID=staging\n" );
		profile.close();
		service.mspProcessProfileFromFile( file( "staging.rd" ).getPath() );
		IMspService applied = service;
		// The settings are applied asynchronously, so the test polls before restarting; a copy is
		// made because the lambda cannot capture the reassigned service.
		Start.until( () -> applied.mspGetAirbeamSetting( "RDSSID" ) != null );

		service = restart();
		assertEquals( "staging", service.mspGetAirbeamSetting( "RDSSID" ) );
		// The RDSERVER value passed to device() is also kept after the restart.
		assertEquals( "http://127.0.0.1/staging.rd", service.mspGetAirbeamSetting( "RDSERVER" ) );
	}
}
