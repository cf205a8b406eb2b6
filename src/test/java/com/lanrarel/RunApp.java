/*
 * Reuses the status and flashModesSeen helpers of LanraRelFroyoTest, so each printed line takes
 * about half a second. Each tap finds its view through the R.id field of that name. The activity
 * is paused, stopped and destroyed at the end, after all the taps.
 */
package com.lanrarel;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// Starts the app as the launcher does, taps the views named in -Dtap=id,id,... and prints what shows.
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		ActivityController<LanraRelFroyo> controller = Robolectric.buildActivity(LanraRelFroyo.class).setup();
		show(controller.get(), "launch");
		for (String name : System.getProperty("tap", "").split(",")) {
			// An unset property splits into one empty string, which this skips, so only the launch
			// line prints.
			if (!name.isEmpty()) {
				controller.get().findViewById(id(name)).performClick();
				show(controller.get(), "tap " + name);
			}
		}
		controller.pause().stop().destroy();
	}

	private static int id(String name) {
		// An unknown name fails here, before any click on that step.
		return ReflectionHelpers.getStaticField(R.id.class, name);
	}

	// The flash modes are those seen over half a second, so that a strobe shows as torch and off.
	private static void show(LanraRelFroyo activity, String step) throws InterruptedException {
		String line = step + ": status=\"" + LanraRelFroyoTest.status(activity) + "\" flash="
				+ LanraRelFroyoTest.flashModesSeen(activity, 500);
		for (String box : new String[] {"keepAlive", "strobeMode", "initialState"}) {
			// Each name must be an R.id field whose view is a CheckBox, or the lookup or the cast
			// fails.
			line += " " + box + "=" + ((CheckBox) activity.findViewById(id(box))).isChecked();
		}
		System.out.println(line);
	}
}
