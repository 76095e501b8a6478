/*
 * WebView that filters touch input through a GestureDetector so double taps do not reach the page
 * as ordinary touches. On Android N and later, any event the detector reports as handled is
 * consumed. Earlier versions forward only the first pointer, and for one double-tap timeout after
 * a double tap they swallow further events as well. The inner listener records the double tap in
 * two atomic fields, and onTouchEvent reads and clears them.
 */
package net.talvaren;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("WeakerAccess")
public class PzWebView extends WebView
{
	public PzApplication app = null;
	private GestureDetector gestureDetector = null;
	/**
	 * Set by the listener on a double tap; cleared in onTouchEvent once the timeout has passed.
	 */
	private AtomicBoolean mPreventAction = new AtomicBoolean(false);
	/**
	 * Wall-clock milliseconds of the latest double-tap event.
	 */
	private AtomicLong mPreventActionTime = new AtomicLong(0);

	public PzWebView(Context context)
	{
		super(context);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	public PzWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	public PzWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PzWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
	{
		super(context, attrs, defStyle, privateBrowsing);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// Includes the double-tap callbacks, which return true, so those events never reach
			// the WebView.
			if (gestureDetector.onTouchEvent(event))
			{
				return true;
			}
			return super.onTouchEvent(event);
		}
		else
		{
			// Only the first pointer is passed on; a recent double tap swallows events for the double-tap timeout
			final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// Extracts the index of the pointer this action belongs to, then its stable id; id 0
			// is the first finger down.
			final int pointerId = event.getPointerId(index);

			if (pointerId == 0)
			{
				gestureDetector.onTouchEvent(event);
				if (mPreventAction.get())
				{
					// Example: with a 300 ms timeout, an event 200 ms after the double tap is
					// swallowed, and one 400 ms after clears the flag and passes through.
					if ((System.currentTimeMillis() - mPreventActionTime.get()) <= ViewConfiguration.getDoubleTapTimeout())
					{
						return true;
					}
					mPreventAction.set(false);
				}
				return super.onTouchEvent(event);
			}
			else
			{
				// Events for any other pointer are consumed, so multi-touch gestures never reach
				// the WebView.
				return true;
			}
		}
	}

	/**
	 * onDoubleTapEvent also fires for the later events of the second tap, so the suppression
	 * window counts from the last of them.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			mPreventAction.set(true);
			mPreventActionTime.set(System.currentTimeMillis());
			return true;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			mPreventAction.set(true);
			mPreventActionTime.set(System.currentTimeMillis());
			return true;
		}
	}
}
