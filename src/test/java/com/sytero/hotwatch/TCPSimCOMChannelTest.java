/*
 * Drives the channel and SDKCommands against a loopback socket the test holds as the watch end,
 * writing the watch's "SEND id status" replies by hand. The device context has only its transport
 * set, and SDKCommandInit binds the commands to it, so the reply handling is reached without
 * OpenDevice.
 */
package com.sytero.hotwatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPSimCOMChannelTest {
	ServerSocket peer;
	Socket watch;
	TCPSimCOMChannel channel = new TCPSimCOMChannel();
	SDKCommands commands = new SDKCommands();

	/** A scripted watch: the test writes its replies to watch. */
	@Before
	public void connect() throws Exception {
		peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The backlog of 1 lets this connect complete before accept runs on the same thread.
		channel.Connect(peer.getInetAddress().getHostAddress(), peer.getLocalPort());
		watch = peer.accept();
		HOTDeviceContext device = new HOTDeviceContext();
		device.transport = channel;
		commands.SDKCommandInit(device);
	}

	@After
	public void close() throws Exception {
		channel.Close();
		watch.close();
		peer.close();
	}

	@Test
	public void otherRepliesMeanFailure() throws Exception {
		// Block 2 of the 6 is refused.
		watch.getOutputStream().write(("SEND 85 0\rSEND 70 1\rSEND 71 1\r"
				+ "SEND 72 000 1\rSEND 72 001 1\rSEND 72 002 0\r"
				+ "SEND 72 003 1\rSEND 72 004 1\rSEND 72 005 1\r").getBytes());
		// All replies are queued up front and must be taken one per command in order; status 0 for
		// 85 makes this call false.
		assertFalse(commands.SetCanvasGuestInfo("Hello", new char[24]));
		// 70 and 71 succeed, but one refused block fails the whole buffer.
		assertFalse(channel.SendBinaryBuffer(new byte[2700]));
	}

	/**
	 * The limit leaves room for the 60 s wait of the first command.
	 */
	@Test(timeout = 90000)
	public void aTimedOutCommandLeavesTheNextReplyToTheNextCommand() throws Exception {
		// The first command gets no reply and times out after 60 s.
		assertFalse(commands.SetCanvasGuestInfo("Hello", new char[24]));
		watch.getOutputStream().write("SEND 85 1\r".getBytes());
		assertTrue(commands.SetCanvasGuestInfo("Hello", new char[24]));
	}
}
