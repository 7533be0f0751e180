/*
 * Binds one Android View, reached through IPortableUiView, to a script-driven UI context. It
 * forwards touches, gestures and scroll offsets to the context under this proxy's id, and draws
 * backgrounds from colour, gradient, border and corner settings. A partial border is drawn into a
 * cached bitmap instead of a GradientDrawable. It also runs its own anchor layout in dp: each
 * proxy works out its position and size lazily from flags, insets, offsets and dependency proxies
 * (or its parent), and caches the result against a static layout id that invalidation bumps.
 * Layout changes are queued in static lists and reported on the next global layout or posted
 * callback. setTmpValues must run before construction, because the constructor reads the context
 * and id from those statics.
 */
package com.obtenix.android.dgn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implements OnGestureListener so that a GestureDetector, created only when gestures are enabled,
 * can deliver taps and long presses back to this proxy. The getViewAs* methods return null here,
 * so a caller can tell which widget type is wrapped only by overriding them.
 */
public class PortableUiViewProxy implements GestureDetector.OnGestureListener 
{
    /**
     * Static layout generation shared by all proxies. A proxy's cached layout counts as valid only
     * while its m_lastLayoutId equals this value, so one increment makes every proxy recompute the
     * next time one of its position or size getters is called.
     */
    private static int s_layoutId = 0;
    /**
     * Stays true from an invalidation until the next onViewGroupLayout, so that any number of
     * setter calls in between bump s_layoutId only once. It starts true, so the first invalidation
     * does not bump the id; every proxy starts with m_lastLayoutId -1 and is stale anyway.
     */
    private static boolean s_systemLayoutPending = true;

    /**
     * The wrapped view. It is null for proxies made by createPortableUiViewProxy, which is why
     * layout() and invalidateLayout test it before calling getView.
     */
    private IPortableUiView m_view = null;
    /**
     * Identifier sent with every event, object-interface request and layout report. The
     * constructor takes it from s_tmpId, and setId can replace it later.
     */
    private int m_id = -1;
    private GestureDetector m_gestureDetector = null;
    private JavaScriptUiContext m_context = null;
    /**
     * Cleared by View_SetDisableTouches. hitTestView reads it directly on other proxies, and
     * onViewGroupInterceptTouchEvent turns it into interception.
     */
    private boolean m_wantsTouches = true;
    private boolean m_gesturesEnabled = false;
    /**
     * Set by View_AddToParent or View_SetParent. Layout uses it as the anchor for any side without
     * a dependency, and it supplies the starting width or height when these are not fixed.
     */
    private PortableUiViewProxy m_parent = null;
    /**
     * These start at -1 so that they differ from the initial layout values of 0, and the first
     * invokeJsLayoutCallback after InvokeJsCallback is set therefore reports.
     */
    private double m_lastReportedLeftPosition = -1;
    private double m_lastReportedTopPosition = -1;
    private double m_lastReportedWidth = -1;
    private double m_lastReportedHeight = -1;

    // cached copy of the screen density so we dont have to keep getting this from the activity
    private float m_screenDisplayDensity = 0;

    // layout
    private PortableUiViewProxy m_leftDependency = null;
    /**
     * Each side dependency is the proxy whose edge this side lines up with. The matching
     * *DependencyIs* flag picks that proxy's opposite edge instead of the same edge. A null
     * dependency falls back to m_parent, except on the right or bottom when that dimension is
     * fixed.
     */
    private PortableUiViewProxy m_rightDependency = null;
    private PortableUiViewProxy m_topDependency = null;
    private PortableUiViewProxy m_bottomDependency = null;

    /**
     * Insets are dp distances from the anchor edge. When the matching *IsCalculated flag is set
     * they are percentages of the anchor's width or height instead. Offsets work the same way but
     * take a percentage of this proxy's own width or height.
     */
    private double m_leftInset = 0;
    private double m_leftOffset = 0;
    private double m_topInset = 0;
    private double m_topOffset = 0;
    private double m_rightInset = 0;
    private double m_bottomInset = 0;

    /**
     * Layout results in dp, in the same coordinate space as the parent's positions. They are kept
     * up to date through the getters that call layout(), and are converted to pixels only when
     * handed to Android or JS.
     */
    private double m_leftPosition = 0;
    private double m_topPosition = 0;
    private double m_width = 0;
    private double m_height = 0;

    // background drawing stuff
    private double m_borderWidth = 0;
    /**
     * Bit mask of bordered sides. A value of 0 or 15 is drawn as a stroke on the GradientDrawable
     * background, and any value from 1 to 14 switches to the bitmap drawn in onDrawView.
     */
    private int m_borderMask = 0;
    private int m_borderColor = 0;
    /**
     * Colours arrive as RGBA ints and stay in that form here. rgbaToArgb converts them each time
     * they are handed to Android.
     */
    private int m_backgroundColor = 0;
    // if a gradient background is being set, here are the colors 
    private int[] m_backgroundGradientColors = null;
    /**
     * Name handed to GradientDrawable.Orientation.valueOf, so it must match an enum constant such
     * as TOP_BOTTOM exactly; any other string makes valueOf throw IllegalArgumentException.
     */
    private String m_gradientOrientation = null;
    // corner Radius var
    private double m_cornerRadius = 0;
    /**
     * Corner bits: 0x1 top-left, 0x2 top-right, 0x4 bottom-left, 0x8 bottom-right. A corner
     * without its bit gets radius 0.
     */
    private int m_cornerRadiusMask = 0;
    // Bitmap drawables used to draw custom backgrounds ( border and corner radius )
    private Bitmap m_backgroundBitmap = null;

    /**
     * Bit set of LayoutFlag values, read and written through isLayoutFlagSet, setLayoutFlag,
     * unsetLayoutFlag and updateLayoutFlag.
     */
    private int m_layoutFlags = 0;
    /**
     * Compared with s_layoutId to decide whether layout() must recompute. forceLayout decrements
     * it so that the comparison fails.
     */
    private int m_lastLayoutId = -1;
    /**
     * Pixel measure specs built by generateMeasureSpecs. getWidthSpec and getHeightSpec hand them
     * out only while CustomMeasureSpecs is set, and otherwise return the caller's default.
     */
    private int m_widthMeasureSpec;
    private int m_heightMeasureSpec;

    /**
     * When this is set and the target still has a view, touches on this view are re-dispatched to
     * the target's view and are not sent to JS.
     */
    private PortableUiViewProxy m_dispatchPointerEventsToView = null;

    /**
     * Takes the context and id from the statics filled by setTmpValues, so a missing setTmpValues
     * call leaves m_context null and the density read throws NullPointerException. Both specs
     * start UNSPECIFIED with size 0. The density is cached once for the dp/pixel conversions in
     * layout, while the drawing and transform methods ask the context each time.
     */
    public PortableUiViewProxy( IPortableUiView view )
    {
        m_view = view;
        m_context = s_tmpContext;
        m_id = s_tmpId;
        m_widthMeasureSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
        m_heightMeasureSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
        m_screenDisplayDensity = m_context.m_screenDisplayDensity;
    }

    public JavaScriptUiContext getContext()
    {
        return m_context;
    }

    /**
     * Creates the JS string object interface for the given function of this view.
     */
    public int createJavaScriptStringObjectInterface( String functionName )
    {
        // The request payload is the id and the function name joined by a space; for example id 42
        // and "getText" give "42 getText". The int the context returns for this request is passed
        // straight back.
        return m_context.getJavaScriptIntegerObjectValue( JavaScriptUiContext.CREATE_VIEW_STRING_OBJECT_INTERFACE_ID, m_id + " " + functionName );
    }

    /**
     * Creates the JS integer object interface; the id and functionName are separated by a space.
     */
    public int createJavaScriptIntegerObjectInterface( String functionName )
    {
        return m_context.getJavaScriptIntegerObjectValue( JavaScriptUiContext.CREATE_VIEW_INTEGER_OBJECT_INTERFACE_ID, m_id + " " + functionName );
    }
    
    /**
     * Same payload format as the string and integer variants above; only the interface id sent to
     * the context differs, both here and in the boolean and platform-object variants.
     */
    public int createJavaScriptDoubleObjectInterface( String functionName )
    {
        return m_context.getJavaScriptIntegerObjectValue( JavaScriptUiContext.CREATE_VIEW_DOUBLE_OBJECT_INTERFACE_ID, m_id + " " + functionName );
    }
    
    public int createJavaScriptBooleanObjectInterface( String functionName )
    {
        return m_context.getJavaScriptIntegerObjectValue( JavaScriptUiContext.CREATE_VIEW_BOOLEAN_OBJECT_INTERFACE_ID, m_id + " " + functionName );
    }
    
    public int createJavaScriptObjectWrapperObjectInterface( String functionName )
    {
        return m_context.getJavaScriptIntegerObjectValue( JavaScriptUiContext.CREATE_VIEW_PLATFORM_OBJECT_INTERFACE_ID, m_id + " " + functionName );
    }

    public void destroyJavaScriptObjectInterface( int identifier )
    {
        // The boolean the context returns for the destroy request is ignored.
        m_context.getJavaScriptBooleanObjectValue( JavaScriptUiContext.DESTROY_VIEW_OBJECT_INTERFACE_ID, identifier );
    }

    public int getId()
    {
        return m_id;
    }

    /**
     * Only views that have a background drawable or a custom border bitmap take touches; others
     * return false, so Android can pass the event on. A redirect target receives the event through
     * dispatchTouchEvent and its result is returned without JS seeing the event. Otherwise JS gets
     * the event first, and the gesture detector runs afterwards.
     */
    public boolean onViewTouchEvent( MotionEvent event )
    {
        boolean consumedEvent = false;
        // only allow touches for views with backgrounds
        if( m_wantsTouches && ( getView().getBackground() != null || m_backgroundBitmap != null ) )
        {
            if( m_dispatchPointerEventsToView != null && m_dispatchPointerEventsToView.getView() != null )
            {
                consumedEvent = m_dispatchPointerEventsToView.getView().dispatchTouchEvent( event );

                // This is not a nice way to handle this invalidation but it does seem to work.
                if( m_dispatchPointerEventsToView != null )
                    m_dispatchPointerEventsToView.getView().invalidate();
            }
            else
            {
                int flagsFromJS = JavaScriptUi.processMotionEvent( event, getId(), m_context );
                // m_wantsTouches is read again after processMotionEvent returns. If it has been
                // cleared by then, the gesture detector is skipped and the event is reported as
                // not consumed.
                if( m_wantsTouches )
                {
                    // m_gesturesEnabled becomes true only in the branch of View_SetEnableGestures
                    // that also creates m_gestureDetector, so the detector exists whenever this
                    // test passes.
                    if( m_gesturesEnabled )
                        m_gestureDetector.onTouchEvent( event );

                    // Any result other than -1 and 0 counts as consumed. For example, 2 returns
                    // true, while 0 or -1 lets the event continue to other handlers.
                    if( flagsFromJS != -1 && flagsFromJS != 0 )
                    {
                        consumedEvent = true;
                    }
                }
            }
        }

        return consumedEvent;
    }

    /**
     * Feeds the gesture detector without calling JS or applying the background test, for callers
     * that deliver the event to JS some other way.
     */
    public void onViewTouchEventGesturesOnly( MotionEvent event )
    {
        if( m_wantsTouches && m_gesturesEnabled )
            m_gestureDetector.onTouchEvent( event );
    }

    /**
     * Returns true when touches are disabled, so the group keeps the events from its children.
     */
    public boolean onViewGroupInterceptTouchEvent( MotionEvent event )
    {
        return !m_wantsTouches;
    }

    /**
     * Draws nothing unless the border is partial. The bitmap is sized from the dp layout size
     * times the density, rounded; for example 100 x 40 dp at density 2.0 gives 200 x 80 px. It is
     * rebuilt only when that size changes or when a setter has cleared it.
     */
    public void onDrawView( Canvas canvas )
    {
        // only a partial border ( mask between 1 and 14 ) needs the custom background bitmap
        if( 0 < m_borderMask && m_borderMask < 15 )
        {
            int width = (int)Math.round( m_width * m_context.getDisplayDensity() );
            int height = (int)Math.round( m_height * m_context.getDisplayDensity() );
            if( width > 0 && height > 0 )
            {
                if( m_backgroundBitmap == null || m_backgroundBitmap.getWidth() != width || m_backgroundBitmap.getHeight() != height )
                {
                    m_backgroundBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
                    drawBackgroundToBitmap( m_backgroundBitmap );
                }
                // Drawn at the scroll offset so that the background stays over the visible area of
                // a scrolled view instead of moving with its content.
                canvas.drawBitmap( m_backgroundBitmap, getView().getScrollX(), getView().getScrollY(), null );
            }
        }
    }

    public void onViewScrollChanged( int scrollX, int scrollY )
    {
        // Scroll offsets are sent in pixels, without dp conversion, together with this proxy's id.
        JavaScriptUi.pointerEventJni( m_context.getNativeContextBuffer(), 15, scrollX, scrollY, 0, m_id, -1, 0.0f, 0.0f );
    }

    private static JavaScriptUiContext s_tmpContext = null;
    private static int s_tmpId = -1;

    protected IPortableUiView getIPortableUiView()
    {
        return m_view;
    }

    public View getView()
    {
        return m_view.getView();
    }

    /**
     * Returns null in this class, like every getViewAs* method. Methods such as
     * View_SetClipChildren and View_SetIsParentChanging check the result for null before using it
     * as a group.
     */
    public ViewGroup getViewAsViewGroup()
    {
        return null;
    }

    public RelativeLayout getViewAsRelativeLayout()
    {
        return null;
    }

    public FrameLayout getViewAsFrameLayout()
    {
        return null;
    }

    public TextView getViewAsTextView()
    {
        return null;
    }

    public EditText getViewAsEditText()
    {
        return null;
    }

    public ImageView getViewAsImageView()
    {
        return null;
    }

    public ScrollView getViewAsScrollView()
    {
        return null;
    }

    public HorizontalScrollView getViewAsHorizontalScrollView()
    {
        return null;
    }

    public ListView getViewAsListView()
    {
        return null;
    }

    public GridView getViewAsGridView()
    {
        return null;
    }

    public Button getViewAsButton()
    {
        return null;
    }

    public ImageButton getViewAsImageButton()
    {
        return null;
    }

    public DatePicker getViewAsDatePicker()
    {
        return null;
    }

    public Spinner getViewAsSpinner()
    {
        return null;
    }

    public SeekBar getViewAsSeekBar()
    {
        return null;
    }

    public Switch getViewAsSwitch()
    {
        return null;
    }

    public WebView getViewAsWebView()
    {
        return null;
    }

    public DgnView getViewAsDgnView()
    {
        return null;
    }
    public DrawerLayout getViewAsDrawerLayout()
    {
        return null;
    }

    /**
     * Hands the wrapped view back to the caller; no state changes here.
     */
    public View View_OnCreate()
    {
        return getView();
    }

    /**
     * Drops the background drawable, the cached border bitmap and the redirect target before
     * telling the wrapped view it was destroyed. Layout fields and dependencies are left as they
     * are.
     */
    protected void View_OnDestroy()
    {
        getView().setBackgroundDrawable( null );
        m_backgroundBitmap = null;
        m_dispatchPointerEventsToView = null;
            
        m_view.onJavaScriptViewDestroyed();
    }

    /**
     * Only toggles UseSystemWidth and does not invalidate layout, so the change takes effect the
     * next time this proxy's layout is stale.
     */
    public void View_SetUpdateWidth( boolean updateWidth )
    {
        if( updateWidth )
            setLayoutFlag( LayoutFlag.UseSystemWidth );
        else
            unsetLayoutFlag( LayoutFlag.UseSystemWidth );
    }

    public void View_SetUpdateHeight( boolean updateHeight )
    {
        if( updateHeight )
            setLayoutFlag( LayoutFlag.UseSystemHeight );
        else
            unsetLayoutFlag( LayoutFlag.UseSystemHeight );
    }

    /**
     * Disables or enables touch handling for this view.
     */
    public void View_SetDisableTouches( boolean disableTouches )
    {
        // Affects only this proxy. Touch handling, interception and hit testing read the field
        // each time, so the change applies to the next event.
        m_wantsTouches = !disableTouches;
    }

    /**
     * This function sets focusable value to given boolean
     */
    public void View_SetFocusable( boolean focusable )
    {
        final View v = getView();
        v.setFocusable( focusable );
    }

    /**
     * This function returns the v.isFocusable of current view
     */
    public boolean View_IsFocusable()
    {
        final View v = getView();
        return v.isFocusable();
    }

    /**
     * This function requests focus for current View
     */
    public boolean View_SetFocus()
    {
        final View v = getView();
        return v.requestFocus();
    }

    /**
     * Buttons and image buttons get click listeners instead of a detector, following the comment
     * below.
     */
    public void View_SetEnableGestures( boolean enabled )
    {
        // technically the standard click listeners ( which the gesture detectors effectively can turn on )
        // bork the input on button or image buttons, so we only turn on the detectors for all other views.
        // buttons and imageButtons we just check for clicks
        if( getViewAsButton() != null || getViewAsImageButton() != null )
        {
            getView().setOnClickListener( enabled ? JavaScriptUi.s_onClickListener : null );
            getView().setOnLongClickListener( enabled ? JavaScriptUi.s_onLongClickListener : null );
        }
        else
        {
            // The detector is created at most once and kept when gestures are turned off;
            // m_gesturesEnabled alone decides whether it is fed events.
            if( enabled && m_gestureDetector == null )
                m_gestureDetector = new GestureDetector( getView().getContext(), this );

            m_gesturesEnabled = enabled;
        }
    }

    /**
     * add this view into the view group as a child
     */
    public void View_AddToParent( PortableUiViewProxy parent )
    {
        // m_parent is set before the view is added, so the parent fallback in layout is in place
        // for the first pass. Views without layout params get WRAP_CONTENT. If the parent proxy's
        // getViewAsViewGroup returns null, addView throws NullPointerException.
        m_parent = parent;
        View view = getView();
        if( view.getLayoutParams() == null )
            view.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        parent.getViewAsViewGroup().addView( view );
    }

    /**
     * This method will remove this view from the view group as a child
     */
    public void View_RemoveFromParent( PortableUiViewProxy parent )
    {
        // Clears m_parent, so later layouts anchor any side without a dependency to no proxy
        // (position base 0) and no longer copy a parent size.
        m_parent = null;
        parent.getViewAsViewGroup().removeView( getView() );
    }

    /**
     * Set parent without adding the view to the parent's view group.
     */
    public void View_SetParent( PortableUiViewProxy parent )
    {
        // Only records the parent, for views whose placement in the hierarchy is handled
        // elsewhere.
        m_parent = parent;
    }

    /**
     * A single static flag shared by all proxies, so the most recent call to
     * View_SetIsParentChanging decides what isParentChanging returns.
     */
    private static boolean s_isParentChanging = false;

    /**
     * Recurses through children that are portable views, so nested groups are visited as well;
     * other children and anything below them are skipped.
     */
    public void View_SetIsParentChanging( boolean isParentChanging )
    {
        s_isParentChanging = isParentChanging;

        ViewGroup vg = getViewAsViewGroup();
        if( vg != null )
        {
            int numberOfChildren = vg.getChildCount();
            for( int i = 0; i < numberOfChildren; i++ )
            {
                View childAt = vg.getChildAt( i );
                if( childAt instanceof IPortableUiView )
                {
                    PortableUiViewProxy childProxy = ( (IPortableUiView)childAt ).getPortableUiViewProxy();
                    childProxy.View_SetIsParentChanging( isParentChanging );
                }
            }
        }
    }

    /**
     * Exchanges anchors, insets, offsets, computed positions and sizes, along with the layout
     * flags that describe them, between the two proxies. Dependencies held by other proxies that
     * point at either one are not changed, and no layout invalidation is requested here.
     */
    public void View_SwapLayoutDependencies( PortableUiViewProxy view )
    {
        if( view != null )
        {
            // perform the swap by just swapping the layout values of the two proxies
            // vs. removing the view from the layout parent and adding it back
            PortableUiViewProxy tmpDependency = view.m_bottomDependency;
            view.m_bottomDependency = m_bottomDependency;
            m_bottomDependency = tmpDependency;

            tmpDependency = view.m_topDependency;
            view.m_topDependency = m_topDependency;
            m_topDependency = tmpDependency;

            tmpDependency = view.m_leftDependency;
            view.m_leftDependency = m_leftDependency;
            m_leftDependency = tmpDependency;

            tmpDependency = view.m_rightDependency;
            view.m_rightDependency = m_rightDependency;
            m_rightDependency = tmpDependency;

            double tmpValue = view.m_leftInset;
            view.m_leftInset = m_leftInset;
            m_leftInset = tmpValue;

            tmpValue = view.m_leftOffset;
            view.m_leftOffset = m_leftOffset;
            m_leftOffset = tmpValue;

            tmpValue = view.m_topInset;
            view.m_topInset = m_topInset;
            m_topInset = tmpValue;

            tmpValue = view.m_topOffset;
            view.m_topOffset = m_topOffset;
            m_topOffset = tmpValue;

            tmpValue = view.m_rightInset;
            view.m_rightInset = m_rightInset;
            m_rightInset = tmpValue;

            tmpValue = view.m_bottomInset;
            view.m_bottomInset = m_bottomInset;
            m_bottomInset = tmpValue;

            tmpValue = view.m_leftPosition;
            view.m_leftPosition = m_leftPosition;
            m_leftPosition = tmpValue;

            tmpValue = view.m_topPosition;
            view.m_topPosition = m_topPosition;
            m_topPosition = tmpValue;

            tmpValue = view.m_width;
            view.m_width = m_width;
            m_width = tmpValue;

            tmpValue = view.m_height;
            view.m_height = m_height;
            m_height = tmpValue;

            // flags each view keeps ( suppression, reporting and measure spec flags ); all other layout flags are swapped
            int transferFlags = LayoutFlag.SuppressLayout | LayoutFlag.InvokeJsCallback | LayoutFlag.ReportEnclosingSize | LayoutFlag.SuppressChildLayout
                | LayoutFlag.ReportMeasurements | LayoutFlag.QuickReportEnclosingSize | LayoutFlag.CustomMeasureSpecs | LayoutFlag.SuppressMeasureSpecs;
            // Worked example: if this proxy has WidthIsFixed | SuppressLayout and the other has
            // ReportMeasurements, this one ends with SuppressLayout alone and the other with
            // WidthIsFixed | ReportMeasurements.
            int tmpLayoutFlags = view.m_layoutFlags;
            view.m_layoutFlags = ( m_layoutFlags & ~transferFlags ) | ( view.m_layoutFlags & transferFlags );
            m_layoutFlags = ( tmpLayoutFlags & ~transferFlags ) | ( m_layoutFlags & transferFlags );
        }
    }

    /**
     * Translation is given in dp and set in pixels; for example 10 at density 2.0 becomes 20 px.
     * The same applies to the Y translation.
     */
    public void View_SetXTranslation( float translation )
    {
        getView().setTranslationX( translation * m_context.getDisplayDensity() );
    }

    public void View_SetYTranslation( float translation )
    {
        getView().setTranslationY( translation * m_context.getDisplayDensity() );
    }

    /**
     * Anchors are fractions of the view's own size. For example, 0.5 with a width of 100 dp at
     * density 2.0 puts the pivot at 100 px. Calling getWidth runs layout first if it is stale.
     */
    public void View_SetAnchorPoint( float anchorX, float anchorY )
    {
        View view = getView();
        // The size is in dp and the pivot in pixels.
        float xPiv = (float)( anchorX * getWidth() * m_context.getDisplayDensity() );
        float yPiv = (float)( anchorY * getHeight() * m_context.getDisplayDensity() );
        view.setPivotX( xPiv );
        view.setPivotY( yPiv );
    }

    public void View_SetRotation( float rotation )
    {
        // Degrees are passed straight to the view.
        getView().setRotation( rotation );
    }

    /**
     * Only removes the drawable. The stored colours, the border settings and the cached border
     * bitmap stay, so with a partial border mask onDrawView keeps drawing.
     */
    public void View_UnsetBackground()
    {
        getView().setBackgroundDrawable( null );
    }

    /**
     * With a partial border, the drawable and cached bitmap are dropped and drawing is enabled, so
     * that onDrawView rebuilds the bitmap with the new colour. Otherwise a fresh GradientDrawable
     * replaces the background, discarding any stroke or radii on the old one, so borders and
     * corners must be set after the colour to be kept.
     */
    public void View_SetBackgroundColor( int color )
    {
        m_backgroundColor = color;
        // if the view has a custom border or corner radius turn off drawing and use the custom bitmap drawing
        if( m_borderMask != 0 && m_borderMask != 15 )
        {
            getView().setBackgroundDrawable( null );
            m_backgroundBitmap = null;
            getView().setWillNotDraw( false );
            getView().invalidate();
        }
        else
        {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape( GradientDrawable.RECTANGLE );
            gd.setColor( rgbaToArgb( color ) );
            getView().setBackgroundDrawable( gd );
        }
    }

    public void View_SetBackgroundGradientLinear( String orientation, String colorString )
    {
        m_gradientOrientation = orientation;
        // Entries are decimal numbers parsed as long and cast to int, so unsigned RGBA values fit.
        // For example, "4278190335" is 0xFF0000FF (opaque red) and becomes ARGB 0xFFFF0000. Spaces
        // or non-numeric entries throw NumberFormatException.
        String[] prescrubbedColors = colorString.split( "," );
        m_backgroundGradientColors = new int[prescrubbedColors.length];
        for( int colorIndex = 0; colorIndex < prescrubbedColors.length; colorIndex++ )
        {
            String prescrubbedColor = prescrubbedColors[colorIndex];
            int color = (int)Long.parseLong( prescrubbedColor );
            m_backgroundGradientColors[colorIndex] = rgbaToArgb( color );
        }
        // if the view has a custom border or corner radius turn off drawing and use the custom bitmap drawing
        if( m_borderMask != 0 && m_borderMask != 15 )
        {
            getView().setBackgroundDrawable( null );
            m_backgroundBitmap = null;
            getView().setWillNotDraw( false );
            getView().invalidate();
        }
        else
        {
            GradientDrawable gd = new GradientDrawable( GradientDrawable.Orientation.valueOf( orientation ), m_backgroundGradientColors );
            getView().setBackgroundDrawable( gd );
        }
    }

    /**
     * Reuses a GradientDrawable background, so that successive border and corner calls build up on
     * the same drawable. A PaintDrawable or ColorDrawable colour, already ARGB, is copied into a
     * new one. Any other background, or none, yields a transparent one with colour 0.
     */
    private GradientDrawable getGradientDrawable()
    {
        Drawable drawable = getView().getBackground();
        if( drawable instanceof GradientDrawable )
            return (GradientDrawable)drawable;

        int backgroundColor = 0;

        if( drawable instanceof PaintDrawable )
        {
            PaintDrawable pd = (PaintDrawable)drawable;
            backgroundColor = pd.getPaint().getColor();
        }
        else if( drawable instanceof ColorDrawable )
        {
            ColorDrawable cd = (ColorDrawable)drawable;
            backgroundColor = cd.getColor();
        }

        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape( GradientDrawable.RECTANGLE );
        gradient.setColor( backgroundColor );
        getView().setBackgroundDrawable( gradient );

        return gradient;
    }

    /**
     * Masks 0 and 15 both go to the stroke path, which strokes all four sides. The width is
     * rounded to pixels; for example 1.5 dp at density 2.0 gives a 3 px stroke.
     */
    public void View_SetBorder( float width, int color, int mask )
    {
        m_borderWidth = width;
        m_borderColor = color;
        m_borderMask = mask;
        // if the view has a custom border or corner radius turn off drawing and use the custom bitmap drawing
        if( m_borderMask != 0 && m_borderMask != 15 )
        {
            getView().setBackgroundDrawable( null );
            m_backgroundBitmap = null;
            getView().setWillNotDraw( false );
            getView().invalidate();
        }
        else
        {
            GradientDrawable myGrad = getGradientDrawable();
            myGrad.setStroke( Math.round( width * m_context.getDisplayDensity() ), rgbaToArgb( color ) );
        }
    }

    public void View_SetCornerRadius( float radius, int mask )
    {
        m_cornerRadius = radius;
        m_cornerRadiusMask = mask;
        // if the view has a custom border or corner radius turn off drawing and use the custom bitmap drawing
        if( m_borderMask != 0 && m_borderMask != 15 )
        {
            getView().setBackgroundDrawable( null );
            m_backgroundBitmap = null;
            getView().setWillNotDraw( false );
            getView().invalidate();
        }
        else
        {
            GradientDrawable myGrad = getGradientDrawable();
            int adjustedRadius = Math.round( radius * m_context.getDisplayDensity() );
            // For example, radius 8 with mask 0x5 at density 1.5 gives 12 px at the top-left and
            // bottom-left corners and 0 elsewhere.
            int radiusTL = ( mask & 0x1 ) != 0 ? adjustedRadius : 0;
            int radiusTR = ( mask & 0x2 ) != 0 ? adjustedRadius : 0;
            int radiusBL = ( mask & 0x4 ) != 0 ? adjustedRadius : 0;
            int radiusBR = ( mask & 0x8 ) != 0 ? adjustedRadius : 0;
            // setCornerRadii takes x/y pairs clockwise from the top-left: top-left, top-right,
            // bottom-right, bottom-left.
            myGrad.setCornerRadii( new float[] { radiusTL, radiusTL, radiusTR, radiusTR, radiusBR, radiusBR, radiusBL, radiusBL } );
        }
    }

    public void View_SetOpacity( float opacity )
    {
        // Opacity is passed straight on as alpha in the range 0 to 1.
        getView().setAlpha( opacity );
    }

    public void View_SetId( CharSequence id )
    {
        // The id string is stored as the view's content description.
        getView().setContentDescription( id );
    }

    public void View_Hide()
    {
        // INVISIBLE keeps the view's space in the parent, unlike GONE.
        getView().setVisibility( View.INVISIBLE );
    }

    public void View_Show()
    {
        getView().setVisibility( View.VISIBLE );
    }

    public void View_BringToFront()
    {
        getView().bringToFront();

        // The parent is asked to lay out and redraw so that the changed child order takes effect.
        View parent = (View)getView().getParent();
        if( parent != null )
        {
            parent.requestLayout();
            parent.invalidate();
        }
    }

    /**
     * Moves the view to index 0 by bringing each child in front of it to the front, one by one.
     * For example, with children A, B, C and this view as C, two steps give B, C, A and then C, A,
     * B.
     */
    public void View_SendToBack()
    {
        ViewGroup parent = (ViewGroup)getView().getParent();
        if( parent != null )
        {
            int index = parent.indexOfChild( getView() );
            for( int i = 0; i < index; i++ )
            {
                View v = parent.getChildAt( 0 );
                v.bringToFront();
            }

            parent.requestLayout();
            parent.invalidate();
        }
    }

    public void View_SetClipChildren( boolean value )
    {
        ViewGroup viewGroup = getViewAsViewGroup();

        if( viewGroup != null )
        {
            // Child clipping and padding clipping are set together. Views that are not groups
            // ignore the call.
            viewGroup.setClipChildren( value );
            viewGroup.setClipToPadding( value );
        }
    }

    /**
     * Passing null removes the redirect and gives touches back to JS.
     */
    public void View_DispatchPointerEvents( PortableUiViewProxy view )
    {
        m_dispatchPointerEventsToView = view;
    }

    // OnGestureListener
    @Override
    public boolean onDown( MotionEvent e )
    {
        // need to return true or the events wont work
        return m_gesturesEnabled;
    }

    @Override
    public void onShowPress( MotionEvent e )
    {
    }

    /**
     * Zero coordinates are sent, so only this proxy's id identifies where the tap happened.
     */
    @Override
    public boolean onSingleTapUp( MotionEvent e )
    {
        JavaScriptUi.pointerEventJni( m_context.getNativeContextBuffer(), 7, 0.0f, 0.0f, 0, getId(), -1, 0.0f, 0.0f );
        return false; // false allows normal OnClickListeners to fire
    }

    /**
     * Returns false, so scroll gestures are not consumed by the detector.
     */
    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
    {
        return false;
    }

    @Override
    public void onLongPress( MotionEvent e )
    {
        // A result of 1 means JS handled the long press. Any other value is reported as a tap
        // through onSingleTapUp, so a view that ignores long presses still receives one tap.
        int result = JavaScriptUi.sendIntMessageToJsUiContextForInt( m_context.getNativeContextBuffer(), -13, -1, -1, -1, getId() );

        // if the long press does not get consumed in JS pass it on as a regular click
        if( result != 1 )
            onSingleTapUp( e );
    }

    /**
     * Returns false, so fling gestures are not consumed by the detector.
     */
    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
    {
        return false;
    }

    /**
     * These package-level setters rebind the proxy to another context or id after construction,
     * without touching layout or touch state.
     */
    void setContext( JavaScriptUiContext context )
    {
        m_context = context;
    }

    void setId( int id )
    {
        m_id = id;
    }

    /**
     * The values stay in the statics after construction, so every later construction reuses them
     * until the next call replaces them.
     */
    static void setTmpValues( JavaScriptUiContext context, int id )
    {
        s_tmpContext = context;
        s_tmpId = id;
    }

    /**
     * Makes a proxy with no wrapped view, taking its context and id from setTmpValues. layout()
     * and invalidateLayout check for the null view, but methods that call getView would throw
     * NullPointerException on it.
     */
    static PortableUiViewProxy createPortableUiViewProxy()
    {
        return new PortableUiViewProxy( null );
    }

    // return whether point is in view, as well as childviews
    static private View hitTestView( View view, int xpos, int ypos )
    {
        Rect bounds = new Rect();
        view.getHitRect( bounds );

        View retHit = null;

        // early out - if view is hidden, not in bounds, etc
        if( !bounds.contains( xpos, ypos ) ||
            View.VISIBLE != view.getVisibility() ||
            0.0f == view.getAlpha() )
        {
            retHit = null;
        }
        // special case where a view doesn't want touches
        else if( view instanceof IPortableUiView && !( view instanceof PortableUiContextContainerView ) && !( ( IPortableUiView )view ).getPortableUiViewProxy().m_wantsTouches )
        {
            retHit = null;
        }
        else
        {
            // check the children first since they are layered on top, so most intuitive behavior is to return child hits
            if( view instanceof ViewGroup )
            {
                ViewGroup vg = ( ViewGroup )view;
                int numChildren = vg.getChildCount();
                // iterate thru children in reverse order, since higher indexed ones should be layered on top
                for( int curChild = numChildren - 1; curChild >= 0; curChild-- )
                {
                    View childView = vg.getChildAt( curChild );
                    // include translation in offset
                    int childViewOffsetX = view.getLeft() + ( int )view.getTranslationX();
                    int childViewOffsetY = view.getTop() + ( int )view.getTranslationY();
                    retHit = hitTestView( childView, xpos - childViewOffsetX, ypos - childViewOffsetY );
                    if( retHit != null )
                        return retHit;
                }
            }

            // SurfaceViews skip the background test. Only a ColorDrawable with alpha 0 counts as
            // transparent; other drawables count as visible whatever their colour.
            if( !( view instanceof SurfaceView ) ) // views without a background or with a transparent color are not hit
            {
                Drawable viewBackground = view.getBackground();
                if( viewBackground == null || ( viewBackground instanceof ColorDrawable && ( ( ColorDrawable )viewBackground ).getAlpha() == 0 ) )
                    return null;
            }

            retHit = view;
        }

        return retHit;
    }

    /**
     * Takes a point in dp, converts it to pixels with truncation, and tests it against the active
     * context's default view. The result is -1 when there is no active context, nothing is hit, or
     * the hit view is not a portable view; otherwise it is the id of the hit view's proxy.
     */
    public static int getViewAtPoint( int xpos, int ypos )
    {
        int viewId = -1;

        JavaScriptUiContext context = JavaScriptUiContext.getActiveContext();
        if( context != null )
        {
            xpos = ( int ) ( xpos * context.getDisplayDensity() );
            ypos = ( int ) ( ypos * context.getDisplayDensity() );
            View view = hitTestView( context.getDefaultViewContext().getView(), xpos, ypos );
            if( view != null && view instanceof IPortableUiView )
            {
                IPortableUiView portableView = ( IPortableUiView )view;
                viewId = portableView.getPortableUiViewProxy().getId();
            }
        }

        return viewId;
    }

    /**
     * Rotates the low alpha byte to the top; for example 0x11223344 becomes 0x44112233. Each shift
     * is masked with 0xff, so sign extension from a high red byte does not leak into the result.
     */
    protected static int rgbaToArgb( int rgba )
    {
        int colorRed = ( rgba >> 24 ) & 0xff;
        int colorGreen = ( rgba >> 16 ) & 0xff;
        int colorBlue = ( rgba >> 8 ) & 0xff;
        int colorAlpha = rgba & 0xff;
        int argb = ( colorAlpha << 24 ) | ( colorRed << 16 ) | ( colorGreen << 8 ) | colorBlue;
        return argb;
    }

    /**
     * Uses the density cached at construction and rounds to the nearest pixel; for example 10.3 dp
     * at density 1.5 gives 15.45, which becomes 15.
     */
    protected int getDensityAdjustedDimension( double dimension )
    {
        return ( int )Math.round( m_screenDisplayDensity * dimension );
    }

    /**
     * Fills the bitmap with a rounded rectangle in the border colour, then cuts out an inner
     * rectangle inset by the border widths on the masked sides, leaving only the border. The
     * background colour or gradient is then drawn into that hole with the same inner corners. If
     * the border widths leave no inner area, createBitmap throws IllegalArgumentException.
     */
    private void drawBackgroundToBitmap( Bitmap backgroundBitmap )
    {
        int height = backgroundBitmap.getHeight();
        int width = backgroundBitmap.getWidth();

        backgroundBitmap.setHasAlpha( true );
        Canvas backgroundCanvas = new Canvas( backgroundBitmap );

        GradientDrawable borderRoundCorners = new GradientDrawable();
        borderRoundCorners.setBounds( 0, 0, width, height );
        borderRoundCorners.setColor( rgbaToArgb( m_borderColor ) );
        int adjustedRadius = Math.round( (float)m_cornerRadius * m_context.getDisplayDensity() );
        int radiusTL = ( m_cornerRadiusMask & 0x1 ) != 0 ? adjustedRadius : 0;
        int radiusTR = ( m_cornerRadiusMask & 0x2 ) != 0 ? adjustedRadius : 0;
        int radiusBL = ( m_cornerRadiusMask & 0x4 ) != 0 ? adjustedRadius : 0;
        int radiusBR = ( m_cornerRadiusMask & 0x8 ) != 0 ? adjustedRadius : 0;
        borderRoundCorners.setCornerRadii( new float[] { radiusTL, radiusTL, radiusTR, radiusTR, radiusBR, radiusBR, radiusBL, radiusBL } );
        borderRoundCorners.draw( backgroundCanvas );

        // Border mask bits: 0x1 left, 0x2 top, 0x4 right, 0x8 bottom. A side without its bit gets
        // no border, and 15 means all four sides. The width is given in dp and drawn in rounded
        // pixels, as the full border's stroke is.
        double borderWidth = Math.round( m_borderWidth * m_context.getDisplayDensity() );
        double borderX = ( m_borderMask & 0x1 ) != 0 ? borderWidth : 0.0d;
        double borderY = ( m_borderMask & 0x2 ) != 0 ? borderWidth : 0.0d;
        double borderR = ( m_borderMask & 0x4 ) != 0 ? borderWidth : 0.0d;
        double borderB = ( m_borderMask & 0x8 ) != 0 ? borderWidth : 0.0d;
        // Example: a 200 x 80 px bitmap with a 3 px border on the top and bottom only (mask 0xA)
        // gets a 200 x 74 inner bitmap drawn at (0, 3).
        Bitmap fillBitmap = Bitmap.createBitmap( (int)( width - borderX - borderR ), (int)( height - borderY - borderB ), Bitmap.Config.ARGB_8888 );
        fillBitmap.setHasAlpha( true );
        Canvas fillCanvas = new Canvas( fillBitmap );

        GradientDrawable fillRoundCorners = new GradientDrawable();
        fillRoundCorners.setColor( 0xff000000 );
        fillRoundCorners.setBounds( 0, 0, (int)( width - borderR - borderX ), (int)( height - borderB - borderY ) );
        // Inner radii shrink by half the border width, truncated. For example, a 12 px radius with
        // a 3 px border becomes 11, and a radius smaller than the reduction becomes 0.
        radiusTL = ( radiusTL - ( (int)( borderWidth / 2.0 ) ) ) > 0 ? radiusTL - ( (int)( borderWidth / 2.0 ) ) : 0;
        radiusTR = ( radiusTR - ( (int)( borderWidth / 2.0 ) ) ) > 0 ? radiusTR - ( (int)( borderWidth / 2.0 ) ) : 0;
        radiusBL = ( radiusBL - ( (int)( borderWidth / 2.0 ) ) ) > 0 ? radiusBL - ( (int)( borderWidth / 2.0 ) ) : 0;
        radiusBR = ( radiusBR - ( (int)( borderWidth / 2.0 ) ) ) > 0 ? radiusBR - ( (int)( borderWidth / 2.0 ) ) : 0;
        fillRoundCorners.setCornerRadii( new float[] { radiusTL, radiusTL, radiusTR, radiusTR, radiusBR, radiusBR, radiusBL, radiusBL } );
        fillRoundCorners.draw( fillCanvas );

        Paint paint = new Paint();
        paint.setAntiAlias( true );
        // DST_OUT clears the destination wherever the opaque inner shape lies, so only the border
        // ring keeps the border colour.
        paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_OUT ) );
        backgroundCanvas.drawBitmap( fillBitmap, (int)borderX, (int)borderY, paint );

        // The inner bitmap is cleared and reused, so the coloured fill gets exactly the shape of
        // the hole just cut.
        fillBitmap.eraseColor( Color.TRANSPARENT );
        GradientDrawable fillRoundCornersWithColor;
        if( m_backgroundGradientColors != null )
        {
            fillRoundCornersWithColor = new GradientDrawable( GradientDrawable.Orientation.valueOf( m_gradientOrientation ), m_backgroundGradientColors );
        }
        else
        {
            fillRoundCornersWithColor = new GradientDrawable();
            fillRoundCornersWithColor.setColor( rgbaToArgb( m_backgroundColor ) );
        }
        fillRoundCornersWithColor.setBounds( 0, 0, (int)( width - borderR - borderX ), (int)( height - borderB - borderY ) );
        fillRoundCornersWithColor.setCornerRadii( new float[] { radiusTL, radiusTL, radiusTR, radiusTR, radiusBR, radiusBR, radiusBL, radiusBL } );
        fillRoundCornersWithColor.draw( fillCanvas );

        // A plain draw composites the fill into the hole at the same offset.
        backgroundCanvas.drawBitmap( fillBitmap, (int)borderX, (int)borderY, null );
    }

    // returns positions of views relative to the window, in density independent coordinates
    public double getLeftPositionRelativeToWindow()
    {
        // Window pixels are divided by the cached density; for example 300 px at density 2.0 gives
        // 150 dp. The top position is converted the same way.
        int loc[] = new int[2];
        getView().getLocationInWindow( loc );
        return (double)loc[0] / m_screenDisplayDensity;
    }

    public double getTopPositionRelativeToWindow()
    {
        int loc[] = new int[2];
        getView().getLocationInWindow( loc );
        return ( double )loc[1] / m_screenDisplayDensity;
    }

    /**
     * Reports the static value last set through View_SetIsParentChanging on any proxy.
     */
    static public boolean isParentChanging()
    {
        return s_isParentChanging;
    }

    /**
     * Runs each time the group is laid out by the system. It attaches the finish handler if it is
     * not already attached, then clears the pending state so that the next invalidation bumps the
     * layout id. Without a full enclosing-size report there is a single child pass; otherwise
     * there are two.
     */
    public void onViewGroupLayout()
    {
        if( !s_isLayoutFinishedHandlerAttached )
            s_layoutFinishedHandler.attach();

        onSystemLayout();

        boolean suppressChildLayout = isLayoutFlagSet( LayoutFlag.SuppressChildLayout );
        boolean reportEnclosingSize = isLayoutFlagSet( LayoutFlag.ReportEnclosingSize );
        if( reportEnclosingSize && !isLayoutFlagSet( LayoutFlag.QuickReportEnclosingSize ) )
        {
            // first pass determines the enclosing size, second pass lays the children out again
            layoutChildren( true, reportEnclosingSize, false );
            forceLayout();
            layoutChildren( suppressChildLayout, false, true );
        }
        else
        {
            layoutChildren( suppressChildLayout, reportEnclosingSize, false );
        }
    }

    /**
     * Fixed dimensions are reported from the dp layout values and the others from the view's
     * measured size, all in pixels.
     */
    public void onViewMeasure()
    {
        if( isLayoutFlagSet( LayoutFlag.ReportMeasurements ) )
        {
            View view = getView();
            int width = isLayoutFlagSet( LayoutFlag.WidthIsFixed ) ? getDensityAdjustedDimension( m_width ) : view.getMeasuredWidth();
            int height = isLayoutFlagSet( LayoutFlag.HeightIsFixed ) ? getDensityAdjustedDimension( m_height ) : view.getMeasuredHeight();
            m_view.onViewProxyMeasurement( width, height );
        }
    }
    
    // private members

    private static LayoutFinishedHandler s_layoutFinishedHandler = new LayoutFinishedHandler();
    /**
     * True between attach and the next flush. It stops onViewGroupLayout from registering the
     * listener again while a flush is pending.
     */
    private static boolean s_isLayoutFinishedHandlerAttached = false;

    // the set is used to check membership, the list to iterate over the reporters in order
    private static HashSet<PortableUiViewProxy> s_layoutChangedDelayedReportersSet = new HashSet<PortableUiViewProxy>();
    /**
     * The set removes duplicates and the list keeps the order. For example, a proxy laid out three
     * times before a flush is reported once, with its final values.
     */
    private static ArrayList<PortableUiViewProxy> s_layoutChangedDelayedReporters = new ArrayList<PortableUiViewProxy>();

    /**
     * Each flag is a distinct bit, so flags can be combined with | and tested with
     * isLayoutFlagSet.
     */
    static class LayoutFlag
    {
        // layout member flags and constants
        public static final int LeftInsetIsCalculated = 0x00000001; // values secondary to view dimension
        public static final int LeftOffsetIsCalculated = 0x00000002; // values secondary to view dimension
        public static final int TopInsetIsCalculated = 0x00000004; // values secondary to view dimension
        public static final int TopOffsetIsCalculated = 0x00000008; // values secondary to view dimension
        public static final int RightInsetIsCalculated = 0x00000010; // values secondary to view dimension
        public static final int BottomInsetIsCalculated = 0x00000020; // values secondary to view dimension
        public static final int LeftDependencyIsRight = 0x00000040;
        public static final int TopDependencyIsBottom = 0x00000080;
        public static final int RightDependencyIsLeft = 0x00000100;
        public static final int BottomDependencyIsTop = 0x00000200;
        public static final int LeftPositionIsFixed = 0x00000400; // derive from width if not fixed and dependency & inset are set
        public static final int TopPositionIsFixed = 0x00000800; // derive from height if not fixed and dependency & inset are set
        public static final int WidthIsFixed = 0x00001000;
        public static final int HeightIsFixed = 0x00002000;
        public static final int SuppressLayout = 0x00004000;
        public static final int InvokeJsCallback = 0x00008000;
        public static final int SuppressChildLayout = 0x00020000; // Use this for a render like layout, where the full width and height dimensions occur greedily enough to make laying out children redundant, ex. stack panels.
        public static final int ReportEnclosingSize = 0x00010000; // combination of SuppressChildLayout and this can be used for renderlike and stack like layouts

        public static final int UseSystemWidth = 0x00080000;
        public static final int UseSystemHeight = 0x00100000;
        public static final int ReportMeasurements = 0x00040000;
        public static final int QuickReportEnclosingSize = 0x00200000;
        public static final int SuppressMeasureSpecs = 0x00800000; // Controls the calculation and storage of the measure specs
        public static final int CustomMeasureSpecs = 0x00400000;
    }

    /**
     * Coalesces invalidations: the id is bumped only on the first invalidation after a system
     * layout.
     */
    private static void setSystemLayoutPending()
    {
        if( !s_systemLayoutPending )
        {
            s_layoutId++;
            s_systemLayoutPending = true;
        }
    }

    /**
     * Bumps the id even while a layout is pending, so that every proxy recomputes after a
     * container size change in the middle of a cycle.
     */
    private static void forceSetSystemLayoutPending()
    {
        s_layoutId++;
        s_systemLayoutPending = true;
    }

    /**
     * Although this is an instance method, it only resets the shared static, so any proxy's group
     * layout ends the pending state for all of them.
     */
    private void onSystemLayout()
    {
        s_systemLayoutPending = false;
    }

    /**
     * Marks every proxy's cached layout stale, unless a bump is already pending, and asks Android
     * for a new layout pass of the view.
     */
    private void invalidateLayout()
    {
        setSystemLayoutPending();

        if( m_view != null )
            getView().requestLayout();
    }

    private boolean isLayoutValid()
    {
        return m_lastLayoutId == s_layoutId;
    }

    private void setValidLayout()
    {
        m_lastLayoutId = s_layoutId;
    }

    /**
     * Makes only this proxy stale without bumping the global id; for example, with s_layoutId 5
     * and m_lastLayoutId 5 the latter becomes 4. An already stale id is left as it is.
     */
    private void forceLayout()
    {
        if( isLayoutValid() )
            m_lastLayoutId--;
    }

    /**
     * Lets a measure pass substitute the stored spec for its own while CustomMeasureSpecs is set.
     * The height variant does the same.
     */
    int getWidthSpec( int defaultSpec )
    {
        return isLayoutFlagSet( LayoutFlag.CustomMeasureSpecs ) ? m_widthMeasureSpec : defaultSpec;
    }

    int getHeightSpec( int defaultSpec )
    {
        return isLayoutFlagSet( LayoutFlag.CustomMeasureSpecs ) ? m_heightMeasureSpec : defaultSpec;
    }

    /**
     * An axis sized by the system gets UNSPECIFIED so that the widget can choose; a fixed axis
     * gets EXACTLY with its current size. For example, 100 dp at density 2.0 gives EXACTLY 200.
     */
    private void generateMeasureSpecs( boolean isSystemDependentWidth, boolean isSystemDependentHeight )
    {
        m_widthMeasureSpec = View.MeasureSpec.makeMeasureSpec( getDensityAdjustedDimension( m_width ), isSystemDependentWidth ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY );
        m_heightMeasureSpec = View.MeasureSpec.makeMeasureSpec( getDensityAdjustedDimension( m_height ), isSystemDependentHeight ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY );
    }

    /**
     * When both axes follow the system, no measure call is made and the sizes come from the view's
     * most recent measure pass. Measured pixels are converted back to dp.
     */
    private void measureViewAndUpdateDimensions( View view, boolean isSystemDependentWidth, boolean isSystemDependentHeight )
    {
        if( !isSystemDependentWidth || !isSystemDependentHeight )
            view.measure( m_widthMeasureSpec, m_heightMeasureSpec );

        if( isSystemDependentWidth )
            m_width = view.getMeasuredWidth() / m_screenDisplayDensity;

        if( isSystemDependentHeight )
            m_height = view.getMeasuredHeight() / m_screenDisplayDensity;
    }

    /**
     * Recomputes this proxy's frame once per layout id. Marking the layout valid first means that
     * recursive getters on this proxy during the computation, such as a percentage offset reading
     * getWidth, return the fields as they stand instead of recursing. The same marking stops
     * dependency cycles. Horizontal values are resolved before vertical ones.
     */
    private void layout()
    {
        if( !isLayoutFlagSet( LayoutFlag.SuppressLayout ) && !isLayoutValid() )
        {
            setValidLayout();
            View v = m_view == null ? null : getView();
            boolean useSystemWidth = isLayoutFlagSet( LayoutFlag.UseSystemWidth );
            boolean useSystemHeight = isLayoutFlagSet( LayoutFlag.UseSystemHeight );
            if( useSystemWidth || useSystemHeight )
            {
                // we cannot simply just overwrite the flag since it might be set from the js layout
                if( !isLayoutFlagSet( LayoutFlag.SuppressMeasureSpecs ) )
                    setLayoutFlag( LayoutFlag.CustomMeasureSpecs );

                generateMeasureSpecs( useSystemWidth, useSystemHeight );
                measureViewAndUpdateDimensions( v, useSystemWidth, useSystemHeight );
            }

            // layout the element
            // if a view is anchored to the right, we calculate the right position first. The appropriate view and inset is chosen based on what is set.
            double rightPosition = calculateRightPosition();

            // without a fixed width start from the parent's width
            boolean widthIsFixed = isWidthFixed();
            // Example: a parent at left 0 that is 300 wide, with no dependencies, a left inset of
            // 10 and a right inset of 20, gives a right edge of 280, a left position of 10 and a
            // width of 270.
            if( !widthIsFixed && m_parent != null )
                m_width = m_parent.getWidth();

            // if not fixed calculate the left position
            if( !isLeftPositionFixed() )
            {
                // Only reached when a right dependency exists without a left one. For example, a
                // right edge of 280 and a fixed width of 50 give a left position of 230, plus any
                // inset and offset.
                if( widthIsFixed && !canAnchorToLeft() )
                {
                    // anchored to the right only: derive the left position from the right position and the width
                    m_leftPosition = rightPosition - m_width + getLeftInset() + getLeftOffset();
                }
                else
                {
                    m_leftPosition = calculateLeftPosition();
                }
            }

            // if the width is anchored from a side, figure out the width based on left and right positions
            if( !widthIsFixed )
                m_width = rightPosition - m_leftPosition;

            // The vertical pass repeats the horizontal rules with top, bottom and height.
            double bottomPosition = calculateBottomPosition();

            // without a fixed height start from the parent's height
            boolean heightIsFixed = isHeightFixed();
            if( !heightIsFixed && m_parent != null )
                m_height = m_parent.getHeight();

            // if not fixed calculate the top position
            if( !isTopPositionFixed() )
            {
                if( heightIsFixed && !canAnchorToTop() )
                {
                    // anchored to the bottom only: derive the top position from the bottom position and the height
                    m_topPosition = bottomPosition - m_height + getTopInset() + getTopOffset();
                }
                else
                {
                    m_topPosition = calculateTopPosition();
                }
            }

            // if the height is anchored from a side, figure out the height based on top and bottom positions
            if( !heightIsFixed )
                m_height = bottomPosition - m_topPosition;

            // Measuring again with the final sizes keeps the EXACTLY specs in line with the
            // resolved dimensions and refreshes any system-sized axis.
            if( useSystemWidth || useSystemHeight )
            {
                generateMeasureSpecs( useSystemWidth, useSystemHeight );
                measureViewAndUpdateDimensions( v, useSystemWidth, useSystemHeight );
            }

            // The subclass hook runs before the proxy is queued, so the queued report reflects any
            // changes the hook makes.
            onLayoutComplete();
            addJsLayoutChangedDelayedReporter();
        }
    }

    /**
     * Does nothing in this class; layoutChildren calls it on each portable child before reading
     * that child's position.
     */
    void onLayout()
    {
    }

    protected void onLayoutComplete()
    {
    }

    /**
     * Sets the flag directly, for measure paths that want the stored specs whether or not layout()
     * would set them.
     */
    protected void useCustomMeasureSpecs()
    {
        setLayoutFlag( LayoutFlag.CustomMeasureSpecs );
    }

    protected void measureView()
    {
        // Builds the specs from the current dp size and the system-size flags, then measures the
        // view with them.
        generateMeasureSpecs( isLayoutFlagSet( LayoutFlag.UseSystemWidth ), isLayoutFlagSet( LayoutFlag.UseSystemHeight ) );
        getView().measure( m_widthMeasureSpec, m_heightMeasureSpec );
    }

    /**
     * Calling getLeftPosition runs this proxy's layout first, so reading m_topPosition directly
     * afterwards is current. Child frames are converted to pixels and laid out relative to this
     * proxy's own origin. Children that are not portable views get this proxy's full frame, which
     * places them at 0,0 with its size.
     */
    private void layoutChildren( boolean suppressChildLayout, boolean reportEnclosingSize, boolean forceChildLayouts )
    {
        int left = getDensityAdjustedDimension( getLeftPosition() );
        int top = getDensityAdjustedDimension( m_topPosition );

        int enclosingRight = 0;
        int enclosingBottom = 0;

        ViewGroup viewGroup = getViewAsViewGroup();
        for( int index = 0, count = viewGroup.getChildCount(); index < count; index++ )
        {
            View view = viewGroup.getChildAt( index );
            int childLeft;
            int childTop;
            int childRight;
            int childBottom;
            if( view instanceof IPortableUiView )
            {
                IPortableUiView iview = (IPortableUiView)view;
                PortableUiViewProxy childProxy = iview.getPortableUiViewProxy();
                if( forceChildLayouts )
                    childProxy.forceLayout();

                // childProxy.getLeftPosition below lays out the child if it is stale, so reading
                // its other fields directly afterwards is current.
                childProxy.onLayout();

                childLeft = getDensityAdjustedDimension( childProxy.getLeftPosition() );
                childTop = getDensityAdjustedDimension( childProxy.m_topPosition );
                childRight = getDensityAdjustedDimension( childProxy.m_leftPosition + childProxy.m_width );
                childBottom = getDensityAdjustedDimension( childProxy.m_topPosition + childProxy.m_height );

                // Each portable child is told its pixel size, even when layout of the children is
                // suppressed.
                iview.onViewProxyMeasurement( childRight - childLeft, childBottom - childTop );
            }
            else
            {
                childLeft = getDensityAdjustedDimension( m_leftPosition );
                childTop = getDensityAdjustedDimension( m_topPosition );
                childRight = getDensityAdjustedDimension( m_leftPosition + m_width );
                childBottom = getDensityAdjustedDimension( m_topPosition + m_height );
            }

            // With suppression, sizes are still gathered for the enclosing size, but no view is
            // moved.
            if( !suppressChildLayout && view != null )
                view.layout( childLeft - left, childTop - top, childRight - left, childBottom - top );

            if( childRight > enclosingRight )
                enclosingRight = childRight;

            if( childBottom > enclosingBottom )
                enclosingBottom = childBottom;
        }

        // The enclosing size is the furthest child edge minus this proxy's own origin. For
        // example, an origin of 50 px with child right edges at 150 and 230 gives a width of 180
        // px, divided by the density.
        if( reportEnclosingSize )
        {
            if( isLayoutFlagSet( LayoutFlag.UseSystemWidth ) )
                m_width = ( enclosingRight - left ) / m_screenDisplayDensity;

            if( isLayoutFlagSet( LayoutFlag.UseSystemHeight ) )
                m_height = ( enclosingBottom - top ) / m_screenDisplayDensity;

            m_view.onViewProxyMeasurement( getDensityAdjustedDimension( m_width ), getDensityAdjustedDimension( m_height ) );
        }
    }

    // assumes all children are PortableUiViewProxy(s)
    void layoutChildrenHorizontalFlowGrid( double lineHeight, double colWidth, double minHorizontalSpacing, double verticalSpacing, boolean useProvidedColumnWidth )
    {
        // Sets a fixed size and left/top insets on each child without invalidating, so the
        // positions apply when each child's layout next goes stale. With useProvidedColumnWidth,
        // the column width becomes the row width, which gives one column.
        ViewGroup viewGroup = getViewAsViewGroup();
        double rowWidth = getWidth();
        if( useProvidedColumnWidth )
            colWidth = rowWidth;

        // determine how many columns we can have on a row
        int cols = ( int )( ( rowWidth + minHorizontalSpacing ) / ( colWidth + minHorizontalSpacing ) );

        // determine how much room we have left over and add it to the horizontal space so each column is spaced evenly horizontally and the spacing is at least the min
        double remainderSpace = rowWidth - ( cols * colWidth );
        double horizontalSpace;
        if( cols > 1 )
            horizontalSpace = remainderSpace / ( cols - 1 );
        else
            horizontalSpace = 0;
        horizontalSpace += colWidth;
        // Row pitch: with a line height of 40 and vertical spacing of 8, rows sit at y = 0, 48, 96
        // and so on.
        verticalSpacing += lineHeight;
        int curRow = 0, curCol = 0;
        // add the children
        for( int index = 0, count = viewGroup.getChildCount(); index < count; index++ )
        {
            View view = viewGroup.getChildAt( index );
            IPortableUiView iView = (IPortableUiView)view;
            PortableUiViewProxy childProxy = iView.getPortableUiViewProxy();

            if( curCol == cols )
            {
                curCol = 0;
                ++curRow;
            }

            if( !childProxy.isLayoutFlagSet( LayoutFlag.UseSystemWidth ) )
                childProxy.setFixedWidth( colWidth, false );

            if( !childProxy.isLayoutFlagSet( LayoutFlag.UseSystemHeight ) )
                childProxy.setFixedHeight( lineHeight, false );

            double x = curCol * horizontalSpace;
            double y = curRow * verticalSpacing;

            childProxy.setLeftInset( x, false, false );
            childProxy.setTopInset( y, false, false );

            ++curCol;
        }
    }

    // assumes all children are PortableUiViewProxy(s)
    void layoutChildrenVerticalFlowGrid( double colHeight, double rowWidth, double minVerticalSpacing, double horizontalSpacing, boolean useProvidedRowHeight )
    {
        // Mirrors the horizontal grid with rows and columns swapped: children fill a column top to
        // bottom, spread evenly over the proxy's height, then move to the next column, which sits
        // rowWidth plus horizontalSpacing to the right.
        ViewGroup viewGroup = getViewAsViewGroup();
        double colHeightWithPadding = getHeight();
        if( useProvidedRowHeight )
            colHeight = colHeightWithPadding;

        // determine how many rows we can have per column
        int rows = ( int )( ( colHeightWithPadding + minVerticalSpacing ) / ( colHeight + minVerticalSpacing ) );

        // figure out how much room we have left over and add it to the vertical space so each row is spaced evenly vertically
        double remainderSpace = colHeightWithPadding - ( colHeight * rows );
        double verticalSpacing;
        if( rows > 1 )
            verticalSpacing = remainderSpace / ( rows - 1 );
        else
            verticalSpacing = 0;

        verticalSpacing += colHeight;
        horizontalSpacing += rowWidth;
        int curRow = 0, curCol = 0;
        // add the children
        for( int index = 0, count = viewGroup.getChildCount(); index < count; index++ )
        {
            View view = viewGroup.getChildAt( index );
            IPortableUiView iView = (IPortableUiView)view;
            PortableUiViewProxy childProxy = iView.getPortableUiViewProxy();

            if( curRow == rows )
            {
                curRow = 0;
                ++curCol;
            }

            if( !childProxy.isLayoutFlagSet( LayoutFlag.UseSystemWidth ) )
                childProxy.setFixedWidth( rowWidth, false );

            if( !childProxy.isLayoutFlagSet( LayoutFlag.UseSystemHeight ) )
                childProxy.setFixedHeight( colHeight, false );

            double x = curCol * horizontalSpacing;
            double y = curRow * verticalSpacing;

            childProxy.setLeftInset( x, false, false );
            childProxy.setTopInset( y, false, false );

            ++curRow;
        }
    }

    // inheriting classes should call layout() before accessing size or position info
    double getLeftPosition()
    {
        // Recomputes only when the layout id is stale; otherwise the cached value comes back
        // without any work. The other position and size getters behave the same way.
        layout();
        return m_leftPosition;
    }

    double getTopPosition()
    {
        layout();
        return m_topPosition;
    }

    double getWidth()
    {
        layout();
        return m_width;
    }

    double getHeight()
    {
        layout();
        return m_height;
    }

    /**
     * getLeftPosition runs layout first, so the m_width it adds is from the same layout. The
     * bottom position works the same way.
     */
    double getRightPosition()
    {
        return getLeftPosition() + m_width;
    }

    double getBottomPosition()
    {
        return getTopPosition() + m_height;
    }

    // returns position and size with no layout
    double getLeftPositionNoLayout()
    {
        // These read the fields without calling layout(), so the values may come from an earlier
        // layout id.
        return m_leftPosition;
    }

    double getTopPositionNoLayout()
    {
        return m_topPosition;
    }

    double getWidthNoLayout()
    {
        return m_width;
    }

    double getHeightNoLayout()
    {
        return m_height;
    }

    /**
     * With layout false nothing is invalidated, and the new size is used when this proxy's layout
     * next goes stale; the flow grids rely on this.
     */
    private void setFixedWidth( double width, boolean layout )
    {
        m_width = width;
        setLayoutFlag( LayoutFlag.WidthIsFixed );

        if( layout )
            invalidateLayout();
    }

    /**
     * Only clears the flag. The old m_width stays until the next layout overwrites it.
     */
    private void unsetFixedWidth( boolean layout )
    {
        unsetLayoutFlag( LayoutFlag.WidthIsFixed );

        if( layout )
            invalidateLayout();
    }

    private void setFixedHeight( double height, boolean layout )
    {
        m_height = height;
        setLayoutFlag( LayoutFlag.HeightIsFixed );

        if( layout )
            invalidateLayout();
    }

    private void unsetFixedHeight( boolean layout )
    {
        unsetLayoutFlag( LayoutFlag.HeightIsFixed );

        if( layout )
            invalidateLayout();
    }

    /**
     * Stores the position and marks it fixed, so layout() skips calculating this side. The fixed
     * top position works the same way.
     */
    private void setFixedLeftPosition( double x, boolean layout )
    {
        m_leftPosition = x;
        setLayoutFlag( LayoutFlag.LeftPositionIsFixed );

        if( layout )
            invalidateLayout();
    }

    private void unsetFixedLeftPosition( boolean layout )
    {
        unsetLayoutFlag( LayoutFlag.LeftPositionIsFixed );

        if( layout )
            invalidateLayout();
    }

    private void setFixedTopPosition( double y, boolean layout )
    {
        m_topPosition = y;
        setLayoutFlag( LayoutFlag.TopPositionIsFixed );

        if( layout )
            invalidateLayout();
    }

    private void unsetFixedTopPosition( boolean layout )
    {
        unsetLayoutFlag( LayoutFlag.TopPositionIsFixed );

        if( layout )
            invalidateLayout();
    }

    /**
     * A system-sized dimension counts as fixed, because layout() measures it instead of deriving
     * it from anchors.
     */
    private boolean isWidthFixed()
    {
        return ( isLayoutFlagSet( LayoutFlag.UseSystemWidth ) || isLayoutFlagSet( LayoutFlag.WidthIsFixed ) );
    }

    private boolean isHeightFixed()
    {
        return isLayoutFlagSet( LayoutFlag.UseSystemHeight ) || isLayoutFlagSet( LayoutFlag.HeightIsFixed );
    }

    private boolean isLeftPositionFixed()
    {
        return isLayoutFlagSet( LayoutFlag.LeftPositionIsFixed );
    }

    private boolean isTopPositionFixed()
    {
        return isLayoutFlagSet( LayoutFlag.TopPositionIsFixed );
    }

    /**
     * With isCalculated, the value is a percentage of the anchor's width. For example, 25 with an
     * anchor 200 wide gives an inset of 50.
     */
    private void setLeftInset( double inset, boolean isCalculated, boolean layout )
    {
        m_leftInset = inset;
        updateLayoutFlag( isCalculated, LayoutFlag.LeftInsetIsCalculated );

        if( layout )
            invalidateLayout();
    }

    private void setTopInset( double inset, boolean isCalculated, boolean layout )
    {
        m_topInset = inset;
        updateLayoutFlag( isCalculated, LayoutFlag.TopInsetIsCalculated );

        if( layout )
            invalidateLayout();
    }

    private void setRightInset( double inset, boolean isCalculated, boolean layout )
    {
        m_rightInset = inset;
        updateLayoutFlag( isCalculated, LayoutFlag.RightInsetIsCalculated );

        if( layout )
            invalidateLayout();
    }

    private void setBottomInset( double inset, boolean isCalculated, boolean layout )
    {
        m_bottomInset = inset;
        updateLayoutFlag( isCalculated, LayoutFlag.BottomInsetIsCalculated );

        if( layout )
            invalidateLayout();
    }

    private void setLeftOffset( double offset, boolean isCalculated, boolean layout )
    {
        m_leftOffset = offset;
        updateLayoutFlag( isCalculated, LayoutFlag.LeftOffsetIsCalculated );

        if( layout )
            invalidateLayout();
    }

    private void setTopOffset( double offset, boolean isCalculated, boolean layout )
    {
        m_topOffset = offset;
        updateLayoutFlag( isCalculated, LayoutFlag.TopOffsetIsCalculated );

        if( layout )
            invalidateLayout();
    }

    /**
     * Unsetting first clears the opposite-edge flag, so a same-edge alignment does not inherit it.
     * The invalidation inside the unset happens before the new dependency is stored, but the
     * recomputation waits for the next getter call, which sees it. The other align methods follow
     * the same pattern.
     */
    private void alignLeftToLeft( PortableUiViewProxy view, boolean layout )
    {
        unsetLeftDependency( layout );
        m_leftDependency = view;
    }

    private void alignLeftToRight( PortableUiViewProxy view, boolean layout )
    {
        unsetLeftDependency( layout );
        m_leftDependency = view;
        setLayoutFlag( LayoutFlag.LeftDependencyIsRight );
    }

    private void alignRightToRight( PortableUiViewProxy view, boolean layout )
    {
        unsetRightDependency( layout );
        m_rightDependency = view;
    }

    private void alignRightToLeft( PortableUiViewProxy view, boolean layout )
    {
        unsetRightDependency( layout );
        m_rightDependency = view;
        setLayoutFlag( LayoutFlag.RightDependencyIsLeft );
    }

    private void alignTopToTop( PortableUiViewProxy view, boolean layout )
    {
        unsetTopDependency( layout );
        m_topDependency = view;
    }

    private void alignTopToBottom( PortableUiViewProxy view, boolean layout )
    {
        unsetTopDependency( layout );
        m_topDependency = view;
        setLayoutFlag( LayoutFlag.TopDependencyIsBottom );
    }

    private void alignBottomToBottom( PortableUiViewProxy view, boolean layout )
    {
        unsetBottomDependency( layout );
        m_bottomDependency = view;
    }

    private void alignBottomToTop( PortableUiViewProxy view, boolean layout )
    {
        unsetBottomDependency( layout );
        m_bottomDependency = view;
        setLayoutFlag( LayoutFlag.BottomDependencyIsTop );
    }

    private void unsetLeftDependency( boolean layout )
    {
        m_leftDependency = null;
        unsetLayoutFlag( LayoutFlag.LeftDependencyIsRight );

        if( layout )
            invalidateLayout();
    }

    private void unsetTopDependency( boolean layout )
    {
        m_topDependency = null;
        unsetLayoutFlag( LayoutFlag.TopDependencyIsBottom );

        if( layout )
            invalidateLayout();
    }

    private void unsetRightDependency( boolean layout )
    {
        m_rightDependency = null;
        unsetLayoutFlag( LayoutFlag.RightDependencyIsLeft );

        if( layout )
            invalidateLayout();
    }

    private void unsetBottomDependency( boolean layout )
    {
        m_bottomDependency = null;
        unsetLayoutFlag( LayoutFlag.BottomDependencyIsTop );

        if( layout )
            invalidateLayout();
    }

    /**
     * A percentage inset is taken of the dependency's width, or of the parent's when there is no
     * dependency. The top, right and bottom insets follow the same pattern.
     */
    private double getLeftInset()
    {
        return isLayoutFlagSet( LayoutFlag.LeftInsetIsCalculated ) ?
            getLeftDependencyForAlignment().getWidth() * ( m_leftInset / 100 ) :
            m_leftInset;
    }

    private double getTopInset()
    {
        return isLayoutFlagSet( LayoutFlag.TopInsetIsCalculated ) ?
            getTopDependencyForAlignment().getHeight() * ( m_topInset / 100 ) :
            m_topInset;
    }

    private double getRightInset()
    {
        return isLayoutFlagSet( LayoutFlag.RightInsetIsCalculated ) ?
            getRightDependencyForAlignment().getWidth() * ( m_rightInset / 100 ) :
            m_rightInset;
    }

    private double getBottomInset()
    {
        return isLayoutFlagSet( LayoutFlag.BottomInsetIsCalculated ) ?
            getBottomDependencyForAlignment().getHeight() * ( m_bottomInset / 100 ) :
            m_bottomInset;
    }

    /**
     * A percentage offset is taken of this proxy's own width. During layout() that is whatever
     * m_width holds at the time, for example the parent's width when the width is not fixed, so 10
     * with 300 gives 30.
     */
    private double getLeftOffset()
    {
        return isLayoutFlagSet( LayoutFlag.LeftOffsetIsCalculated ) ?
            getWidth() * ( m_leftOffset / 100 ) :
            m_leftOffset;
    }

    private double getTopOffset()
    {
        return isLayoutFlagSet( LayoutFlag.TopOffsetIsCalculated ) ?
            getHeight() * ( m_topOffset / 100 ) :
            m_topOffset;
    }

    /**
     * The base is 0 when there is neither a dependency nor a parent. For example, a dependency
     * whose right edge is at 120, with LeftDependencyIsRight set and an inset of 8, gives 128.
     */
    private double calculateLeftPosition()
    {
        PortableUiViewProxy dependency = getLeftDependencyForAlignment();
        double leftDependency = 0;

        if( dependency != null )
            leftDependency = isLayoutFlagSet( LayoutFlag.LeftDependencyIsRight ) ?
                dependency.getRightPosition() :
                dependency.getLeftPosition();

        return leftDependency + getLeftInset() + getLeftOffset();
    }

    private double calculateTopPosition()
    {
        PortableUiViewProxy dependency = getTopDependencyForAlignment();
        double topDependency = 0;

        if( dependency != null )
            topDependency = isLayoutFlagSet( LayoutFlag.TopDependencyIsBottom )
                ? dependency.getBottomPosition()
                : dependency.getTopPosition();

        return topDependency + getTopInset() + getTopOffset();
    }

    /**
     * With a fixed width and no right dependency the result is just minus the right inset;
     * layout() then derives the left position from the left anchor, so that value goes unused.
     */
    private double calculateRightPosition()
    {
        PortableUiViewProxy dependency = getRightDependencyForAlignment();
        double rightDependency = 0;

        if( dependency != null )
            rightDependency = isLayoutFlagSet( LayoutFlag.RightDependencyIsLeft ) ?
                dependency.getLeftPosition() :
                dependency.getRightPosition();

        return rightDependency - getRightInset();
    }

    private double calculateBottomPosition()
    {
        PortableUiViewProxy dependency = getBottomDependencyForAlignment();
        double bottomDependency = 0;

        if( dependency != null )
            bottomDependency = isLayoutFlagSet( LayoutFlag.BottomDependencyIsTop ) ?
                dependency.getTopPosition() :
                dependency.getBottomPosition();

        return bottomDependency - getBottomInset();
    }

    // determines if a view can be anchored to left with fixed width
    private boolean canAnchorToLeft()
    {
        // False only when a right dependency exists without a left one, which is the case where
        // layout() places the view from the right.
        return ( m_leftDependency != null ) || ( m_rightDependency == null );
    }

    // determines if a view can be anchored to top with fixed height
    private boolean canAnchorToTop()
    {
        return ( m_topDependency != null ) || ( m_bottomDependency == null );
    }

    // returns left dependency if present for aligning position, otherwise the parent
    private PortableUiViewProxy getLeftDependencyForAlignment()
    {
        // Falls back to the parent when no dependency is set; the result is null when neither
        // exists.
        return ( m_leftDependency != null ) ? m_leftDependency : m_parent;
    }

    // returns top dependency if present for aligning position, otherwise the parent
    private PortableUiViewProxy getTopDependencyForAlignment()
    {
        return ( m_topDependency != null ) ? m_topDependency : m_parent;
    }

    // returns right dependency if present for aligning position, otherwise the parent ( none for a fixed width without dependency )
    private PortableUiViewProxy getRightDependencyForAlignment()
    {
        // Returns null for a fixed width without a right dependency, so the right edge does not
        // pull the view toward the parent's right. Otherwise it returns the dependency or the
        // parent.
        return isWidthFixed() && m_rightDependency == null ? null : ( m_rightDependency != null ) ? m_rightDependency : m_parent;
    }

    // returns bottom dependency if present for aligning position, otherwise the parent ( none for a fixed height without dependency )
    private PortableUiViewProxy getBottomDependencyForAlignment()
    {
        return isHeightFixed() && m_bottomDependency == null ? null : ( m_bottomDependency != null ) ? m_bottomDependency : m_parent;
    }

    /**
     * True when any bit of the argument is set, so a combined mask tests for at least one of its
     * flags.
     */
    boolean isLayoutFlagSet( int flag )
    {
        return ( m_layoutFlags & flag ) != 0;
    }

    void setLayoutFlag( int flag )
    {
        m_layoutFlags |= flag;
    }

    void unsetLayoutFlag( int flag )
    {
        m_layoutFlags &= ~flag;
    }

    /**
     * Sets or clears the flag according to state. The inset and offset setters use it to record
     * whether a value is a percentage.
     */
    void updateLayoutFlag( boolean state, int flag )
    {
        if( state )
            m_layoutFlags |= flag;
        else
            m_layoutFlags &= ~flag;
    }

    /**
     * These public setters only add flags and do not invalidate, so they take effect the next time
     * the layout is stale.
     */
    public void setReportMeasurements()
    {
        setLayoutFlag( LayoutFlag.ReportMeasurements );
    }

    public void setSuppressMeasureSpecs()
    {
        setLayoutFlag( LayoutFlag.SuppressMeasureSpecs );
    }

    public void setSuppressLayout()
    {
        setLayoutFlag( LayoutFlag.SuppressLayout );
    }

    public void setSuppressChildLayout()
    {
        setLayoutFlag( LayoutFlag.SuppressChildLayout );
    }

    public void useSystemDimensions()
    {
        setLayoutFlag( LayoutFlag.UseSystemWidth );
        setLayoutFlag( LayoutFlag.UseSystemHeight );
    }

    public void setReportEnclosingSize()
    {
        setLayoutFlag( LayoutFlag.ReportEnclosingSize );
    }

    /**
     * When the container's size changes, the proxy is queued for a report and every proxy is
     * forced stale. The proxy then marks its own layout valid, so that layout() does not overwrite
     * the size the system just reported.
     */
    public void onContextContainerViewMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        if( reportSystemDimensions( widthMeasureSpec, heightMeasureSpec ) )
        {
            addJsLayoutChangedDelayedReporter();
            forceSetSystemLayoutPending();
        }

        setValidLayout();
    }

    /**
     * Uses only the spec sizes, converted from pixels to dp; the modes are ignored. For example,
     * 1080 px at density 2.0 gives 540 dp.
     */
    public boolean reportSystemDimensions( int widthMeasureSpec, int heightMeasureSpec )
    {
        float width = View.MeasureSpec.getSize( widthMeasureSpec ) / m_screenDisplayDensity;
        float height = View.MeasureSpec.getSize( heightMeasureSpec ) / m_screenDisplayDensity;

        boolean change = width != m_width || height != m_height;

        m_width = width;
        m_height = height;

        return change;
    }

    public void View_LayoutSetReportMeasurements()
    {
        setReportMeasurements();
    }

    public void View_LayoutRequestUpdate()
    {
        invalidateLayout();
    }

    /**
     * Each View_Layout* alignment, inset, offset and fixed-value wrapper passes true, so a change
     * coming from JS invalidates layout at once.
     */
    public void View_LayoutAlignLeftToLeft( PortableUiViewProxy view )
    {
        alignLeftToLeft( view, true );
    }

    public void View_LayoutAlignLeftToRight( PortableUiViewProxy view )
    {
        alignLeftToRight( view, true );
    }

    public void View_LayoutAlignRightToRight( PortableUiViewProxy view )
    {
        alignRightToRight( view, true );
    }

    public void View_LayoutAlignRightToLeft( PortableUiViewProxy view )
    {
        alignRightToLeft( view, true );
    }

    public void View_LayoutAlignTopToTop( PortableUiViewProxy view )
    {
        alignTopToTop( view, true );
    }

    public void View_LayoutAlignTopToBottom( PortableUiViewProxy view )
    {
        alignTopToBottom( view, true );
    }

    public void View_LayoutAlignBottomToBottom( PortableUiViewProxy view )
    {
        alignBottomToBottom( view, true );
    }

    public void View_LayoutAlignBottomToTop( PortableUiViewProxy view )
    {
        alignBottomToTop( view, true );
    }

    public void View_LayoutUnsetLeftDependency()
    {
        unsetLeftDependency( true );
    }

    public void View_LayoutUnsetTopDependency()
    {
        unsetTopDependency( true );
    }

    public void View_LayoutUnsetRightDependency()
    {
        unsetRightDependency( true );
    }

    public void View_LayoutUnsetBottomDependency()
    {
        unsetBottomDependency( true );
    }

    public void View_LayoutSetLeftInset( double inset, boolean isCalculated )
    {
        setLeftInset( inset, isCalculated, true );
    }

    public void View_LayoutSetTopInset( double inset, boolean isCalculated )
    {
        setTopInset( inset, isCalculated, true );
    }

    public void View_LayoutSetRightInset( double inset, boolean isCalculated )
    {
        setRightInset( inset, isCalculated, true );
    }

    public void View_LayoutSetBottomInset( double inset, boolean isCalculated )
    {
        setBottomInset( inset, isCalculated, true );
    }

    public void View_LayoutSetLeftOffset( double offset, boolean isCalculated )
    {
        setLeftOffset( offset, isCalculated, true );
    }

    public void View_LayoutSetTopOffset( double offset, boolean isCalculated )
    {
        setTopOffset( offset, isCalculated, true );
    }

    public void View_LayoutSetFixedWidth( double width )
    {
        setFixedWidth( width, true );
    }

    public void View_LayoutSetFixedHeight( double height )
    {
        setFixedHeight( height, true );
    }

    public void View_LayoutSetFixedLeftPosition( double x )
    {
        setFixedLeftPosition( x, true );
    }

    public void View_LayoutSetFixedTopPosition( double y )
    {
        setFixedTopPosition( y, true );
    }

    public void View_LayoutUnsetFixedWidth()
    {
        unsetFixedWidth( true );
    }

    public void View_LayoutUnsetFixedHeight()
    {
        unsetFixedHeight( true );
    }

    public void View_LayoutUnsetFixedLeftPosition()
    {
        unsetFixedLeftPosition( true );
    }

    public void View_LayoutUnsetFixedTopPosition()
    {
        unsetFixedTopPosition( true );
    }

    /**
     * Only sets the flag. Reports follow each later layout of this proxy that changes its frame.
     */
    public void View_LayoutRequestLayoutChangedCallback()
    {
        setLayoutFlag( LayoutFlag.InvokeJsCallback );
    }

    private void invokeJsLayoutCallback()
    {
        // Nothing is sent if the frame matches the last report; for example, a layout that changes
        // no value makes no call. Values go to JS in pixels.
        if( isLayoutFlagSet( LayoutFlag.InvokeJsCallback )
            && ( m_lastReportedLeftPosition != m_leftPosition ||
                 m_lastReportedTopPosition != m_topPosition ||
                 m_lastReportedWidth != m_width ||
                 m_lastReportedHeight != m_height ) )
        {
            m_lastReportedLeftPosition = m_leftPosition;
            m_lastReportedTopPosition = m_topPosition;
            m_lastReportedWidth = m_width;
            m_lastReportedHeight = m_height;

            m_context.updateJavaScriptViewLayout(
                getId(),
                getDensityAdjustedDimension( m_leftPosition ),
                getDensityAdjustedDimension( m_topPosition ),
                getDensityAdjustedDimension( m_width ),
                getDensityAdjustedDimension( m_height ) );
        }
    }

    /**
     * HashSet.add returns false for a proxy already queued, so the list gets each proxy once per
     * flush.
     */
    private void addJsLayoutChangedDelayedReporter()
    {
        if( isLayoutFlagSet( LayoutFlag.InvokeJsCallback ) 
            && s_layoutChangedDelayedReportersSet.add( this ) )
            s_layoutChangedDelayedReporters.add( this );
    }

    /**
     * A single static instance listens for the end of a global layout and flushes the queued
     * reporters.
     */
    static class LayoutFinishedHandler implements ViewTreeObserver.OnGlobalLayoutListener 
    {
        private View getContentView()
        {
            // Returns null when there is no active activity. attach then does nothing and leaves
            // the attached flag false, so the next onViewGroupLayout tries again.
            Activity activity = JavaScriptUiContext.getActiveActivity();
            return activity == null ? null : activity.findViewById( android.R.id.content );
        }
    
        // a delayed check is posted as well, so the reporters are also flushed when no global layout pass follows
        private Handler m_handler = new Handler();
        private boolean m_isDelayedHandlerScheduled = false;
        
        @Override
        public void onGlobalLayout()
        {
            // Sends the queued reports, clears both collections, then detaches. Proxies queued
            // afterwards wait for the next attach.
            for( PortableUiViewProxy viewProxy : s_layoutChangedDelayedReporters )
                viewProxy.invokeJsLayoutCallback();

            s_layoutChangedDelayedReporters.clear();
            s_layoutChangedDelayedReportersSet.clear();
            s_isLayoutFinishedHandlerAttached = false;

            View v = getContentView();
            if( v != null )
                v.getViewTreeObserver().removeOnGlobalLayoutListener( this );
        }

        /**
         * The runnable is posted with no delay, so it runs on a later turn of the UI thread's
         * loop. If a global layout has flushed before then, the attached flag is false and the
         * runnable does nothing. The scheduled flag keeps more than one runnable from waiting at
         * the same time.
         */
        public void attach()
        {
            View v = getContentView();
            if( v != null )
            {
                v.getViewTreeObserver().addOnGlobalLayoutListener( this );
                s_isLayoutFinishedHandlerAttached = true;
                if( m_isDelayedHandlerScheduled == false )
                {
                    m_isDelayedHandlerScheduled = true;
                    m_handler.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_isDelayedHandlerScheduled = false;
                            if( s_isLayoutFinishedHandlerAttached )
                                onGlobalLayout();
                        }
                    }, 0 );
                }
            }
        }
    }
    
    /**
     * Request the Java garbage collector to run now.
     */
    public static void requestSystemGarbageCollection()
    {
        // System.gc only asks the runtime to collect, and when that happens is up to the runtime.
        System.gc();
    }
    
    public static GcTracker createGcTracker( JavaScriptUiContext context, int id )
    {
        return new GcTracker( context, id );
    }
    
    /**
     * Carries an id that is sent to the context from the UI thread when the tracker is finalized,
     * so the context is told when the collector frees this object.
     */
    public static class GcTracker
    {
        private JavaScriptUiContext m_context;
        private int m_id;
        
        public GcTracker( JavaScriptUiContext context, int id )
        {
            m_context = context;
            m_id = id;
        }
        
        @Override
        protected void finalize() throws Throwable
        {
            // Post it back to the UI thread.
            m_context.getActivity().runOnUiThread( new Runnable() 
            {
                @Override
                public void run()
                {
                    m_context.getJavaScriptBooleanObjectValue( -8, m_id );
                }        
            } );
            super.finalize();    
        }
    }
    
    /**
     * Same notification as GcTracker, sent with this proxy's id when the proxy is finalized.
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Post it back to the UI thread.
        m_context.getActivity().runOnUiThread( new Runnable() 
        {
            @Override
            public void run()
            {
                m_context.getJavaScriptBooleanObjectValue( -8, m_id );
            }        
        } );
        super.finalize();    
    }
    
    /**
     * Get the id of the item view of the list or -1. 
     * @param listView list view.
     * @param position position of the item.
     * @return id of the item view or -1.
     */
    public static int getListViewItemViewId( ListView listView, int position )
    {
        // Header rows count among the list's children but not in position. For example, a first
        // visible position of 5 with 1 header and position 7 gives child 3. Off-screen positions
        // give null from getChildAt and so -1, and a child that is not a portable view throws
        // ClassCastException.
        int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        View view = listView.getChildAt( position - first);
         return ( view == null ) ? -1 : ((IPortableUiView)view).getPortableUiViewProxy().getId();
    }

    /**
     * Get the id of the item view of the grid or -1. 
     * @param gridView grid view.
     * @param position position of the item.
     * @return id of the item view or -1.
     */
    public static int getGridViewItemViewId( GridView gridView, int position )
    {
        // Same as the list lookup without any header adjustment: the child index is the position
        // minus the first visible position.
        int first = gridView.getFirstVisiblePosition();
        View view = gridView.getChildAt( position - first );
        return ( view == null ) ? -1 : ((IPortableUiView)view).getPortableUiViewProxy().getId();
    }
}
