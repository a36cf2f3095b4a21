/*
 * Checked exception that carries a hint text and a numeric hint ID alongside the message. Both are
 * readable only within the package.
 */
package com.sytero.hotwatch;

public class HOTException  extends Exception{
	private static final long serialVersionUID = -3212886682230700123L;
     String hotHint; 
    int hintID; 
     String getHOTHint()
     {
     	return hotHint;
     }
     int getHotHintID()
     {
     	return hintID;
     }
    public HOTException(String mesg,String hint,int hintID )
     	 {
     		 super(mesg);
     		this.hintID=hintID;
     		hotHint=hint;
     	 }
}
