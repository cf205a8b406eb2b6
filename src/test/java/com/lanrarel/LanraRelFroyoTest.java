/*
 * Tests drive the LanraRelFroyo activity through its lifecycle with ActivityController and click
 * its views, then check the status text, the preview state and the camera's flash mode read back
 * through its private "cam" field. Each test launches its own activity. The strobe tests idle the
 * main looper between reads so posted ticks run, and compare the set of distinct flash modes seen.
 * One test swaps in a shadow whose Camera.open gives null, and one lowers SDK_INT and restores it
 * in a finally block.
 */
package com.lanrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Build;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanraRelFroyoTest {

	private static ActivityController<LanraRelFroyo> launch() {
		return Robolectric.buildActivity(LanraRelFroyo.class).setup();
	}

	private static Camera cam(LanraRelFroyo activity) {
		// Reads the private field by reflection, so renaming "cam" in the activity breaks every
		// helper built on this one.
		return ReflectionHelpers.getField(activity, "cam");
	}

	private static String flashMode(LanraRelFroyo activity) {
		return cam(activity).getParameters().getFlashMode();
	}

	static String status(LanraRelFroyo activity) {
		return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
	}

	private static void click(LanraRelFroyo activity, int id) {
		activity.findViewById(id).performClick();
	}

	// Runs the strobe's posted ticks for a while and gives the flash modes seen, both at most.
	static Set<String> flashModesSeen(LanraRelFroyo activity, long millis) throws InterruptedException {
		Set<String> seen = new LinkedHashSet<>();
		long end = System.currentTimeMillis() + millis;
		// Stops once two modes are seen, because a blinking strobe needs only "torch" and "off"; a
		// steady flash runs the whole time and gives a one-element set.
		while (System.currentTimeMillis() < end && seen.size() < 2) {
			// Runs the tasks due on the main looper, so strobe ticks posted by the activity take
			// effect before the flash mode is read.
			shadowOf(Looper.getMainLooper()).idle();
			seen.add(flashMode(activity));
			Thread.sleep(20);
		}
		return seen;
	}

	@Test
	public void firstLaunchTurnsTheTorchOn() {
		LanraRelFroyo activity = launch().get();
		assertEquals("LED is ON", status(activity));
		assertEquals("torch", flashMode(activity));
		assertTrue(shadowOf(cam(activity)).isPreviewing());
		assertTrue(((CheckBox) activity.findViewById(R.id.initialState)).isChecked());
	}

	@Test
	public void switchTurnsTheLedOffAndOn() {
		LanraRelFroyo activity = launch().get();
		click(activity, R.id.Button01);
		assertEquals("LED is OFF", status(activity));
		assertEquals("off", flashMode(activity));
		click(activity, R.id.Button01);
		assertEquals("LED is ON", status(activity));
		assertEquals("torch", flashMode(activity));
	}

	@Test
	public void keepAliveKeepsTheScreenOn() {
		LanraRelFroyo activity = launch().get();
		click(activity, R.id.keepAlive);
		assertTrue(activity.findViewById(R.id.torchLayout).getKeepScreenOn());
		click(activity, R.id.keepAlive);
		assertFalse(activity.findViewById(R.id.torchLayout).getKeepScreenOn());
	}

	@Test
	public void resumeReopensTheCameraInTorchMode() {
		ActivityController<LanraRelFroyo> controller = launch();
		Camera first = cam(controller.get());
		controller.pause();
		// Pause must release the camera, which is why resume has to open a different instance, as
		// checked below.
		assertTrue(shadowOf(first).isReleased());
		// A fresh camera starts with the flash off.
		Camera.Parameters p = first.getParameters();
		p.setFlashMode("off");
		first.setParameters(p);
		controller.resume();
		assertNotSame(first, cam(controller.get()));
		assertEquals("torch", flashMode(controller.get()));
		assertTrue(shadowOf(cam(controller.get())).isPreviewing());
	}

	@Test
	public void clearedInitialStateIsKeptWithoutOnDestroy() {
		ActivityController<LanraRelFroyo> controller = launch();
		click(controller.get(), R.id.initialState);
		// Stops short of destroy, so the second launch starts with the LED off only if the
		// unchecked box was saved by pause or stop.
		controller.pause().stop();
		LanraRelFroyo again = launch().get();
		assertEquals("LED is OFF", status(again));
		assertFalse(((CheckBox) again.findViewById(R.id.initialState)).isChecked());
	}

	/**
	 * Makes Camera.open give null, as on a device with no back camera.
	 */
	@Implements(Camera.class)
	public static class NoBackCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			return null;
		}
	}

	@Test
	@Config(shadows = NoBackCamera.class)
	public void noBackCameraLeavesTheLedOff() {
		ActivityController<LanraRelFroyo> controller = launch();
		assertEquals("LED is OFF", status(controller.get()));
		// These clicks and the full teardown have no assertions; the test passes as long as none
		// of them throws with no camera.
		click(controller.get(), R.id.Button01);
		click(controller.get(), R.id.strobeMode);
		click(controller.get(), R.id.strobeMode);
		controller.pause().stop().destroy();
	}

	@Test
	public void belowSdk8OnlyTheErrorScreenShows() {
		int sdk = Build.VERSION.SDK_INT;
		// Forces level 7 by reflection; the finally block puts the real value back so later tests
		// are not affected.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
		try {
			LanraRelFroyo activity = launch().get();
			assertNotNull(activity.findViewById(R.id.TextView01));
			// Below level 8 the activity shows only the error text, so the switch button is
			// absent.
			assertNull(activity.findViewById(R.id.Button01));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void strobeBlinksOnlyWhileTheLedIsOn() throws InterruptedException {
		LanraRelFroyo activity = launch().get();
		click(activity, R.id.strobeMode);
		// 3000 ms is only an upper bound, since the helper returns as soon as both modes have been
		// seen.
		assertEquals(Set.of("torch", "off"), flashModesSeen(activity, 3000));
		click(activity, R.id.Button01);
		// With the LED off, strobe ticks must leave the flash off for the whole 400 ms.
		assertEquals(Set.of("off"), flashModesSeen(activity, 400));
		click(activity, R.id.Button01);
		assertEquals(Set.of("torch", "off"), flashModesSeen(activity, 3000));
		click(activity, R.id.strobeMode);
		// Leaving strobe mode with the LED on must settle on a steady torch.
		assertEquals(Set.of("torch"), flashModesSeen(activity, 400));
	}

	@Test
	public void strobeStopsWhilePausedAndBlinksAgainAfterResume() throws InterruptedException {
		ActivityController<LanraRelFroyo> controller = launch();
		LanraRelFroyo activity = controller.get();
		click(activity, R.id.strobeMode);
		controller.pause();
		// While paused the flash mode must not change; the test does not fix which mode it stays
		// in.
		assertEquals(1, flashModesSeen(activity, 400).size());
		controller.resume();
		assertEquals(Set.of("torch", "off"), flashModesSeen(activity, 3000));
		controller.pause().stop().destroy();
		assertEquals(1, flashModesSeen(activity, 400).size());
	}
}
