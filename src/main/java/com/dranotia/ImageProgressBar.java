package com.dranotia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dranotia.circuitcoach.R;
import com.dranotia.database.DbAdapter;

import java.io.ByteArrayInputStream;

/**
 * Draws a background image scaled to fit the view, then darkens the top of the view in proportion
 * to the progress still remaining.
 */
public class ImageProgressBar extends View {
	private long max;
	private long progress;
	Bitmap bgImage;
	Rect bgRect = new Rect();
	private Paint fillRectPaint;
	private Rect fillRect;
	
	public ImageProgressBar(Context context) {
		super(context);
		init(context);
	}
	
	public ImageProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Sets the current progress to the specified value.
	 *
	 * @param progress the new progress, between 0 and {@link #getMax()}
	 *
	 */
	public void setProgress(long progress) {
		
		this.progress = progress;
		invalidate();
		
	}
	
	/**
	 * Sets the maximum progress to the specified value.
	 * 
	 * @param timeout
	 */
	public void setMax(long timeout) {
		max = timeout;
		invalidate();
	}
	
	/**
	 * Gets the current value for progress.
	 * 
	 * @return progress the current value for progress.
	 */
	public long getProgress(){
		return this.progress;
	}
	
	/**
	 * Gets the current value for max.
	 * 
	 * @return max the current value for max.
	 */
	public long getMax(){
		return this.max;
	}
	/**
	 * Sets the background image to the image stored in the database under the passed in id.
	 * 
	 * @param imageId
	 */
	public void setBarImage(long imageId){
		DbAdapter dba = new DbAdapter(this.getContext());
		// Any exception keeps the previous image, and the adapter is closed either way. Bytes that
		// BitmapFactory cannot decode yield null, which clears the image so only the overlay is
		// drawn.
		try{
			dba.open();
			byte[] imageBytes = dba.getImage(imageId);
			ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes);
			bgImage = BitmapFactory.decodeStream(imageStream);
		}catch (Exception e){
			
		}finally{
			dba.close();
		}
		
		invalidate();
	}
	
	/**
	 * Sets the bar image using a bitmap.
	 * 
	 * @param bitmap
	 */
	public void setBarImage(Bitmap bitmap){
		bgImage = bitmap;
		invalidate();
	}
	
	/**
	 * Initialize the view by loading a default image and creating the paint objects used for rendering.
	 * 
	 * @param context
	 */
	private void init(Context context){
		max = 0;
		progress = 0;
		// Default image, shown until setBarImage replaces it.
		bgImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.flamelogo);
		fillRectPaint = new Paint();
		fillRectPaint.setAntiAlias(true);
		// ARGB colour: semi-transparent black (alpha 0x8E), so the image stays visible under the
		// overlay.
		fillRectPaint.setColor(0x8E000000);
		fillRectPaint.setStyle(Paint.Style.FILL);
	}
	@Override 
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The background goes first so the overlay is painted over it.
		drawBG(canvas);
		drawFiller(canvas);
	}
	
	private void drawBG(Canvas canvas){
		int x=0;
		int y=0;
		// With no image, the size stays 0 and the rectangle is still computed, but nothing is
		// drawn.
		if (bgImage != null) {
			x=bgImage.getWidth();
			y=bgImage.getHeight();
		}
		
		//make sure the image is not too big for the view we are displaying it in.
		double ratio = ((double)y)/x;
		double outX = this.getWidth();
		double outY = this.getWidth() * ratio;
		
		if(outX > this.getWidth()){
			outX = this.getWidth();
			outY = outX / ratio;
		}
		
		if(outY > this.getHeight()){
			ratio = outX / outY;
			outY = this.getHeight();
			outX = outY * ratio;
		}
		
		// Centre the image, never starting left of or above the view.
		int startX = (this.getWidth()/2) - ((int)outX/2);
		if(startX < 0){
			startX = 0;
		}
		
		int startY = (this.getHeight()/2) - ((int)outY/2);
		if(startY < 0){
			startY = 0;
		}
		
		bgRect.set(startX, startY, startX + (int)outX, startY + (int)outY);
				
		if (bgImage != null) {
			canvas.drawBitmap(bgImage, null, bgRect, null);
		}
	}
	
	private void drawFiller(Canvas canvas){
		int y= this.getHeight();
		
		double yratio = 1; //don't draw a filler
		// At progress 0 the overlay covers the whole height.
		if (this.progress > 0){
			yratio = 1 - ((double)this.progress)/this.max;
		}
		
		// Example: height 200, progress 300, max 1000 gives yratio 0.7, so the top 140 pixels are
		// darkened.
		fillRect = new Rect(0, 0, canvas.getWidth(), (int) (y * yratio));
		canvas.drawRect(fillRect, fillRectPaint);
	}
}
