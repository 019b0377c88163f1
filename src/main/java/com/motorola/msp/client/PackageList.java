/*
 * Lists the packages installed on the device, a row each with its name and version, as the
 * PackageManager reports them.
 */
package com.motorola.msp.client;

import android.app.ListActivity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.motorola.msp.R;

import java.util.ArrayList;
import java.util.List;

public class PackageList extends ListActivity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		SetOrientation.modelSetOrientation( this );
		setContentView( R.layout.menu );

		List<String> rows = new ArrayList<String>();
		for( PackageInfo info : getPackageManager().getInstalledPackages( 0 ) )
		{
			rows.add( info.packageName + " " + info.versionName );
		}
		setListAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, rows ) );
	}
}
