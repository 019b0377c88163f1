/*
 * Takes a profile link from the VIEW intent that started it, hands the profile to the monitor
 * activity and shows the outcome. onCreate stores the intent, registers for agent broadcasts and
 * binds the shared service. Two paths can post message 0 to MainHandler, which then calls
 * handleBlob: the connection callback, when it finds the service usable, and the
 * AGENT_SERVICE_READY receiver. A file link goes straight to processBlob, while any other link is
 * first downloaded on a worker thread. The monitor's answer returns through onActivityResult to
 * doneMessage; if the agent is running, it is stopped instead and the user is asked to retry.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.motorola.msp.service.IMspService;
import com.motorola.msp.service.MspService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RDWebEnroll extends Activity
{
	/**
	 * Launching intent, kept static so MainHandler and handleBlob read the same one; onCreate
	 * replaces it on each creation.
	 */
	private static Intent intent = null;

	static Context appContext = null;

	private static Handler mHandler = null;

	/**
	 * Guards message 0 so handleBlob runs at most once per onCreate, whichever of the connection
	 * or the receiver gets there first. Both run on the main thread, so the check and the set
	 * cannot interleave.
	 */
	private static boolean mHandled = false;

	/**
	 * Set when this activity stops a running agent, so onDestroy does not start that agent again;
	 * onCreate clears it.
	 */
	private static boolean stoppingAgent = false;

	public BroadcastReceiver mBroadcastReceiver = new RDWebEnrollReceiver();

	private class MainHandler extends Handler
	{
		/**
		 * Runs on the main thread because the handler is built in onCreate. For what 0 it tries
		 * handleBlob. Any other what, or a false return from handleBlob, returns result -1 and
		 * closes the activity.
		 */
		public void handleMessage(Message msg)
		{
			// Message 1 tells that the download failed.
			boolean result = (msg.what == 0) && handleBlob(intent);
			if (!result)
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", -1);
				setResult(RESULT_OK, returnIntent);

				finish();
			}
		}
	}

	public class RDWebEnrollReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Before the binding has connected, the connection handles the link instead.
			if ((mHandled == false) && (RDMenu.mspService != null) && (intent.getAction().equals("com.motorola.msp.server.AGENT_SERVICE_READY")))
			{
				// Setting the flag before posting keeps a repeated ready broadcast from posting a
				// second message.
				mHandled = true;
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Publishes the binder through RDMenu.mspService, shared with the other screens, then decides
	 * whether enrollment can go on.
	 */
	private ServiceConnection sc = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			RDMenu.mspService = IMspService.Stub.asInterface(binder);
			
			try
			{
				if (RDMenu.mspService.mspIsServiceReady())
				{
					try
					{
						// A non-zero result means the agent is running; it is stopped rather than
						// waited for, and the dialog asks the user to retry.
						if (RDMenu.mspService.mspIsAgentRunning() == 0)
						{
							RDMenu.mspService.mspResetLastStatus();
							if (mHandled == false)
							{
								mHandled = true;
								mHandler.sendEmptyMessage(0);
							}
						}
						else
						{
							stoppingAgent = true;
							
							RDMenu.mspService.mspStopAgent();
							agentRunningMessage();
						}
					}
					catch(RemoteException e1)
					{
						e1.printStackTrace();
					}
				}
				else
				{
					// No message is posted here. Because mspService is already set, the
					// AGENT_SERVICE_READY receiver posts message 0 later.
					Toast.makeText(appContext, "Service not ready.  Please wait.", Toast.LENGTH_SHORT).show();
				}
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			RDMenu.mspService = null;
		}
	};

	/**
	 * Tells the user to retry; OK just closes the activity, leaving stoppingAgent set so onDestroy
	 * skips the restart.
	 */
	private void agentRunningMessage()
	{
		new AlertDialog.Builder(RDWebEnroll.this)
			.setTitle("Rapid Deployment")
			.setMessage("MSP Agent is running.  Attempting to stop.  Please retry.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();
	}

	@Override
	public void onResume()
	{
		// Rebinds when the shared service reference is null, for example after
		// onServiceDisconnected has cleared it.
		if (RDMenu.mspService == null)
		{
			startService(new Intent(this, MspService.class));
			String serviceName = "com.motorola.msp.service.MspService.REMOTE_SERVICE";
			bindService(new Intent(serviceName).setPackage(getPackageName()), sc, Context.BIND_AUTO_CREATE);
		}
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Restarts an enabled agent on exit unless this activity stopped it.
			if ((RDMenu.mspService != null) && (RDMenu.mspService.mspIsAgentEnabled() == 1) && !stoppingAgent)
			{
				RDMenu.mspService.mspStartAgent(0);
			}
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		try
		{
			unbindService(sc);
		}
		catch(Exception re)
		{
		}
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		
		super.onDestroy();
	}

/**
 * ******************************************************************************
 * methods that override Activity
 * ******************************************************************************
 */
	@Override
	public void onPause()
	{
		super.onPause();
	}

/**
 * ******************************************************************************
 * methods that override Activity
 * ******************************************************************************
 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Requests 3 and 4 are handled alike: RESULT_OK shows the outcome through doneMessage, and
		// anything else relaunches the monitor in mode 3 under request 3. Each cancelled monitor
		// is therefore reopened.
		if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A missing extra gives -1, which doneMessage treats as an error code.
				doneMessage(data.getIntExtra("result", -1));
			}
			else
			{
				Intent intent = new Intent();
				intent.setAction("com.motorola.msp.client.RD_MONITOR");
				intent.putExtra("mode", 3);
				startActivityForResult(intent, 3);
			}
		}
		else if (requestCode == 4)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				doneMessage(data.getIntExtra("result", -1));
			}
			else
			{
				Intent intent = new Intent();
				intent.setAction("com.motorola.msp.client.RD_MONITOR");
				intent.putExtra("mode", 3);
				startActivityForResult(intent, 3);
			}
		}
	}

	/**
	 * Sends a notification first when tasks are pending. Result 0 shows message string 78; any
	 * other value, for example -1, has mspGetProvisioningError fill messages, and the dialog shows
	 * element 0. If a remote call throws, messages[0] stays null. OK closes the activity without
	 * setting a result.
	 */
	private void doneMessage(long lResult)
	{
		String[] messages = new String[2];

		try
		{
			if (RDMenu.mspService.mspTaskCount() != 0)
			{
				RDMenu.mspService.ImspSendNotification();
			}
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}

		if (lResult == 0)
		{
			try
			{
				messages[0] = RDMenu.mspService.mspGetMessageString(78, "", 0);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				RDMenu.mspService.mspGetProvisioningError((int) lResult, messages);
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}

		new AlertDialog.Builder(RDWebEnroll.this)
			.setTitle("Rapid Deployment")
			.setMessage(messages[0])
			.setNeutralButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();
	}

/**
 * ******************************************************************************
 * private methods
 * ******************************************************************************
 */
	private void processBlob(String filename)
	{
		// Hands the profile path to the monitor in mode 4 under request 4, whose answer arrives in
		// onActivityResult.
		Intent intent = new Intent();
		intent.setAction("com.motorola.msp.client.RD_MONITOR");
		intent.putExtra("mode", 4);
		intent.putExtra("profile", filename);
		startActivityForResult(intent, 4);
	}

	/**
	 * Copies the body of url into path in 16 KB chunks and returns true only for an HTTP 200 reply
	 * read to the end. Any other status leaves the file unwritten and returns false. Any exception
	 * is printed and also gives false.
	 */
	private boolean downloadFile(String path, String url)
	{
		boolean result = false;

		try
		{
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			int response = conn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK)
			{
				InputStream ips = conn.getInputStream();

				OutputStream ops = new FileOutputStream(path);
				byte[] buf = new byte[16384];
				int br = 0;

				while ((br = ips.read(buf)) > 0)
				{
					ops.write(buf, 0, br);
				}

				ops.close();
				ips.close();

				result = true;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns folder + name only when the canonical file sits directly inside the canonical
	 * folder; otherwise it returns null, including on IOException. For example, "a.xml" in
	 * "/data/tmp/" gives "/data/tmp/a.xml", while ".." resolves to "/data", whose parent is not
	 * the folder, so it gives null. folder must end in a separator because the result is plain
	 * concatenation. String.valueOf turns a null name into the text "null" instead of throwing.
	 */
	private static String pathInFolder(String folder, String name)
	{
		try
		{
			File base = new File(folder).getCanonicalFile();
			File file = new File(base, String.valueOf(name)).getCanonicalFile();
			if (base.equals(file.getParentFile()))
			{
				return folder + name;
			}
		}
		catch(IOException e)
		{
		}
		return null;
	}

	/**
	 * Returns false for any action other than VIEW, or when a remote call throws. Otherwise it
	 * returns true as soon as work is started, and a later download failure is reported through
	 * message 1 instead.
	 */
	private boolean handleBlob(Intent intent)
	{
		boolean result = false;

		if (intent.getAction().equals(Intent.ACTION_VIEW))
		{
			Uri uri = intent.getData();
			String target = uri.toString();
			String fullpath = uri.getPath();
			String filename = uri.getLastPathSegment();
			String path = null;
			String scheme = uri.getScheme();

			try
			{
				// A result of 0 places downloads under the shared download folder; any other
				// result places them under /data/tmp/.
				if (RDMenu.mspService.mspIsEnterprise() == 0)
				{
					path = pathInFolder("/sdcard/download/", filename);
				}
				else
				{
					path = pathInFolder("/data/tmp/", filename);
				}

				// A file link is used where it is, through the URI's own path; the folder path
				// computed above matters only for downloads.
				if (scheme.equalsIgnoreCase("file"))
				{
					processBlob(fullpath);
				}
				else
				{
					// The download waits on the network, so it runs off the main thread.
					final String file = path;
					new Thread()
					{
						public void run()
						{
							// A null path from pathInFolder counts as a failed download.
							boolean isDownload = (file != null) && downloadFile(file, target);
							if (isDownload)
							{
								// The monitor is started from the main thread rather than from
								// this worker thread.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										processBlob(file);
									}
								});
							}
							else
							{
								mHandler.sendEmptyMessage(1);
							}
						}
					}.start();
				}
				result = true;
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The handler must exist before the service is bound, since both message paths post to it.
		mHandler = new MainHandler();
		
		appContext = super.getApplicationContext();
		
		// These static fields outlive any one instance, so they are reset for this run.
		stoppingAgent = false;
		intent = getIntent();
		mHandled = false;

		// The receiver is registered before binding, so a ready broadcast arriving after the
		// connection finds a receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.motorola.msp.server.AGENT_SERVICE_READY");
		intentFilter.addAction("com.motorola.msp.server.AGENT_STATUS_CHANGE");
		registerReceiver(mBroadcastReceiver, intentFilter);

		startService(new Intent(this, MspService.class));
		String serviceName = "com.motorola.msp.service.MspService.REMOTE_SERVICE";
		bindService(new Intent(serviceName).setPackage(getPackageName()), sc, Context.BIND_AUTO_CREATE);
	}
}
