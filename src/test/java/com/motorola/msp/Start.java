/*
 * The start, with Robolectric as the host. It does what Android would: it creates MspService and
 * hands its binder to every bindService, as a fresh process would find it. Then it starts the
 * launcher named by -Dstart (RDMenu or AgentMenu), lets the main looper run, and prints the
 * screen's title and rows. The tests use the same host through these helpers.
 */
package com.motorola.msp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.motorola.msp.client.AgentMenu;
import com.motorola.msp.client.PasswordDialog;
import com.motorola.msp.client.RDMenu;
import com.motorola.msp.service.MspService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** The service that the host runs now. */
	private static ServiceController<MspService> running;

	/** The host's part: a new process's screens and the service bound to every bindService. */
	public static MspService host() throws Exception
	{
		end();
		running = Robolectric.buildService( MspService.class ).create();
		MspService service = running.get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, MspService.class ), service.onBind( null ) );
		return service;
	}

	/**
	 * The process's end, at a test's end or before a new process: the check-in or operation in
	 * hand finishes, the screens get what it sent them, the service is destroyed, and the screens'
	 * static proxies are gone, as a new process finds them.
	 */
	public static void end() throws Exception
	{
		if( running != null )
		{
			Field worker = MspService.class.getDeclaredField( "worker" );
			worker.setAccessible( true );
			shadowOf( Looper.getMainLooper() ).idle();
			((ExecutorService)worker.get( running.get() )).submit( () -> {} ).get( 10, TimeUnit.SECONDS );
			shadowOf( Looper.getMainLooper() ).idle();
			running.destroy();
			running = null;
		}
		AgentMenu.mspService = null;
		RDMenu.mspService = null;
		Field dialogService = PasswordDialog.class.getDeclaredField( "mspService" );
		dialogService.setAccessible( true );
		dialogService.set( null, null );
	}

	/** Lets the main looper and the service's worker run until done holds, ten seconds at most. */
	public static boolean until( Callable<Boolean> done ) throws Exception
	{
		for( int i = 0; i < 1000; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			if( done.call() )
			{
				return true;
			}
			Thread.sleep( 10 );
		}
		return false;
	}

	/** Starts the activity that the system would pick for intent. */
	@SuppressWarnings( "unchecked" )
	public static <T extends Activity> ActivityController<T> launch( Intent intent ) throws Exception
	{
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity( intent, 0 ).activityInfo.name;
		return Robolectric.buildActivity( (Class<T>)Class.forName( name ), new Intent( intent ) ).setup();
	}

	@Test
	public void start() throws Exception
	{
		host();
		Intent launcher = new Intent( Intent.ACTION_MAIN ).setClassName( "com.motorola.msp", "com.motorola.msp.client." + System.getProperty( "start", "RDMenu" ) );
		final ListActivity screen = Start.<ListActivity>launch( launcher ).get();
		until( () -> screen.getListAdapter() != null );
		System.out.println( screen.getTitle() );
		ListAdapter rows = screen.getListAdapter();
		for( int i = 0; rows != null && i < rows.getCount(); i++ )
		{
			System.out.println( "  " + rows.getItem( i ) );
		}
	}
}
