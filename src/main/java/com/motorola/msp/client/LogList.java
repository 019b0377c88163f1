/*
 * Shows the service's log, agent.log in the app's files folder: one row per status event.
 */
package com.motorola.msp.client;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.motorola.msp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogList extends ListActivity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		SetOrientation.modelSetOrientation( this );
		setContentView( R.layout.menu );

		List<String> rows = new ArrayList<String>();
		try
		{
			BufferedReader log = new BufferedReader( new FileReader( new File( getFilesDir(), "agent.log" ) ) );
			try
			{
				for( String line = log.readLine(); line != null; line = log.readLine() )
				{
					rows.add( line );
				}
			}
			finally
			{
				log.close();
			}
		}
		catch( IOException e )
		{
			// no log yet: an empty list
		}
		setListAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, rows ) );
	}
}
