/*
 * Static slot for the latest failure message. It stays null until a failure and is never cleared.
 */
package com.sytero.hotwatch;

public class HOTLastError {
	 protected static String lastError;
		public static String GetLastError()
		{
			return lastError;
		}
}
