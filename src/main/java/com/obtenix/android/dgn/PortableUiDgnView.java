package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

/**
 * DgnView exposed to the JavaScript side. Surface creation and destruction are reported through
 * two JavaScript interfaces, and the proxy forwards JSON-string commands to the DgnView API.
 */
public class PortableUiDgnView
    extends DgnView
    implements IPortableUiView
    {
    // Member variables.

    protected PortableUiDgnViewProxy m_portableUiViewProxy = new PortableUiDgnViewProxy( this);

    /**
     * Field initializers run in declaration order after super(context) returns.
     * m_portableUiViewProxy is declared above, so getPortableUiViewProxy() is non-null here.
     * Moving these fields above it would throw a NullPointerException.
     */
    private int m_onSurfaceCreatedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface( "OnSurfaceCreated");
    private int m_onSurfaceDestroyedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface( "OnSurfaceDestroyed");

    // Constructors.

    public PortableUiDgnView(Context context)
        {
        super(context);

        }

    // Overide methods

    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        // Both handlers are evaluated before the OR, so the base view still sees every event even
        // when the proxy handles it.
        boolean bProxyHandled = m_portableUiViewProxy.onViewTouchEvent(event);

        boolean bSuperHandled = super.onTouchEvent(event);

        return bProxyHandled || bSuperHandled;
        }

    @Override
    protected void onDraw(Canvas canvas)
        {
        // The proxy draws first, and anything the base class draws lands on top of it.
        m_portableUiViewProxy.onDrawView(canvas);

        super.onDraw(canvas);
        }

    /**
     * This is called immediately after the surface is first created. Notifies the JavaScript
     * side after the base class has handled the new surface.
     * 
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     * @param holder The SurfaceHolder whose surface is being created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
        {
        super.surfaceCreated(holder);

        // The returned boolean is ignored; the call only serves to notify the JavaScript side.
        getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onSurfaceCreatedInterface);
        }

    /**
     * This is called immediately before a surface is being destroyed. Notifies the JavaScript
     * side before the base class releases the surface.
     * 
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     * @param holder The SurfaceHolder whose surface is being destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
        {
        getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onSurfaceDestroyedInterface);

        super.surfaceDestroyed(holder);
        }

    /**
     * Get the platform UI view proxy for an IPortableUiView instance.
     * 
     * @return The platform UI view proxy for an IPortableUiView instance.
     * @see com.obtenix.android.dgn.IPortableUiView#getPortableUiViewProxy()
     */
    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }

    /**
     * Get the Android view that this IPortableUiView implementation wraps.
     * 
     * @return The Android view that this IPortableUiView implementation wraps.
     * @see com.obtenix.android.dgn.IPortableUiView#getView()
     */
    @Override
    public View getView()
    {
        return this;
    }

    /**
     * The JavaScript view that wraps this IPortableUiView instance has been deleted and therefore
     * IPortableUiView callbacks are not possible.
     * 
     * @see com.obtenix.android.dgn.IPortableUiView#onJavaScriptViewDestroyed()
     */
    @Override
    public void onJavaScriptViewDestroyed()
    {
    }

    /**
     * Applies the dimension measured by the view proxy as this view's measured dimension.
     * 
     * @see com.obtenix.android.dgn.IPortableUiView#onViewProxyMeasurement(int, int)
     * @param width The measured width of the View.
     * @param height The measured height of the View.
     */
    @Override
    public void onViewProxyMeasurement(int width, int height)
        {
        this.setMeasuredDimension(width, height);
        }

    /**
     * Creates the portableUiView.
     *
     * @param context The context.
     *
     * @return The newly created IPortableUiView;
     */
    public static IPortableUiView createPortableUiView( Context context)
        {
        return new PortableUiDgnView(context);
        }

        /**
         * Inner (non-static) class. The instance created by PortableUiDgnView is given the view
         * itself, so the DgnView cast in getViewAsDgnView holds for it.
         */
        class PortableUiDgnViewProxy extends PortableUiViewProxy
            {
    
            public PortableUiDgnViewProxy( IPortableUiView view )
                {
                super( view );
                }
    
            // Falls back to an empty object when the string is not valid JSON.
            private JsonValue parseJson(String jsonString)
                {
                JsonValue options;
                try
                    {
                    // Only a parse failure falls back to an empty object. Valid JSON that is not
                    // an object, such as "[1]", is returned as is, and the asObject() calls in the
                    // View_ methods throw UnsupportedOperationException on it.
                    options = JsonValue.readFrom(jsonString);
                    }
                catch (ParseException e)
                    {
                    options = new JsonObject();
                    }
                return options;
                }
    
            @Override
            public DgnView getViewAsDgnView()
                {
                return (DgnView) this.getView();
                }
    
            /* *************************************************************************************************************
             * The following methods override PortableUiViewProxy methods.
             ***************************************************************************************************************/
    
            @Override
            protected void View_OnDestroy()
                {
                super.View_OnDestroy();
                }
    
            @Override
            public void View_SetIsParentChanging(boolean value)
                {
                // Base proxy state is updated before the DgnView is told.
                super.View_SetIsParentChanging(value);
    
                this.getViewAsDgnView().setIsParentChanging(value);
                }
    
            /* *************************************************************************************************************
             * The following methods forward to the wrapped DgnView.
             ***************************************************************************************************************/
    
            public int View_GetViewportHandle()
                {
                return this.getViewAsDgnView().getViewportHandle();
                }
    
            public void View_OpenView( long viewId)
                {
                this.getViewAsDgnView().openView( viewId);
                }

            public void View_CloseView()
                {
                this.getViewAsDgnView().closeView();
                }
    
            public void View_SetCenter( String options)
                {
                // Every options method takes a JSON object string. Malformed input becomes an
                // empty JsonObject, so the DgnView call still runs, with no options.
                this.getViewAsDgnView().setCenter( parseJson(options).asObject() );
                }
    
            public void View_Zoom( String options)
                {
                this.getViewAsDgnView().zoom( parseJson(options).asObject() );
                }
    
            public void View_ZoomAbout( String options)
                {
                this.getViewAsDgnView().zoomAbout( parseJson(options).asObject() );
                }
    
            public void View_ZoomToElement(String options)
                {
                this.getViewAsDgnView().zoomToElement( parseJson(options).asObject() );
                }

            public void View_ZoomToSelectionSet(String options)
                {
                this.getViewAsDgnView().zoomToSelectionSet( parseJson(options).asObject() );
                }
    
            public void View_SetModelDisplay( String options)
                {
                this.getViewAsDgnView().setModelDisplay( parseJson(options).asObject() );
                }

            public void View_SetCategoryDisplay( String options)
                {
                this.getViewAsDgnView().setCategoryDisplay( parseJson(options).asObject() );
                }

            public void View_SetCategoryTransparency( String options)
                {
                this.getViewAsDgnView().setCategoryTransparency( parseJson(options).asObject() );
                }
    
            public void View_SetDisplayStyle( String options)
                {
                this.getViewAsDgnView().setDisplayStyle( parseJson(options).asObject() );
                }

            public void View_Fit( String options)
                {
                this.getViewAsDgnView().fit( parseJson(options).asObject() );
                }
    
            public void View_ApplyStandardViewRotation( String options)
                {
                this.getViewAsDgnView().applyStandardViewRotation( parseJson(options).asObject() );
                }

            public void View_AlignWithGyroscope( boolean persist, int orientationMode, boolean resetOrientation)
                {
                this.getViewAsDgnView().alignWithGyroscope( persist, orientationMode, resetOrientation);
                }

            public void View_CancelAlignWithGyroscope()
                {
                this.getViewAsDgnView().cancelAlignWithGyroscope();
                }
            }

    }
