package com.obtenix.android.dgn;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Portable UI container view that acts as a subclass of JavaScript's ProgressBarView.
 * 
 */
public class PortableUiProgressBarView extends ProgressBar implements IPortableUiView
	{
	//
	// Protected members
	//
	protected PortableUiProgressBarViewProxy 	m_portableUiViewProxy;		// The JavaScript ProgressBarView proxy

	//
	// Helper class responsible for generically implementing the JavaScript ProgressBarView
	// 
	static class PortableUiProgressBarViewProxy extends PortableUiViewProxy
	    {
	    //
	    // Constructors
	    //
	    public PortableUiProgressBarViewProxy (IPortableUiView portableUiView)
			{
	        super (portableUiView);
			}
	    
	    /**
	     * Get the view as a ProgressBar.
	     * 
	     * @return View as a ProgressBar object.
	     */
		public ProgressBar getViewAsProgressBar() 
			{
			return (ProgressBar) getView();
			}
		
		//
		// Implementation of the ProgressBarView custom methods from JavaScript
		// 
		public void View_ProgressBarSetProgress (int percentComplete)
			{
			// ProgressBar clamps the value to the range 0 to its maximum, which is 100 unless
			// changed.
			getViewAsProgressBar().setProgress (percentComplete);
			}
		}
	
	//
	// Constructors
	//   
	public PortableUiProgressBarView (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
		{
        // The horizontal style is always used, whatever attrs or defStyle are passed, so the bar
        // shows determinate progress filled from setProgress.
        super (context, null, android.R.attr.progressBarStyleHorizontal);
		m_portableUiViewProxy = new PortableUiProgressBarViewProxy (this);
		}
	
	//
	// Overridden methods of the view 
	// 
	// onTouchEvent - called when a touch event occurs on the view
	//
	@Override
	public boolean onTouchEvent (MotionEvent event)
		{
		// The proxy sees every event first. super is on the left of the || so it still runs when
		// the proxy consumed the event, and the event counts as handled if either did.
		boolean returnedValue = m_portableUiViewProxy.onViewTouchEvent (event);
		returnedValue = (super.onTouchEvent (event) || returnedValue);
		return returnedValue;
		}
	
	// 
	// onDraw - called when the view needs to create its drawing representation.
	//          Overriding this method allows the underlying JavaScript to draw after
	//          this view's onDraw method is called.
	// 
	@Override
	protected void onDraw (android.graphics.Canvas canvas)
		{
		// The proxy draws before the base class, so the progress drawable is painted over anything
		// the proxy draws.
		m_portableUiViewProxy.onDrawView (canvas);
		super.onDraw (canvas);
		}	

	@Override
	protected void onDetachedFromWindow ()
		{
		super.onDetachedFromWindow ();
		// A detach while the parent is changing is a move, not a destruction, so the drawables are
		// kept.
		if (! PortableUiViewProxy.isParentChanging ())
		    onJavaScriptViewDestroyed ();
		}
	
	//
	// Public interface required of views supporting the JavaScript ProgressBarView 
	//
	
	public PortableUiViewProxy getPortableUiViewProxy() 
		{
		return m_portableUiViewProxy;
		}

	public View getView() 
		{
		return this;
		}
	
	@Override
	public void onJavaScriptViewDestroyed() { 
	    // Dropping both drawables releases them; from here on the bar draws nothing.
	    setIndeterminateDrawable (null);
	    setProgressDrawable (null);
	}
	
	public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
		{
		setMeasuredDimension(measuredWidth, measuredHeight);
		}
	
	//
	// Public static methods
	// 
	public static IPortableUiView createPortableUiView (android.content.Context context)
		{
		return new PortableUiProgressBarView (context, null, 0);
		}
	}
