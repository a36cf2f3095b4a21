/*
 * Contract for the watch link: binary send, string commands, error queries and click listeners.
 */
package com.sytero.hotwatch;

import java.util.LinkedList;

public interface HOTTransport {
	
	 boolean  SendBinaryBuffer(byte[] sData);
	 String SendACommand(String commandId,String arguments);
	 String GetLastErrorDesc();
	 int  GetLastErrorID();
	 LinkedList<OnClickListner> getClickListner();
}
