package com.obtenix.android.dgn;

import android.content.Context;

/**
 * The view group that holds the views of a JavaScript view context. Its measured size is the
 * size of the context.
 */
public class PortableUiContextContainerView extends PortableUiViewGroup
{
    public PortableUiContextContainerView(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        m_portableUiViewProxy.onContextContainerViewMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
