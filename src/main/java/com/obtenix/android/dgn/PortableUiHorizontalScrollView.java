/*
 * Hosts a PortableUiViewGroup as the single child of a horizontal scroll view. Layout, touch,
 * drawing and scroll events are passed to the proxy before the standard handling runs. The proxy
 * reports the content container as its view group, so child operations reach the container instead
 * of the scroll view. The container is given this view's proxy as its parent when it is created.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

/**
 * An object that implements a container that calls its own layout manager.
 */
public class PortableUiHorizontalScrollView extends HorizontalScrollView implements IPortableUiView {

	static class PortableUiHorizontalScrollViewProxy extends PortableUiViewProxy {		
        public PortableUiHorizontalScrollViewProxy(IPortableUiView view) {
            super(view);
        }

        @Override
        public HorizontalScrollView getViewAsHorizontalScrollView()  {
        	return (HorizontalScrollView)getView();
        }

        @Override
        public ViewGroup getViewAsViewGroup() {
            // Child views go into the content container, not into the scroll view, which holds
            // only that container.
            return ((PortableUiHorizontalScrollView)getIPortableUiView()).m_contentContainer;
        }
        
        /**
         * Scrolls the inner content to the left.
         */
        public void View_ScrollToLeft() {
           HorizontalScrollView horizontalScrollView = getViewAsHorizontalScrollView();
           // fullScroll with FOCUS_LEFT moves to the start of the content, and FOCUS_RIGHT moves
           // to its end.
           horizontalScrollView.fullScroll(View.FOCUS_LEFT);
        }
        
        /**
         * Scrolls the inner content to the right.
         */
        public void View_ScrollToRight() {
           HorizontalScrollView horizontalScrollView = getViewAsHorizontalScrollView();
           horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
        }
        
        /**
         * Scrolls to the requested horizontal offset.
         *
         * @param horizontalOffset The horizontal offset to scroll to.
         */
        public void View_ScrollToHorizontalOffset(int horizontalOffset) {           
           HorizontalScrollView horizontalScrollView = getViewAsHorizontalScrollView();
           // This jumps without animation, and the scroll view keeps the offset within the content
           // range.
           horizontalScrollView.setScrollX(horizontalOffset);
        }

		public void View_HorizontalScrollView_FlashScrollIndicators() {
		   PortableUiHorizontalScrollView uiScrollView = (PortableUiHorizontalScrollView)getViewAsHorizontalScrollView();
		   uiScrollView.awakenScrollBars();
		}

		public void View_HorizontalScrollView_SetHorizontalScrollBarVisible(boolean isVisible) {
			PortableUiHorizontalScrollView uiScrollView = (PortableUiHorizontalScrollView)getViewAsHorizontalScrollView();
			// Passing false hides the horizontal scroll bar; passing true enables it again.
			uiScrollView.setHorizontalScrollBarEnabled(isVisible);
		}
	}
	
    protected PortableUiViewGroup m_contentContainer;
    /**
     * The field initializer runs after super(context) but before the constructor body, so the
     * proxy already exists when the container's parent is set.
     */
    protected PortableUiHorizontalScrollViewProxy m_portableUiViewProxy = new PortableUiHorizontalScrollViewProxy(this);
    
    public PortableUiHorizontalScrollView(Context context) {
        super(context);
        m_contentContainer = new PortableUiViewGroup(context);
        m_contentContainer.getPortableUiViewProxy().setReportEnclosingSize();
        m_contentContainer.getPortableUiViewProxy().useSystemDimensions();
        m_contentContainer.getPortableUiViewProxy().View_SetParent(m_portableUiViewProxy);
        // WRAP_CONTENT lets the container become wider than the scroll view, which is what gives
        // it a range to scroll.
        addView(m_contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
	@Override
    public boolean awakenScrollBars() {
		return super.awakenScrollBars();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean proxyUsedEvent = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean superUsedEvent = super.onTouchEvent(event);
        // Both handlers are always called before they are combined, so the proxy sees the event
        // even when the scroll view also uses it.
        return proxyUsedEvent || superUsedEvent;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The container's proxy layout runs before super.onLayout, so the scroll view positions a
        // child whose layout is already done.
        m_contentContainer.getPortableUiViewProxy().onViewGroupLayout();
        super.onLayout(changed, left, top, right, bottom);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Use proxy-specific drawing for special needs
        m_portableUiViewProxy.onDrawView(canvas);
        
        // Finish the rest of the drawing standard
        super.onDraw(canvas);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The proxy receives only the new offsets, and it receives them before the standard scroll
        // handling.
        m_portableUiViewProxy.onViewScrollChanged(l, t);
        super.onScrollChanged(l, t, oldl, oldt);
    }
    
    //  region IPortableuiView implementation
    
    @Override
    public PortableUiViewProxy getPortableUiViewProxy() {
        return m_portableUiViewProxy;
    }
    
    @Override
    public View getView() {
        return this;
    }
    
    @Override
    public void onJavaScriptViewDestroyed() {
        
    }
    
    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight) {
        // The proxy's measurement becomes the view's measured size directly.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    
    //  endregion
    
    public static IPortableUiView createPortableUiView(Context context) {
        return new PortableUiHorizontalScrollView(context);
    }
}
