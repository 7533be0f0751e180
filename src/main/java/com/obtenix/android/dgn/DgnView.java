package com.obtenix.android.dgn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtenix.android.service.DgnViewGyroBridge;
import com.obtenix.android.service.GyroService;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Surface view that renders a native Dgn viewport.
 */
public class DgnView extends SurfaceView implements SurfaceHolder.Callback2,IMessageHandler {
    private static final boolean DEBUG_SCALE_EVENTS = false;
    private static final boolean DEBUG_GESTURE_LISTENER = false;
    private static final boolean DEBUG_DOUBLE_TAP = false;
    private static final boolean DEBUG_TOUCH_EVENTS = false;

    private static final float MIN_FLING_VELOCITY = 250.0F;

    public static final String MESSAGE_ImageCaptureBufferFilled = "DgnClientFx.Message.ImageCaptureBufferFilled";

    /**
     *  Predefined GestureTool names.
     */
    public static final String TOOL_MeasurePoints       = "DgnClientFx.Tool.MeasurePoints";
    public static final String TOOL_SelectElements      = "DgnClientFx.Tool.SelectElements";
    public static final String TOOL_WalkMobile          = "DgnClientFx.Tool.WalkMobile";

    private int m_viewportHandle = -1;
    private boolean m_surfaceCreated = false;
    private boolean m_isParentChanging = false;

    /**
     * 0.5 / 0.875 = 4/7, about 0.5714. In this factor a value below 1 zooms in, the reverse of
     * zoomAbout's scaleFactor. The two defaults multiply to 1 (4/7 * 1.75 = 1.0), so one default
     * step in and one step out cancel as factors.
     */
    private static final double DEFAULT_ZOOM_IN_FACTOR = 0.5 / 0.875;
    private static final double DEFAULT_ZOOM_OUT_FACTOR = 1.75;

    private Context m_context;

    /*
    * DgnView.StandardViewRotation values
    *
    *  Can be used as input for DgnView.applyStandardViewRotation
    */
    public enum StandardViewRotation
    {
        NOT_STANDARD    (-1),
        TOP             (1),
        BOTTOM          (2),
        LEFT            (3),
        RIGHT           (4),
        FRONT           (5),
        BACK            (6),
        ISO             (7),
        RIGHT_ISO       (8);

        private final int m_value;
        /**
         * Maps an int back to its constant. from() returns null for any value not listed, such as
         * 0 or 9. The 2 is only the initial capacity; the array grows to hold all nine entries.
         */
        private static final SparseArray<StandardViewRotation> m_values = new SparseArray<StandardViewRotation>(2);

        static
        {
            for (StandardViewRotation e : EnumSet.allOf(StandardViewRotation.class))
                m_values.put(e.getValue(), e);
        }

        StandardViewRotation(int value) {m_value = value;}
        public int getValue() {return m_value;}
        public static StandardViewRotation from(int i) { return m_values.get(i); }
    }

    /*
    * DgnView.ZoomDirection values
    *
    *  Can be used as input for DgnView.getZoomOptions
    */
    public enum ZoomDirection
    {
        IN  (0),
        OUT (1);

        private final int m_value;
        /**
         * from() returns null for anything other than 0 or 1.
         */
        private static final SparseArray<ZoomDirection> m_values = new SparseArray<ZoomDirection>(2);

        static
        {
            for (ZoomDirection e : EnumSet.allOf(ZoomDirection.class))
                m_values.put(e.getValue(), e);
        }

        ZoomDirection(int value) {m_value = value;}
        public int getValue() {return m_value;}
        public static ZoomDirection from(int i) { return m_values.get(i); }
    }

    /*
    * Internal state tracking for the surface and native viewport lifecycle.
    *
    * Detached   = the native viewport has not been made ready, or was closed.
    * Suspended  = the native viewport was suspended after its surface was destroyed.
    * Active     = the native viewport is rendering into a valid surface.
    */
    private static final int STATE_Detached  = 0;
    private static final int STATE_Suspended = 1;
    private static final int STATE_Active    = 2;

    /**
     * Moves from Detached to Active on the first surface, between Active and Suspended as the
     * surface is destroyed and reacquired, and back to Detached only in onDetachedFromWindow.
     */
    private int m_state = STATE_Detached;

    private int m_actualVisibility = VISIBLE;
    private boolean m_changingVisibility = false;

    private DgnViewGyroBridge m_gyroListener = null;
    private boolean m_isGyroListenerRegistered = false;

    /**
     * Static and shared by every DgnView in the process. Attach order decides which view holds the
     * media overlay z-order.
     */
    private static List<DgnView> s_viewports = new ArrayList<DgnView>(8);

    public DgnView(Context context)
    {
        super(context);
        initDgnView(context);
    }

    public DgnView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initDgnView(context);
    }

    private void initDgnView(Context context)
    {
        m_context = context;

        // The native handle is taken at construction, before any surface exists, and every later
        // native call identifies this view by it.
        m_viewportHandle = getNextFreeViewportHandleJni();

        // Registering this as the callback routes surface create, change, redraw and destroy into
        // the lifecycle state kept in m_state.
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    /**
     *  Open the view.
     */
    public void openView(long viewId)
    {
        openViewportJni(m_viewportHandle, viewId);
    }

    /**
     *  Close the view.
     */
    public void closeView()
    {
        // Passes false, where a detach from the window passes true. m_state is not changed here,
        // unlike in onDetachedFromWindow.
        closeViewportJni(m_viewportHandle, false);
    }

    /**
     * Key down on the view
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        DgnClientFx.logV("DgnView.onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Key up on the view
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        DgnClientFx.logV("DgnView.onKeyUp");
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Key shortcut on the view
     */
    @Override public boolean onKeyShortcut(int keyCode, KeyEvent event)
    {
        DgnClientFx.logV("DgnView.onKeyShortcut");
        return super.onKeyShortcut(keyCode, event);
    }

    /**
     * Key long press on the view
     */
    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        DgnClientFx.logV("DgnView.onKeyLongPress");
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Trackball event on the view
     */
    @Override public boolean onTrackballEvent(MotionEvent event)
    {
        DgnClientFx.logV("DgnView.onTrackballEvent");
        return super.onTrackballEvent(event);
    }

    /**
     * Touch event on the view
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        //  This uses low-level touch events, rather than the higher level SDK gesture detector.

        int actionMasked = event.getActionMasked();
        // Every action is consumed by returning true, which keeps the whole gesture stream,
        // including later MOVE and UP events, coming to this view. The count sent is whatever the
        // event reports: on a down it already includes the new finger, and on an up it still
        // includes the lifting one.
        switch (actionMasked)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Down and up concern only the pointer at getActionIndex(). Pointer ids, not
                // indices, are sent because indices shift as other fingers lift, while an id stays
                // with its finger.
                int actionIndex = event.getActionIndex();
                touchDownJni(m_viewportHandle, event.getPointerId(actionIndex), event.getX(actionIndex), event.getY(actionIndex), event.getPointerCount());
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // A move has no single acting pointer, so every pointer's current position is
                // sent, one call per finger, each with the same count.
                for (int i = 0; i < event.getPointerCount(); i++)
                {
                    touchMoveJni(m_viewportHandle, event.getPointerId(i), event.getX(i), event.getY(i), event.getPointerCount());
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                int actionIndex = event.getActionIndex();
                touchUpJni(m_viewportHandle, event.getPointerId(actionIndex), event.getPointerCount());
                break;
            }
            // Other masked actions, such as hover, are not reported to native code but are still
            // consumed.
            case MotionEvent.ACTION_CANCEL:
            {
                touchCancelledJni(m_viewportHandle);
                break;
            }
        }

        return true;
    }


    /**
     * Indication if view can handle text editor. Always return false.
     */
    @Override public boolean onCheckIsTextEditor() {return false;}


    private void openContextMenu()
    {
        if (m_context instanceof Activity)
        {
            Activity activity = (Activity) m_context;
            activity.openContextMenu(this);
        }
    }

    /**
     * Runs for changes to this view or any ancestor. A VISIBLE change is replaced by the value
     * last requested through setVisibility, so an ancestor becoming visible cannot reveal a view
     * the caller hid; other values are applied as they are. super.setVisibility calls back into
     * this method, and m_changingVisibility stops that nested call from re-entering and from
     * overwriting m_actualVisibility.
     */
    @Override protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (!m_changingVisibility)
        {
            m_changingVisibility = true;
            setVisibility(visibility == VISIBLE ? m_actualVisibility : visibility);
            m_changingVisibility = false;
        }
    }

    /**
     * m_actualVisibility starts as VISIBLE, so until a caller hides the view, an ancestor's
     * visibility passes straight through.
     */
    @Override public void setVisibility(int visibility)
    {
        // Remember the visibility requested by code outside this class.
        if (!m_changingVisibility)
            m_actualVisibility = visibility;
        super.setVisibility(visibility);
    }

    /**
     * Registered for the single type listed by GetMessageTypes; type and data are not inspected.
     * After the first call the background is null, so later calls do nothing.
     */
    public void HandleMessage(String type, JsonValue data)
    {
        // Remove the loading background now that we've opened a view.
        if (getBackground() != null)
            setBackgroundDrawable(null);
    }

    public List<String> GetMessageTypes()
    {
        List<String> list = new ArrayList<String>(1);
        list.add("DgnClientFx.Message.ViewOpened");
        return list;
    }

    public void dumpViewInfo()
    {
        dumpViewInfoJni(m_viewportHandle);
    }

    public void requestBitmapAsync(BitmapResponseDelegate responseDelegate)
    {
        requestImageDataAsync(new ImageDataResponseDelegate()
        {
            @Override
            public boolean onImageDataReceived(int imageData[])
            {
                // Width and height are read when the image arrives, not when it was requested. The
                // buffer must hold at least width*height ints, one ARGB_8888 pixel each, or
                // createBitmap throws; a 1080x1920 view needs 2,073,600.
                Bitmap bmp = Bitmap.createBitmap(imageData, DgnView.this.getWidth(), DgnView.this.getHeight(), Bitmap.Config.ARGB_8888);
                responseDelegate.onBitmapReceived(bmp);
                return true;
            }
        });
    }

    public void requestImageDataAsync(ImageDataResponseDelegate responseDelegate)
    {
        // The delegate is registered before the capture is requested, so a response that arrives
        // quickly cannot be missed. The buffer is only fetched from native code once the filled
        // message arrives.
        DgnClientFx.registerResponseDelegate(DgnView.MESSAGE_ImageCaptureBufferFilled, new AsyncResponseDelegate()
        {
            @Override
            public boolean onResponseReceived(String responseType, JsonValue responseObj)
            {
                responseDelegate.onImageDataReceived(DgnView.this.getImageCaptureBufferJni(m_viewportHandle));
                return true;
            }
        });

        requestImageCaptureBufferAsync(m_viewportHandle);
    }

    /**
     * Called immediately after the surface is first created.
     *
     * The native surface is provided with getHolder().getSurface()
     *
     * @param holder The SurfaceHolder whose surface is being created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].surfaceCreated (m_state=" + m_state + "; m_surfaceCreated=" + m_surfaceCreated + ")");

        // Seeing surfaceCreated while m_surfaceCreated is still true means a second create arrived
        // with no surfaceDestroyed in between, so the surface handed to native code earlier may no
        // longer be the live one.
        boolean surfaceMaybeLost = m_surfaceCreated;
        // Set before resume() is reached below, because resume() returns early whenever
        // m_surfaceCreated is false.
        m_surfaceCreated = true;

        // The handler is added here and removed in surfaceDestroyed, so HandleMessage only runs
        // while a surface exists.
        DgnClientFx.Messages().AddHandler(this);

        // Only a first surface on a viewport that is not suspended goes to setViewportReadyJni and
        // jumps straight to STATE_Active. A repeated create, or a create after a suspend, goes
        // through resume(), which hands the current surface to resumeJni.
        if (!surfaceMaybeLost && STATE_Suspended != m_state)
        {
            // If the surface wasn't yet created or surfaceDestroyed had been called,
            // pass the surface to native code so that it can be made the rendering surface.
            // If the surface is being re-acquired, resume() will handle which surface should be used.
            setViewportReadyJni(m_viewportHandle, getHolder().getSurface());
            m_state = STATE_Active;
        }
        else
        {
            // If the surface might be re-acquired, call resume() to handle this case.
            // If the viewport isn't suspended, resume() will return early.
            resume();
        }
    }

    /**
     * Called whenever the format and size of a surface change.
     *
     * @param holder The SurfaceHolder whose surface has changed.
     * @param format The new PixelFormat of the surface.
     * @param w The new width of the surface.
     * @param h The new height of the surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].surfaceChanged: w=" + w + ", h=" + h);
        // w and h are only logged; native code is given just the handle.
        handleViewportResizeJni(m_viewportHandle);
    }

    /**
     * Called when the surface requires redrawing.
     *
     * @param holder The SurfaceHolder whose surface needs to be redrawn.
     */
    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder)
    {
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].surfaceRedrawNeeded");

        redrawViewportJni(m_viewportHandle);
    }

    /**
     * Called immediately before a surface is being destroyed.
     *
     * @param holder The SurfaceHolder whose surface is being destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].surfaceDestroyed");

        DgnClientFx.Messages().RemoveHandler(this);

        // Suspend rendering now, since the surface is going away.
        suspend();
        // Cleared after suspend() so the next surfaceCreated is not treated as a repeat. If the
        // state is now STATE_Suspended, that create resumes; if it stayed STATE_Detached, it calls
        // setViewportReadyJni again.
        m_surfaceCreated = false;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].onAttachedToWindow");

        // Only the most recently attached view keeps setZOrderMediaOverlay(true). Every earlier
        // view is demoted first, so at most one view in s_viewports holds the overlay at a time.
        for (int i = 0; i < s_viewports.size(); i++)
            s_viewports.get(i).setZOrderMediaOverlay(false);
        s_viewports.add(this);
        setZOrderMediaOverlay(true);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].onDetachedFromWindow");

        // On detach the overlay passes to the last view still in the list, which is the most
        // recently attached survivor. This happens even during a parent change, and
        // onAttachedToWindow re-adds the view when it lands in its new parent.
        setZOrderMediaOverlay(false);
        s_viewports.remove(this);
        if (!s_viewports.isEmpty())
            s_viewports.get(s_viewports.size() - 1).setZOrderMediaOverlay(true);
        // When a view is moved from one layout to another, the viewport should not be closed.
        // Parent controls set a flag to indicate that the parent is changing.
        if (m_isParentChanging)
        {
            DgnClientFx.logV("DgnView[" + m_viewportHandle + "].onDetachedFromWindow - ignoring due to parent change");
            return;
        }

        // Close the native viewport.
        closeViewportJni(m_viewportHandle, true);

        setZOrderMediaOverlay(false);

        // Returning to STATE_Detached with m_surfaceCreated false makes a later surfaceCreated
        // call setViewportReadyJni again instead of resume().
        m_state = STATE_Detached;
        m_surfaceCreated = false;
    }

    /**
     * While this is true, detaching skips closeViewportJni and keeps m_state and m_surfaceCreated
     * as they are. It has to be cleared again afterwards, or a real detach will also leave the
     * native viewport open.
     */
    void setIsParentChanging(boolean isParentChanging)
    {
        m_isParentChanging = isParentChanging;
    }

    /**
     * Called when the surface is destroyed. Suspends the native viewport if it is active.
     */
    private void suspend()
    {
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].suspend");

        // Only STATE_Active moves to STATE_Suspended. A destroy while detached or already
        // suspended changes nothing, so suspendJni is never called twice in a row.
        if (STATE_Active != m_state)
        {
            DgnClientFx.logV("DgnView[" + m_viewportHandle + "].suspend early return (m_state=" + m_state + ")");
            return;
        }

        // The gyro listener is dropped while suspended, but m_isGyroListenerRegistered stays true
        // so resume() knows to register it again.
        if (m_isGyroListenerRegistered) GyroService.unregisterListener(m_gyroListener);
        suspendJni(m_viewportHandle);
        m_state = STATE_Suspended;
    }

    /**
     * Called when the surface is re-acquired. Resumes the native viewport if it is suspended.
     */
    private void resume()
    {
        DgnClientFx.logV("DgnView[" + m_viewportHandle + "].resume");

        // Both a suspended native viewport and a live surface are needed. A resume requested by
        // surfaceCreated on a viewport that is active or detached does nothing.
        if (STATE_Suspended != m_state || !m_surfaceCreated)
        {
            DgnClientFx.logV("DgnView[" + m_viewportHandle + "].resume early return (m_state=" + m_state + "; m_surfaceCreated=" + m_surfaceCreated + ")");
            return;
        }

        // The listener is re-registered before rendering restarts, mirroring suspend(), which
        // drops it before suspendJni.
        if (m_isGyroListenerRegistered) GyroService.registerListener(m_gyroListener);
        resumeJni(m_viewportHandle, getHolder().getSurface());
        m_state = STATE_Active;
    }

    int getViewportHandle()
    {
        return m_viewportHandle;
    }

    /* -----------------------------------------------------------------------------------------
       Static methods that initialize the JSON options object which can be passed to various
       APIs that accept an options parameter. This is primarily provided for completeness since
       new JsonObjects will get implicitly constructed when using the provided overloads that
       accept a basic object(s) and populated accordingly. However, this pattern might be
       useful if a JsonObject is pre-cached for the sake of reuse.
    */

    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#zoomAbout(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param x Screen x coordinate where the user's fingers were placed.
     * @param y Screen y coordinate where the user's fingers were placed.
     * @param scaleFactor Scale factor provided by the gesture detector.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getZoomAboutOptions(int x, int y, double scaleFactor)
    {
        // An exception while filling the object is logged, and the partly filled object is still
        // returned, never null. Every option builder in this class follows the same pattern.
        JsonObject zoomAboutOptions = new JsonObject();
        try
        {
            zoomAboutOptions.add("x", x);
            zoomAboutOptions.add("y", y);
            zoomAboutOptions.add("scaleFactor", scaleFactor);
            zoomAboutOptions.add("immediateHeal", true);
        }
        catch(Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return zoomAboutOptions;
    }

    /**
     * Zooms the view. Zoom to and focus on the screen coordinates provided by applying the
     * scale factor.
     * <p>
     * The scale factor is used to control whether the view zooms IN or zooms OUT.
     *      *   > 1.0 = zooms in
     *      *   < 1.0 = zooms out
     * </p>
     *
     * @param x Screen x coordinate where the user's fingers were placed.
     * @param y Screen y coordinate where the user's fingers were placed.
     * @param scaleFactor Scale factor provided by the gesture detector.
     */
    public void zoomAbout(int x, int y, double scaleFactor)
    {
        zoomAbout(getZoomAboutOptions(x, y, scaleFactor));
    }

    /**
     * Zooms the view. Zoom to and focus on the screen coordinates provided by applying the
     * scale factor.
     * <p>
     * The scale factor is used to control whether the view zooms IN or zooms OUT.
     *      *   > 1.0 = zooms in
     *      *   < 1.0 = zooms out
     * </p>
     * @param zoomAboutOptions <p>All parameters are required. Below are some details for specific parameters:</p>
     *                         <p>scaleFactor
     *                         <ul>
     *                         <li>  > 1.0 = zooms in  </li>
     *                         <li>  < 1.0 = zooms out </li>
     *                         </ul></p>
     */
    public void zoomAbout(JsonObject zoomAboutOptions)
    {
        executeViewCommand(ViewCommand.ZOOM_ABOUT, zoomAboutOptions);
    }

    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#zoom(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param zoomDirection Can be used as an alternative method of specifying a zoom factor. Instead
     *                      of having the consumer of the API know about the default factor values,
     *                      this parameter can be used to provide a default "in" vs. "out" factor.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getZoomOptions(ZoomDirection zoomDirection)
    {
        JsonObject zoomOptions = null;
        // A null zoomDirection throws NullPointerException from this switch before any options are
        // built.
        switch (zoomDirection)
        {
            case IN:
                zoomOptions = getZoomOptions(DEFAULT_ZOOM_IN_FACTOR);
                break;

            case OUT:
                zoomOptions = getZoomOptions(DEFAULT_ZOOM_OUT_FACTOR);
                break;

            default:
                DgnClientFx.logE("Unknown ZoomDirection");
                break;
        }
        return zoomOptions;
    }

    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#zoom(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param zoomFactor <p>All parameters are required. Below are some details for specific parameters:</p>
     *                   <p>zoomFactor
     *                   <ul>
     *                   <li>  ~0.5714 = default 'zoom in' value  </li>
     *                   <li>  1.75 = default 'zoom out' value     </li>
     *                   </ul></p>
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getZoomOptions(double zoomFactor)
    {
        // Unlike most builders in this class, this one adds no immediateHeal member, and neither
        // do the zoom-to-element builders.
        JsonObject zoomOptions = new JsonObject();
        try
        {
            zoomOptions.add("zoomFactor", zoomFactor);
        }
        catch(Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return zoomOptions;
    }

    /**
     * Zoom in, centered on the view center.
     */
    public void zoomIn()
    {
        zoom(getZoomOptions(ZoomDirection.IN));
    }

    /**
     * Zoom out, centered on the view center.
     */
    public void zoomOut()
    {
        zoom(getZoomOptions(ZoomDirection.OUT));
    }

    /**
     * Common zoom API that provides defaulted settings. Note that explicit zoomAbout APIs are also
     * available to implement custom zoom about specific screen coordinates.
     *
     * @param zoomOptions <p>All parameters are required. Below are some details for specific parameters:</p>
     *                    <p>zoomFactor
     *                    <ul>
     *                    <li>  ~0.5714 = default 'zoom in' value </li>
     *                    <li>  1.75 = default 'zoom out' value    </li>
     *                    </ul></p>
     */
    public void zoom(JsonObject zoomOptions)
    {
        executeViewCommand(ViewCommand.ZOOM, zoomOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#zoomToElement(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param elementId The ID of the element to zoom to.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getZoomToElementOptions(long elementId)
    {
        JsonObject zoomToElementOptions = new JsonObject();
        try
        {
            zoomToElementOptions.add("elementId", elementId);
        }
        catch(Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return zoomToElementOptions;
    }

    /**
     * Zooms to an element based on the given element id.
     *
     * @param elementId The ID of the element to zoom to.
     */
    public void zoomToElement(long elementId)
    {
        zoomToElement(getZoomToElementOptions(elementId));
    }

    /**
     * Zooms to an element based on the given element id
     *
     * @param zoomToElementOptions <p>elementId
     *                             <ul>
     *                             <li> The ID of the element to zoom to. </li>
     *                             </ul></p>
     */
    public void zoomToElement(JsonObject zoomToElementOptions)
    {
        executeViewCommand(ViewCommand.ZOOM_TO_ELEMENT, zoomToElementOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#zoomToElements(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param elementIds An array of element IDs that defines the collection to be fit.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getZoomToElementsOptions(long [] elementIds)
    {
        JsonObject zoomToElementsOptions = new JsonObject();
        try
        {
            JsonArray jsonIds = new JsonArray();
            // A null elementIds throws inside the try, so the options are logged and returned
            // without an elementIds member. An empty array yields an empty elementIds list.
            for (int i=0; i<elementIds.length; i++)
                jsonIds.add(elementIds[i]);
            zoomToElementsOptions.add ("elementIds", jsonIds);
        }
        catch(Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return zoomToElementsOptions;
    }

    /**
     * Zooms to the elements with the given element ids.
     *
     * @param elementIds An array of element IDs that defines the collection to be fit.
     */
    public void zoomToElements(long [] elementIds)
    {
        zoomToElements(getZoomToElementsOptions(elementIds));
    }

    /**
     * Zooms to the elements with the given element ids.
     *
     * @param zoomToElementsOptions <p>elementIds
     *                             <ul>
     *                             <li> An array of element IDs that defines the collection to be fit. </li>
     *                             </ul></p>
     */
    public void zoomToElements(JsonObject zoomToElementsOptions)
    {
        executeViewCommand(ViewCommand.ZOOM_TO_ELEMENTS, zoomToElementsOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#zoomToSelectionSet(JsonObject)}.
     *
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getZoomToSelectionSetOptions()
    {
        return new JsonObject();
    }

    /**
     * Zooms to the current selection set.
     */
    public void zoomToSelectionSet()
    {
        zoomToSelectionSet(getZoomToSelectionSetOptions());
    }

    /**
     * Zooms to the current selection set.
     *
     * @param zoomToSelectionSetOptions All parameters are currently unnecessary.
     */
    public void zoomToSelectionSet(JsonObject zoomToSelectionSetOptions)
    {
        executeViewCommand(ViewCommand.ZOOM_TO_SS, zoomToSelectionSetOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#setRange2d(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param leftX The left X coordinate of the 2D range to set as this view's range.
     * @param lowY The low Y coordinate of the 2D range to set as this view's range.
     * @param rightX The right X coordinate of the 2D range to set as this view's range.
     * @param highY The high Y coordinate of the 2D range to set as this view's range.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getSetRange2dOptions(double leftX, double lowY, double rightX, double highY)
    {
        JsonObject setRange2dOptions = new JsonObject();
        try
        {
            JsonObject range = new JsonObject();
            // Arguments arrive as left, low, right, high but are stored as the x range and then
            // the y range: leftX to xlow, rightX to xhigh, lowY to ylow, highY to yhigh. Nothing
            // here checks that low is below high.
            range.add("xlow", leftX);
            range.add("xhigh", rightX);
            range.add("ylow", lowY);
            range.add("yhigh", highY);
            setRange2dOptions.add("range", range);
            setRange2dOptions.add("immediateHeal", true);
        }
        catch(Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return setRange2dOptions;
    }

    /**
     * Provides a range to set this view to show.
     *
     * @param leftX The left X coordinate of the 2D range to set as this view's range.
     * @param lowY The low Y coordinate of the 2D range to set as this view's range.
     * @param rightX The right X coordinate of the 2D range to set as this view's range.
     * @param highY The high Y coordinate of the 2D range to set as this view's range.
     */
    public void setRange2d(double leftX, double lowY, double rightX, double highY)
    {
        setRange2d(getSetRange2dOptions(leftX, lowY, rightX, highY));
    }

    /**
     * Provides a range to set this view to show.
     *
     * @param setRange2dOptions <p>range
     *                             <ul>
     *                             <li> An object with xlow, xhigh, ylow and yhigh: the 2D range to set as this view's range. </li>
     *                             </ul></p>
     */
    public void setRange2d(JsonObject setRange2dOptions)
    {
        executeViewCommand(ViewCommand.SET_RANGE2D, setRange2dOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#setCenter(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param x The x coordinate of the point that defines the view center.
     * @param y The y coordinate of the point that defines the view center.
     * @param zoomRadius The radius of the view
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    public static JsonObject getSetCenterOptions(double x, double y, double zoomRadius)
    {
        JsonObject setCenterOptions = new JsonObject();
        try
        {
            setCenterOptions.add("x", x);
            setCenterOptions.add("y", y);
            setCenterOptions.add("zoomRadius", zoomRadius);
            setCenterOptions.add("immediateHeal", true);
        }
        catch(Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return setCenterOptions;
    }

    /**
     * Provides a 2D point to set the center of the view and a zoom factor to set the radius.
     *
     * @param x The x coordinate of the point that defines the view center.
     * @param y The y coordinate of the point that defines the view center.
     * @param zoomRadius The radius of the view
     */
    public void setCenter(double x, double y, double zoomRadius)
    {
        setCenter(getSetCenterOptions(x, y, zoomRadius));
    }

    /**
     * Provides a 2D point to set the center of the view and a zoom factor to set the radius.
     *
     * @param setCenterOptions <p>x
     *                             <ul>
     *                             <li> The x coordinate of the point that defines the view center. </li>
     *                             </ul>
     *                             <p>y
     *                             <ul>
     *                             <li> The y coordinate of the point that defines the view center. </li>
     *                             </ul>
     *                             <p>zoomRadius
     *                             <ul>
     *                             <li> The radius of the view </li>
     *                             </ul></p>
     */
    public void setCenter(JsonObject setCenterOptions)
    {
        executeViewCommand(ViewCommand.SET_CENTER, setCenterOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#fit(JsonObject)}.
     *
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    private static JsonObject getFitOptions()
    {
        JsonObject fitOptions = new JsonObject();
        try
        {
            fitOptions.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return fitOptions;
    }

    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#fit(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param marginLeft The margin on the left side that should be accounted for.
     * @param marginTop The margin on the top side that should be accounted for.
     * @param marginRight The margin on the right side that should be accounted for.
     * @param marginBottom The margin on the bottom side that should be accounted for.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    private static JsonObject getFitOptions(int marginLeft, int marginTop, int marginRight, int marginBottom)
    {
        JsonObject fitOptions = new JsonObject();
        try
        {
            JsonObject margins = new JsonObject();
            margins.add("left", marginLeft);
            margins.add("top", marginTop);
            margins.add("right", marginRight);
            margins.add("bottom", marginBottom);
            fitOptions.add("margins", margins);
            fitOptions.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return fitOptions;
    }

    /**
     * Fits this view to the entire model.
     */
    public void fit()
    {
        fit(getFitOptions());
    }

    /**
     * Fits this view to the entire model.
     *
     * @param marginLeft The margin on the left side that should be accounted for.
     * @param marginTop The margin on the top side that should be accounted for.
     * @param marginRight The margin on the right side that should be accounted for.
     * @param marginBottom The margin on the bottom side that should be accounted for.
     */
    public void fit(int marginLeft, int marginTop, int marginRight, int marginBottom)
    {
        fit(getFitOptions(marginLeft, marginTop, marginRight, marginBottom));
    }

    /**
     * Fits this view to the entire model.
     *
     * @param fitOptions <p>margins
     *                             <ul>
     *                             <li> An object with left, top, right and bottom: the margins that should be accounted for. </li>
     *                             </ul></p>
     */
    public void fit(JsonObject fitOptions)
    {
        executeViewCommand(ViewCommand.FIT, fitOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#setModelDisplay(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param modelId The model id
     * @param shouldModelBeDisplayed if false, elements in the model should not be drawn in 2d or 3d view.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    private static JsonObject getSetModelDisplayOptions(long modelId, boolean shouldModelBeDisplayed)
    {
        JsonObject setModelDisplayOptions = new JsonObject();
        try
        {
            setModelDisplayOptions.add("modelId", modelId);
            setModelDisplayOptions.add("shouldModelBeDisplayed", shouldModelBeDisplayed);
            setModelDisplayOptions.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return setModelDisplayOptions;
    }

    /**
     * Sets whether or not the given model will be shown in the view.
     *
     * @param modelId The model id
     * @param shouldModelBeDisplayed if false, elements in the model should not be drawn in 2d or 3d view.
     */
    public void setModelDisplay(long modelId, boolean shouldModelBeDisplayed)
    {
        setModelDisplay(getSetModelDisplayOptions(modelId, shouldModelBeDisplayed));
    }

    /**
     * Sets whether or not the given model will be shown in the view.
     *
     * @param setModelDisplayOptions <p>modelId
     *                             <ul>
     *                             <li> The model id </li>
     *                             </ul>
     *                             <p>shouldModelBeDisplayed
     *                             <ul>
     *                             <li> if false, elements in the model should not be drawn in 2d or 3d view. </li>
     *                             </ul></p>
     */
    public void setModelDisplay(JsonObject setModelDisplayOptions)
    {
        executeViewCommand(ViewCommand.SET_MODEL_DISPLAY, setModelDisplayOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#setCategoryDisplay(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param categoryId The category id
     * @param shouldCategoryBeDisplayed If set to false, the category will not be shown in this view.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    private static JsonObject getSetCategoryDisplayOptions(long categoryId, boolean shouldCategoryBeDisplayed)
    {
        JsonObject setCategoryDisplayOptions = new JsonObject();
        try
        {
            setCategoryDisplayOptions.add("categoryId", categoryId);
            setCategoryDisplayOptions.add("shouldCategoryBeDisplayed", shouldCategoryBeDisplayed);
            setCategoryDisplayOptions.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return setCategoryDisplayOptions;
    }

    /**
     * Sets whether or not the given category will be shown in the view.
     *
     * @param categoryId The category id
     * @param shouldCategoryBeDisplayed If set to false, the category will not be shown in this view.
     */
    public void setCategoryDisplay(long categoryId, boolean shouldCategoryBeDisplayed)
    {
        setCategoryDisplay(getSetCategoryDisplayOptions(categoryId, shouldCategoryBeDisplayed));
    }

    /**
     * Sets whether or not the given category will be shown in the view.
     *
     * @param setCategoryDisplayOptions <p>categoryId
     *                             <ul>
     *                             <li> The category id </li>
     *                             </ul>
     *                             <p>shouldCategoryBeDisplayed
     *                             <ul>
     *                             <li> If set to false, the category will not be shown in this view. </li>
     *                             </ul></p>
     */
    public void setCategoryDisplay(JsonObject setCategoryDisplayOptions)
    {
        executeViewCommand(ViewCommand.SET_LEVEL_DISPLAY, setCategoryDisplayOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#setCategoryTransparency(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param categoryId The category id
     * @param transparency 0 to 1 (0 = opaque, 1 = transparent)
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    private static JsonObject getSetCategoryTransparencyOptions(long categoryId, double transparency)
    {
        JsonObject setCategoryTransparencyOptions = new JsonObject();
        try
        {
            setCategoryTransparencyOptions.add("categoryId", categoryId);
            setCategoryTransparencyOptions.add("transparency", transparency);
            setCategoryTransparencyOptions.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return setCategoryTransparencyOptions;
    }

    /**
     * Sets the transparency of the given category.
     *
     * @param categoryId The category id
     * @param transparency 0 to 1 (0 = opaque, 1 = transparent)
     */
    public void setCategoryTransparency(long categoryId, double transparency)
    {
        setCategoryTransparency(getSetCategoryTransparencyOptions(categoryId, transparency));
    }

    /**
     * Sets the transparency of the given category.
     *
     * @param setCategoryTransparencyOptions <p>categoryId
     *                             <ul>
     *                             <li> The category id </li>
     *                             </ul>
     *                             <p>transparency
     *                             <ul>
     *                             <li> 0 to 1 (0 = opaque, 1 = transparent)  </li>
     *                             </ul></p>
     */
    public void setCategoryTransparency(JsonObject setCategoryTransparencyOptions)
    {
        executeViewCommand(ViewCommand.SET_LEVEL_TRANSPARENCY, setCategoryTransparencyOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#setDisplayStyle(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param name The name of the DisplayStyle to apply to this view.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    private static JsonObject getSetDisplayStyleOptions(String name)
    {
        JsonObject setDisplayStyleOptions = new JsonObject();
        try
        {
            setDisplayStyleOptions.add("name", name);
            setDisplayStyleOptions.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return setDisplayStyleOptions;
    }

    /**
     * Sets this view to use the named DisplayStyle.
     *
     * @param name The name of the DisplayStyle to apply to this view.
     */
    public void setDisplayStyle(String name)
    {
        setDisplayStyle(getSetDisplayStyleOptions(name));
    }

    /**
     * Sets this view to use the named DisplayStyle.
     *
     * @param setDisplayStyleOptions <p>name
     *                             <ul>
     *                             <li> The name of the DisplayStyle to apply to this view.  </li>
     *                             </ul></p>
     */
    public void setDisplayStyle(JsonObject setDisplayStyleOptions)
    {
        executeViewCommand(ViewCommand.SET_DISPLAY_STYLE, setDisplayStyleOptions);
    }


    /**
     * Returns an initialized {@link com.eclipsesource.json.JsonObject} for use with
     * {@link com.obtenix.android.dgn.DgnView#applyStandardViewRotation(JsonObject)}.
     * <p>
     * All parameters are required as wells as the JsonObject itself.
     * </p>
     *
     * @param se The requested standard view rotation matrix.
     * @return A properly-initialized {@link com.eclipsesource.json.JsonObject} for use with the aforementioned method.
     */
    private static JsonObject getApplyStandardViewRotationOptions(StandardViewRotation se)
    {
        JsonObject applyStandardViewRotationOptions = new JsonObject();
        try
        {
            // The enum's int value is sent, not its ordinal, so NOT_STANDARD goes out as -1 and
            // TOP as 1. A null rotation throws inside the try and yields options with no
            // standardView.
            applyStandardViewRotationOptions.add("standardView", se.getValue());
            applyStandardViewRotationOptions.add("immediateHeal", true);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        return applyStandardViewRotationOptions;
    }

    /**
     * Applies the given standard view rotation matrix to this view.
     *
     * @param standardViewEnum The requested standard view rotation matrix.
     */
    public void applyStandardViewRotation(StandardViewRotation standardViewEnum)
    {
        applyStandardViewRotation(getApplyStandardViewRotationOptions(standardViewEnum));
    }

    /**
     * Applies the given standard view rotation matrix to this view.
     *
     * @param applyStandardViewRotationOptions <p>standardView
     *                             <ul>
     *                             <li> The requested standard view rotation matrix. </li>
     *                             </ul></p>
     */
    public void applyStandardViewRotation(JsonObject applyStandardViewRotationOptions)
    {
        executeViewCommand(ViewCommand.APPLY_STANDARD_VIEW, applyStandardViewRotationOptions);
    }

    /**
     * Aligns the center of this view with the GPS location.
     *
     * @param persist Whether the GPS alignment should persist.
     */
    public void alignWithGPS(boolean persist)
    {
        JsonObject alignWithGPSOptions = new JsonObject();
        try
        {
            alignWithGPSOptions.add("persist", persist);
        }
        catch (Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
        alignWithGPS(alignWithGPSOptions);
    }

    /**
     * Aligns the center of this view with the GPS location.
     *
     * @param alignWithGPSOptions <p>persist
     *                             <ul>
     *                             <li> Whether the GPS alignment should persist. </li>
     *                             </ul></p>
     */
    public void alignWithGPS(JsonObject alignWithGPSOptions)
    {
        executeViewCommand(ViewCommand.ALIGN_WITH_GPS, alignWithGPSOptions);
    }

    /**
     * Cancels a previous call to align with GPS.
     */
    public void cancelAlignWithGPS()
    {
        executeViewCommand(ViewCommand.CANCEL_ALIGN_WITH_GPS, new JsonObject());
    }

    /**
     * Convenience overload that will add default options. The resulting JsonObject is often
     * used in conjunction with other APIs such as Zoom, applyStandardViewRotation, setCenter, etc.
     *
     * @param optionsObj The {@link com.eclipsesource.json.JsonObject} to which default animation
     *                   options will be added.
     */
    public static void addAnimationOptions(JsonObject optionsObj)
    {
        // Defaults are a 1500 ms animation, a velocityFactor of 1000, and a rangePadding of 1.0,
        // which makes the motion span the whole time.
        addAnimationOptions(optionsObj, 1500, 1000, 1.0);
    }

    /**
     * Convenience overload that will add custom options. The resulting JsonObject is often
     * used in conjunction with other APIs such as Zoom, applyStandardViewRotation, setCenter, etc.
     *
     * @param optionsObj The {@link com.eclipsesource.json.JsonObject} to which animation options
     *                   will be added.
     * @param time Time (in milliseconds) over which the animation occurs.
     * @param velocityFactor A factor used in conjunction with the movement distance to determine the
     *                       speed of the animation.
     * @param rangePadding Fraction of the animation time span over which the motion occurs.
     */
    public static void addAnimationOptions(JsonObject optionsObj, int time, int velocityFactor, double rangePadding)
    {
        JsonObject animationObj = new JsonObject();
        try
        {
            animationObj.add("time", time);
            animationObj.add("velocityFactor", velocityFactor);
            animationObj.add("rangePadding", rangePadding);
            // Modifies the caller's object in place. JsonObject.add appends rather than replaces,
            // so calling this twice on one object leaves two animation members.
            optionsObj.add("animation", animationObj);
        }
        catch(Exception e)
        {
            DgnClientFx.logE("ERROR: failed to initialize JSON object values.");
            e.printStackTrace();
        }
    }

    private enum ViewCommand
    {
        /**
         * These ints, not ordinals, are the command ids sent to native code, so renumbering or
         * reusing one changes which command runs. The category methods send the SET_LEVEL_* ids.
         */
        ZOOM                        (0),
        ZOOM_ABOUT                  (1),
        ZOOM_TO_ELEMENT             (2),
        ZOOM_TO_ELEMENTS            (3),
        ZOOM_TO_SS                  (4),

        FIT                         (5),
        SET_RANGE2D                 (6),
        SET_CENTER                  (7),

        SET_MODEL_DISPLAY           (8),
        SET_LEVEL_DISPLAY           (9),
        SET_LEVEL_TRANSPARENCY      (10),
        SET_DISPLAY_STYLE           (11),
        APPLY_STANDARD_VIEW         (12),

        ALIGN_WITH_GPS              (13),
        CANCEL_ALIGN_WITH_GPS       (14);

        private final int m_value;
        private static final SparseArray<ViewCommand> m_values = new SparseArray<>(9);

        static
        {
            for (ViewCommand e : EnumSet.allOf(ViewCommand.class))
                m_values.put(e.getValue(), e);
        }

        ViewCommand(int value) {m_value = value;}
        public int getValue() {return m_value;}
    }

    /**
     * Options cross to native code as their JSON text. A null options object throws
     * NullPointerException before the native call.
     */
    private void executeViewCommand(ViewCommand cmd, JsonObject options)
    {
        executeViewCommand(m_viewportHandle, cmd.getValue(), options.toString());
    }

    public void performUndoOperation(boolean isEnabled)
    {
        performUndoOperationJni(m_viewportHandle, isEnabled);
    }

    public void scroll(int offsetX, int offsetY)
    {
        // Public scrolls always keep inertia; only the package-private overload can turn that off.
        scrollJni(m_viewportHandle, offsetX, offsetY, true);
    }

    void scroll(int offsetX, int offsetY, boolean saveinertia)
    {
        scrollJni(m_viewportHandle, offsetX, offsetY, saveinertia);
    }

    /**
     * Aligns this view to the device's orientation using its gyroscope sensor.
     *
     * @param persist when set to true, the view will get locked to follow the gyro aligned orientation.
     * @param orientationMode The orientation mode used by the gyro listener.
     * @param resetOrientation when set to true, current device orientation will be used for view alignment.
     */
    public void alignWithGyroscope(boolean persist, int orientationMode, boolean resetOrientation)
    {
        // De-register the listener if it was already registered and re-register using new values
        cancelAlignWithGyroscope();

        // cancelAlignWithGyroscope has already unregistered the listener, so it is registered
        // exactly once below, whether it is new or reused.
        alignWithGyroscopeJni(m_viewportHandle, persist, resetOrientation);
        if (null == m_gyroListener)
        {
            // The listener is bound to this view's handle once. Later calls only update the mode
            // and persistence on the same instance.
            m_gyroListener = new DgnViewGyroBridge(m_viewportHandle, orientationMode, persist);
        }
        else
        {
            // Listener was previously created and needs to use new values
            m_gyroListener.SetOrientationMode(orientationMode);
            m_gyroListener.SetPersistence(persist);

            // Only resetOrientation clears the stored reference frame; otherwise the reused
            // listener keeps its old one.
            if (resetOrientation)
                m_gyroListener.setReferenceFrameOrientation(null);
        }
        GyroService.registerListener(m_gyroListener);

        // Stays true across suspend and resume so the listener follows the surface lifecycle. Only
        // cancelAlignWithGyroscope clears it.
        m_isGyroListenerRegistered = true;
    }

    public void cancelAlignWithGyroscope()
    {
        // m_gyroListener is kept after cancelling, so a later alignWithGyroscope reuses the same
        // instance.
        cancelAlignWithGyroscopeJni(m_viewportHandle);
        GyroService.unregisterListener(m_gyroListener);

        m_isGyroListenerRegistered = false;
    }

    /**
     * Executes a view command in native code.
     * @param viewportHandle
     * @param cmd   Command identifier.
     * @param params String argument. JSON object encoded in a string.
     */
    private native void executeViewCommand(int viewportHandle, int cmd, String params);

    private native void dumpViewInfoJni(int viewportHandle);

    private native void handleViewportResizeJni(int viewportHandle);

    private native int closeViewportJni(int viewportHandle, boolean isDetachedFromWindow);

    private native void requestImageCaptureBufferAsync(int viewportHandle);
    private native int[] getImageCaptureBufferJni(int viewportHandle);

    // Native surface state
    private native int suspendJni(int viewportHandle);
    private native int resumeJni(int viewportHandle, Surface nativeSurface);
    private native int setViewportReadyJni(int viewportHandle, Surface nativeSurface);

    private native int redrawViewportJni(int viewportHandle);

    // Native state
    private native int getNextFreeViewportHandleJni();
    private native int openViewportJni(int viewportHandle, long viewId);

    private native void performUndoOperationJni(int viewportHandle, boolean doPrevious);

    private native void scrollJni(int viewportHandle, int offsetX, int offsetY, boolean saveinertia);

    // Touch input
    private native void touchDownJni(int viewportHandle, int pointerId, float x, float y, int touchCount);
    private native void touchMoveJni(int viewportHandle, int pointerId, float x, float y, int touchCount);
    private native void touchUpJni(int viewportHandle, int pointerId, int touchCount);
    private native void touchCancelledJni(int viewportHandle);

    private native void alignWithGyroscopeJni(int viewportHandle, boolean persist, boolean resetOrientation);
    private native void cancelAlignWithGyroscopeJni(int viewportHandle);
}
