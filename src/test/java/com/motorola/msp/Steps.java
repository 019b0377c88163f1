/*
 * What the tests do as a user and as the system would: set up the device's settings, pick a row,
 * open the screen that another one started, hand its result back, and read what the screens
 * show. serve stands in for the management and staging servers: text over HTTP on 127.0.0.1.
 */
package com.motorola.msp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.motorola.msp.service.IMspService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class Steps
{
	/** A device whose service starts with these NAME=VALUE settings, bound as the host binds it. */
	public static IMspService device( String... settings ) throws Exception
	{
		FileWriter out = new FileWriter( file( "settings" ) );
		for( String setting : settings )
		{
			out.write( setting + "\n" );
		}
		out.close();
		return restart();
	}

	/** The service started anew, as after a reboot, and waited on until it is ready. */
	public static IMspService restart() throws Exception
	{
		IMspService service = IMspService.Stub.asInterface( Start.host().onBind( null ) );
		Start.until( service::mspIsServiceReady );
		return service;
	}

	public static File file( String name )
	{
		return new File( RuntimeEnvironment.getApplication().getFilesDir(), name );
	}

	/** A menu opened and waited on until its list is drawn or it closes. */
	public static <T extends ListActivity> T menu( Class<T> type ) throws Exception
	{
		final T menu = org.robolectric.Robolectric.buildActivity( type ).setup().get();
		Start.until( () -> menu.getListAdapter() != null || menu.isFinishing() );
		return menu;
	}

	public static List<String> rows( ListActivity screen )
	{
		List<String> rows = new ArrayList<String>();
		for( int i = 0; screen.getListAdapter() != null && i < screen.getListAdapter().getCount(); i++ )
		{
			rows.add( String.valueOf( screen.getListAdapter().getItem( i ) ) );
		}
		return rows;
	}

	public static void click( ListActivity screen, int row )
	{
		screen.getListView().performItemClick( null, row, row );
	}

	/** Opens the screen that from started last, as the system would. */
	public static <T extends Activity> T open( Activity from ) throws Exception
	{
		return Start.<T>launch( shadowOf( from ).getNextStartedActivity() ).get();
	}

	/** Opens the screen that from started for a result. */
	public static <T extends Activity> T next( Activity from ) throws Exception
	{
		return Start.<T>launch( shadowOf( from ).getNextStartedActivityForResult().intent ).get();
	}

	/** Hands child's result back to the screen that started it. */
	public static void reply( Activity caller, Activity child )
	{
		Intent started = new Intent( child.getIntent() ).setComponent( null );
		shadowOf( caller ).receiveResult( started, shadowOf( child ).getResultCode(), shadowOf( child ).getResultIntent() );
	}

	/** Runs a monitor until it finishes, and hands its result back to caller. */
	public static void finish( Activity caller, final Activity monitor ) throws Exception
	{
		Start.until( () -> monitor.isFinishing() );
		reply( caller, monitor );
	}

	public static String dialog()
	{
		return String.valueOf( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage() );
	}

	/** Every text that the screens opened from now on put on their two status lines. */
	public static List<String> watch()
	{
		final List<String> seen = new ArrayList<String>();
		final TextWatcher watcher = new TextWatcher()
		{
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
			public void onTextChanged( CharSequence s, int start, int before, int count ) {}
			public void afterTextChanged( Editable s )
			{
				seen.add( s.toString() );
			}
		};
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks()
		{
			public void onActivityPostCreated( Activity screen, Bundle state )
			{
				for( int id : new int[] { R.id.text1, R.id.text2 } )
				{
					if( screen.findViewById( id ) != null )
					{
						((TextView)screen.findViewById( id )).addTextChangedListener( watcher );
					}
				}
			}
			public void onActivityCreated( Activity screen, Bundle state ) {}
			public void onActivityStarted( Activity screen ) {}
			public void onActivityResumed( Activity screen ) {}
			public void onActivityPaused( Activity screen ) {}
			public void onActivityStopped( Activity screen ) {}
			public void onActivitySaveInstanceState( Activity screen, Bundle state ) {}
			public void onActivityDestroyed( Activity screen ) {}
		} );
		return seen;
	}

	/** Serves body at path, or 503 when body is null; each answer waits for gate, when given. */
	public static String serve( String path, final String body, final CountDownLatch gate ) throws IOException
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( path, exchange -> {
			try
			{
				if( gate != null )
				{
					gate.await( 10, TimeUnit.SECONDS );
				}
			}
			catch( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
			byte[] data = body == null ? new byte[0] : body.getBytes( StandardCharsets.UTF_8 );
			exchange.sendResponseHeaders( body == null ? 503 : 200, data.length == 0 ? -1 : data.length );
			exchange.getResponseBody().write( data );
			exchange.close();
		} );
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static String serve( String path, String body ) throws IOException
	{
		return serve( path, body, null );
	}
}
