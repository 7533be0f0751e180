/*
 * Links an Android view to the proxy of its JavaScript object and receives the proxy's
 * measurements and the destruction of the JavaScript view.
 */
package com.obtenix.android.dgn;

import android.view.View;

/**
 * An Android view backed by a JavaScript portable UI object through its proxy.
 */
public interface IPortableUiView
{
    PortableUiViewProxy getPortableUiViewProxy();

    View getView();

    void onJavaScriptViewDestroyed();

    void onViewProxyMeasurement(int measuredWidth, int measuredHeight);
}
