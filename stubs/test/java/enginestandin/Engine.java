/*
 * Stand-in for the framework's native engine (libDgnClientFx and the libraries loaded with it),
 * which runs the JavaScript UI and draws the 3D views and is not rebuilt here. Its parts are
 * Robolectric shadows of the classes whose native methods reach the engine, registered in
 * robolectric.properties. They do only what lets the Java code run, and keep a readable record of
 * what reached the engine: messages, JavaScript callbacks by name with their argument, scripts,
 * pointer and key events, view commands. A test that plays the JavaScript UI sets its answers with
 * answer(). Native methods without a shadow here return 0, false or null.
 */
package enginestandin;

import android.content.res.AssetManager;
import android.view.Surface;
import android.view.View;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.obtenix.android.dgn.AbstractUiStateChangesListener;
import com.obtenix.android.dgn.AbstractUiStateManager;
import com.obtenix.android.dgn.DgnClientFx;
import com.obtenix.android.dgn.DgnProjectConnection;
import com.obtenix.android.dgn.DgnView;
import com.obtenix.android.dgn.JavaScriptUi;
import com.obtenix.android.dgn.JavaScriptUiContext;
import com.obtenix.android.dgn.PortableUiFragment;
import com.obtenix.android.dgn.PortableUiViewContextProxy;
import com.obtenix.android.navigator.NavigatorApplication;
import com.obtenix.android.service.DgnViewGyroBridge;
import com.obtenix.android.service.GPSBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Engine
{
    private static final List<String> s_record = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Object> s_answers = new HashMap<String, Object>();
    private static final Map<Integer, String> s_interfaces = new HashMap<Integer, String>();
    private static final Map<String, Object> s_uiState = new HashMap<String, Object>();
    private static final List<String> s_stateChangeKeys = new ArrayList<String>();
    private static int s_nextInterfaceId = 1;
    private static int s_nextViewportHandle = 1;
    private static AssetManager s_assets;
    private static String[] s_directories = new String[4];
    private static String s_openProject = "";

    private Engine()
    {
    }

    /** What reached the engine so far, one line each, in order. */
    public static List<String> record()
    {
        synchronized (s_record)
        {
            return new ArrayList<String>(s_record);
        }
    }

    /** Forgets the record, the answers and the abstract UI state. */
    public static void clear()
    {
        s_record.clear();
        s_answers.clear();
        s_uiState.clear();
        s_stateChangeKeys.clear();
    }

    /**
     * Sets what the JavaScript UI answers: to a callback by its name ("_OnReturnKeyPress"), to
     * "pointer" events, to "key" events, or to a context message by its number ("message -8"). A
     * Function answer is applied to the call's argument, as a callback that creates views does.
     */
    public static void answer(String key, Object value)
    {
        s_answers.put(key, value);
    }

    /** Sets an abstract UI state value as the JavaScript UI does. */
    public static void setUiState(String key, Object value)
    {
        s_uiState.put(key, value);
    }

    static void log(String line)
    {
        s_record.add(line);
    }

    @SuppressWarnings("unchecked")
    private static <T> T answerOr(String key, T defaultValue)
    {
        return s_answers.containsKey(key) ? (T) s_answers.get(key) : defaultValue;
    }

    /** A call into JavaScript: interface ids from -1 to -6 create and forget callbacks. */
    @SuppressWarnings("unchecked")
    private static <T> T callJs(int id, Object argument, T defaultValue)
    {
        if (id == -6)
        {
            s_interfaces.remove((Integer) argument);
            return defaultValue;
        }
        if (id < 0 && id >= -5)
        {
            // "<viewId> <name>": a new callback of that view
            int interfaceId = s_nextInterfaceId++;
            s_interfaces.put(interfaceId, ((String) argument).substring(((String) argument).indexOf(' ') + 1));
            return (T) (Object) Integer.valueOf(interfaceId);
        }
        String name = s_interfaces.containsKey(id) ? s_interfaces.get(id) : "#" + id;
        log("js " + name + "(" + argument + ")");
        Object answer = answerOr(name, defaultValue);
        return (T) (answer instanceof Function ? ((Function<Object, Object>) answer).apply(argument) : answer);
    }

    @Implements(value = JavaScriptUiContext.class, isInAndroidSdk = false)
    public static class ShadowJavaScriptUiContext
    {
        @Implementation
        protected static ByteBuffer createJni(AssetManager assetManager, int width, int height, float displayDensity)
        {
            s_assets = assetManager;
            JavaScriptUiContext context = ReflectionHelpers.callStaticMethod(JavaScriptUiContext.class, "getActiveContext");
            ReflectionHelpers.callStaticMethod(PortableUiViewContextProxy.class, "setTmpValues",
                    ClassParameter.from(JavaScriptUiContext.class, context), ClassParameter.from(int.class, 1));
            ReflectionHelpers.callInstanceMethod(context, "setDefaultViewContext",
                    ClassParameter.from(PortableUiFragment.class, new PortableUiFragment()));
            log("context created " + width + "x" + height + " dp");
            return ByteBuffer.allocateDirect(8);
        }

        @Implementation
        protected static void executeJavaScriptFromAssetsFileJni(ByteBuffer nativeContext, String filePath)
        {
            // The asset is opened only to log whether it can be read; its script is never run,
            // unlike the engine, which executes it.
            try (InputStream script = s_assets.open(filePath))
            {
                log("script " + filePath);
            }
            catch (IOException e)
            {
                log("script error " + filePath + ": " + e);
            }
        }

        @Implementation
        protected static boolean onMessageReceivedJni(ByteBuffer nativeContext, String messageType, String messageJson)
        {
            if (!messageType.equals("DgnClientFx.TimerDispacher.Dispatch"))
                log("ui message " + messageType + " " + messageJson);
            return false;
        }

        @Implementation
        protected static void startJni(ByteBuffer nativeContext, int width, int height)
        {
            log("context start " + width + "x" + height);
        }

        @Implementation
        protected static void pauseJni(ByteBuffer nativeContext)
        {
            log("context pause");
        }

        @Implementation
        protected static void resumeJni(ByteBuffer nativeContext)
        {
            log("context resume");
        }

        @Implementation
        protected static void stopJni(ByteBuffer nativeContext)
        {
            log("context stop");
        }

        @Implementation
        protected static void destroyJni(ByteBuffer nativeContext)
        {
            log("context destroy");
        }

        @Implementation
        protected static void resizeJni(ByteBuffer nativeContext, int width, int height)
        {
            log("context resize " + width + "x" + height);
        }

        @Implementation
        protected void updateJavaScriptViewLayoutJni(ByteBuffer nativeContext, int viewId, int left, int top, int width, int height)
        {
            log("layout " + viewId + " " + left + "," + top + " " + width + "x" + height);
        }

        @Implementation
        protected String getJavaScriptStringObjectValueStringJni(ByteBuffer nativeContext, int id, String paramOne)
        {
            return callJs(id, paramOne, (String) null);
        }

        @Implementation
        protected String getJavaScriptStringObjectValueIntegerJni(ByteBuffer nativeContext, int id, int paramOne)
        {
            return callJs(id, paramOne, (String) null);
        }

        @Implementation
        protected int getJavaScriptIntegerObjectValueStringJni(ByteBuffer nativeContext, int id, String paramOne)
        {
            return callJs(id, paramOne, 0);
        }

        @Implementation
        protected int getJavaScriptIntegerObjectValueIntegerJni(ByteBuffer nativeContext, int id, int paramOne)
        {
            return callJs(id, paramOne, 0);
        }

        @Implementation
        protected double getJavaScriptDoubleObjectValueStringJni(ByteBuffer nativeContext, int id, String paramOne)
        {
            return callJs(id, paramOne, 0.0);
        }

        @Implementation
        protected double getJavaScriptDoubleObjectValueIntegerJni(ByteBuffer nativeContext, int id, int paramOne)
        {
            return callJs(id, paramOne, 0.0);
        }

        @Implementation
        protected boolean getJavaScriptBooleanObjectValueStringJni(ByteBuffer nativeContext, int id, String paramOne)
        {
            return callJs(id, paramOne, false);
        }

        @Implementation
        protected boolean getJavaScriptBooleanObjectValueIntegerJni(ByteBuffer nativeContext, int id, int paramOne)
        {
            return callJs(id, paramOne, false);
        }

        @Implementation
        protected Object getJavaScriptObjectWrapperValueStringJni(ByteBuffer nativeContext, int id, String paramOne)
        {
            return callJs(id, paramOne, (Object) null);
        }

        @Implementation
        protected Object getJavaScriptObjectWrapperValueIntegerJni(ByteBuffer nativeContext, int id, int paramOne)
        {
            return callJs(id, paramOne, (Object) null);
        }

        @Implementation
        protected Object getJavaScriptObjectWrapperValueIntegerIntegerJni(ByteBuffer nativeContext, int id, int paramOne, int paramTwo)
        {
            return callJs(id, paramOne + "," + paramTwo, (Object) null);
        }
    }

    @Implements(value = JavaScriptUi.class, isInAndroidSdk = false)
    public static class ShadowJavaScriptUi
    {
        @Implementation
        protected static int pointerEventJni(ByteBuffer nativeContext, int eventType, float x, float y, int pointerCount, int viewId, int pointerId, float screenX, float screenY)
        {
            log("pointer " + eventType + " view " + viewId + " pointer " + pointerId + " at " + x + "," + y + " count " + pointerCount);
            return answerOr("pointer", 0);
        }

        @Implementation
        protected static int sendIntMessageToJsUiContextForInt(ByteBuffer nativeContext, int message, int paramOne, int paramTwo, int paramThree, int viewId)
        {
            log("message " + message + " " + paramOne + "," + paramTwo + "," + paramThree + " view " + viewId);
            return answerOr("message " + message, 0);
        }

        @Implementation
        protected static boolean keyboardEventJni(ByteBuffer nativeContext, int eventType, int viewId, String keyEventJson)
        {
            log("key " + eventType + " view " + viewId + " " + keyEventJson);
            return answerOr("key", false);
        }
    }

    @Implements(className = "com.obtenix.android.dgn.CallableMessageResponse", isInAndroidSdk = false)
    public static class ShadowCallableMessageResponse
    {
        /** Records the message and replies with success and the data sent, as the engine does. */
        @Implementation
        protected static void sendMessageToWorkThread(String messageType, String options)
        {
            log("send " + messageType + " " + options);
            JsonObject sent = Json.parse(options).asObject();
            JsonObject reply = new JsonObject()
                    .add("__dgnclientfx_message_id", sent.get("__dgnclientfx_message_id"))
                    .add("__dgnclientfx_message_response_status", "success")
                    .add("__dgnclientfx_message_data", sent.get("__dgnclientfx_message_data"));
            DgnClientFx.Messages().SendToUi("__dgnclientfx_response_message", reply);
        }
    }

    @Implements(value = AbstractUiStateManager.class, isInAndroidSdk = false)
    public static class ShadowAbstractUiStateManager
    {
        @Implementation
        protected String getStringValueJni(String key, String defaultValue)
        {
            Object value = s_uiState.get(key);
            return value instanceof String ? (String) value : defaultValue;
        }

        @Implementation
        protected boolean getBooleanValueJni(String key, boolean defaultValue)
        {
            Object value = s_uiState.get(key);
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }

        @Implementation
        protected void setBooleanValueJni(String key, boolean value)
        {
            Object previous = s_uiState.put(key, value);
            if (!Boolean.valueOf(value).equals(previous) && s_stateChangeKeys.contains(key))
                DgnClientFx.Messages().SendToUi("DgnClientFx.Message.AbstractUiStateChanged", Json.value(key));
        }
    }

    @Implements(value = AbstractUiStateChangesListener.class, isInAndroidSdk = false)
    public static class ShadowAbstractUiStateChangesListener
    {
        @Implementation
        protected void registerJni(String changesKey)
        {
            s_stateChangeKeys.add(changesKey);
        }

        @Implementation
        protected void unregisterJni(String changesKey)
        {
            s_stateChangeKeys.remove(changesKey);
        }
    }

    @Implements(value = DgnClientFx.class, isInAndroidSdk = false)
    public static class ShadowDgnClientFx
    {
        @Implementation
        protected static void initializeJni(String homeDirectory, String documentsDirectory, String temporaryDirectory, String localStateDirectory,
                int xdpi, int ydpi, int screenWidth, int screenHeight, double deviceDensity, String mobileDeviceId)
        {
            s_directories = new String[] {homeDirectory, documentsDirectory, temporaryDirectory, localStateDirectory};
            log("initialize " + screenWidth + "x" + screenHeight + " px");
        }

        @Implementation
        protected static String getAssetsRootDirJni()
        {
            return s_directories[0];
        }

        @Implementation
        protected static String getDgnPlatformAssetsDirJni()
        {
            return s_directories[0];
        }

        @Implementation
        protected static String getDocumentsDirJni()
        {
            return s_directories[1];
        }

        @Implementation
        protected static String getTemporaryDirJni()
        {
            return s_directories[2];
        }

        @Implementation
        protected static String getLocalStateDirJni()
        {
            return s_directories[3];
        }

        @Implementation
        protected static void initializeL10NJni(String lastResortSqlangFilePath, String localeSqlangFilePath, String regionSqlangFilePath)
        {
            log("l10n " + lastResortSqlangFilePath + " " + localeSqlangFilePath + " " + regionSqlangFilePath);
        }

        @Implementation
        protected static String getLocalizedStringByNameJni(String nameSpace, String name)
        {
            // Returns the name itself, whereas the engine looks it up in the loaded localization
            // files.
            return name;
        }

        @Implementation
        protected static int openProjectJni(String path)
        {
            log("open project " + path);
            if (!new File(path).canRead())
                return 1;
            s_openProject = path;
            return 0;
        }

        @Implementation
        protected static String extractProjectJni(String iModelFilePath, String outputDirectory)
        {
            File copy = new File(outputDirectory, new File(iModelFilePath).getName());
            try
            {
                Files.copy(new File(iModelFilePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                return null;
            }
            return copy.getPath();
        }

        @Implementation
        protected static void onActivityPausedJni()
        {
            log("activity paused");
        }

        @Implementation
        protected static void onActivityResumedJni()
        {
            log("activity resumed");
        }

        @Implementation
        protected static void startToolJni(String options)
        {
            log("start tool " + options);
        }
    }

    @Implements(value = DgnProjectConnection.class, isInAndroidSdk = false)
    public static class ShadowDgnProjectConnection
    {
        @Implementation
        protected String getProjectFileNameJni()
        {
            return s_openProject;
        }

        @Implementation
        protected void closeProjectJni()
        {
            log("close project " + s_openProject);
            s_openProject = "";
        }
    }

    @Implements(value = DgnView.class, isInAndroidSdk = false)
    public static class ShadowDgnView extends org.robolectric.shadows.ShadowSurfaceView
    {
        @RealObject
        private View m_view;

        @Implementation
        protected int getNextFreeViewportHandleJni()
        {
            return s_nextViewportHandle++;
        }

        @Implementation
        protected void requestImageCaptureBufferAsync(int viewportHandle)
        {
            log("viewport " + viewportHandle + " capture");
            DgnClientFx.Messages().SendToUi(DgnView.MESSAGE_ImageCaptureBufferFilled, new JsonObject());
        }

        @Implementation
        protected int[] getImageCaptureBufferJni(int viewportHandle)
        {
            // Gives width times height zeros rather than the view's rendered pixels, so captured
            // images come out blank.
            return new int[m_view.getWidth() * m_view.getHeight()];
        }

        @Implementation
        protected void executeViewCommand(int viewportHandle, int cmd, String params)
        {
            log("viewport " + viewportHandle + " command " + cmd + " " + params);
        }

        @Implementation
        protected int setViewportReadyJni(int viewportHandle, Surface nativeSurface)
        {
            log("viewport " + viewportHandle + " ready");
            return 0;
        }

        @Implementation
        protected void handleViewportResizeJni(int viewportHandle)
        {
            log("viewport " + viewportHandle + " resize");
        }

        @Implementation
        protected int suspendJni(int viewportHandle)
        {
            log("viewport " + viewportHandle + " suspend");
            return 0;
        }

        @Implementation
        protected int resumeJni(int viewportHandle, Surface nativeSurface)
        {
            log("viewport " + viewportHandle + " resume");
            return 0;
        }

        @Implementation
        protected int openViewportJni(int viewportHandle, long viewId)
        {
            log("viewport " + viewportHandle + " open " + viewId);
            return 0;
        }

        @Implementation
        protected int closeViewportJni(int viewportHandle, boolean isDetachedFromWindow)
        {
            log("viewport " + viewportHandle + " close");
            return 0;
        }

        @Implementation
        protected void touchDownJni(int viewportHandle, int pointerId, float x, float y, int touchCount)
        {
            log("viewport " + viewportHandle + " touch down " + pointerId + " at " + x + "," + y + " count " + touchCount);
        }

        @Implementation
        protected void touchMoveJni(int viewportHandle, int pointerId, float x, float y, int touchCount)
        {
            log("viewport " + viewportHandle + " touch move " + pointerId + " at " + x + "," + y + " count " + touchCount);
        }

        @Implementation
        protected void touchUpJni(int viewportHandle, int pointerId, int touchCount)
        {
            log("viewport " + viewportHandle + " touch up " + pointerId + " count " + touchCount);
        }

        @Implementation
        protected void touchCancelledJni(int viewportHandle)
        {
            log("viewport " + viewportHandle + " touch cancel");
        }

        @Implementation
        protected void performUndoOperationJni(int viewportHandle, boolean doPrevious)
        {
            log("viewport " + viewportHandle + (doPrevious ? " undo" : " redo"));
        }

        @Implementation
        protected void scrollJni(int viewportHandle, int offsetX, int offsetY, boolean saveinertia)
        {
            log("viewport " + viewportHandle + " scroll " + offsetX + "," + offsetY);
        }

        @Implementation
        protected void alignWithGyroscopeJni(int viewportHandle, boolean persist, boolean resetOrientation)
        {
            log("viewport " + viewportHandle + " align with gyroscope persist " + persist + " reset " + resetOrientation);
        }

        @Implementation
        protected void cancelAlignWithGyroscopeJni(int viewportHandle)
        {
            log("viewport " + viewportHandle + " cancel gyroscope");
        }
    }

    @Implements(value = GPSBridge.class, isInAndroidSdk = false)
    public static class ShadowGPSBridge
    {
        @Implementation
        protected void onLocationChangedJni(double latitude, double longitude, double altitude, boolean hasAltitude, float accuracy, long time)
        {
            log("location " + latitude + "," + longitude);
        }
    }

    @Implements(value = DgnViewGyroBridge.class, isInAndroidSdk = false)
    public static class ShadowDgnViewGyroBridge
    {
        @Implementation
        protected void onOrientationChangedJni(int viewportHandle, int orientationMode, boolean persist, float azimuth, float pitch, float roll)
        {
            log("viewport " + viewportHandle + " orientation " + Math.round(azimuth * 100) / 100.0 + "," + Math.round(pitch * 100) / 100.0 + "," + Math.round(roll * 100) / 100.0);
        }
    }

    @Implements(value = NavigatorApplication.class, isInAndroidSdk = false)
    public static class ShadowNavigatorApplication extends org.robolectric.shadows.ShadowApplication
    {
        @Implementation
        protected void OnLowMemoryNative()
        {
            log("low memory");
        }
    }
}
