/*
 * A ViewGroup that hands its touch, measure, layout and draw steps to a
 * PortableUiViewGroupViewProxy bound to this view. The proxy decides how children are placed and
 * measured, while this class supplies the Android overrides and returns the proxy through
 * IPortableUiView.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class PortableUiViewGroup extends ViewGroup implements IPortableUiView
{
    public PortableUiViewGroup (Context context)
    {
        super (context);
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev)
    {
        // The proxy sees the event first, super still runs in every case, and the event counts as
        // handled if either handled it.
        boolean ret = m_portableUiViewProxy.onViewTouchEvent (ev);
        ret = (super.onTouchEvent (ev)) || ret;
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent ev)
    {
        // Super is asked only when the proxy declines to intercept.
        return m_portableUiViewProxy.onViewGroupInterceptTouchEvent (ev) ? true : super.onInterceptTouchEvent (ev);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are measured before this view's own size is set, and the proxy's onViewMeasure
        // runs last.
        _measureChildren (widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension (widthMeasureSpec, heightMeasureSpec);
        m_portableUiViewProxy.onViewMeasure();
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        // The bounds passed in are not used; child placement is left to the proxy.
        m_portableUiViewProxy.onViewGroupLayout();
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView (canvas);
        super.onDraw (canvas);
    }

    protected void _measureChildren (int widthMeasureSpec, int heightMeasureSpec)
    {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i)
        {
            final View child = getChildAt (i);
            // Children marked GONE take up no space and are not measured.
            if (child.getVisibility() != GONE)
            {
                if (child instanceof IPortableUiView)
                {
                    PortableUiViewProxy viewProxy = ((IPortableUiView)child).getPortableUiViewProxy();
                    // Portable children get specs that their own proxies derive from this group's
                    // specs.
                    measureChild (child, viewProxy.getWidthSpec (widthMeasureSpec), viewProxy.getHeightSpec (heightMeasureSpec));
                }
                else
                {
                    // Other children get an exact size equal to this group's own width and height,
                    // adjusted for screen density.
                    int widthMeasureSpecLocal = MeasureSpec.makeMeasureSpec (m_portableUiViewProxy.getDensityAdjustedDimension (m_portableUiViewProxy.getWidthNoLayout()), MeasureSpec.EXACTLY);
                    int heightMeasureSpecLocal = MeasureSpec.makeMeasureSpec (m_portableUiViewProxy.getDensityAdjustedDimension (m_portableUiViewProxy.getHeightNoLayout()), MeasureSpec.EXACTLY);
                    measureChild (child, widthMeasureSpecLocal, heightMeasureSpecLocal);
                }
            }
        }
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        if (null != getParent() && getParent() instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup)getParent();
            // The parent is also invalidated on platforms older than Jelly Bean MR2, or whenever
            // it clips its children.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || parent.getClipChildren())
                parent.invalidate();
        }
    }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public void onJavaScriptViewDestroyed()
    {
    }

    @Override
    public void onViewProxyMeasurement (int widthMeasureSpec, int heightMeasureSpec)
    {
        // Called from the proxy to apply the size it computed.
        setMeasuredDimension (widthMeasureSpec, heightMeasureSpec);
    }

    public static IPortableUiView createPortableUiView (Context context)
    {
        return new PortableUiViewGroup (context);
    }

    // === BEGIN IMPLEMENTATION ===
    protected PortableUiViewGroupViewProxy m_portableUiViewProxy = new PortableUiViewGroupViewProxy (this);

    static class PortableUiViewGroupViewProxy extends PortableUiViewProxy
    {
        public PortableUiViewGroupViewProxy (IPortableUiView view)
        {
            super (view);
        }

        @Override
        public ViewGroup getViewAsViewGroup()
        {
            // The cast holds because the proxy is only built with this group.
            return (ViewGroup)getView();
        }
    }
    // === END IMPLEMENTATION ===
}
