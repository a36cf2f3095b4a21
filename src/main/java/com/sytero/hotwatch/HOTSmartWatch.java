/*
 * Opens a connection to the watch simulator and hands back the state it needs. setSDKMode and
 * setSDKServerIP only set fields, so they take effect only if called before OpenDevice. OpenDevice
 * builds a HOTDeviceContext around a TCPSimCOMChannel, initialises SDKCommands and connects on
 * port 5000. The address comes from the configured IP, or else from the sender of the first UDP
 * datagram on port 6000. Failures return null and leave their message in HOTLastError instead of
 * throwing.
 */
package com.sytero.hotwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HOTSmartWatch  {
	/**
	 * App Type 
	 */
	public enum AppType 
	{
	APP_ANALOG_WATCHFACE,
	APP_DIGITAL_WATCHFACE,
	APP_GUEST,
	APP_RESIDENT,
	APP_CANVAS_GUEST,
	APP_CANVAS_RESIDENT
	};

	public enum BluetoothStatus
	{
		Connected,
		Disconnected,
		Unknown
	}
	public interface OnConStatusChangeListener
	{
		public void OnStatusChnage(BluetoothStatus status);
	}
	/**
	 * SDK Mode
	 */
	public enum SDKMode
	{
		Default,
		ToSimulatorDirect,/**< Connects directly to the simulator */
		ToSimulatorThroughSDKService/**< \warning This is not supported yet*/
	};
	
	/**
	 * Set current SDK Mode
	 * @param mode
	 * 
	 */
	public void setSDKMode(SDKMode mode)
	{
		// Any mode other than ToSimulatorDirect clears the flag.
		standAlone=(mode==SDKMode.ToSimulatorDirect);
	}
	boolean standAlone=false;
	
	String serverIP=null;
    public class HOTNotRegistered extends Exception
    {
    	private static final long serialVersionUID = 1L;
    };
	
    /**
     * Set server IP
     * @param ip By default no IP Specified 
     */
	public void setSDKServerIP(String ip)
	{
		// A non-null address makes OpenDevice skip UDP detection.
		serverIP=ip;
	}
	
	/**
	 * RegisterApp
	 * Currently does nothing and always returns TRUE.
	 * @param context 
	 * @param applicationName 
	 * @param type
	 * @param preferedScreePosition
	 * @return TRUE
	 */
    public Boolean RegisterApp(Context context,String applicationName, AppType type,int preferedScreePosition)
    {
    	
    	return true;
    }
	
    /**
	 * Opens a connection to the simulator, either at the configured server IP or at the
	 * address detected through a UDP broadcast.
	 * @param context 
	 * @param applicationName
     * @param listener
	 * \retval 
	 * Pointer to HOTDeviceContext on success
	 * \retval NULL on Failure, refer HOTLastError.GetLastError()
	 *  
     * @throws HOTNotRegistered 
	 */
	public HOTDeviceContext OpenDevice(Context context,String applicationName,OnConStatusChangeListener listener) throws HOTNotRegistered
	{
		try
		{
			// Each call replaces the instance kept in the deviceContext field.
			deviceContext=new HOTDeviceContext();
			
		    deviceContext.comChannel=new TCPSimCOMChannel();
		    // transport and comChannel refer to the same object.
		    deviceContext.transport=deviceContext.comChannel;
		    deviceContext.context=context;
		    
	
			// Without direct mode, conType keeps whatever default TCPSimCOMChannel gives it.
			if(standAlone)
		    	deviceContext.comChannel.conType=TCPSimCOMChannel.ConnectionType.Direct;
			 deviceContext.sdkCommands=new SDKCommands();
			 // Runs before connecting, and before appName is assigned.
			 deviceContext.sdkCommands.SDKCommandInit(deviceContext);
			 deviceContext.appName=applicationName;
			 if(serverIP!=null)
				 deviceContext.comChannel.Connect(serverIP, 5000);
			 else
			 {
				 // Blocks for up to ten seconds while waiting for a datagram.
				 String ip=WaitForIp();
				 if(ip==null)
				 {
					 // Replaces the message WaitForIp already stored.
					 HOTLastError.lastError="Simulator IP Detection failed" +
					 		", Make sure HotSimulator is running" +
					 		",No Other application connected, INTERNET permission is granted to app "; 	
					 return null;
				 }
				 deviceContext.comChannel.Connect(ip, 5000);
			 }
			return deviceContext;
		}
		catch (UnknownHostException exp) { 
			 HOTLastError.lastError=exp.getMessage();
	    	return null;
	    }catch (IOException exp) { 
	    	 HOTLastError.lastError=exp.getMessage();
	    	return null;
	    }
		catch(Exception exp)
	    {
	    	 HOTLastError.lastError=exp.getMessage();
	    	return null;
	    }
	}
    private View dialogview=null;
    private AlertDialog alertDialog=null;
   private  HOTDeviceContext deviceContext;
    private Activity activity;
	/**
	 * Inflates the IP-entry layout into a dialog and attaches IPEnterButtonListener to its button.
	 */
	private void showAlertDialog(Context context) {
    
		LayoutInflater inflater = LayoutInflater.from(context);
		dialogview = inflater.inflate(R.layout.dialog, null);
    	
		AlertDialog.Builder diallogbuilder = new AlertDialog.Builder(context);

		diallogbuilder.setTitle("Please enter ip address");

		
		 alertDialog = diallogbuilder.create();

		alertDialog.setView(dialogview);

		View button = dialogview.findViewById(R.id.btn);

		button.setOnClickListener(new IPEnterButtonListener());

		alertDialog.show();
		// Runs the calling thread's message loop and does not return until that Looper quits. The
		// thread must already have a prepared Looper.
		Looper.loop();
	}


    class IPEnterButtonListener implements View.OnClickListener
    {

		@Override
		public void onClick(View v) 
		{
		}
    }
	
	/**
    *  @param context
    *  @return result of closing the device's communication channel
	 */
	public Boolean CloseDevice(HOTDeviceContext context)
	{
		// Passes through the channel's own result. A null context throws.
		return context.comChannel.Close();
	}
	
	/**
    *  GetBluetoothConnectionStatus
    *  Currently always returns FALSE.
	 */
	Boolean GetBluetoothConnectionStatus()
	{
		return false;
	}

	
	 String WaitForIp()
     {
		 DatagramSocket socket=null;
         //Keep a socket open to listen to all the UDP trafic that is destined for this port
         try
         {
                 // Binding fails if port 6000 is already taken, and that failure also returns
                 // null.
                 socket = new DatagramSocket(6000);
                 // Expiry raises SocketTimeoutException, which the IOException branch handles.
                 socket.setSoTimeout(10000);//wait for 10 seconds
                 byte[] buf = new byte[1024];
                 DatagramPacket packet = new DatagramPacket(buf, buf.length);
                 // The payload is ignored; only the sender's address is used.
                 socket.receive(packet);
                 InetAddress address = packet.getAddress();
                 socket.close();
                 return address.getHostAddress();
                 
         }
         catch (IOException exp) { 
        	 HOTLastError.lastError=exp.getMessage();
        	 Log.e("WaitForIP",exp.getMessage()); 
        	 return null;
         }
	     catch(Exception exp)
	     {
	        	 HOTLastError.lastError=exp.getMessage();
	        	 Log.e("WaitForIP",exp.getMessage()); 
	        	 return null;
	     }
         finally{
                 // Covers the error paths. On success the socket is already closed, and closing it
                 // again has no effect.
                 if(socket!=null)
                         socket.close();
         }
 }
}
