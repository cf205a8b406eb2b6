package com.lanrarel;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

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
			if (!name.isEmpty()) {
				controller.get().findViewById(ReflectionHelpers.getStaticField(R.id.class, name)).performClick();
				show(controller.get(), "tap " + name);
			}
		}
		controller.pause().stop().destroy();
	}

	// The flash modes are those seen over half a second, so that a strobe shows as torch and off.
	private static void show(LanraRelFroyo activity, String step) throws InterruptedException {
		Set<String> flash = new LinkedHashSet<>();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			flash.add(((Camera) ReflectionHelpers.getField(activity, "cam")).getParameters().getFlashMode());
			Thread.sleep(50);
		}
		String line = step + ": status=\"" + ((TextView) activity.findViewById(R.id.statusText)).getText()
				+ "\" flash=" + flash;
		for (String box : new String[] {"keepAlive", "strobeMode", "initialState"}) {
			int id = ReflectionHelpers.getStaticField(R.id.class, box);
			line += " " + box + "=" + ((CheckBox) activity.findViewById(id)).isChecked();
		}
		System.out.println(line);
	}
}
