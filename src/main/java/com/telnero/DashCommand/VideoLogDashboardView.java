/*
 * Keeps an int pixel buffer sized to the view, hands it to native call 304 in render(), and draws
 * it in onDraw. Both methods lock the same static mutex, so the buffer is never swapped for a new
 * one while it is being drawn, and that single lock is shared by every instance of this view.
 */
package com.telnero.DashCommand;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class VideoLogDashboardView extends View
{
	private static Object mutex_videolog = new Object();
	private int[] m_pixels = null;
	private int m_renderedWidth = 0;
	private int m_renderedHeight = 0;
	
	public VideoLogDashboardView(Context context)
	{
		super(context);
	}
	
	public VideoLogDashboardView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	public VideoLogDashboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
	}
	
	public void render()
	{
		synchronized(mutex_videolog)
		{
			if( getWidth()!=0 && getHeight()!=0 )
			{
				int renderWidth = getWidth();
				int renderHeight = getHeight();
				
				// The buffer is reallocated only when the view size changes; an 800x480 view holds
				// 384,000 ints.
				if( m_pixels==null || renderWidth!=m_renderedWidth || renderHeight!=m_renderedHeight )
				{
					m_renderedWidth = renderWidth;
					m_renderedHeight = renderHeight;
					m_pixels = new int[m_renderedWidth*m_renderedHeight];
				}
				
				boolean clearScreen = true;
	       		MainActivity.JniCall( 304, new Object[] { m_pixels, m_renderedWidth, m_renderedHeight, clearScreen } );    
	       		// postInvalidate queues onDraw from any thread, so render need not run on the UI
	       		// thread.
	       		postInvalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		synchronized(mutex_videolog)
		{
			if( m_pixels!=null )
	        {
	        	canvas.drawBitmap( m_pixels, 0, m_renderedWidth, 0, 0, m_renderedWidth, m_renderedHeight, true, null );
	        }
		}
	}
}
