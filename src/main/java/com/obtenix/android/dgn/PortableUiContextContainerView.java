/*
 * Measures a JavaScript view context's container: it hands the specs to the proxy when no portable
 * view group is its parent, then measures like any PortableUiViewGroup.
 */
package com.obtenix.android.dgn;

import android.content.Context;

/**
 * The view group that holds the views of a JavaScript view context. In an Android container its
 * measured size is the size of the context; inside a portable group, the group lays it out.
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
        // A portable parent already decides this view's size, so the proxy learns the specs only
        // under an ordinary Android parent.
        if (!(getParent() instanceof IPortableUiView))
            m_portableUiViewProxy.onContextContainerViewMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
