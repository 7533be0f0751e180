package com.obtenix.android.dgn;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Portable UI container view that views as a portable PortableUiView and a subclass of Android's ScrollView class.
 * Used to support the JavaScript ScrollView.
 * 
 */
public class PortableUiScrollView extends ScrollView implements IPortableUiView 
    {
    //
    // Public static methods
    //
    public static IPortableUiView createPortableUiView (android.content.Context context) 
        {
        return new PortableUiScrollView (context);
        }

    //
    // Protected members
    //
    protected PortableUiViewGroup   m_contentContainer;
    /**
     * setScrollingEnabled must be given true or false; a null stored here would throw when unboxed
     * in onInterceptTouchEvent.
     */
    protected Boolean               m_scrollingEnabled = true;
    protected PortableUiScrollViewProxy m_portableUiViewProxy;

    // Scroll view proxy is used to wrap a portable UI view group capable of containing a single subview.
    // This is the view behavior as defined by JavaScript
    static class PortableUiScrollViewProxy extends PortableUiViewProxy 
        {
        //
        // Constructors
        //
        public PortableUiScrollViewProxy (IPortableUiView view) 
            {
            super (view);
            }

        //
        // Overridden methods of PortableUiView
        //

        // getViewAsScrollView - interface helper method
        @Override
        public ScrollView getViewAsScrollView() 
            {
            return (ScrollView) getView();
            }
        
        // getViewAsViewGroup - returns the actual view group that is used to contain the viewGroups subiews.
        @Override
        public ViewGroup getViewAsViewGroup() 
            {
            // Subviews from JavaScript go into the content container, not into the scroll view
            // itself, because a ScrollView may hold only one direct child.
            return ((PortableUiScrollView) getIPortableUiView()).m_contentContainer;
            }

        //
        // Methods defined by JavaScript
        // All methods of the view that are accessible from JavaScript
        //

        // View_ScrollToTop - scroll to the top of the view
        public void View_ScrollToTop() 
            {
            ScrollView scrollView = (ScrollView) getView();
            scrollView.fullScroll(View.FOCUS_UP);
            }
        
        // View_ScrollToBottom - scroll to the bottom of the view
        public void View_ScrollToBottom() 
            {
            ScrollView scrollView = (ScrollView) getView();
            scrollView.fullScroll(View.FOCUS_DOWN);
            }
        
        // View_ScrollScrollViewToVerticalOffset - scroll to a particular vertical offset of the view
        public void View_ScrollScrollViewToVerticalOffset (int offset) 
            {
            ScrollView scrollView = (ScrollView) getView();
            
            // Negative offsets are ignored. An unchanged offset is skipped, so no scroll change is
            // reported to the proxy.
            if (offset >= 0) 
                {
                int currentScrollY = scrollView.getScrollY();
                if (offset != currentScrollY) 
                    {
                    scrollView.setScrollY (offset);
                    }
                }
            }
        // View_ScrollToVerticalOffset - scroll to a particular vertical offset of the view
        public void View_ScrollToVerticalOffset (int scrollViewOffsety) 
            {
        	View_ScrollScrollViewToVerticalOffset (scrollViewOffsety);
            }
        
        // View_SetScrollingEnabled - Enable or disable scrolling of the view by user touch
        public void View_SetScrollingEnabled(int enabled)
            {
            PortableUiScrollView containerView = ((PortableUiScrollView) getView());
            // Only exactly 1 enables scrolling; any other value, such as 2 or -1, disables it.
            containerView.setScrollingEnabled (enabled == 1);
            }

        // View_VerticalScrollView_FlashScrollIndicators - When a ScrollView is created or triggers its scrolling, the scroll
        //																	bars will show for a default amount of time, then fade away. You can call 
        //																	this method to trigger this behavior.
        public void View_VerticalScrollView_FlashScrollIndicators() 
            {
            // The cast reaches the public override of awakenScrollBars, which View declares
            // protected.
            PortableUiScrollView scrollView = (PortableUiScrollView)getViewAsScrollView();
            scrollView.awakenScrollBars();
            }
        
        // View_VerticalScrollView_SetVerticalScrollBarVisible - Sets whether the vertical scroll bar is enabled
        public void View_VerticalScrollView_SetVerticalScrollBarVisible (boolean isVisible) 
            {
            PortableUiScrollView scrollView = (PortableUiScrollView)getViewAsScrollView();
            scrollView.setVerticalScrollBarEnabled (isVisible);
            }
        }

    //
    // Constructors
    //
    public PortableUiScrollView (android.content.Context context) 
        {
        super (context);
        
        // Create our proxy
        m_portableUiViewProxy = new PortableUiScrollViewProxy (this);
        
        // Create our private content container; it reports its enclosing size and uses system dimensions.
        
        m_contentContainer = new PortableUiViewGroup (context);
        m_contentContainer.getPortableUiViewProxy().setReportEnclosingSize ();
        m_contentContainer.getPortableUiViewProxy().useSystemDimensions ();
        // The container's parent link points at this view's proxy, which must already exist, so
        // the proxy is created first.
        m_contentContainer.getPortableUiViewProxy().View_SetParent (m_portableUiViewProxy);
        
        // Add the contentContainer to our view hierachy
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT lets the container grow taller than the scroll view, which is what gives it
        // something to scroll. This is the only child a ScrollView accepts; adding a second would
        // throw.
        addView (m_contentContainer, containerParams);
        }

    //
    // Overridden views methods 
    //

    // awakenScrollBars - made public so the scroll bars can be shown on demand
    @Override
    public boolean awakenScrollBars () 
        {
        return super.awakenScrollBars ();
        }
    
    // onTouchEvent - called when a touch event occurs on the view 
    @Override
    public boolean onTouchEvent (MotionEvent event) 
        {
        // The proxy sees every event first. super is evaluated before the || so it still runs when
        // the proxy consumed the event, unless scrolling by touch is disabled.
        boolean returnedValue = m_portableUiViewProxy.onViewTouchEvent (event);
        returnedValue = (m_scrollingEnabled && super.onTouchEvent (event)) || returnedValue;
        return returnedValue;
        }
    
    // onLayout - called when the view assigns size and position to its children
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b)
        {
        // Notify the content container's proxy of the layout pass
        m_contentContainer.getPortableUiViewProxy().onViewGroupLayout ();
        // The container's proxy is told before the base layout positions the container.
        super.onLayout (changed, l, t, r, b);
        }
    
    //
    // Public methods of scroll view
    //
    public void setScrollingEnabled (Boolean enabled)
        {
        m_scrollingEnabled = enabled;
        }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent ev)
        {
        // Returning false stops the scroll view from taking over gestures that start on its
        // children, so a drag over a child stays with the child. fullScroll and setScrollY calls
        // from the proxy still move the view.
        if (m_scrollingEnabled)
            return super.onInterceptTouchEvent (ev);
        else
            return false;
        }

    //
    // Overridden methods of the view 
    //

    // onDraw - called when the view needs to create its drawing representation. 
    //                  Overriding this method allows the underlying JavaScript to draw after 
    //                  this view's onDraw method is called. 
    @Override
    protected void onDraw (android.graphics.Canvas canvas) 
        {
        // The proxy draws before the base class, so base content is painted over it.
        m_portableUiViewProxy.onDrawView (canvas);
        super.onDraw (canvas);
        }
//
// Overridden method of the view 
// 
// onScrollChanged -- called when a view's scroll offset changes 
//
    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt)
        {
        // The proxy gets only the new offsets, and it gets them before the base handling runs.
        m_portableUiViewProxy.onViewScrollChanged (l, t);
        super.onScrollChanged (l, t, oldl, oldt);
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
