package com.obtenix.android.dgn;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.obtenix.android.service.GyroService;
import com.eclipsesource.json.JsonValue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for the JavaScript UI context backed by native code.
 */
public class JavaScriptUiContext implements IMessageHandler
{
    /**
     * Negative identifiers passed to the native layer as message or object ids. Each value must
     * stay in step with the native side.
     */
    static final int CREATE_VIEW_STRING_OBJECT_INTERFACE_ID = -1;
    static final int CREATE_VIEW_INTEGER_OBJECT_INTERFACE_ID = -2;
    static final int CREATE_VIEW_DOUBLE_OBJECT_INTERFACE_ID = -3;
    static final int CREATE_VIEW_BOOLEAN_OBJECT_INTERFACE_ID = -4;
    static final int CREATE_VIEW_PLATFORM_OBJECT_INTERFACE_ID = -5;
    static final int DESTROY_VIEW_OBJECT_INTERFACE_ID = -6;
    private static final int JS_CONTEXT_MESSAGE_BACK_BUTTON_ANDROID = -8; 
    private static final int JS_CONTEXT_MESSAGE_KEYBOARD_VISIBLE_ANDROID = -15;


    private ByteBuffer m_nativeContext;
    private boolean m_activityDestroyed = false;
    private boolean m_isValid = true;

    /**
     * Shared by every context, so initJni runs once per process, on the first context constructed
     * while DgnClientFx is initialized.
     */
    private static boolean s_initialized = false;
    private static JavaScriptUiContext s_activeContext;
    private Activity m_activity;
    private PortableUiFragment m_defaultViewContext;
    private int m_availableScreenWidth;
    private int m_availableScreenHeight;
    /**
     * -1 means not yet measured. The value is cached in dp for all contexts and is 0 when the
     * platform offers no status bar dimension.
     */
    private static int s_statusBarHeight = -1;
    float m_screenDisplayDensity;

    /**
     * Constructor
     *
     * @param context - activity
     * @hide
     */
    public JavaScriptUiContext(Activity context)
    {
        // Without DgnClientFx the object is left invalid, with no native context, no default view
        // and no handler registration. Later calls only log an error before proceeding.
        if (!DgnClientFx.isInitialized())
        {
            m_isValid = false;
            return;
        }

        if (!s_initialized)
        {
            s_initialized = true;

            initJni();
        }
        // The newest context becomes the active one that getActiveActivity reports.
        s_activeContext = this;

        m_activity = context;
        // GetMessageTypes returns an empty list, so this context is filed as a catch-all handler
        // and receives every message not claimed by a response delegate.
        DgnClientFx.Messages().AddHandler(this);

        // Must run before createJni, which receives the computed dp size and density.
        calculateScreenDimensions();

        m_nativeContext = createJni(m_activity.getAssets(), m_availableScreenWidth, m_availableScreenHeight, m_screenDisplayDensity);

        // createJni must have set m_defaultViewContext by the time it returns, since it is
        // dereferenced here.
        m_defaultViewContext.getPortableUiViewContextProxy().findJavaScriptObjectInterfaces();
    }

    /**
     * Gets a reference to the default view context added to the current activity.
     *
     * @return The default view context
     */
    public PortableUiFragment getDefaultViewContext()
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return m_defaultViewContext;
    }
    
    /**
     * Execute JavaScript content from the Assets folder.
     *
     * @param filePath Path to the JavaScript file to load
     */
    public void executeJavaScriptFromAssetsFile(String filePath)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        executeJavaScriptFromAssetsFileJni(m_nativeContext, filePath);
    }

    /**
     * Updates the JsUiView layout.
     *
     * @param viewId The JsUiView id to update.
     * @param leftPosition left position
     * @param topPosition top position
     * @param width view width
     * @param height view height
     *
     * \ingroup Interop_Js
     */
    public void updateJavaScriptViewLayout(int viewId, int leftPosition, int topPosition, int width, int height)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        updateJavaScriptViewLayoutJni(m_nativeContext, viewId, leftPosition, topPosition, width, height);
    }

    /**
     * Removes the JavaScript View from the JavaScript native layer.
     *
     * @param jsViewId JavaScript View ID.
     *
     * \ingroup Interop_Js
     */
    public void removeJavaScriptView(final int jsViewId)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        removeJavaScriptViewJni(m_nativeContext, jsViewId);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne parameter to be passed with the method call
     *
     * @return String value of the requested method
     *
     * \ingroup Interop_Js
     */
    public String getJavaScriptStringObjectValue(int identifier, String paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptStringObjectValueStringJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne Parameter to be passed with the method call
     *
     * @return String value of the requested method
     *
     * \ingroup Interop_Js
     */
    public String getJavaScriptStringObjectValue(int identifier, int paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptStringObjectValueIntegerJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     *
     * @return String value of the requested method
     *
     * \ingroup Interop_Js
     */
    public String getJavaScriptStringObjectValue(int identifier)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        // Overloads without a parameter forward 0 as paramOne. The same applies to the integer,
        // double, boolean and object variants.
        return getJavaScriptStringObjectValue(identifier, 0);
    }


    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne String parameter to be passed with the method call
     *
     * @return Integer value of the requested method, 0 if there is no native context
     *
     * \ingroup Interop_Js
     */
    public int getJavaScriptIntegerObjectValue(int identifier, String paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        // Returns 0 once onActivityDestroy has cleared the native context, instead of calling into
        // native code.
        return m_nativeContext == null ? 0 : getJavaScriptIntegerObjectValueStringJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne Integer parameter to be passed with the method call
     *
     * @return Integer value of the requested method
     *
     * \ingroup Interop_Js
     */
    public int getJavaScriptIntegerObjectValue(int identifier, int paramOne) { return getJavaScriptIntegerObjectValueIntegerJni(m_nativeContext, identifier, paramOne); }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     *
     * @return Integer value of the requested method
     *
     * \ingroup Interop_Js
     */
    public int getJavaScriptIntegerObjectValue(int identifier) { return getJavaScriptIntegerObjectValue(identifier, 0); }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne parameter to be passed with the method call
     *
     * @return Double value of the requested method
     *
     * \ingroup Interop_Js
     */
    public double getJavaScriptDoubleObjectValue(int identifier, String paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptDoubleObjectValueStringJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne Integer parameter to be passed with the method call
     *
     * @return Double value of the requested method
     *
     * \ingroup Interop_Js
     */
    public double getJavaScriptDoubleObjectValue(int identifier, int paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptDoubleObjectValueIntegerJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     *
     * @return Double value of the requested method
     *
     * \ingroup Interop_Js
     */
    public double getJavaScriptDoubleObjectValue(int identifier)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptDoubleObjectValue(identifier, 0);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne String parameter to be passed with the method call
     *
     * @return Boolean value of the requested method
     *
     * \ingroup Interop_Js
     */
    public boolean getJavaScriptBooleanObjectValue(int identifier, String paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptBooleanObjectValueStringJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne Integer parameter to be passed with the method call
     *
     * @return Boolean value of the requested method
     *
     * \ingroup Interop_Js
     */
    public boolean getJavaScriptBooleanObjectValue(int identifier, int paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptBooleanObjectValueIntegerJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     *
     * @return Boolean value of the requested method
     *
     * \ingroup Interop_Js
     */
    public boolean getJavaScriptBooleanObjectValue(int identifier)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptBooleanObjectValue(identifier, 0);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne String parameter to be passed with the method call
     *
     * @return Object value of the requested method
     *
     * \ingroup Interop_Js
     */
    public Object getJavaScriptObjectWrapperValue(int identifier, String paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptObjectWrapperValueStringJni(m_nativeContext, identifier, paramOne);
    }


    /**
     * Calls the native getter selected by the identifier that takes just an int
     * @param identifier integer identifier for the native function to be called
     * @param paramOne the value to pass to the JNI
     *
     * @return Object value of the requested method
     *
     * \ingroup Interop_Js
     */
    public Object getJavaScriptObjectWrapperValue(int identifier, int paramOne)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptObjectWrapperValueIntegerJni(m_nativeContext, identifier, paramOne);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     *
     * @return Object value of the requested method
     *
     * \ingroup Interop_Js
     */
    public Object getJavaScriptObjectWrapperValue(int identifier)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptObjectWrapperValue(identifier, 0);
    }

    /**
     * Calls the native getter selected by the identifier and returns its value.
     *
     * @param identifier integer identifier for the native function to be called
     * @param paramOne first integer parameter
     * @param paramTwo second integer parameter
     *
     * @return Object value of the requested method
     *
     * \ingroup Interop_Js
     */
    public Object getJavaScriptObjectWrapperValue(int identifier, int paramOne, int paramTwo)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return getJavaScriptObjectWrapperValueIntegerIntegerJni(m_nativeContext, identifier, paramOne, paramTwo);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void HandleMessage(String type, JsonValue data) {
        // A null payload is sent to native code as an empty string, never as null.
        onMessageReceivedJni(getNativeContextBuffer(), type, data == null? "" : data.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> GetMessageTypes() {
        // Must stay empty: RemoveHandler relies on it to remove this context from the catch-all
        // list on destroy.
        return new ArrayList<>();
    }

    /**
     * Returns the response of the JavaScript back button handler function.
     *
     * @return True if the JavaScript app handles the back button, false otherwise.
     *
     * @hide
     */
    public boolean getJavaScriptBackButtonHandlerResponse()
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        // Any non-zero native result counts as handled by JavaScript.
        return JavaScriptUi.sendIntMessageToJsUiContextForInt(this.getNativeContextBuffer(), JS_CONTEXT_MESSAGE_BACK_BUTTON_ANDROID,-1,-1,-1,-1) != 0;
    }

    /**
     * Intercepts and processes a keyboard key down or up event.
     *
     * @param viewId The ID of the view that received the event
     * @param eventType The key event type
     * @param event The key event
     *
     * @return True if the key event was accepted
     *
     * @hide
     */
    public boolean onKey(int eventType, int viewId, KeyEvent event)
    {
        if (!m_isValid)
        {
            DgnClientFx.logE("Portable UI context is not valid. DgnClientFx is not initialized.");
        }

        return JavaScriptUi.keyboardEventJni(this.getNativeContextBuffer(), eventType, viewId, JavaScriptUi.KeyEventToJsonString(event));
    }

    /**
     * Notifies interested views attached to root view of a change of the window visible area.
     *
     * @param diffWidth The change of the window visible area width
     * @param diffHeight The change of the window visible area height
     *
     * @hide
     */
    public void onRootViewVisibleAreaUpdate(int diffWidth, int diffHeight)
    {
        // No validity check here. The native call receives whatever buffer is current, including
        // null after destroy.
        JavaScriptUi.sendIntMessageToJsUiContextForInt(this.getNativeContextBuffer(), JS_CONTEXT_MESSAGE_KEYBOARD_VISIBLE_ANDROID,diffWidth,diffHeight,-1,-1);
    }

    /**
     * Notifies the JavaScript UI context of the activity started event.
     *
     * @hide
     */
    public void onActivityStart()
    {
        if (DgnClientFx.isInitialized())
        {
            // An activity returning to the foreground reclaims the active slot and re-measures,
            // since the display may have changed while it was stopped.
            s_activeContext = this;

            calculateScreenDimensions();

            JavaScriptUiContext.startJni(m_nativeContext, m_availableScreenWidth, m_availableScreenHeight);
        }
    }

    /**
     * Notifies the JavaScript UI context of the activity paused event.
     *
     * @hide
     */
    public void onActivityPause()
    {
        if (DgnClientFx.isInitialized())
        {

            JavaScriptUiContext.pauseJni(m_nativeContext);
        }
    }

    /**
     * Notifies the JavaScript UI context of the activity resumed event.
     *
     * @hide
     */
    public void onActivityResume()
    {
        if (DgnClientFx.isInitialized())
        {

            JavaScriptUiContext.resumeJni(m_nativeContext);
        }
    }

    /**
     * Notifies the JavaScript UI context of the activity stopped event.
     *
     * @hide
     */
    public void onActivityStop()
    {
        if (DgnClientFx.isInitialized())
        {

            JavaScriptUiContext.stopJni(m_nativeContext);
        }
    }

    /**
     * Notifies the JavaScript UI context of the activity destroyed event.
     *
     * @hide
     */
    public void onActivityDestroy()
    {
        if (DgnClientFx.isInitialized())
        {

            // Must run before m_nativeContext is cleared, because it needs the buffer.
            JavaScriptUiContext.destroyJni(m_nativeContext);

            // Unregistering stops messages from reaching a context whose native buffer is about to
            // become null.
            DgnClientFx.Messages().RemoveHandler(this);

            m_activityDestroyed = true;
            m_nativeContext = null;

            m_defaultViewContext = null;

            // Only clears the active slot if no newer context has already taken it.
            if (s_activeContext == this)
            {
                s_activeContext = null;
            }

            PortableUiViewProxy.setTmpValues(null, -1);
            PortableUiViewContextProxy.setTmpValues(null, -1);
        }
    }

    /**
     * Notifies the JavaScript UI context of the activity configuration changed event.
     *
     * @hide
     */
    public void onActivityConfigurationChanged(Configuration newConfig) {
        if (DgnClientFx.isInitialized()) {
            // Refreshes density and the cached size fields. resizeJni itself is given the dp size
            // from the new configuration.
            calculateScreenDimensions();
            JavaScriptUiContext.resizeJni(m_nativeContext, newConfig.screenWidthDp, newConfig.screenHeightDp);
        }
    }

    /**
     * Gets the activity destroyed flag.
     *
     * @return Activity destroyed flag.
     *
     * @hide
     */
    public boolean IsActivityDestroyed()
    {
        return m_activityDestroyed;
    }

    private void calculateScreenDimensions()
    {
        DisplayMetrics display = new DisplayMetrics();
        m_activity.getWindowManager().getDefaultDisplay().getMetrics(display);

        float densityMultiplier = display.density;

        // Measured only once per process. Later contexts and configuration changes reuse the
        // cached value.
        if (s_statusBarHeight == -1)
        {
            s_statusBarHeight = 0;

            int statusbarHeightId = m_activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (statusbarHeightId > 0)
            {
                // Converted from pixels to dp. For example, 63 px at density 2.625 gives 24.
                s_statusBarHeight = (int) (m_activity.getResources().getDimensionPixelSize(statusbarHeightId) / densityMultiplier);
            }
        }

        m_screenDisplayDensity = densityMultiplier;
        // Sizes are in dp, truncated. For example, 1080 x 1920 px at density 2.625 gives 411 wide
        // and 731 - 24 = 707 high.
        m_availableScreenWidth = (int) (display.widthPixels / densityMultiplier);
        m_availableScreenHeight = (int) (display.heightPixels / densityMultiplier) - s_statusBarHeight;
    }

    ByteBuffer getNativeContextBuffer()
    {
        return m_nativeContext;
    }

    Activity getActivity()
    {
        return m_activity;
    }

    static Activity getActiveActivity()
    {
        // Returns null when no context is active, for example after the active one was destroyed.
        return s_activeContext == null ? null : s_activeContext.m_activity;
    }

    static JavaScriptUiContext getActiveContext()
    {
        return s_activeContext;
    }


    /**
     * Get the availability status of the Gyro Sensor
     *
     * @return boolean flag representing the state of the gyro sensor
     *
     * @hide
     */
    public static boolean isGyroAvailable()
    {
        return GyroService.isAvailable();
    }

    /**
     * Enables debugging support on the JavaScript context.
     *
     *
     * @hide
     */
    public void enableDebugging()
    {
        JavaScriptUiContext.enableDebuggingJni(m_nativeContext);
    }

    /**
     * Gets the screen display density multiplier.
     *
     * @return The screen display density multiplier
     *
     * @hide
     */
    float getDisplayDensity()
    {
        return m_screenDisplayDensity;
    }

    /**
     * @hide
     *
     * @param context The default view context
     */
    private void setDefaultViewContext(PortableUiFragment context)
    {
        m_defaultViewContext = context;
    }

    /**
     * Gets the KeyEvent key code associated with a key name.
     *
     * @param keyName The key name
     *
     * @return An Integer representing the key code
     *
     * @hide
     */
    public static int getCodeForKey(String keyName)
    {
        // Stays -1 when no key code can be found.
        int keyCode = -1;

        // keyName must not be null. For example, "a" looks up KEYCODE_A and "Enter" looks up
        // KEYCODE_ENTER.
        String androidKeyCodeName = "KEYCODE_" + keyName.toUpperCase();

        try
        {
            Field androidKeyCode = KeyEvent.class.getField(androidKeyCodeName);

            keyCode = (Integer) androidKeyCode.get(null);
        }
        catch (IllegalAccessException e)
        {
        }
        catch (NoSuchFieldException e)
        {
            // Fallback for names whose uppercase form has no matching field, such as "PageUp",
            // where KEYCODE_PAGEUP does not exist. These cases are case-sensitive.
            switch (keyName)
            {
                case "End":
                    keyCode = KeyEvent.KEYCODE_MOVE_END;
                    break;
                case "PageUp":
                    keyCode = KeyEvent.KEYCODE_PAGE_UP;
                    break;
                case "PageDown":
                    keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
                    break;
                case "LeftShift":
                    keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
                    break;
                case "RightShift":
                    keyCode = KeyEvent.KEYCODE_SHIFT_RIGHT;
                    break;
                case "LeftCtrl":
                    keyCode = KeyEvent.KEYCODE_CTRL_LEFT;
                    break;
                case "RightCtrl":
                    keyCode = KeyEvent.KEYCODE_CTRL_RIGHT;
                    break;
                case "Up":
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    break;
                case "Down":
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    break;
                case "Left":
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    break;
                case "Right":
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    break;
                case "Delete":
                    keyCode = KeyEvent.KEYCODE_DEL;
                    break;
                default:
                    keyCode = -1;
                    break;
            }
        }

        return keyCode;
    }

    /**
     * The ByteBuffer returned by createJni is the handle passed back to every per-context native
     * call. onActivityDestroy sets it to null.
     */
    private static native void                  initJni();
    private static native ByteBuffer            createJni(AssetManager assetManager, int width, int height, float displayDensity);
    private static native void                  destroyJni(ByteBuffer nativeContext);

    private static native void                  startJni(ByteBuffer nativeContext, int width, int height);
    private static native void                  pauseJni(ByteBuffer nativeContext);
    private static native void                  resumeJni(ByteBuffer nativeContext);
    private static native void                  stopJni(ByteBuffer nativeContext);
    private static native void                  resizeJni(ByteBuffer nativeContext, int width, int height);
    private static native void                  enableDebuggingJni(ByteBuffer nativeContext);
    private native int                          registerJavaScriptContainerViewJni(ByteBuffer nativeContext, RelativeLayout view, int id);
    private static native void                  executeJavaScriptFromAssetsFileJni(ByteBuffer nativeContext, String filePath);
    private native void                         removeJavaScriptViewJni(ByteBuffer nativeContext, final int jsViewId);
    private native void                         updateJavaScriptViewLayoutJni(ByteBuffer nativeContext, int viewId, int leftPosition, int topPosition, int width, int height);
    private native String                       getJavaScriptStringObjectValueStringJni(ByteBuffer nativeContext, int viewId, String paramOne);
    private native String                       getJavaScriptStringObjectValueIntegerJni(ByteBuffer nativeContext, int viewId, int paramOne);
    private native int                          getJavaScriptIntegerObjectValueStringJni(ByteBuffer nativeContext, int viewId, String paramOne);
    private native int                          getJavaScriptIntegerObjectValueIntegerJni(ByteBuffer nativeContext, int viewId, int paramOne);
    private native double                       getJavaScriptDoubleObjectValueStringJni(ByteBuffer nativeContext, int viewId, String paramOne);
    private native double                       getJavaScriptDoubleObjectValueIntegerJni(ByteBuffer nativeContext, int viewId, int paramOne);
    private native boolean                      getJavaScriptBooleanObjectValueStringJni(ByteBuffer nativeContext, int viewId, String paramOne);
    private native boolean                      getJavaScriptBooleanObjectValueIntegerJni(ByteBuffer nativeContext, int viewId, int paramOne);
    private native Object                       getJavaScriptObjectWrapperValueStringJni(ByteBuffer nativeContext, int viewId, String paramOne);
    private native Object                       getJavaScriptObjectWrapperValueIntegerJni(ByteBuffer nativeContext, int viewId, int paramOne);
    private native Object                       getJavaScriptObjectWrapperValueIntegerIntegerJni(ByteBuffer nativeContext, int viewId, int paramOne, int paramTwo);
    private static native boolean               onMessageReceivedJni(ByteBuffer nativeContext, String messageType, String messageJson);
}
