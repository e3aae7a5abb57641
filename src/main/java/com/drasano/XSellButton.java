/*
 * Custom view drawing a cross-promotion button whose two bitmaps, normal and pressed, are loaded
 * from the class path according to a position string. Touch events swap the bitmap and report each
 * press through SWaves.sharedAPI().trackXSellButton, and a click opens XSellPage. D-pad centre and
 * Enter become synthetic touch down and up events, so keys follow the same path. Measurement uses
 * the current bitmap's size unless the parent demands an exact size.
 */
package com.drasano;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class XSellButton extends View {
	
	/**
	 * Always one of the two bitmaps below; onDraw and the measure helpers read it.
	 */
	private Bitmap currentBitmap;
	private Bitmap defaultBitmap;
	private Bitmap pressedBitmap;
	
	public XSellButton(Context context) {
		super(context);
		init(context, null);
	}
	
	public XSellButton(Context context, String a_position) {
		super(context);
		init(context, a_position);
	}
	
	/**
	 * Reads XSellButtonOrientation with no namespace; an absent or unknown value falls back to the
	 * top-left images.
	 */
	public XSellButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context, attrs.getAttributeValue(null, "XSellButtonOrientation"));
    }
	
	public XSellButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(context, attrs.getAttributeValue(null, "XSellButtonOrientation"));
    }
	
	private void init(Context a_context, String orientation)
	{
		// Index 0 is the normal image and index 1 the pressed one.
		Bitmap[] bitmaps = getXSellImageSet(a_context, orientation);
		
		defaultBitmap = bitmaps[0];
		pressedBitmap = bitmaps[1];
		currentBitmap = defaultBitmap;
		
		setBackgroundColor(Color.BLACK);
		setFocusable(true);
		setClickable(true);
		// A click opens XSellPage through XSellTrigger.
		setOnClickListener(new XSellTrigger());
    }
	
	int minWidth()
	{
		return currentBitmap.getWidth();
	}
	
	int minHeight()
	{
		return currentBitmap.getHeight();
	}
	
	// A missing position falls back to the top-left images
	private Bitmap[] getXSellImageSet(Context context, String a_position)
	{
		Bitmap[] img;
		if (SWaves.kSWXSellButtonPositionTopLeft.equals(a_position))
		{
			img = new Bitmap[] { getImage(context, "top_left01_s.png").getBitmap(), getImage(context, "top_left02_s.png").getBitmap() };
		}
		else if (SWaves.kSWXSellButtonPositionTopRight.equals(a_position))
		{
			img = new Bitmap[] { getImage(context, "top_right01_s.png").getBitmap(), getImage(context, "top_right02_s.png").getBitmap() };
		}
		else if (SWaves.kSWXSellButtonPositionBottomLeft.equals(a_position))
		{
			img = new Bitmap[] { getImage(context, "btm_left01_s.png").getBitmap(), getImage(context, "btm_left02_s.png").getBitmap() };
		}
		else if (SWaves.kSWXSellButtonPositionBottomRight.equals(a_position))
		{
			img = new Bitmap[] { getImage(context, "btm_right01_s.png").getBitmap(), getImage(context, "btm_right02_s.png").getBitmap() };
		}
		else
		{
			img = new Bitmap[] { getImage(context, "top_left01_s.png").getBitmap(), getImage(context, "top_left02_s.png").getBitmap() };
		}
		
		return img;
	}
	
	private BitmapDrawable getImage(Context a_context, String a_name)
	{
		 // PNGs are loaded as class-path resources under res/drawable/, not through Android
		 // resource ids, so they must be packaged at that path.
		 InputStream  stream = XSellButton.class.getClassLoader().getResourceAsStream("res/drawable/" + a_name);
		 BitmapDrawable bitmapDrawable = (BitmapDrawable) BitmapDrawable.createFromStream(stream, a_name);
		 try { stream.close(); } catch (IOException e) { }
		
		return bitmapDrawable;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		// The bitmap is drawn unscaled at the top left; an exact size larger than the bitmap shows
		// the background color around it.
		canvas.drawBitmap(currentBitmap, 0, 0, p);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
	
	/**
	 * EXACTLY uses the parent's size, AT_MOST caps the bitmap width (bitmap 120 with limit 100
	 * gives 100), and UNSPECIFIED gives the bitmap width.
	 */
	private int measureWidth(int measureSpec)
	{
        int specSize;
        int specMode = MeasureSpec.getMode(measureSpec);

        specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY)
		{
            // We were told how big to be
            return specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST)
		{
        	return Math.min(minWidth(), specSize);
        }
        else
		{
        	return minWidth();
        }
    }
	
	/**
	 * Same rules as measureWidth, applied to the current bitmap's height.
	 */
	private int measureHeight(int measureSpec)
	{
        int specSize;
        int specMode = MeasureSpec.getMode(measureSpec);

        specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY)
		{
            // We were told how big to be
            return specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST)
		{
        	return Math.min(minHeight(), specSize);
        }
        else
		{
        	return minHeight();
        }
    }
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		// A gray background marks focus for D-pad users; black returns when focus leaves.
		if (gainFocus)
		{
			setBackgroundColor(Color.GRAY);
		}
		else
		{
			setBackgroundColor(Color.BLACK);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = super.onKeyUp(keyCode, event);
		
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
			{
				// Pairs with the synthetic down from onKeyDown, so the normal image returns when
				// the key is released.
				MotionEvent pushUp = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
				onTouchEvent(pushUp);
			}
		}
		
		// true is returned for these two keys even when super did not consume them, so they are
		// not passed on.
		return handled || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
	}
	
	/**
	 * D-pad centre and Enter become a synthetic touch down (and up, in onKeyUp), so the keyboard
	 * gets the same pressed image and tracking. Other keys the view does not handle go on to the
	 * activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = super.onKeyDown(keyCode, event);
		
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
			{
				MotionEvent pushDown = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);
				onTouchEvent(pushDown);
			}
		}
		
		return handled || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		
		// Any down, touch or synthetic, shows the pressed image and records one trackXSellButton
		// event; up restores the normal image; other actions leave the image as it is.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			currentBitmap = pressedBitmap;
			SWaves.sharedAPI().trackXSellButton();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			currentBitmap = defaultBitmap;
		}
		
		invalidate();
		// Always true so the view keeps getting the rest of each gesture.
		return true;
	}
	
	class XSellTrigger implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// Starts XSellPage from the clicked view's context.
			view.getContext().startActivity(new Intent(view.getContext(), XSellPage.class));
		}
	}
}
