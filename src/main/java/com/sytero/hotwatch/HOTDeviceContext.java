/*
 * Holds the command handler, Android context, connection channel and app name that OpenDevice
 * fills in.
 */
package com.sytero.hotwatch;

import android.content.Context;

public class HOTDeviceContext  {
     protected SDKCommands sdkCommands;
     protected Context context;
     protected HOTTransport transport;
     protected TCPSimCOMChannel comChannel;
     protected String appName;
}
