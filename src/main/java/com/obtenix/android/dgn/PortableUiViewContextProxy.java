/*
 * Bridges an Android Fragment's lifecycle and fragment transactions to a JavaScript UI context.
 * Each proxy takes its context and id from static slots filled by setTmpValues, registers three
 * boolean callback interfaces with that context, and fires them as the fragment creates its view,
 * destroys its view and is destroyed. Hide, show, attach, detach, add and remove all go through
 * getTransaction and finalizeTransaction, so a back-button transaction that is open gathers them
 * into one commit. Container ids resolve from the instance setting, then the static default, then
 * the activity's content view.
 */
package com.obtenix.android.dgn;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

public class PortableUiViewContextProxy
{
    /**
     * When setTmpValues has not supplied a context, every field keeps its default and the guarded
     * lifecycle methods do nothing.
     */
    public PortableUiViewContextProxy (IPortableUiViewContext viewContext)
    {
        if (s_tmpContext != null)
        {
            m_viewContext = viewContext;
            m_context = s_tmpContext;
            m_id = s_tmpId;
            findJavaScriptObjectInterfaces();
        }
    }

    public JavaScriptUiContext getContext()
    {
        return m_context;
    }

    /**
     * Builds the request as the view id, a space and the name, so id 7 with "_OnDestroy" sends "7
     * _OnDestroy"; the returned integer is the handle that later calls and
     * destroyJavaScriptObjectInterface use.
     */
    public int createJavaScriptStringObjectInterface (String name)
    {
        return m_context.getJavaScriptIntegerObjectValue (JavaScriptUiContext.CREATE_VIEW_STRING_OBJECT_INTERFACE_ID, m_id + " " + name);
    }

    public int createJavaScriptIntegerObjectInterface (String name)
    {
        return m_context.getJavaScriptIntegerObjectValue (JavaScriptUiContext.CREATE_VIEW_INTEGER_OBJECT_INTERFACE_ID, m_id + " " + name);
    }

    public int createJavaScriptDoubleObjectInterface (String name)
    {
        return m_context.getJavaScriptIntegerObjectValue (JavaScriptUiContext.CREATE_VIEW_DOUBLE_OBJECT_INTERFACE_ID, m_id + " " + name);
    }

    public int createJavaScriptBooleanObjectInterface (String name)
    {
        return m_context.getJavaScriptIntegerObjectValue (JavaScriptUiContext.CREATE_VIEW_BOOLEAN_OBJECT_INTERFACE_ID, m_id + " " + name);
    }

    public int createJavaScriptObjectWrapperObjectInterface (String name)
    {
        return m_context.getJavaScriptIntegerObjectValue (JavaScriptUiContext.CREATE_VIEW_PLATFORM_OBJECT_INTERFACE_ID, m_id + " " + name);
    }

    public void destroyJavaScriptObjectInterface (int id)
    {
        m_context.getJavaScriptBooleanObjectValue (JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, id);
    }

    /**
     * Returns null when there is no context; otherwise it reuses the cached container view, links
     * its proxy under a portable parent if there is one, and only then tells the script side the
     * view exists.
     */
    public View onFragmentCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        PortableUiContextContainerView view = null;
        if (m_context != null)
        {
            view = getView();
            if (container instanceof IPortableUiView)
                view.getPortableUiViewProxy().View_SetParent (((IPortableUiView)container).getPortableUiViewProxy());

            m_context.getJavaScriptBooleanObjectValue (m_onContainerViewCreatedInterface);
        }
        return view;
    }

    public void OnFragmentDestroyView()
    {
        if (m_context != null)
        {
            // Once the activity is gone the script side is not called, but the view is still
            // dropped so the next onFragmentCreateView builds a fresh one.
            if (! m_context.IsActivityDestroyed())
                m_context.getJavaScriptBooleanObjectValue(m_onContainerViewDestroyedInterface);
            m_view = null;
        }
    }

    public void OnFragmentDestroy()
    {
        if (m_context != null)
        {
            // The destroy callback must fire before its own interface handle is released below.
            m_context.getJavaScriptBooleanObjectValue(m_onDestroyInterface);
            destroyJavaScriptObjectInterface(m_onContainerViewCreatedInterface);
            destroyJavaScriptObjectInterface(m_onContainerViewDestroyedInterface);
            destroyJavaScriptObjectInterface(m_onDestroyInterface);
        }
    }

    public void setContainerView (ViewGroup containerView)
    {
        // A generated id is assigned first, because a fragment transaction can only target a
        // container by id.
        if (containerView.getId() == View.NO_ID)
            containerView.setId (generateViewId());
        setContainerViewId (containerView.getId());
    }

    public void setContainerViewId (int containerViewId)
    {
        m_containerViewId = containerViewId;
    }

    /**
     * Precedence runs instance id, then static default, then android.R.id.content; with no
     * instance id and a default of 42, the result is 42.
     */
    public int getContainerViewId()
    {
        int containerViewId = s_containerViewId == View.NO_ID ? android.R.id.content : s_containerViewId;
        if (m_containerViewId != View.NO_ID)
            containerViewId = m_containerViewId;
        return containerViewId;
    }

    public static void setDefaultContainerViewId (int id)
    {
        s_containerViewId = id;
    }

    public void setDefaultContainerView (ViewGroup containerView)
    {
        if (containerView.getId() == View.NO_ID)
            containerView.setId (generateViewId());
        setDefaultContainerViewId (containerView.getId());
    }

    public void ViewContext_Hide()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.hide (getFragment());
        finalizeTransaction (transaction);
    }

    public void ViewContext_Show()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.show (getFragment());
        finalizeTransaction (transaction);
    }

    public void ViewContext_Detach()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.detach (getFragment());
        finalizeTransaction (transaction);
    }

    public void ViewContext_Attach()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.attach (getFragment());
        finalizeTransaction (transaction);
    }

    public void ViewContext_Remove()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.remove (getFragment());
        finalizeTransaction (transaction);
    }

    public void ViewContext_Add()
    {
        FragmentTransaction transaction = getTransaction();
        transaction.add (getContainerViewId(), getFragment());
        finalizeTransaction (transaction);
    }

    protected void ViewContext_SetContainerView (ViewGroup containerView)
    {
        setContainerView (containerView);
    }

    protected void ViewContext_BeginBackButtonTransaction()
    {
        // Only one back-button transaction can be open at a time, because it lives in a static
        // field shared by every proxy.
        if (s_transaction != null)
            DgnClientFx.logW ("WARNING! Back button transaction in progress. Cannot continue.");
        else
        {
            s_transaction = getTransaction();
            s_backButtonTransactionActive = true;
        }
    }

    protected void ViewContext_CommitBackButtonTransaction()
    {
        if (s_transaction == null)
            DgnClientFx.logW ("WARNING! No active back button transaction. Cannot continue.");
        else
        {
            s_transaction.addToBackStack (null);
            // The flag is cleared before finalizeTransaction, which otherwise would skip the
            // commit.
            s_backButtonTransactionActive = false;
            finalizeTransaction (s_transaction);
            s_transaction = null;
        }
    }

    public void ViewContext_GoToLocation(double latitude, double longitude, double zoomLevel){

    }

    public void ViewContext_ZoomToBounds(double lowerLat, double upperLat, double lowerLon, double upperLon){

    }

    public void ViewContext_PostAnnotation(double centerLat, double centerLon, String nativeImageKey, String markerTitle, boolean noTap, float anchor) {

    }

    public void ViewContext_ChangeMapType(int mapType) {

    }

    public void ViewContext_RemoveAllAnnotations() {

    }

    public void ViewContext_SetOverlayTransparency(double opacity) {

    }

    public double ViewContext_GetOverlayTransparency() {
        return 0.0;
    }

    public void ViewContext_RemoveAnnotation(String annotationKey) {

    }

    public void ViewContext_AddRegionOverlay(String encodedPath, String overlayKey, int regionFillColor) {

    }

    public void ViewContext_RemoveAllOverlays() {

    }

    public void ViewContext_RemoveOverlay(String overlayKey) {

    }

    public void ViewContext_SetSelectLocationEnabled(boolean isEnabled) {

    }

    public void ViewContext_SetUserLocationEnabled(boolean isEnabled) {

    }

    protected Fragment getFragment()
    {
        return m_viewContext.getFragment();
    }

    protected FragmentTransaction getTransaction()
    {
        // While a back-button transaction is open, every proxy adds its operations to that shared
        // transaction instead of starting a new one.
        return s_transaction == null ? getContext().getActivity().getFragmentManager().beginTransaction() : s_transaction;
    }

    protected void finalizeTransaction (FragmentTransaction transaction)
    {
        // Operations inside a back-button transaction wait for
        // ViewContext_CommitBackButtonTransaction; the others commit at once, even after the
        // activity state has been saved.
        if (! s_backButtonTransactionActive)
            transaction.commitAllowingStateLoss();
    }

    private static int generateViewId()
    {
        // A compare-and-set loop hands out unique ids across threads; at 0x00FFFFFF it returns
        // that value and resets the counter to 1.
        for (;;)
        {
            final int result = s_nextGeneratedId.get();

            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1;

            if (s_nextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }

    static void setTmpValues (JavaScriptUiContext context, int id)
    {
        s_tmpContext = context;
        s_tmpId = id;
    }

    private PortableUiContextContainerView getView()
    {
        if (m_view == null)
        {
            // Puts the context and id m_id + 1 into PortableUiViewProxy's static slots right
            // before the container view is built, the same handoff this class's constructor reads.
            PortableUiViewProxy.setTmpValues (m_context, m_id + 1);
            m_view = new PortableUiContextContainerView (m_context.getActivity());
        }
        return m_view;
    }

    void findJavaScriptObjectInterfaces()
    {
        // The three handles are stored for the lifecycle methods, which fire and later destroy
        // them.
        m_onContainerViewCreatedInterface = createJavaScriptBooleanObjectInterface ("_OnPlatformContainerViewCreated");
        m_onContainerViewDestroyedInterface = createJavaScriptBooleanObjectInterface ("_OnPlatformContainerViewDestroyed");
        m_onDestroyInterface = createJavaScriptBooleanObjectInterface ("_OnDestroy");
    }

    /**
     * Static slots read once by the next constructor; they stay set afterwards, so a later proxy
     * can pick up the same values.
     */
    private static JavaScriptUiContext s_tmpContext = null;
    private static int s_tmpId = -1;

    private static FragmentTransaction s_transaction = null;
    private static boolean s_backButtonTransactionActive = false;
    private static int s_containerViewId = View.NO_ID;
    private static final AtomicInteger s_nextGeneratedId = new AtomicInteger (1);

    private int m_onContainerViewCreatedInterface;
    private int m_onContainerViewDestroyedInterface;
    private int m_onDestroyInterface;

    private int m_id = -1;
    private JavaScriptUiContext m_context = null;
    private IPortableUiViewContext m_viewContext = null;
    /**
     * View.NO_ID means "use the default", as resolved in getContainerViewId.
     */
    private int m_containerViewId = View.NO_ID;

    protected PortableUiContextContainerView m_view;
}
