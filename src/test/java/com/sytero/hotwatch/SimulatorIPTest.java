/*
 * Runs the SimulatorIP activity through Robolectric's lifecycle and checks only that a single
 * FrameLayout became its content view and that building its options menu returns true.
 */
package com.sytero.hotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SimulatorIPTest {

	@Test
	public void showsItsLayoutAndInflatesItsMenu() {
		try (ActivityController<SimulatorIP> controller = Robolectric.buildActivity(SimulatorIP.class).setup()) {
			SimulatorIP activity = controller.get();
			// android.R.id.content is the parent that setContentView fills, so one child means one
			// root layout.
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertEquals(1, content.getChildCount());
			assertTrue(content.getChildAt(0) instanceof FrameLayout);
			assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		}
	}
}
