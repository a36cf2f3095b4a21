/*
 * Opens and closes a device against HotSimulator and checks what the simulator received. Each test
 * that needs a simulator starts one writing into the temporary folder, and the @After method stops
 * it so the next test can bind the same port again. The tests cover opening at a set address and
 * by discovery, the headerless direct mode, and the null result whose reason is left in
 * HOTLastError.
 */
package com.sytero.hotwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HotSimulator;

@RunWith(RobolectricTestRunner.class)
public class HOTSmartWatchTest {
	@Rule
	public TemporaryFolder screens = new TemporaryFolder();

	HotSimulator simulator;
	HOTSmartWatch watch = new HOTSmartWatch();
	/**
	 * Twenty-four '0' cells make a touch map with no touchable cell, the length the simulator
	 * reads from command 85.
	 */
	char[] noTouch = "000000000000000000000000".toCharArray();

	HOTDeviceContext open() throws Exception {
		return watch.OpenDevice(RuntimeEnvironment.getApplication(), "Hello", null);
	}

	@After
	public void stopSimulator() throws Exception {
		// Stays null in the failure test, which starts no simulator; closing frees loopback port
		// 5000 for the next test.
		if (simulator != null) simulator.close();
	}

	@Test
	public void opensAtSetIpAndCloseEndsTheReceiveThread() throws Exception {
		simulator = new HotSimulator(screens.getRoot());
		watch.setSDKServerIP("127.0.0.1");
		HOTDeviceContext device = open();
		assertNotNull(HOTLastError.GetLastError(), device);
		assertTrue(device.sdkCommands.SetCanvasGuestInfo("Hello", noTouch));
		assertEquals("Hello", simulator.canvasName);
		// True when the first four bytes on the connection were the frame header, so the default
		// mode wraps its traffic in frames.
		assertTrue(simulator.framed);

		assertTrue(watch.CloseDevice(device));
		// The join waits at most 5 s, so a receive thread that outlives CloseDevice fails the next
		// assert instead of hanging the run.
		device.comChannel.recvThread.join(5000);
		assertFalse(device.comChannel.recvThread.isAlive());
	}

	@Test
	public void opensTheSimulatorFoundByUdp() throws Exception {
		simulator = new HotSimulator(screens.getRoot());
		// No address is set here, and the simulator announces itself by datagram to port 6000 each
		// second.
		HOTDeviceContext device = open();
		assertNotNull(HOTLastError.GetLastError(), device);
		assertTrue(device.sdkCommands.SetCanvasGuestInfo("Hello", noTouch));
		watch.CloseDevice(device);
	}

	@Test
	public void directModeSendsNoHeaders() throws Exception {
		simulator = new HotSimulator(screens.getRoot());
		watch.setSDKMode(HOTSmartWatch.SDKMode.ToSimulatorDirect);
		watch.setSDKServerIP("127.0.0.1");
		HOTDeviceContext device = open();
		assertTrue(device.sdkCommands.SetCanvasGuestInfo("Hello", noTouch));
		// 2700 bytes is one 144x150 one-bit screen; the marked last byte landing at index 2699
		// shows the whole buffer arrived unframed and in order.
		byte[] image = new byte[2700];
		image[2699] = 0x55;
		assertTrue(device.transport.SendBinaryBuffer(image));
		assertFalse(simulator.framed);
		assertEquals(0x55, simulator.screen[2699]);
		watch.CloseDevice(device);
	}

	@Test
	public void failuresGiveNullAndSayWhy() throws Exception {
		watch.setSDKServerIP("127.0.0.1");
		assertNull(open());
		// Nothing listens on port 5000, so the connect is refused and that reason reaches the last
		// error.
		assertTrue(HOTLastError.GetLastError(), HOTLastError.GetLastError().contains("Connection refused"));

		watch.setSDKServerIP(null);
		assertNull(open());
		assertTrue(HOTLastError.GetLastError().startsWith("Simulator IP Detection failed"));
	}
}
