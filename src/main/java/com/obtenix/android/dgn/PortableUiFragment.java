/*
 * Makes a Fragment serve as a JavaScript view context by forwarding each step to one
 * PortableUiViewContextProxy made with the fragment. setContainerViewId and add configure and add
 * the context, onCreateView lets the proxy build the view, and the two destroy callbacks tell the
 * proxy only after the fragment's own handling has run.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A JavaScript view context: a fragment whose view holds the context's portable UI views.
 */
public class PortableUiFragment extends Fragment implements IPortableUiViewContext
{
    /**
     * Built in the field initializer, so it exists before any fragment callback and lives as long
     * as the fragment.
     */
    private final PortableUiViewContextProxy m_portableUiViewContextProxy = new PortableUiViewContextProxy(this);

    public PortableUiViewContextProxy getPortableUiViewContextProxy()
    {
        return m_portableUiViewContextProxy;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    public void setContainerViewId(int containerViewId)
    {
        m_portableUiViewContextProxy.setContainerViewId(containerViewId);
    }

    /**
     * Adds this context into its container view.
     */
    public void add()
    {
        m_portableUiViewContextProxy.ViewContext_Add();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return m_portableUiViewContextProxy.onFragmentCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        m_portableUiViewContextProxy.OnFragmentDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        m_portableUiViewContextProxy.OnFragmentDestroy();
    }
}
