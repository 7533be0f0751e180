package com.obtenix.android.dgn;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The portable UI view is a basic implementation of an Android View that can contain a 
 * JavaScript backed portable UI object. 
 * 
 */
public class PortableUiView extends View implements IPortableUiView 
    {
    //
    // Public static methods
    //
    public static IPortableUiView createPortableUiView (android.content.Context context) 
        {
        return new PortableUiView (context);
        }

    //
    // Protected members
    //
    protected PortableUiViewProxy m_portableUiViewProxy;

    //
    // Constructors
    //
    public PortableUiView (android.content.Context context) 
        {
        super (context);
        this.m_portableUiViewProxy = new PortableUiViewProxy (this);
        }

    //
    // Overridden views methods 
    //

    // onTouchEvent - called when a touch event occurs on the view 
    @Override
    public boolean onTouchEvent (MotionEvent event) 
        {
        // The proxy sees every event first. super is evaluated before the || so it still runs when
        // the proxy consumed the event, and the event counts as handled if either did.
        boolean returnedValue = m_portableUiViewProxy.onViewTouchEvent (event);
        returnedValue = (super.onTouchEvent (event) || returnedValue);
        return returnedValue;
        }

    //
    // onDraw - called when the view needs to create its drawing representation. 
    //                  Overriding this method allows the underlying JavaScript to draw after 
    //                  this view's onDraw method is called. 
    // 
    @Override
    protected void onDraw (android.graphics.Canvas canvas) 
        {
        // The proxy draws before the base class, so base content is painted over it.
        m_portableUiViewProxy.onDrawView (canvas);
        super.onDraw (canvas);
        }
    
    //
    // invalidate -- also invalidates the parent view group when needed
    // 
    @Override
    public void invalidate() 
        {
        super.invalidate ();
        
        // For a view at the root of a window, the parent is a ViewParent that is not a ViewGroup,
        // so the type is checked before the cast.
        if (getParent() != null) 
            {
            if (getParent() instanceof ViewGroup) 
                {
                // Below API level 18 the version check short-circuits, so getClipChildren is never
                // called and the parent is always invalidated.
                ViewGroup parent = (ViewGroup)getParent();
                // Invalidate the parent too when it lets its children draw outside
                // their bounds (getClipChildren is only available from API level 18).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || parent.getClipChildren() == false)
                    {
                    parent.invalidate ();
                    }
                }
            }
        }

    //
    // Methods required by IPortableUiView (implemented by the proxy) 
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
    public void onJavaScriptViewDestroyed() 
        {
        // Nothing to do.
        }

    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
        {
        setMeasuredDimension (measuredWidth, measuredHeight);
        }
    }
