/*
 * Sets an activity's requested orientation by device model: landscape when Build.MODEL contains
 * either of two substrings, and portrait for every other model, logging the model on each path.
 */
package com.motorola.msp.client;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

public class SetOrientation {

	public static void modelSetOrientation(Activity activity) {
		Log.v("SetOrientation", "modelSetOrientation:0 [" + Build.MODEL + "]");

		// if device is Xoom or ET1, change orientation to landscape.
		if ( (Build.MODEL.contains("Xoom")) || (Build.MODEL.contains("ET1"))) {
			Log.v("SetOrientation", "modelSetOrientation:2 [" + Build.MODEL + "]");

			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.v("SetOrientation", "modelSetOrientation:1 [" + Build.MODEL + "]");

			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
