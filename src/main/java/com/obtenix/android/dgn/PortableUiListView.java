/*
 * Backs an Android ListView with JavaScript: the row count, each row's view type and each row's
 * view all come from JavaScript callbacks, and scrolling is reported back to JavaScript. The
 * constructor registers four JavaScript interfaces through the view proxy and installs an adapter
 * whose queries are forwarded to the getXxxJs methods, which call those interfaces. A nested proxy
 * subclass exposes View_ commands that JavaScript uses to set the row height and to scroll.
 * Offsets are converted between pixels and density-scaled units with the proxy context's display
 * density and the row height. onJavaScriptViewDestroyed releases the interfaces and zeroes their
 * handles, after which adapter queries fall back to fixed defaults.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

// A list view whose rows are supplied by JavaScript.
public class PortableUiListView extends ListView implements IPortableUiView, AbsListView.OnScrollListener
{
    //----------------------------------------------------------
    // IPortableUiView members.

    protected PortableUiListViewProxy m_portableUiViewProxy = new PortableUiListViewProxy(this);
    /**
     * Height of every row in the same units as a child's top divided by display density. It is set
     * only through setRowHeight and stays 0 until then, so getContentOffsetPixels ignores the rows
     * above the first visible one.
     */
    private int m_rowHeight;
    /**
     * Interface handles; 0 means none is registered, and each getXxxJs method checks for 0 before
     * calling into JavaScript.
     */
    private int m_getItemViewTypeInterface;
    private int m_getCountInterface;
    private int m_getViewInterface;
    private int m_onScrollStartedInterface;

    public PortableUiListView(Context context)
    {
        super(context);

        m_portableUiViewProxy.setSuppressChildLayout();

        m_getItemViewTypeInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiListViewAdapter_getItemViewType");
        m_getCountInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiListViewAdapter_getCount");
        m_getViewInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiListViewAdapter_getView");
        m_onScrollStartedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnScrollStarted");
        // setAdapter reads the adapter's count right away, so the interface handles must already
        // be assigned.
        setAdapter(new PortableUiListViewAdapter(this));

        // Without a divider, rows are stacked with no gaps, which the row-height offset arithmetic
        // relies on.
        setDivider(null);
        setOnScrollListener(this);
    }

    public void setRowHeight(int rowHeight)
    {
        m_rowHeight = rowHeight;
    }

    public void onScrollStarted()
    {
        // The returned boolean is discarded; the call is made only to run the JavaScript
        // scroll-started callback.
        getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onScrollStartedInterface);
    }

    protected int getItemViewTypeJs(int position)
    {
        // -1 is the ListView value for a row type that is not recycled. Any type JavaScript
        // returns must lie below getViewTypeCount, which is 3.
        return (m_getItemViewTypeInterface == 0) ? -1 : getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getItemViewTypeInterface, position);
    }

    protected int getCountJs()
    {
        return (m_getCountInterface == 0) ? 0 : getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getCountInterface);
    }

    protected View getViewJs(int position, View view)
    {
        View returnValue;
        if (m_getViewInterface == 0)
        {
            returnValue = view;
        }
        else
        {
            int viewId;
            // 0 tells JavaScript there is no old row to reuse; otherwise the recycled row must be
            // an IPortableUiView so that its proxy id can be passed.
            if (null == view)
            {
                viewId = 0;
            }
            else
            {
                viewId = ((IPortableUiView)view).getPortableUiViewProxy().getId();
            }
            returnValue = (View)getPortableUiViewProxy().getContext().getJavaScriptObjectWrapperValue(m_getViewInterface, position, viewId);
        }

        return returnValue;
    }

    //----------------------------------------------------------
    // Event handlers.

    @Override public boolean awakenScrollBars() { return super.awakenScrollBars(); } // Make public.

    @Override protected void onDraw(Canvas canvas)
    {
        // The proxy draws first, so the list content is painted over it.
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }

    /*override*/ public boolean onTouchEvent(MotionEvent event)
    {
        // The list handles the event first and its result is returned; the proxy is only given the
        // event for gesture detection.
        boolean returnValue = super.onTouchEvent(event);
        m_portableUiViewProxy.onViewTouchEventGesturesOnly(event);

        return returnValue;
    }

    /*Override*/ public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Both touch scrolling and flinging count as started, so a drag that turns into a fling
        // calls onScrollStarted twice.
        if (scrollState != SCROLL_STATE_IDLE)
        {
            ((PortableUiListView)view).onScrollStarted();
        }
    }

    /*Override*/ public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    /*Override*/ public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        if (getCount() == 0)
        {
            // Skip the content offset calculation for an empty list.
            super.onScrollChanged(l, t, oldl, oldt);
        }
        else
        {
            // Example: first visible row 3, row height 44, first child's top -20 px and density 2
            // give an offset of 142, so 284 pixels are reported.
            float displayDensity = m_portableUiViewProxy.getContext().getDisplayDensity();
            int yOffset = Math.round(getContentOffsetPixels() * displayDensity);
            m_portableUiViewProxy.onViewScrollChanged(0, yOffset);

            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    //----------------------------------------------------------
    // Pixel offset scrolling.

    public void scrollToVerticalOffsetPixels(int offset)
    {
        // Negative targets and the current offset are ignored. Example: current 142 and target 200
        // at density 2 give a difference of 58, which becomes smoothScrollBy(116, 0), with 0 as
        // the duration.
        int currentOffset = getContentOffsetPixels();
        if ((offset >= 0) && (currentOffset != offset))
        {
            int offsetDiff = offset - currentOffset;
            int adjustedOffset = Math.round(offsetDiff * m_portableUiViewProxy.getContext().getDisplayDensity());
            this.smoothScrollBy(adjustedOffset, 0);
        }
    }

    private int getContentOffsetPixels()
    {
        int top = 0;
        // There is no child before the first layout, so top stays 0.
        View view = getChildAt(0);
        if (null != view)
        {
            top = view.getTop();
        }

        float displayDensity = m_portableUiViewProxy.getContext().getDisplayDensity();

        // Rows above the first visible one are counted at m_rowHeight each, then the part of the
        // first row scrolled off the top (its negative top) is added back.
        return Math.round((getFirstVisiblePosition() * m_rowHeight) - (top / displayDensity));
    }

    /*override*/ public PortableUiViewProxy getPortableUiViewProxy() { return m_portableUiViewProxy; }
    /*override*/ public View getView() { return this; }

    public /*override*/ void onJavaScriptViewDestroyed()
    {
        // Each handle is destroyed only if set and is then zeroed, so a second call does nothing.
        if (m_getItemViewTypeInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getItemViewTypeInterface);
            m_getItemViewTypeInterface = 0;
        }

        if (m_getCountInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getCountInterface);
            m_getCountInterface = 0;
        }

        if (m_getViewInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getViewInterface);
            m_getViewInterface = 0;
        }

        if (m_onScrollStartedInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onScrollStartedInterface);
            m_onScrollStartedInterface = 0;
        }
    }

    /*override*/ public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
    {
        // The size computed by the proxy is used as is instead of the ListView's own measurement.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    //---------------------------------------------------------------------------------------
    // Factory methods.

    public static IPortableUiView createPortableUiView(Context context) { return new PortableUiListView(context); }

    //---------------------------------------------------------------------------------------
    // View proxy for the list view.

    static class PortableUiListViewProxy extends PortableUiViewProxy
    {
        public PortableUiListViewProxy(IPortableUiView portableUiView)
        {
            super(portableUiView);
        }

        /**
         * These casts hold because the proxy is constructed with the list view itself.
         */
        public ListView getViewAsListView() { return (ListView)getView(); }
        public ViewGroup getViewAsViewGroup() { return (ViewGroup)getView(); }

        ////////////////////////////////////////////////////////////////////////////////
        //
        // JavaScript interface for controlling views from JavaScript code.
        //
        ////////////////////////////////////////////////////////////////////////////////

        // Generic JavaScript commands.

        public void View_SetRowHeight(int rowHeight)
        {
            // Offsets already reported are not recomputed; the new height takes effect on the next
            // scroll change.
            PortableUiListView view = (PortableUiListView)getViewAsListView();
            view.setRowHeight(rowHeight);
        }

        public void View_ScrollToTop()
        {
            getViewAsListView().smoothScrollToPosition(0);
        }

        public void View_ScrollToBottom()
        {
            ListView listView = getViewAsListView();
            listView.smoothScrollToPosition(listView.getAdapter().getCount() - 1);
        }

        public void View_ScrollToVerticalOffset(int offset)
        {
            // Here the offset is a row index, clamped to the range from 0 to count - 1; with 10
            // rows, 15 becomes 9 and -4 becomes 0.
            int max = getViewAsListView().getAdapter().getCount();

            if (offset >= max)
            {
                offset = max - 1;
            }
            else if (offset < 0)
            {
                offset = 0;
            }

            getViewAsListView().smoothScrollToPosition(offset);
        }

        public void View_ScrollToPosition(int index)
        {
            PortableUiListView view = (PortableUiListView)getViewAsListView();
            view.smoothScrollToPosition(index);
        }

        public int View_GetScrollOffset()
        {
            PortableUiListView view = (PortableUiListView)getViewAsListView();
            // This is ListView's scroll-bar measure, not the density-scaled offset from
            // getContentOffsetPixels.
            return view.computeVerticalScrollOffset();
        }

        public void View_ScrollToVerticalOffsetPixels(int offsetInPixels)
        {
            PortableUiListView view = (PortableUiListView)getViewAsListView();
            view.scrollToVerticalOffsetPixels(offsetInPixels);
        }

        public void View_ListView_FlashScrollIndicators()
        {
            PortableUiListView view = (PortableUiListView)getViewAsListView();
            // Works because the class overrides awakenScrollBars as public.
            view.awakenScrollBars();
        }

        public void View_ListView_SetVerticalScrollBarVisible(boolean isVisible)
        {
            PortableUiListView view = (PortableUiListView)getViewAsListView();
            view.setVerticalScrollBarEnabled(isVisible);
        }


        ////////////////////////////////////////////////////////////////////////////////
        //
        // ListView layout.
        //
        ////////////////////////////////////////////////////////////////////////////////

        /*override*/ protected void onLayoutComplete()
        {
            // Once layout is done, the custom measure specs are switched on before the view is
            // measured again.
            useCustomMeasureSpecs();
            measureView();
        }
    }

    //---------------------------------------------------------------------------------------

    static class PortableUiListViewAdapter extends BaseAdapter
    {
        /**
         * The adapter holds no row data; every query is answered by the list view's JavaScript
         * bridge.
         */
        private PortableUiListView m_listView = null;

        public PortableUiListViewAdapter(PortableUiListView listView)
        {
            super();

            m_listView = listView;
        }

        public Object getItem(int position) { return null; }
        /**
         * The position doubles as the row id, and hasStableIds reports these ids as stable.
         */
        public long getItemId(int position) { return position; }
        public boolean hasStableIds() { return true; }
        /**
         * Fixes how many recycling pools the ListView keeps, one per row type from 0 to 2.
         */
        public int getViewTypeCount() { return 3; }
        public boolean isEmpty() { return getCount() == 0; }
        public boolean areAllItemsEnabled () { return true; }
        public boolean isEnabled(int position) { return true; }

        /**
         * Forwarded on every call without caching, so JavaScript is queried each time the ListView
         * asks.
         */
        public int getItemViewType(int position) { return m_listView.getItemViewTypeJs(position); }

        public int getCount()
        {
            return m_listView.getCountJs();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            return m_listView.getViewJs(position, convertView);
        }
    }
}
