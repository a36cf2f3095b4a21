/*
 * Draws widgets and free shapes on a low-resolution monochrome canvas bound to a device opened
 * against HotSimulator, displays it, and checks the name, the touch map and single pixels of the
 * one-bit screen the simulator received. Each test gets a fresh simulator, device and canvas from
 * the @Before method, so the screen read back is always the last one displayed. The tap test runs
 * the other way, with taps sent by the simulator arriving as widget clicks.
 */
package com.sytero.hotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.HotSimulator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HOTWatchCanvasTest {
	@Rule
	public TemporaryFolder screens = new TemporaryFolder();

	HotSimulator simulator;
	HOTSmartWatch watch = new HOTSmartWatch();
	HOTDeviceContext device;
	HOTWatchCanvas canvas;

	@Before
	public void open() throws Exception {
		simulator = new HotSimulator(screens.getRoot());
		watch.setSDKServerIP("127.0.0.1");
		device = watch.OpenDevice(RuntimeEnvironment.getApplication(), "Hello", null);
		canvas = new HOTWatchCanvas(HOTWatchCanvas.ScreenType.SCRN_LOWRESMONO, device);
	}

	@After
	public void close() throws Exception {
		watch.CloseDevice(device);
		simulator.close();
	}

	void display() {
		assertTrue(HOTLastError.GetLastError(), canvas.DisplayCanvas(null, HOTWatchCanvas.DisplayOption.DISP_UPDATENDISP));
	}

	/** A pixel of the screen the simulator received: a set bit is white. */
	boolean white(int x, int y) {
		// Each row is 18 bytes (144 / 8) with the leftmost pixel in bit 7: x = 10, y = 30 reads
		// byte 30 * 18 + 1 = 541 shifted right by 5.
		return (simulator.screen[y * 18 + x / 8] >> (7 - x % 8) & 1) == 1;
	}

	/**
	 * Counts white pixels in the half-open rectangle [left, right) x [top, bottom).
	 */
	int whiteIn(int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (white(x, y)) n++;
		return n;
	}

	HOTWatchCanvas.HOTButton button(Rect rect) {
		// The widgets are inner classes, so each is made through the canvas it belongs to.
		HOTWatchCanvas.HOTButton button = canvas.new HOTButton();
		button.Create(rect, "OK");
		canvas.AddUIObject(button);
		return button;
	}

	@Test
	public void displaySendsNameTouchMapAndImage() {
		button(new Rect(10, 10, 70, 50));
		button(new Rect(0, 120, 30, 149));
		display();
		assertEquals("Hello", simulator.canvasName);
		// Cells are 36x28 in four columns: the first button spans columns 0-1 and rows 0-1, giving
		// cells 0, 1, 4 and 5; the second, x 0-30 and y 120-149, covers rows 4 and 5 of column 0,
		// cells 16 and 20.
		assertEquals("110011000000000010001000", simulator.touchMap);
		// On the default canvas widgets are white on black: x = 10 is the first button's left
		// edge, while (20, 15) lies inside it and stays black.
		assertTrue(white(10, 30));
		assertFalse(white(20, 15));
		assertEquals(0, whiteIn(80, 60, 144, 150));

		// appName is read again at each display; of the 17 letters only the first 14 arrive, the
		// width of the name field the simulator reads.
		device.appName = "ABCDEFGHIJKLMNOPQ";
		display();
		assertEquals("ABCDEFGHIJKLMN", simulator.canvasName);
	}

	@Test
	public void whiteCanvasDrawsBlackAndClearRepaintsWhite() {
		// setCanvasWhite reverses the colours, so the button's border reads black and its inside
		// white.
		canvas.setCanvasWhite();
		button(new Rect(10, 10, 70, 50));
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		canvas.drawRect(new Rect(100, 100, 120, 120), black);
		display();
		assertFalse(white(10, 30));
		assertTrue(white(20, 15));
		assertFalse(white(110, 110));

		// The clear drops the free rectangle, while the added button is drawn again on the next
		// display.
		assertTrue(canvas.CanvasClear());
		display();
		assertFalse(white(10, 30));
		assertTrue(white(110, 110));
	}

	@Test
	public void simpleDitheringWorksWithoutImages() {
		canvas.ditheringAlgorithm = BitImage.DitheringAlgorithm.Simple;
		button(new Rect(10, 10, 70, 50));
		display();
		assertTrue(white(10, 30));
		assertFalse(white(20, 15));

		canvas.setCanvasWhite();
		display();
		assertTrue(white(100, 95));
		canvas.drawColor(Color.BLACK);
		display();
		assertFalse(white(100, 95));
	}

	@Test
	public void widgetsDrawTheirShapesAndText() {
		HOTWatchCanvas.OvalButton oval = canvas.new OvalButton();
		assertTrue(oval.Create(new Rect(10, 10, 70, 50), "O"));
		// A rectangle this small is refused, and the refused Create leaves the earlier bounding
		// rectangle in place.
		assertFalse(oval.Create(new Rect(0, 0, 5, 5), "X"));
		assertEquals(new Rect(10, 10, 70, 50), ((HOTWatchCanvas.UIObject) oval).boundingRect);
		canvas.AddUIObject(oval);
		HOTWatchCanvas.HOTListBox list = canvas.new HOTListBox();
		// With 3 as its first argument the list box lands in the band y 56 to 72 that the counts
		// below look at.
		list.Create(3, "Pick", new String[] { "Alpha", "Beta" }, 1);
		canvas.AddUIObject(list);
		HOTWatchCanvas.HOTLabel label = canvas.new HOTLabel();
		label.Create(new Rect(10, 90, 70, 120), "Hi");
		label.setBorderOn();
		canvas.AddUIObject(label);
		HOTWatchCanvas.OvalButton colouredOval = canvas.new OvalButton();
		assertTrue(colouredOval.Create(new Rect(80, 10, 140, 50), "C", null, null));
		canvas.AddUIObject(colouredOval);
		HOTWatchCanvas.HOTBitmapButton colouredBitmap = canvas.new HOTBitmapButton();
		assertTrue(colouredBitmap.Create(new Rect(80, 90, 140, 120), "B", null, null));
		canvas.AddUIObject(colouredBitmap);
		display();
		// Points on each outline: the top middle of the coloured oval, the left middle of the
		// coloured bitmap button and of the first oval, whose corner (11, 11) falls outside the
		// curve.
		assertTrue(white(110, 10));
		assertTrue(white(80, 105));
		assertTrue(white(10, 30));
		assertFalse(white(11, 11));
		assertTrue(white(2, 60));
		assertTrue(white(70, 60));
		assertTrue(whiteIn(7, 56, 65, 72) > 0);
		assertTrue(whiteIn(75, 56, 140, 72) > 0);
		assertTrue(white(10, 110));

		// Turning the border off blackens the label's edge, while its caption inside stays white.
		label.setBorderOff();
		display();
		assertFalse(white(10, 110));
		assertTrue(whiteIn(11, 91, 69, 105) > 0);
	}

	@Test
	public void bitmapButtonImageIsGreyAndDithered() {
		Bitmap icon = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.rgb(150, 150, 0));
		HOTWatchCanvas.HOTBitmapButton button = canvas.new HOTBitmapButton();
		button.Create(new Rect(10, 10, 50, 40), "Icon", icon);
		canvas.AddUIObject(button);
		display();
		assertTrue(white(10, 25));
		// The button's inside without its one-pixel border is 38x28; a dithered grey lights
		// between a quarter and three quarters of it.
		int lit = whiteIn(11, 11, 49, 39), all = 38 * 28;
		assertTrue("white pixels: " + lit, lit > all / 4 && lit < all * 3 / 4);

		canvas.drawBitmap(icon, new Rect(0, 0, 40, 30), new Rect(80, 80, 120, 110), null);
		display();
		display();
		// One mask per drawn image, the button's icon and the drawn bitmap; showing the canvas
		// twice adds none.
		assertEquals(2, canvas.greyMasks.size());
		// After a clear, a dark grey fill where the image was is no longer dithered.
		assertTrue(canvas.CanvasClear());
		Paint grey = new Paint();
		grey.setColor(Color.rgb(50, 50, 50));
		canvas.drawRect(new Rect(80, 80, 120, 110), grey);
		display();
		assertEquals(0, whiteIn(80, 80, 120, 110));
	}

	@Test
	public void tapsFireTheWidgetHitAndCycleTheListBox() throws Exception {
		BlockingQueue<HOTWatchCanvas.UIObject> clicks = new LinkedBlockingQueue<>();
		HOTWatchCanvas.HOTButton missed = button(new Rect(80, 80, 140, 120));
		HOTWatchCanvas.HOTListBox list = canvas.new HOTListBox();
		list.Create(3, "Pick", new String[] { "Alpha", "Beta", "Gamma" }, 1);
		canvas.AddUIObject(list);
		HOTWatchCanvas.HOTButton hit = button(new Rect(10, 10, 70, 50));
		for (HOTWatchCanvas.UIObject object : new HOTWatchCanvas.UIObject[] { missed, list, hit })
			object.setOnClickListner(clicks::add);
		display();

		simulator.tap(20, 20);
		assertSame(hit, clicks.poll(10, TimeUnit.SECONDS));
		// Polls without waiting, so only a click already queued for another widget would show
		// here.
		assertNull(clicks.poll());
		for (int selected : new int[] { 1, 2, 0 }) {
			// (100, 60) is cell 2 * 4 + 2 = 10, over the list box; each tap moves the selection
			// on, reading 1, 2, then 0 after the third item.
			simulator.tap(100, 60);
			assertSame(list, clicks.poll(10, TimeUnit.SECONDS));
			assertEquals(selected, list.getSelectedItemindex());
		}
		simulator.tap(100, 60);
		assertSame(list, clicks.poll(10, TimeUnit.SECONDS));
		// The fourth tap moved the selection on again; the new one-item list still gives its item,
		// and the display after it must succeed.
		list.setItemList(new String[] { "Delta" });
		assertEquals("Delta", list.getSelectedItem());
		display();
	}
}
