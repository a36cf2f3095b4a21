/*
 * Renders a set of UI objects onto a 144x150 ARGB bitmap, sends it to a watch, and routes taps
 * back to those objects. Objects are inner classes created through the canvas, given geometry by
 * Create and registered with AddUIObject. DisplayCanvas calls each object's Draw and rebuilds the
 * 24-cell touch map. It then converts the bitmap with BitImage, using the recorded grey mask
 * rectangles, and sends the guest info followed by the image bytes through the device context.
 * Taps arrive through the transport's click listener list, which the constructors join, and go to
 * every object's IsClicked in the order the objects were added.
 */
package com.sytero.hotwatch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.Log;

import java.util.LinkedList;

public class HOTWatchCanvas extends Canvas implements com.sytero.hotwatch.OnClickListner {

	/**
	 * Describe a canvas grid
	 * low res 144x150 grid 36x28 pixels
	 *
	 */
	
	LinkedList <Rect> greyMasks = new LinkedList<Rect>();
	
	public enum ScreenType  { SCRN_LOWRESMONO }; 
	/**
	 * Passed unchanged to BitImage.GetbitImage on each DisplayCanvas call.
	 */
	public float contrast=100;
	public enum DisplayOption { DISP_UPDATEONLY, DISP_UPDATENDISP };
	
	/**
	 * This is a different type from the package-level OnClickListner that the canvas implements.
	 * Inside this class the simple name means this nested type, which receives the UIObject that
	 * was tapped.
	 */
	public interface OnClickListner {
		public void OnClick( UIObject uiObject);
	}
	
	public interface DispStatusListner {
		public void OnDisplayUpdate(int percent);
	}

	public BitImage.DitheringAlgorithm ditheringAlgorithm = BitImage.DitheringAlgorithm.FloydSteinberg;

	/**
	 * One char per touch cell, '0' or '1', sent as text in SetCanvasGuestInfo.
	 */
	char [] touchPoints = new char[24];
	/**
	 * Each UI object's Create reads this to colour its paints, so a later setTextColor or
	 * setCanvasWhite does not recolour objects already created.
	 */
	int textColor = Color.WHITE;
	
	/**
	 * Draws into the caller's bitmap and joins the transport's click listeners, so context and its
	 * transport must be non-null.
	 */
	public HOTWatchCanvas(ScreenType screenType, Bitmap bitMap, HOTDeviceContext context) {
		super (bitMap);
		canvBitmap = bitMap;
		uiObjectList = new LinkedList<UIObject>();
		this.context = context;
		
		context.transport.getClickListner().add(this);
	}
	
	/**
	 * Any failure during setup is stored in HOTLastError.lastError and rethrown as HOTException.
	 */
	public HOTWatchCanvas(ScreenType screenType, HOTDeviceContext context) throws HOTException {
		super(Bitmap.createBitmap(144, 150,  Bitmap.Config.ARGB_8888 ));
		try {
		canvBitmap = Bitmap.createBitmap(144, 150,  Bitmap.Config.ARGB_8888);
		// From here on the canvas draws into canvBitmap, the same bitmap DisplayCanvas converts.
		setBitmap(canvBitmap);
		uiObjectList = new LinkedList<UIObject>();
		this.context = context;
		
		context.transport.getClickListner().add(this);
		}catch (Exception exp) {
			HOTLastError.lastError = exp.getMessage();
			throw new HOTException (exp.getMessage(), "None", 0);
		}
	}
	
	/**
	 * Changes only the bitmap that DisplayCanvas converts. Drawing still goes to the bitmap the
	 * canvas was given by a constructor or CanvasClear.
	 */
	public void  setCanvasBitmap( Bitmap bmp)
	{
		canvBitmap = bmp;
	}
	
	/**
	 * Black or white. HOTLabel uses it to hide or contrast its border, and CanvasClear uses it to
	 * decide whether to repaint the new bitmap.
	 */
	int canvasBackground = Color.BLACK;
	/**
	 * Call this before creating UI objects, because their paints take textColor at Create time.
	 */
	public void setCanvasWhite() {
		canvasBackground = Color.WHITE;
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
		    paint.setStyle(Paint.Style.FILL); 
		
			Rect  rectFull = new Rect(0, 0, 144, 150);
			drawRect(rectFull, paint);
			setTextColor(Color.BLACK);
			drawColor(Color.WHITE);
	}
	
	public Bitmap canvBitmap;
	
	HOTDeviceContext context;
	
	public void setTextColor(int color)
	{
		textColor = color;
	}

	/**
	 * Replaces the bitmap with a fresh one instead of erasing it, and drops the grey masks. A
	 * white background is repainted; a black one is not. On failure it returns false with the
	 * message in HOTLastError.lastError.
	 */
	public boolean CanvasClear() {
		try {
			canvBitmap = Bitmap.createBitmap(144, 150,  Bitmap.Config.ARGB_8888);
			setBitmap(canvBitmap);
			greyMasks.clear();
			if (canvasBackground == Color.WHITE)
			{
				setTextColor(Color.BLACK);
				drawColor(Color.WHITE);
			}
			return true;
		}
		catch (Exception exp)
		{
			HOTLastError.lastError = exp.getMessage();
			return false;
		}
	}
	
	public void CanvasInit()
	{
	}

	@Override
	public void OnCanvasClick(int x, int y, int clickIndex) {
		Point pt = new Point(x,y);
		IsClicked(pt);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, Rect dest, Paint paint ) {
		Paint imgBrush = new Paint();
		
		if (paint == null)
		{
		    ColorMatrix cm = new ColorMatrix();
		    cm.setSaturation(0);
		    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		    imgBrush.setColorFilter(filter);
		    imgBrush.setDither(true);
			paint = imgBrush;
		}
		
		super.drawBitmap(bitmap, src, dest, paint );
		if (!greyMasks.contains(dest)) greyMasks.add(dest);
	}
	
	/**
	 * Logs the current time under the given tag, in milliseconds and as HH:MM:SS, to time the
	 * stages of DisplayCanvas.
	 */
	void ptime(String timeCap)
	{
		Time tim = new Time();
		tim.setToNow();
		Log.i(timeCap, "Mills:+" + tim.toMillis(true));
		Log.i(timeCap, "Mills:+" + tim.format("%T"));
	}
	
	/**
	 * Order matters here. Draw must run first because it renders the objects and rebuilds
	 * touchPoints, which SetCanvasGuestInfo sends before the image bytes. Any exception ends the
	 * send, records its message in HOTLastError.lastError and returns false.
	 */
	public boolean DisplayCanvas(DispStatusListner listner,  DisplayOption option)
	{
		try
		{
			ptime("###Canvas drawing");
			Draw(); // Draw all UI objects defined in this canvas.
			ptime("###Canvas drwaing done");
			// Turns the canvas bitmap, the grey mask areas, the contrast and the dithering choice
			// into the bytes sent to the watch.
			byte [] bitImage = BitImage.GetbitImage(canvBitmap, greyMasks,  contrast, ditheringAlgorithm);
					
			ptime("###Canvas bitimage Created");
			//Sending SetCanvasGuestInfo
			context.sdkCommands.SetCanvasGuestInfo(context.appName,touchPoints);
			
			//Sending image data
			context.transport.SendBinaryBuffer(bitImage);
					
			ptime("###Canvas send complete");
			return true;
		}
		catch (Exception exp)
		{
			HOTLastError.lastError = exp.getMessage();
			return false;
		}
				
	}
	
	/**
	 * Every object gets the point even after one has matched, so all overlapping objects react.
	 * The result is always true.
	 */
	protected boolean IsClicked ( Point pt)
	{
		for (int i=0; i < uiObjectList.size(); i++)
		{
			UIObject obj= uiObjectList.get(i);
			obj.IsClicked( pt) ;
		}
		
		return true;	
	}
	void Draw() {
		
		// All cells start as '0' on every call, so cells set by objects that have moved do not
		// stay set.
		for( int j = 0; j< 24; j++) touchPoints[j] = '0';
		
		if (uiObjectList.size() <= 0) return;
			
		for (int i=0; i < uiObjectList.size(); i++)
		{
			UIObject obj= uiObjectList.get(i);
			if (obj != null) obj.Draw();
		
			//Touch Bitmap Update
			if (obj.onClickLisnerArray == null) continue;
			// Cells are 36x28 in 4 columns, counted row by row. t=5 is column 1, row 1:
			// (36,28)-(72,56). t=13 is row 3, column 1, and t=23 is row 5, column 3.
			for (int t =0; t<24; t++)
			{
				Rect rect = new Rect();
				rect.left = (t%4)*36;
				rect.top  = (t/4)*28;
				rect.right = rect.left + 36;
				rect.bottom = rect.top + 28;
				
				// Rect.intersects needs real overlap. A list box on row 1, (2,1)-(143,26), sets
				// cells 0 to 3. One on row 2, (2,26)-(143,51), also reaches into row 0 and sets
				// cells 0 to 7.
				if (Rect.intersects(obj.boundingRect, rect) ) touchPoints[t] = '1';
			}
		}
	}
	
	/**
	 * Objects in the order they were added. Drawing and tap dispatch both follow this order, so
	 * later objects paint over earlier ones.
	 */
	LinkedList<UIObject> uiObjectList;
	
	public void AddUIObject( UIObject uiElement)
	{
		uiObjectList.add(uiElement);
		
	}
	
	/**
	 * An inner class, so instances are made through a canvas and draw into it. It holds the
	 * bounding rect used for tap tests and the touch map, plus its listeners.
	 */
	public class UIObject {
	 
		protected Rect boundingRect;
		protected LinkedList<OnClickListner> onClickLisnerArray = new LinkedList<OnClickListner>();

		boolean createCalled = false;
		
		/**
		 * Runs once per object: a repeat call returns false and changes nothing. It replaces the
		 * listener list, so any listeners set before Create are dropped.
		 */
		protected boolean Create (Rect boundingRect) {
			if (createCalled == true) return false;
			this.boundingRect = boundingRect;
			onClickLisnerArray = new LinkedList<HOTWatchCanvas.OnClickListner>();
			createCalled = true;
			return true;
		}
		 
		public boolean setOnClickListner( OnClickListner listner)
		{
			return onClickLisnerArray.add(listner);
		}
		
		public boolean removeOnClickListner(OnClickListner listner)
		{
			return onClickLisnerArray.remove(listner);
		}

		/**
		 * Rect.contains includes the left and top edges but not the right and bottom, so for
		 * (10,10)-(50,30) the point (50,20) misses. On a hit every listener is told in list order,
		 * and true is returned even when there are no listeners.
		 */
		boolean IsClicked( Point pt)
		{	
			Log.i("IsClicked", "Searching for clicked object");

			if (boundingRect.contains(pt.x, pt.y) == true)
			{
				synchronized (onClickLisnerArray)
				{
					if (onClickLisnerArray.size() > 0)
					{
						for (int j=0; j< onClickLisnerArray.size(); j++)
						{
							Log.i("IsClicked", "Found clicked object:" + j);
							OnClickListner listener= onClickLisnerArray.get(j);
							if (listener != null ) listener.OnClick(this);
						}
					}
				}
				return true;
				
			} else return false;
		}
		
		/**
		 * The base object draws nothing; subclasses paint their own look.
		 */
		void Draw() {
			
		}
	}
	
	public class HOTButton extends UIObject {
	
				
		public String captionText;
		Paint buttonBrush;
		Paint buttonTextCol;
		/**
		 * Shadows UIObject.boundingRect, and Create points both at the same Rect. Draw reads this
		 * field, while taps and the touch map read the inherited one.
		 */
		Rect boundingRect;
		
		public HOTButton ()
		{
			
		}
		
		public void setCaptionBrush( Paint paint) { buttonTextCol = paint; }
		
		/**
		 * Both paints are greyscale and dithered, and take the canvas textColor as it is at this
		 * moment. The frame is stroked, not filled.
		 */
		public boolean  Create(Rect rect, String caption) {
			boundingRect = rect;
		
			if ( super.Create(boundingRect) == false) return false;
			
			captionText = caption;
			ColorMatrix cm = new ColorMatrix();
		    cm.setSaturation(0);
		    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

			buttonBrush = new Paint();
			buttonBrush.setColor(textColor);
			buttonBrush.setStyle(Paint.Style.STROKE);
			buttonBrush.setColorFilter(filter);
			buttonBrush.setDither(true);
			
			buttonTextCol = new Paint();
			buttonTextCol.setColor(textColor);
			buttonTextCol.setTextAlign(Paint.Align.CENTER);
			buttonTextCol.setTypeface(Typeface.DEFAULT_BOLD);
			buttonTextCol.setColorFilter(filter);
			buttonTextCol.setDither(true);
			
			return true;
		}
		
		void setCaption(String caption) {
			captionText = caption;
		}
		
		void Draw() {
			drawRect(boundingRect, buttonBrush);
			int tsize = (int)buttonTextCol.getTextSize();
			// The baseline sits half the text size below the centre so the caption is roughly
			// centred vertically. With size 12, a 40-high rect at top 0 puts the baseline at y 26.
			drawText(captionText, boundingRect.centerX(), boundingRect.centerY()+tsize/2, buttonTextCol);
		}
	}
	
	public class OvalButton extends UIObject{
	 	Rect boundingRect;
		RectF boundingRectF;
	 	public String captionText;
		Paint buttonBrush;
		Paint buttonTextCol;
		
		public OvalButton ()
		{
			
		}
		
		/**
		 * The colour arguments are ignored; this behaves the same as the two-argument Create.
		 */
		public boolean  Create(Rect rect, String caption, android.R.color textColor, android.R.color background) 
		{ 
			return Create(rect, caption);
		}
		
		public boolean  Create(Rect rect, String caption) {
			boundingRect = rect;
		
			if ( super.Create(boundingRect) == false) return false;
			
			captionText = caption;
			// A copy is taken here, so later changes to rect move the caption but not the oval.
			boundingRectF = new RectF(rect);
			ColorMatrix cm = new ColorMatrix();
		    cm.setSaturation(0);
		    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

			buttonBrush = new Paint();
			buttonBrush.setColor(textColor);
			buttonBrush.setStyle(Paint.Style.STROKE);
			buttonBrush.setColorFilter(filter);
			buttonBrush.setDither(true);
			
			buttonTextCol = new Paint();
			buttonTextCol.setColor(textColor);
			buttonTextCol.setTextAlign(Paint.Align.CENTER);
			buttonTextCol.setTypeface(Typeface.DEFAULT_BOLD);
			buttonTextCol.setColorFilter(filter);
			buttonTextCol.setDither(true);
			
			return true;
		}
		
		void setCaption(String caption) {
			captionText = caption;
		}
		
		void Draw() {
			
			drawOval(boundingRectF, buttonBrush);
			int tsize = (int)buttonTextCol.getTextSize();
			drawText(captionText, boundingRect.centerX(), boundingRect.centerY()+tsize/2, buttonTextCol);
		
		}
	}
	
	public class HOTListBox extends UIObject{
		Rect boundingRect;
		Rect itemRect;
		public String captionText;
		Paint listBrush;
		Paint listTextCol;
		
		/**
		 * Must hold at least itemIndex+1 entries, because Draw and getSelectedItem index it
		 * directly.
		 */
		String [] listItems;
		
		int itemIndex=0;
		
		public HOTListBox ()
		{
			
		}

		void setListItemBrush( Paint paint) { listBrush = paint; }
		void setCaptionBrush( Paint paint) { listTextCol = paint; }

		public int getSelectedItemindex() { return itemIndex; }
		public String getSelectedItem() { return listItems[itemIndex]; }

		public String [] getItemList() { return listItems; }
		public void setItemList(String [] items) {
			listItems = items;
			// A selection past the end of the new list wraps to the first item, as a tap does.
			if (itemIndex >= listItems.length) itemIndex = 0;
		}

		/**
		 * Rows are 25 pixels tall and span x from 2 to 143. Row 1 gives top 1 and bottom 26; row 3
		 * gives top 51 and bottom 76. The item area is the right part of the row, from x 70.
		 */
		public boolean  Create(int rowToDisp, String caption, String [] items,  int uiElementID) {

			boundingRect =  new Rect();
			boundingRect.left =2;
			boundingRect.top =(rowToDisp-1)*25+1;
			boundingRect.right =143;
			boundingRect.bottom = boundingRect.top + 25;

			if ( super.Create(boundingRect) == false) return false;
			
			itemRect=new Rect();
			itemRect.left = 70;
			itemRect.top = (boundingRect.top);
			itemRect.right = 143;
			itemRect.bottom = (boundingRect.top+25);
		
			captionText = caption;
			listItems = items;

			ColorMatrix cm = new ColorMatrix();
		    cm.setSaturation(0);
		    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

			listBrush = new Paint();
			listBrush.setColor(textColor);
			listBrush.setStyle(Paint.Style.STROKE);
			listBrush.setColorFilter(filter);
			listBrush.setDither(true);
			listBrush.setTypeface(Typeface.SANS_SERIF);
		    listBrush.setFlags(Paint.FILTER_BITMAP_FLAG);	

			listTextCol = new Paint();
			listTextCol.setColor(textColor);
			listTextCol.setTextAlign(Paint.Align.LEFT);
			listTextCol.setTypeface(Typeface.DEFAULT_BOLD);
			listTextCol.setDither(true);
			listTextCol.setColorFilter(filter);
			
			return true;
		}
		
		void setCaption(String caption) {
			captionText = caption;
		}
		
		/**
		 * The caption is drawn with listTextCol, but the selected item is drawn with listBrush,
		 * the stroke paint, so its text follows that paint's settings.
		 */
		void Draw() {
			drawRect(boundingRect, listBrush);
			drawRect(itemRect, listBrush);
			drawText(captionText, boundingRect.left +5, boundingRect.bottom -5, listTextCol);
			drawText(listItems[itemIndex] , itemRect.left +5, itemRect.bottom-5, listBrush );
		}
		
		@Override
		boolean IsClicked( Point pt)
		{	
			Rect touchRect = new Rect(pt.x, pt.y, pt.x +36, pt.y +28);
			Log.i("IsClicked", "Searching clicked object");

			if (Rect.intersects(boundingRect, touchRect) == true)
			{
				Log.i("IsClicked", "Clcked Object "+captionText);
				
				itemIndex++;
				if (itemIndex >= listItems .length)	itemIndex = 0 ;
				return super.IsClicked(pt);
			}
			else return false;
		}
	}
	
	public class HOTLabel extends UIObject {
	
		public String captionText;
		Paint buttonBrush;
		Paint buttonTextCol;
		Rect boundingRect;
		/**
		 * Off by default, so the frame is drawn in the background colour and cannot be seen.
		 */
		boolean borderOn=false;

		public HOTLabel ()	{			
		}
		
		public boolean  Create(Rect rect, String caption) {
			boundingRect = rect;
		
			if ( super.Create(boundingRect) == false) return false;
			
			captionText = caption;
			ColorMatrix cm = new ColorMatrix();
		    cm.setSaturation(0);
		    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

			buttonBrush = new Paint();
			buttonBrush.setColor(textColor);
			buttonBrush.setStyle(Paint.Style.STROKE);
			buttonBrush.setColorFilter(filter);
			buttonBrush.setDither(true);
			
			buttonTextCol = new Paint();
			buttonTextCol.setColor(textColor);
			buttonTextCol.setTextAlign(Paint.Align.CENTER);
			buttonTextCol.setTypeface(Typeface.DEFAULT_BOLD);
			buttonTextCol.setColorFilter(filter);
			buttonTextCol.setDither(true);
			
			return true;
		}
		
		public void setCaption(String caption) {
			captionText = caption;
		}
		
		public void setBorderOn() { 	borderOn = true; }
		public void setBorderOff() { 	borderOn = false; }
		
		public void setTextBrush( Paint textbrush) {
			this.buttonTextCol =  textbrush;
		}

		
		/**
		 * With the border on, the frame takes the colour opposite the background; with it off, the
		 * frame is painted in the background colour. Unlike the buttons, the caption baseline is
		 * the rect's centre, so the text sits above the middle.
		 */
		void Draw() {
			if (borderOn == true)
			{
				if (canvasBackground == Color.BLACK) buttonBrush.setColor(Color.WHITE);
				else buttonBrush.setColor(Color.BLACK);
			}
			else buttonBrush.setColor(canvasBackground);
			drawRect(boundingRect, buttonBrush);
		
			drawText(captionText, boundingRect.centerX(), boundingRect.centerY()
					, buttonTextCol);
		}
	}
	
	public class HOTBitmapButton extends UIObject{
		
	 	public String captionText;
		Paint buttonBrush;
		Paint buttonTextCol;
		Bitmap icon;
		Rect boundingRect;
		
		public HOTBitmapButton ()
		{
			
		}
		
		/**
		 * Ignores the colour arguments and creates a button with no icon.
		 */
		public boolean  Create(Rect rect, String caption, android.R.color textColor, android.R.color background) {
			return Create(rect, caption, null);
		}
		
		public boolean  Create(Rect rect, String name, Bitmap icon) {
			boundingRect = rect;
		
			if ( super.Create(boundingRect) == false) return false;
			
			this.captionText = name;
			this.icon = icon;

			
			ColorMatrix cm = new ColorMatrix();
		    cm.setSaturation(0);
		    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

			buttonBrush = new Paint();
			buttonBrush.setColor(textColor);
			buttonBrush.setStyle(Paint.Style.STROKE);
			buttonBrush.setColorFilter(filter);
			buttonBrush.setDither(true);
			
			buttonTextCol = new Paint();
			buttonTextCol.setColor(textColor);
			buttonTextCol.setTextAlign(Paint.Align.CENTER);
			buttonTextCol.setTypeface(Typeface.DEFAULT_BOLD);
			buttonTextCol.setColorFilter(filter);
			buttonTextCol.setDither(true);
			
			return true;
		}
		
		public void setCaption(String caption) {
			captionText = caption;
		}
		
		void Draw()
		{
			drawRect(boundingRect, buttonBrush);
			// A button created without an icon shows only its frame.
			if (icon == null) return;
			Rect source=new Rect();
			source.left=0;
			source.top=0;
			source.right=icon.getWidth();
			source.bottom=icon.getHeight();
			
			// Inset by 1 pixel on each side so the icon, scaled to fit, leaves the frame visible.
			Rect destin=new Rect();
			destin.left=boundingRect.left+1;
			destin.top=boundingRect.top+1;
			destin.right=boundingRect.right-1;
			destin.bottom=boundingRect.bottom-1;
			
			// A null paint takes the greyscale path of the canvas drawBitmap and adds destin to
			// greyMasks.
			drawBitmap(icon, source, destin, null);	
		}
		
	}
	
	
}
