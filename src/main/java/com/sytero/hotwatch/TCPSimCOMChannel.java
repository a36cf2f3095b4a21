/*
 * Exchanges carriage-return-terminated text commands with a device over a TCP socket, prefixing
 * each write with a 12-byte little-endian header when the connection type is SDKServer, the
 * default. Connect creates the shared lists, the lock object and the streams, then starts a reader
 * thread, so it must run before any send. The reader splits incoming bytes into lines. Each line
 * wakes a caller blocked in RecvReply whose awaited substring it contains, is handed to a new
 * thread as a canvas touch event, or is queued for a later RecvReply. A binary upload runs
 * StartBinaryMode, then MultipleBlockTransInit, then SendABlock per 512-byte block, checking each
 * acknowledgement before the next step.
 */
package com.sytero.hotwatch;

import android.util.Log;
import android.widget.PopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public class TCPSimCOMChannel implements HOTTransport {
	Socket conChannel;
	Thread recvThread;
	enum ConnectionType{
	    Direct,
	    SDKServer
	}
	 
	/**
	 * Decides in SendBuffer whether writes get the 12-byte header or go out raw.
	 */
	protected ConnectionType conType = ConnectionType.SDKServer;
	    
	/**
	 * Recreates the reply, event and listener lists and the lock on every call, so lines queued
	 * and listeners registered on an earlier connection are dropped. Returns true after a fixed
	 * 500 ms pause; every failure is printed and rethrown rather than returned as false.
	 */
	public boolean Connect(String ip, int port) throws UnknownHostException, IOException,Exception  {
		try {
			unprocesedReplies = new LinkedList<String>();
			replyWaitList = new LinkedList<ReplyWaits>();
			unprocesedEvents = new LinkedList<String>();
			onClickLisnerArray = new LinkedList<OnClickListner>();
			
			replySyncObj = new Object();
			
			conChannel = new Socket(ip, port);
			outs = conChannel.getOutputStream();
			ins = conChannel.getInputStream();
			
			if(ins != null){
				recvThread = new Thread(new RecvThread());
				recvThread.start();
			}
			Thread.sleep(500);
			return true;
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} 
	}

	/**
	 * Closing the input stream makes the reader's blocking read throw or return -1, which ends the
	 * reader thread. A failure is stored in HOTLastError.lastError.
	 */
	public boolean Close() {
		try {
			ins.close();
			outs.close();
			conChannel.close();
			return true;
		} catch (IOException e) {
			HOTLastError.lastError = e.getMessage();
			e.printStackTrace();
			return false;
		}
		
	}
	@Override
	public String GetLastErrorDesc()
	{
		return null;
	}
	@Override
	public int GetLastErrorID()
	{
		return 0;
	}
	/**
	 * Blocks are numbered from 0, and the offset advances by 512 each time. For 1300 bytes, blocks
	 * go at offsets 0, 512 and 1024, the last carrying 276 bytes, and the loop exits at 1536. The
	 * first false stops the upload with the rest unsent.
	 */
	@Override
	public boolean SendBinaryBuffer(byte[] buffer) {
		
		if(StartBinaryMode() == false)
			return false;
		int sendLen = 0, blockNum = 0;
		
		if(MultipleBlockTransInit(buffer.length) == false)
			return false;
		//Send binary data
		while(sendLen < buffer.length)
		{
			if(SendABlock(buffer, sendLen, blockNum) == false)
				return false;
			sendLen += 512;
			blockNum++;
		}
		
		return true;
	}
	
	
	OutputStream outs;
	InputStream  ins;
	LinkedList<ReplyWaits> replyWaitList;
	Object replySyncObj;
	
	String RecvReply(String waitAck)
	{
		ReplyWaits wait;
		
		// Checking the queue and joining the wait list happen under the same lock the reader holds
		// while matching, so a line arriving between the two steps is not missed.
		synchronized (replySyncObj) {
			//First check whether already in list
			for(int i=0;i<unprocesedReplies.size();i++)
			{
				String reply = unprocesedReplies.get(i);
				// Matching is by substring, and the oldest queued line containing waitAck is
				// taken.
				if(reply.contains(waitAck))
				{
					unprocesedReplies.remove(reply);
					return reply; 
				}
			}
			 //Else add this to wait list
			wait = new  ReplyWaits();
			wait.repWaitString = waitAck;
			if(replyWaitList == null)
				replyWaitList = new LinkedList<ReplyWaits>();
			synchronized (replyWaitList) {
				replyWaitList.add(wait);
			}
			
		}
		
		//now wait for reply
		synchronized (wait) {
			try {
				// Waits at most 60000 ms, and not at all if the reply came before this block.
				if(wait.repString == null)
					wait.wait(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("RecvReply", "Exception");
				return null;  //Some error happened
			}
		}
		// A timed-out waiter leaves the list, so it cannot take a later caller's reply.
		synchronized (replySyncObj) {
			replyWaitList.remove(wait);
		}
		// A timeout gives "NA", an interrupt gives null, and a match gives the whole received line.
		if(wait.repString == null)
			return "NA";
		else
			return wait.repString;
		
	}
	
	boolean SendBuffer(byte[] buffer)
	{
		try{
			if(conType == ConnectionType.SDKServer)
			{
				// Header layout is the four characters h, o, 1, 0, then the payload length, then
				// command type 2. For an 18-byte command, bytes 4 to 7 are 12 00 00 00.
				header = ByteBuffer.wrap(new byte[12]);
				header.order(ByteOrder.LITTLE_ENDIAN);
				
				header.put((byte)'h');
				header.put((byte)'o');
				header.put((byte)'1');
				header.put((byte)'0');//version
				header.putInt(buffer.length);
				header.putInt(2);	//command type
				
	
				outs.write(header.array());
				outs.write(buffer);
			}
			else
			{
				outs.write(buffer);
				
			}
		}catch (Exception exp)
		{
			return false;
		}
		return true;
	}
	
	ByteBuffer header;
	boolean StartBinaryMode()
	{
		try {
			String s = "RECV SPP 0005 70 \r";
			byte[] sendBuf;
			String rep;
			Log.i("StartBinaryMode", s);
			sendBuf = s.getBytes();
			if(SendBuffer(sendBuf) == false)
				return false;
			
			// A timeout gives "NA", which fails the "70 1" check. An interrupt gives null, whose
			// contains call throws and is caught as a failure.
			rep = RecvReply("SEND 70");
			if(rep.contains("70 1") == false)
			{
				return false;
			}
			else
			{
				Log.i("StartBinaryMode", "Successful");
			}
		} catch (Exception exp)
		{
			Log.i("StartBinaryMode", exp.getMessage());
			return false;
		}
		return true;
	}
	
	boolean MultipleBlockTransInit(int length)
	{
		String cmd;
		byte[] cmdBuf;
		String rep;
		//send init command
		int blocks = length / 512;
		if(length % 512 > 0)
			blocks++;
		
		cmd = String.format("RECV SPP 0019 71 HOTWATCH 00%d A\r",blocks);
		
		cmdBuf = cmd.getBytes();
		if(SendBuffer(cmdBuf) == false)
			return false;
		rep = RecvReply("SEND 71");
		if(rep.contains("71 1") == false)
		{
			return false;
		}
		else
		{
			Log.i("StartBinaryMode", "Successful");
		}
		return true;
	}
	
	@Override
	public String SendACommand(String command,String expReply)
	{
		
		SendBuffer(command.getBytes());
		return RecvReply(expReply);
		
	}
	
	boolean SendABlock(byte[] buffer,int offset,int blockNum)
	{
		@SuppressWarnings("unused")
		char crc;
		// A short final block is zero-padded to 512 bytes, and the two trailing bytes hold the CRC
		// with the low byte first.
		byte[] sendBuf = new byte[512+2];  //additional 2 bytes for CRC
		byte[] cmdBuf;
		int lenToCopy=0;
		String rep;
		String expReply;
		
		if(buffer.length - offset >= 512)
		{
			lenToCopy = 512;
		}else
		{
			lenToCopy = buffer.length - offset;
		}
		for(int i=0;i< lenToCopy ;i++)
		{
			sendBuf[i] = buffer[offset +i];
		}
		{	//fixed CRC value
			crc = 0xF0F;
		}
		String crcs = String.format("CRC=%x", (short)crc);
		Log.i("CRC", crcs);
		// With the fixed 0xF0F, both trailing bytes are 0x0F.
		sendBuf[512]=(byte) ( 0xFF &  crc );
		sendBuf[513]=(byte) (0xFF &  (crc >> 8) );
		
		//generate CMD
		String cmd = String.format("RECV SPP 0526 HH 00%d 0%d ",blockNum,512);
		cmdBuf = cmd.getBytes();
		// Indices 14 and 15 are the "HH" characters, since "RECV SPP 0526 " is 14 characters long,
		// and they are replaced by raw bytes 200 and 210.
		cmdBuf[14] = (byte) 200;
		cmdBuf[15] = (byte) 210;
		
		if(SendBuffer(cmdBuf) == false)
			return false;
		if(SendBuffer(sendBuf) == false)
			return false;
		
		rep = RecvReply("SEND 72");
		// Block 3 must be acknowledged with a line containing "72 003 1".
		expReply = String.format("72 00%d 1", blockNum);
		if(rep.contains(expReply) == false)
			return false;
		return true;
		
	}
	/**
	 * For each byte it swaps the two 8-bit halves, xors in the sign-extended byte, applies three
	 * shift-and-xor steps, and logs the running value.
	 */
	char CalcCRC(byte[] buf,int len)
	{
		char crc=0;		
		short i=0;
		String s;
		for(i=0;i<len;i++)
		{
			crc = (char)(crc >> 8 | crc << 8); 
			crc = (char)(crc ^buf[i]);
			crc = (char) (crc ^ ((crc & 0xff)>> 4) );
			crc = (char) (crc ^ (crc << 12));
			crc = (char) (crc ^ ((crc & 0xff)<< 5));
			 s = String.format("index %d -->val=%x,crc=%x", i, buf[i],(short)crc);
			Log.i("CRC", s);
		}
		return crc;
	}
	
	class ReplyWaits
	{
		String repWaitString;
		/**
		 * Set by the reader before notify, which lets RecvReply skip waiting when the reply
		 * already arrived.
		 */
		String repString;  //Null if Wait time out
	}
	
	//Reply and event lists
	LinkedList<String> unprocesedReplies;
	LinkedList<String> unprocesedEvents;
	
	/**
	 * getClickListner returns this live list for callers to add to, and ProcessCanvasTouch
	 * iterates it while holding its monitor.
	 */
	LinkedList<OnClickListner> onClickLisnerArray;
	@Override
	public LinkedList<OnClickListner> getClickListner()
	{
		return onClickLisnerArray;
	}
	PopupWindow popupMessage;
	
	
	void ProcessCanvasTouch(String notfication)
	{
		// Only a line of exactly six space-separated parts is used, with x from parts[2], y from
		// parts[3] and the click index from parts[4]. For "A B 120 45 2 C", listeners get (120,
		// 45, 2). The carriage return and zero padding fall into parts[5], which is never parsed.
		String[] parts = notfication.split(" ");
		
		Log.i("ProcessCanvasTouch", "Start processing events");
		try{
			if(parts.length == 6)
			{
				int clickIndex = Integer.parseInt(parts[4]);
				int x = Integer.parseInt(parts[2]);
				int y = Integer.parseInt(parts[3]);
				if(onClickLisnerArray != null)
				{
					synchronized (onClickLisnerArray) {
						Log.i("ProcessCanvasTouch", "Calling canvas onclick");  
					//Send this event to all subscriber
						for(int m=0;m<onClickLisnerArray.size();m++)
						{
							OnClickListner lis = onClickLisnerArray.get(m);
						
							lis.OnCanvasClick(x,y,clickIndex);
							
						}
					}
				}
			}
		}catch(Exception exp)
		{
			Log.e("ProcessCanvasTouch", exp.getMessage()); 
		}
	}
	
//Recv thread Part	
	class RecvThread implements Runnable {
		
		/**
		 * Reads one byte at a time. A line ends at a carriage return, which is kept, or at 500
		 * bytes, and a carriage return at the start of a line is skipped, so empty lines are
		 * dropped.
		 */
		@Override
		public void run() {
			//Receive a character
			int i=0;
			int chrVal = 0;
			String retString ;
			boolean curRepProcesed = false;
			
			while(true)
			{
				i=0;
				byte[] retBuf = new byte[500];

				try
				{
					while(true)
					{
						try {
							chrVal = ins.read();
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
						
						//End of stream, connection closed
						if(chrVal == -1)
							return;
						
						if(i == 0 && chrVal == '\r')
							continue;
						
						retBuf[i++] = (byte) chrVal;
						if(chrVal == '\r' || i >= 500)
							break;
					}
					
					curRepProcesed = false;
					// Built from the whole 500-byte array, so unused zero bytes become part of the
					// string, which substring matching tolerates.
					retString = new String(retBuf);
					//lock the reply lists
					synchronized (replySyncObj) {
						if(replyWaitList != null)
						{
							for(int j=0;j< replyWaitList.size();j++)
							{
								ReplyWaits wait = replyWaitList.get(j);
								// The first waiter in list order whose substring appears gets the
								// line.
								if(retString.contains(wait.repWaitString))
								{
									wait.repString = retString;
									synchronized (wait) {
										wait.notify();
									}
									// Later steps test curRepProcesed before touching retString,
									// so the null is never dereferenced.
									retString = null;
									replyWaitList.remove(wait);
									curRepProcesed = true;
									break;
								}
							}
						}
						
						if(! curRepProcesed && retString.contains("SEND 84")   )
						{
							curRepProcesed = true;
							Log.i("RecvThread", "Touch event recvd");
							
							// Listener callbacks run on their own thread, so slow listeners do not
							// hold up reading.
							ProcessEvents eventRun = new ProcessEvents();
							eventRun.eventString = retString;
							new Thread(eventRun).start();
							
						}
						
						if(! curRepProcesed)
						{
							unprocesedReplies.add(retString);
							curRepProcesed = true;
						}
					}
					 
				}catch(Exception exp)
				{
					Log.e("RecvThread", "Exception.............");
					Log.e("RecvThread", exp.getMessage());
				}
			}
		}

	}
	
//Process Events
	class ProcessEvents implements Runnable{

		public String eventString;
		@Override
		public void run() {
			ProcessCanvasTouch(this.eventString);
		}
		
	}
}
