/*
 * Exposes the Fragment behind a JavaScript view context.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;

/**
 * A JavaScript view context, shown through its fragment.
 */
public interface IPortableUiViewContext
{
    Fragment getFragment();
}
