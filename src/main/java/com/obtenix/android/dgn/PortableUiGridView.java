/*
 * Presents a grid whose item count and item views are supplied through JavaScript object
 * interfaces instead of a local data list. The adapter asks the grid for each count and view, and
 * the grid forwards those requests through integer handles it created at construction. Scroll
 * starts are also reported through a handle. onJavaScriptViewDestroyed releases the handles and
 * sets them to zero, after which the grid reports no items. The nested proxy exposes scrolling,
 * padding and scroll-bar commands that act on the same grid instance.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class PortableUiGridView extends GridView implements android.widget.AbsListView.OnScrollListener, IPortableUiView {

    static class PortableUiGridViewProxy extends PortableUiViewProxy {

        public PortableUiGridViewProxy(IPortableUiView view) {
            super(view);
        }

        @Override
        public GridView getViewAsGridView() {
            return (GridView) getView();
        }

        public void View_ScrollGridToTop() {
            GridView gridView = getViewAsGridView();
            // smoothScrollToPosition animates to item 0 instead of jumping there.
            gridView.smoothScrollToPosition(0);
        }

        public void View_ScrollGridToBottom() {
            GridView gridView = getViewAsGridView();
            gridView.smoothScrollToPosition(gridView.getLastVisiblePosition());
        }

        public void View_ScrollGridToVerticalOffset(int verticalOffset) {
            GridView gridView = getViewAsGridView();
            gridView.smoothScrollToPosition(verticalOffset);
        }

        /**
         * Called to signify that layout has been completed for this view.
         */
        @Override
        protected void onLayoutComplete() {
            // The measure-spec mode is switched before measureView runs, so this measurement
            // happens under that mode.
            useCustomMeasureSpecs();
            measureView();
        }

        public void View_SetTopPadding(final int pixels) {
            GridView gridView = getViewAsGridView();
            // Only the top edge changes; the left, right and bottom padding are read back so they
            // are kept.
            gridView.setPadding(gridView.getPaddingLeft(), pixels, gridView.getPaddingRight(), gridView.getPaddingBottom());
            // With clipping off, items are still drawn inside the padding area while scrolling
            // instead of being cut at the padded edge.
            gridView.setClipToPadding(false);
        }

        public void View_SetBottomPadding(final int pixels) {
            GridView gridView = getViewAsGridView();
            gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), pixels);
            gridView.setClipToPadding(false);
        }

        public void View_GridView_FlashScrollIndicators() {
            // The cast reaches the public awakenScrollBars override declared on
            // PortableUiGridView.
            PortableUiGridView uiGridView = (PortableUiGridView) getViewAsGridView();
            uiGridView.awakenScrollBars();
        }
    }

    /**
     * This field must stay declared above the interface handles, because their initializers call
     * getPortableUiViewProxy, and field initializers run in textual order.
     */
    protected PortableUiGridViewProxy m_portableUiViewProxy = new PortableUiGridViewProxy(this);

    /**
     * Each handle is an int, and zero is treated as unusable by getCountJs, getViewJs and
     * onJavaScriptViewDestroyed.
     */
    private int m_getCountInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiGridViewAdapter_getCount");
    private int m_getViewInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_PortableUiGridViewAdapter_getView");
    private int m_onScrollStartedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnScrollStarted");

    public PortableUiGridView(Context context) {
        super(context);

        setAdapter(new PortableUiGridViewAdapter(this));

        setNumColumns(GridView.AUTO_FIT);
        setStretchMode(GridView.STRETCH_SPACING);

        setSelector(android.R.color.transparent);

        setOnScrollListener(this);
    }

    public void onScrollStarted()
    {
        // The returned boolean is ignored; only the call through the interface matters here.
        getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onScrollStartedInterface);
    }

    protected int getCountJs() {
        // prevent the grid from being drawn when obj interfaces are bad
        if (m_getCountInterface == 0)
        {
            return 0;
        }

        return getPortableUiViewProxy().getContext().getJavaScriptIntegerObjectValue(m_getCountInterface);
    }

    protected View getViewJs(int position, View convertView) {
        if (m_getViewInterface != 0) {
            int viewProxyId = 0;
            if (convertView != null) {
                // The recycled view must be an IPortableUiView so that its proxy id can be passed
                // on; 0 means there is no view to reuse.
                viewProxyId = ((IPortableUiView) convertView).getPortableUiViewProxy().getId();
            }

            // For example, position 3 with a recycled view whose proxy id is 12 passes (3, 12),
            // and whatever view the interface returns replaces convertView.
            convertView = (View) getPortableUiViewProxy().getContext().getJavaScriptObjectWrapperValue(m_getViewInterface, position, viewProxyId);
        }

        // Once the handle is zero, the incoming convertView is returned unchanged, which may be
        // null.
        return convertView;
    }

    @Override
    public boolean awakenScrollBars() {
        // The override keeps the parent's behaviour and only makes the method public.
        return super.awakenScrollBars();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grid draws first, so the proxy's drawing lands on top of the items.
        super.onDraw(canvas);
        m_portableUiViewProxy.onDrawView(canvas);
    }

    /**
     * Every change to a non-idle state fires onScrollStarted, so a drag that ends in a fling fires
     * it twice, once for each state.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // only notify when scrolling leaves the idle state
        if (scrollState != SCROLL_STATE_IDLE) {
            ((PortableUiGridView) view).onScrollStarted();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    // region IPortableUiView implementation

    @Override
    public PortableUiViewProxy getPortableUiViewProxy() {
        return m_portableUiViewProxy;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Zeroing each handle after releasing it makes repeated calls do nothing. It also makes
     * getCountJs report an empty grid afterwards. The scroll-started interface is released and
     * zeroed together with the getView interface.
     */
    @Override
    public void onJavaScriptViewDestroyed() {
        if (m_getCountInterface != 0) {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getCountInterface);
            m_getCountInterface = 0;
        }

        if (m_getViewInterface != 0) {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_getViewInterface);
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onScrollStartedInterface);
            m_getViewInterface = 0;
            m_onScrollStartedInterface = 0;
        }
    }

    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight) {
        // The proxy's size is used as the measured size without further adjustment.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    // endregion

    static class PortableUiGridViewAdapter extends BaseAdapter {
        /**
         * The adapter holds no data of its own; every query goes back to this grid.
         */
        private PortableUiGridView m_gridView = null;

        public PortableUiGridViewAdapter(PortableUiGridView gridView) {
            m_gridView = gridView;
        }

        @Override
        public Object getItem(int position) {
            //  Not implemented
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions, and hasStableIds reports them as stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // With one view type, any recycled view may be handed back to JavaScript for any
            // position.
            return 1;
        }

        @Override
        public boolean isEmpty()
        {
            // This calls getCount, so each emptiness check queries JavaScript again.
            return (getCount() == 0);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // The count is not cached; each call goes through the interface, and it returns 0
            // after destruction.
            return m_gridView.getCountJs();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return m_gridView.getViewJs(position, convertView);
        }
    }

    /**
     * Factory method for creating the control.
     *
     * @param context The Android context.
     * @return The newly-created control.
     */
    public static IPortableUiView createPortableUiView(Context context) {
        return new PortableUiGridView(context);
    }
}
