/*
 * Packs an Android bitmap into a one-bit-per-pixel byte array for a monochrome display.
 * GetbitImage stores the grey-mask rectangles in a static field and then picks one of two packers.
 * Both packers read the pixels row-major, reduce masked pixels to their low byte and threshold
 * them with error diffusion, and set bits for other pixels by a fixed rule. Bits fill from the
 * most significant bit, eight consecutive pixels per byte. ptime logs the current time between
 * phases.
 */
package com.sytero.hotwatch;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.Log;

import java.util.LinkedList;

public  class BitImage {
	  public enum DitheringAlgorithm {
	    	Simple,
	    	FloydSteinberg
	    };
	/**
	 * The whole list goes to the Floyd-Steinberg path through the static field, but the simple
	 * path gets only the first rectangle. An empty list gives peekFirst() null, so the simple path
	 * treats every pixel as unmasked. A null list throws here, outside any try.
	 */
	public static byte[] GetbitImage(Bitmap screenBMP,LinkedList<Rect> greyMask,float threshHold,DitheringAlgorithm algorithm)
    {
    	
    	greyMaskList=greyMask;
    	if (algorithm== DitheringAlgorithm.FloydSteinberg)
    		return GetbitImageFSDithering(screenBMP, threshHold);
    	else
    	return GetbitImageSimpleDithering(screenBMP,greyMaskList.peekFirst(),threshHold);
    	
    }
	/**
	 * Set only by GetbitImage and read by GreyMaskedPix. It must be assigned before
	 * GetbitImageFSDithering runs. Otherwise the lookup throws, and the packer's catch returns
	 * null.
	 */
	static LinkedList<Rect> greyMaskList;
	/**
	 * Logs the current time twice under the given tag, once as epoch milliseconds and once as
	 * hour:minute:second.
	 */
	static void ptime(String timeCap)
	{
		Time tim=new Time();
		tim.setToNow();
		Log.i(timeCap,"Mills:+"+tim.toMillis(true));
		Log.i(timeCap,"Mills:+"+tim.format("%T"));
	}
	/**
	 * Linear scan over every rectangle for each pixel. Android Rect.contains includes left/top and
	 * excludes right/bottom.
	 */
	static boolean GreyMaskedPix(int x,int y)
	{
		int len=greyMaskList.size();
		for(int i=0;i<len;i++)
		{
			Rect mask=greyMaskList.get(i);
			if(mask.contains( x, y))
				return true;
		}
		return false;
	}
	  public static byte[] GetbitImageFSDithering(Bitmap screenBMP,float threshHold)
	    {
	    	try
	    	{
	    		// 2700 bytes hold 21600 pixels at one bit each. A larger bitmap overruns the
	    		// array, and the catch turns that into null. A smaller one leaves trailing zero
	    		// bytes.
	    		byte[] bitImage=new byte[2700];
	    	int w=screenBMP.getWidth();
	    	int h=screenBMP.getHeight();
	    	int errorDifusion=0;
	    	 int [] pix = new int[w * h];
	    	 ptime("###Collecting pixels");
	    	 // Row-major with stride w, so pixel (x,y) sits at y*w+x. The neighbour offsets +1,
	    	 // +w-1, +w and +w+1 below depend on this layout.
	    	 screenBMP.getPixels(pix, 0,w, 0, 0, w, h);
	    	 int bitImageCount=0;
	    	 int pixCount=0;
	    	 ptime("###Collected pixels");
	    	 //Keep only the low byte (blue channel) of each pixel
	    	 for(int y=0;y<h;y++)
	        	 for(int x=0;x<w;x++)
	        	 {
	        		 pix[pixCount]=pix[pixCount]&0xff;
	        		 pixCount++;
	        		
	        	 }
	    	 bitImageCount=0; pixCount=0;
	         int bitSel=0x80; int curByte=0;int bitCount=0;
	         ptime("###Processing pixels");
	         for(int y=0;y<h;y++)
	        	 for(int x=0;x<w;x++)	       
	        	 {

	        		 // Grouping follows the flat pixel index, not x, so bytes run across row ends
	        		 // without padding. With w=10, pixels 8 and 9 of row 0 share a byte with
	        		 // pixels 0..5 of row 1.
	        		 if(pixCount %8==0)
	        		 {
	        			 curByte=0; 
	        			 bitSel=0x80;
	        			 bitCount=0;
	        		 }
	        		 
	        		 // Only masked pixels push error to neighbours. The diffused values are never
	        		 // clamped, so they can leave 0..255.
	        		 if(GreyMaskedPix(x, y))
	        		 {
		        	   float cval=pix[pixCount];
		        	   if(cval>threshHold)
		        	   {
		        		 curByte|=bitSel; 
		        		 // Example with threshold 128: a value of 200 sets the bit and yields
		        		 // error -55. The right neighbour then gets -55*7/16 = -24, because
		        		 // integer division truncates toward zero.
		        		 errorDifusion= (int) (cval-255);
		        	   }
		        	   else
		        	   {
			        		 errorDifusion= (int) cval;
		        		   
		        	   }
		        	   //Spread the error: right 7/16, below-left 3/16, below 5/16, below-right 1/16
		        	   if(x+1<w)
		        	   {
		        		   pix[pixCount+1]=pix[pixCount+1]+(errorDifusion*7/16);
			        	   if(y+1<h)
		                	   pix[pixCount+w+1]=pix[pixCount+w+1]+(errorDifusion*1/16);
		        	   }
		        	   if(x>0)
		        	   {
			        	   if(y+1<h)	 
		                	   pix[pixCount+w-1]=pix[pixCount+w-1]+(errorDifusion*3/16);
		        	   }
		        	   if(y+1<h)
		                   pix[pixCount+w]=pix[pixCount+w]+(errorDifusion*5/16);
	        		   
	        		 }
	        		 else
	        		 {
	        			 // Unmasked pixels use a fixed 128 rather than threshHold. Their value may
	        			 // already include error pushed from masked neighbours.
	        			 if (pix[pixCount]> 128)
	        			 {
	        				 curByte|=bitSel;
	        			 }
	        		 }
	        			 
	        		 // Moves the selector 0x80, 0x40 … 0x01, so the first pixel of each group of
	        		 // eight lands in the top bit.
	        		 bitSel=bitSel>>1;
	        		 bitSel=bitSel & 0x7f;
	        		 pixCount++;
	        		 bitCount++;
	        		 // A byte is stored only after its eighth pixel. If w*h is not a multiple of
	        		 // 8, the last partial group is never written.
	        		 if(bitCount>=8)
	        		 {
	        			 bitImage[bitImageCount]=(byte) (curByte);	
	        			 bitImageCount++;
	        		 }
	        	 }
	         ptime("###Pixel processing completed");
	    	 return bitImage;
	    	}
	    	catch(Exception exp)
	    	{
	    		// The exception message is used as the log tag. Every failure returns null, so
	    		// callers must check for null.
	    		Log.i(exp.getMessage(),"err");
	    		return null;
	    	}
	    }
	  public static byte[] GetbitImageSimpleDithering(Bitmap screenBMP,Rect greyMask,float threshHold)
	    {
	    	try
	    	{
	    		byte[] bitImage=new byte[2700];
	    	int w=screenBMP.getWidth();
	    	int h=screenBMP.getHeight();
	    	int errorDifusion=0;
	    	 int [] pix = new int[w * h];
	    	 ptime("###Collecting pixels");
	    	 screenBMP.getPixels(pix, 0,w, 0, 0, w, h);
	    	 int bitImageCount=0;
	    	 int pixCount=0;
	    	 ptime("###Collected pixels");
	    	 //Keep only the low byte (blue channel) of each pixel inside the grey mask
	    	 for(int y=0;y<h;y++)
	        	 for(int x=0;x<w;x++)
	        	 {
	        		 // Only pixels inside the rectangle are cut to their low byte. Pixels outside
	        		 // keep the full ARGB value, and the second pass masks it again.
	        		 if(greyMask!=null)
	        		 {
	        			 if(greyMask.contains( x, y))
	        			 {
	        				 pix[pixCount]=pix[pixCount]&0xff;
	        			 }
	        		 }
	        		 pixCount++;
	        		
	        	 }
	    	 bitImageCount=0; pixCount=0;
	         int bitSel=0x80; int curByte=0;int bitCount=0;
	         ptime("###Processing pixels");
	         for(int y=0;y<h;y++)
	        	 for(int x=0;x<w;x++)	       
	        	 {

	        		 if(pixCount %8==0)
	        		 {
	        			 curByte=0; 
	        			 bitSel=0x80;
	        			 bitCount=0;
	        		 }
	        		 
	        		 String log =String.format("Start Processing X=%d,Y=%d,Pix=%d",y,x,pixCount);
	        		 Log.i("Bit",log);
	        		 if(greyMask!=null && greyMask.contains( x, y))
	        		 {
		        	   float cval=pix[pixCount];
		        	   // Error goes only to the next masked pixel in scan order and carries across
		        	   // row ends. With threshold 128: a value of 100 leaves the bit clear with
		        	   // error 100. A following 60 becomes 160, sets the bit and leaves error -95.
		        	   cval=cval+errorDifusion;
		        	   if(cval>threshHold)
		        	   {
		        		 curByte|=bitSel; 
		        		 errorDifusion= (int) (cval-255);
		        	   }
		        	   else
		        	   {
			        		 errorDifusion= (int) cval;
		        		   
		        	   }
		        	
	        		 }
		        	 else
		        	 {
		        		 // Outside the rectangle, the bit is set whenever the blue byte is
		        		 // nonzero.
		        		 if ((pix[pixCount]&0xff)!=0)
		        		 {
		        			 curByte|=bitSel;
		        		 }
		        	 }
	        			 
	        		 bitSel=bitSel>>1;
	        		 bitSel=bitSel & 0x7f;
	        		 pixCount++;
	        		 bitCount++;
	        		 if(bitCount>=8)
	        		 {
	        			 bitImage[bitImageCount]=(byte) (curByte);	
	        			 bitImageCount++;
	        		 }
             	    log =String.format("End Processing X=%d,Y=%d,Pix=%d",y,x,pixCount);
	        		 Log.i("Bit",log);
	        	 }
	         ptime("###Pixel processing completed");
	    	 return bitImage;
	    	}
	    	catch(Exception exp)
	    	{
	    		Log.i(exp.getMessage(),"err");
	    		return null;
	    	}
	    }
}
