/*
 * Opens the device with no address set, builds three widgets on one canvas and shares a single
 * click handler between the list box and the button. The handler runs on every tap, puts the
 * chosen item or "Bye" into the label's caption, then clears and redisplays the canvas so the new
 * caption is drawn. A tap on Bye releases the latch the test thread waits on before closing the
 * device.
 */
package com.sytero.hotwatch;

import android.graphics.Rect;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: a watch app with a label, a list box and a button, run in Robolectric
 * against a running simulator (java stubs/HotSimulator.java). Each tap is printed and the canvas
 * shown again; a tap on "Bye" ends it, and so do five minutes without one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelloWatchExample {

	@Test
	public void helloWatch() throws Exception {
		HOTSmartWatch watch = new HOTSmartWatch();
		HOTDeviceContext device = watch.OpenDevice(RuntimeEnvironment.getApplication(), "HelloWatch", null);
		// A failed open gives null, and only HOTLastError says why.
		if (device == null) throw new IllegalStateException(HOTLastError.GetLastError());

		HOTWatchCanvas canvas = new HOTWatchCanvas(HOTWatchCanvas.ScreenType.SCRN_LOWRESMONO, device);
		HOTWatchCanvas.HOTLabel label = canvas.new HOTLabel();
		label.Create(new Rect(2, 60, 142, 80), "Hello, watch");
		HOTWatchCanvas.HOTListBox colours = canvas.new HOTListBox();
		colours.Create(1, "Colour", new String[] { "Red", "Green", "Blue" }, 1);
		HOTWatchCanvas.HOTButton bye = canvas.new HOTButton();
		bye.Create(new Rect(36, 100, 108, 140), "Bye");

		CountDownLatch ended = new CountDownLatch(1);
		HOTWatchCanvas.OnClickListner onClick = object -> {
			String click = object == bye ? "Bye" : colours.getSelectedItem();
			System.out.println("Click: " + click);
			label.setCaption(click);
			canvas.CanvasClear();
			canvas.DisplayCanvas(null, HOTWatchCanvas.DisplayOption.DISP_UPDATENDISP);
			if (object == bye) ended.countDown();
		};
		colours.setOnClickListner(onClick);
		bye.setOnClickListner(onClick);
		canvas.AddUIObject(label);
		canvas.AddUIObject(colours);
		canvas.AddUIObject(bye);

		canvas.DisplayCanvas(null, HOTWatchCanvas.DisplayOption.DISP_UPDATENDISP);
		// The list box in slot 1 sits near the top of the screen; (72, 120) is the middle of the
		// Bye button.
		System.out.println("Shown: tap the list box (tap 100 10) or Bye (tap 72 120) on the simulator");
		// The await result is ignored, so a timeout also falls through to closing the device.
		ended.await(5, TimeUnit.MINUTES);
		watch.CloseDevice(device);
	}
}
