/*
 * Stand-in for the watch simulator, a device program that cannot be had here. It speaks only
 * what the SDK's TCPSimCOMChannel and SDKCommands send: it listens on TCP port 5000 on loopback,
 * announces itself with a UDP datagram to 127.0.0.1 port 6000 every second, answers each command,
 * writes each screen it receives to a PBM file and sends "tap X Y" lines typed on its console to
 * the app as touches. Start it with: java stubs/HotSimulator.java
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HotSimulator implements AutoCloseable {
	public static final int TCP_PORT = 5000, UDP_PORT = 6000;
	static final byte[] HEADER_START = { 'h', 'o', '1', '0' };

	private final File dir;
	private final ServerSocket server;
	private final Thread serveThread, announceThread;
	private volatile boolean running = true;
	private volatile Socket client;
	private int screenCount;

	/** What the last connection and transfer brought. */
	public volatile boolean framed;
	public volatile String canvasName, touchMap;
	public volatile byte[] screen;

	/** Starts serving; screens are written as PBM files into dir. */
	public HotSimulator(File dir) throws IOException {
		this.dir = dir;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCP_PORT));
		serveThread = new Thread(this::serve, "simulator-tcp");
		announceThread = new Thread(this::announce, "simulator-udp");
		serveThread.start();
		announceThread.start();
	}

	public static void main(String[] args) throws Exception {
		HotSimulator sim = new HotSimulator(new File("."));
		System.out.println("Watch simulator stand-in on TCP port " + TCP_PORT + ". Type 'tap X Y' or 'quit'.");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && f[0].equals("tap"))
				sim.tap(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			else
				System.out.println("tap X Y | quit");
		}
		if (line == null) sim.serveThread.join(); // no console: serve until killed
		sim.close();
	}

	/** Sends a touch at x, y to the connected app, with its cell in the 4-column grid of 36x28 cells. */
	public void tap(int x, int y) throws IOException {
		if (client == null) {
			System.out.println("No app connected");
			return;
		}
		send(String.format("SEND 84 %d %d %d \r", x, y, (y / 28) * 4 + x / 36));
	}

	@Override
	public void close() throws IOException, InterruptedException {
		running = false;
		server.close();
		Socket c = client;
		if (c != null) c.close();
		announceThread.interrupt();
		announceThread.join();
		serveThread.join();
	}

	private void announce() {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] hello = "HOTSIM".getBytes(StandardCharsets.US_ASCII);
			while (running) {
				socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), UDP_PORT));
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// closed
		}
	}

	private void serve() {
		while (running) {
			try (Socket s = server.accept()) {
				client = s;
				handle(s);
			} catch (IOException e) {
				if (running) System.out.println("Connection ended: " + e.getMessage());
			} finally {
				client = null;
			}
		}
	}

	private void handle(Socket s) throws IOException {
		BufferedInputStream raw = new BufferedInputStream(s.getInputStream());
		raw.mark(4);
		framed = Arrays.equals(raw.readNBytes(4), HEADER_START);
		raw.reset();
		InputStream in = framed ? new Unframed(raw) : raw;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int blocks = 0;
		while (true) {
			String recv = token(in, ' ');
			if (recv == null) return;
			if (!recv.equals("RECV") || !"SPP".equals(token(in, ' ')))
				throw new IOException("Not a command: " + recv);
			token(in, ' '); // the stated length, which a block gets wrong
			int a = in.read(), b = in.read();
			if (a == 200 && b == 210) {
				in.read();
				String n = token(in, ' ');
				int size = Integer.parseInt(token(in, ' '));
				byte[] block = in.readNBytes(size + 2); // data and 2 CRC bytes
				if (block.length < size + 2) throw new EOFException("Short block " + n);
				data.write(block, 0, size);
				if (--blocks == 0) received(data.toByteArray());
				send("SEND 72 " + n + " 1\r");
				continue;
			}
			String id = "" + (char) a + (char) b, rest = token(in, '\r');
			if (id.equals("85")) {
				canvasName = rest.substring(1, 15).replace("\0", "");
				touchMap = rest.substring(16, 40);
			} else if (id.equals("71")) {
				blocks = Integer.parseInt(rest.trim().split(" ")[1]);
				data.reset();
			} else if (!id.equals("70")) {
				System.out.println("Unknown command " + id);
				continue;
			}
			send("SEND " + id + " 1\r");
		}
	}

	/** The first 2700 bytes are the 144x150 screen, a set bit white; PBM marks black with a set bit. */
	private void received(byte[] data) throws IOException {
		screen = Arrays.copyOf(data, 2700);
		File file = new File(dir, "screen-" + (++screenCount) + ".pbm");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("P4\n144 150\n".getBytes(StandardCharsets.US_ASCII));
			for (byte pixels : screen) out.write(~pixels);
		}
		System.out.println(file.getName() + ": canvas \"" + canvasName + "\", touch map " + touchMap);
	}

	private synchronized void send(String line) throws IOException {
		OutputStream out = client.getOutputStream();
		out.write(line.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** The text up to end, or null at the end of the stream before any byte. */
	private static String token(InputStream in, char end) throws IOException {
		StringBuilder text = new StringBuilder();
		int c;
		while ((c = in.read()) != end) {
			if (c < 0) {
				if (text.length() == 0) return null;
				throw new EOFException("Cut off: " + text);
			}
			text.append((char) c);
		}
		return text.toString();
	}

	/** The payload of the SDK's frames: each behind 'h','o','1','0', its length and 2, little-endian. */
	static class Unframed extends InputStream {
		final InputStream in;
		int left;

		Unframed(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			while (left == 0) {
				byte[] header = in.readNBytes(12);
				if (header.length < 12) return -1;
				if (!Arrays.equals(Arrays.copyOf(header, 4), HEADER_START))
					throw new IOException("Bad frame header");
				left = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
			left--;
			return in.read();
		}
	}
}
