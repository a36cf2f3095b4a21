package com.sytero.hotwatch;

public class SDKCommands {

	HOTDeviceContext context;
	
	/// <summary> Stores the device context used to send commands.
    /// </summary>
	public void SDKCommandInit (HOTDeviceContext  context)
	{
		this.context = context;
	}
	
	/// <summary>
	/// Sends the canvas name and its touch point map to the watch.
    /// </summary>
	boolean SetCanvasGuestInfo (String canvasName, char [] touchPoints)
	{
		// The name is padded with NUL chars or cut to exactly 14. The command length follows "00":
		// a 14-char name and 24 points give 45, so "RECV SPP 0045". Returns true only on a reply
		// containing "SEND 85 1".
		if (canvasName.length() <= 14) {
			String  padd =  new String( new char[14-canvasName.length()]);
			canvasName+=padd;
		} else canvasName=canvasName.substring(0, 14);

		String touchPointStr = new String (touchPoints);
		String command=String.format(" 85 %s %s \r", canvasName, touchPointStr);
		
		int commandLen=command.length();
		String finalCommand=String.format("RECV SPP 00%d%s", commandLen, command);
		
		String expReply="SEND 85";
		String reply=context.transport.SendACommand(finalCommand,expReply);
		if (reply == null) return false;
		if (reply.contains("SEND 85 1"))
			return true;
		else return false;
		
		
	}
	
}
