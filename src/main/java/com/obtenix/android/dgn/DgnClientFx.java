package com.obtenix.android.dgn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.obtenix.android.security.BeSecurity;
import com.obtenix.android.service.GPSBridge;
import com.obtenix.android.service.GPSService;
import com.obtenix.android.service.GyroService;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A static-only facade over the native library; the private constructor prevents instances. The
 * static initializer loads the native libraries the first time the class is used.
 */
public final class DgnClientFx
{
    private DgnClientFx()
    {
    }

    static void loadLibraries()
    {
        DgnClientFx.logV ("DgnClientFx.loadLibraries: s_librariesLoaded=" + s_librariesLoaded);
        // The flag is set before loading starts, so a failed load is not retried on a later call.
        if (s_librariesLoaded) return;

        s_librariesLoaded = true;

        DgnClientFx.logW ("===================================================================");
        DgnClientFx.logE ("*******************************************************************");
        DgnClientFx.logW ("===================================================================");

        try
        {
            // The shared C++ runtime is loaded first so the libraries after it can resolve against
            // it. The order of the remaining libraries must be kept.
            System.loadLibrary("c++_shared");
            try { System.loadLibrary("android"); } catch (Throwable t) { } // failure to load this one is ignored
            System.loadLibrary("DgnClientFx");
            System.loadLibrary("WebServicesClient");
            System.loadLibrary("WebServicesCache");
            System.loadLibrary("DgnDbServerClient");
        }
        catch (UnsatisfiedLinkError e)
        {
            DgnClientFx.logE(e.toString());
            DgnClientFx.logE(e.getMessage());
            // The error is rethrown. When this runs from the static initializer, the failure makes
            // the class unusable.
            throw e;
        }
    }

    /**
     * Loads the supplied assets manifest file from the assets directory and extracts each file listed therein to the
     * application data directory.
     *
     * @param context      - Android app Context
     * @param manifestName - Assets manifest file name
     */
    public static void extractAssets(Context context, String manifestName)
    {
        String absoluteRoot = context.getApplicationInfo().dataDir;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // this block loads the manifest hashes stored in the app settings by previous extractions
        JsonObject manifestHashes;
        try
        {
            // If the stored setting is missing or malformed, parsing fails and the code falls back
            // to an empty object.
            String savedManifestHashesString = sharedPreferences.getString(ASSETS_HASH_KEY, "");
            manifestHashes = JsonObject.readFrom(savedManifestHashesString);
        }
        catch (ParseException e)
        {
            DgnClientFx.logW("JSON of manifests' hashes is malformed. Starting from scratch.");
            manifestHashes = new JsonObject();
        }

        String expectedManifestHash;
        // the first line of the manifest holds its hash; extraction is skipped if it matches the hash stored in the app settings
        List<String> assetFiles = new ArrayList<String>();
        try
        {
            BufferedReader manifestFileReader = new BufferedReader(new InputStreamReader(context.getAssets().open(manifestName)));
            // The manifest's first line is its hash, and every following line is an asset path.
            expectedManifestHash = manifestFileReader.readLine();
            if (manifestHashes.names().contains(manifestName) &&
                    manifestHashes.get(manifestName).asString().equals(expectedManifestHash))
            {
                DgnClientFx.logD("Assets from manifest [" + manifestName + "] match, skipping extraction.");
                manifestFileReader.close();
                return;
            }
            DgnClientFx.logI("Assets from manifest [" + manifestName + "] mismatch, extracting resource files...");

            String assetFileName;
            while ((assetFileName = manifestFileReader.readLine()) != null)
                assetFiles.add(assetFileName.replace("\\", File.separator));
            manifestFileReader.close();
        }
        catch (IOException e)
        {
            DgnClientFx.logE("Failed to open [" + manifestName + "] manifest file.");
            return;
        }

        // Extract and copy specified assets
        int numberOfAssetsExtracted = 0;
        for (String asset : assetFiles)
        {
            // Output file handle
            File destAssetFile = new File(absoluteRoot  + File.separator + asset);

            // Ensure the directory structure exists - try to create it if it doesn't
            if (!destAssetFile.getParentFile().exists() && !destAssetFile.getParentFile().mkdirs())
            {
                DgnClientFx.logE("Unable to create directory structure for resource file \"" + asset + "\".");
                // A skipped asset is not counted, so the manifest hash will not be saved.
                continue;
            }

            // Input and output file handles (streams), closed on every path
            try (InputStream iStream = context.getAssets().open(asset);
                 FileOutputStream oStream = new FileOutputStream(destAssetFile))
            {
                // Copy the input stream contents into the output stream
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read() returns -1 at end of stream. Only bytesRead bytes are written, which
                // covers a final chunk shorter than 4096 bytes.
                while (-1 != (bytesRead = iStream.read(buffer)))
                    oStream.write(buffer, 0, bytesRead);

                numberOfAssetsExtracted++;
                DgnClientFx.logI("Resource file \"" + asset + "\" extracted.");
            }
            catch (IOException e)
            {
                DgnClientFx.logE("Failed to extract resource file \"" + asset + "\": " + e.toString());
            }
        }

        // The hash is saved only when every listed asset succeeded. For example, with 10 assets
        // and 9 extracted, nothing is saved and all 10 are extracted again on the next start.
        if (numberOfAssetsExtracted == assetFiles.size())
        {
            manifestHashes.add(manifestName, expectedManifestHash);
            // commit() writes synchronously, so the hash is persisted before initialization
            // continues.
            sharedPreferences.edit().putString(ASSETS_HASH_KEY, manifestHashes.toString()).commit();
            DgnClientFx.logI("All resources extracted.");
        }
        else
            DgnClientFx.logE("Not all resources were extracted.");
    }

    // --- Messages API -----------------------------------------------------------------------------------------------------------

    public static IDgnClientFxMessenger Messages()
    {
        return DgnClientFxMessenger.GetInstance();
    }

    public static AbstractUiStateManager abstractUiState()
    {
        return s_abstractUiStateManager;
    }

    public static ILocalState localState()
    {
        return s_localState;
    }

    // --- General Convenience API -----------------------------------------------------------------------------------------------------------
    public static Context getApplicationContext()
    {
        return s_appContext;
    }

    /**
     * Gets the application documents directory. This is where user-visible files are saved.
     *
     * @return The default documents directory
     */
    public static File getDocumentsDirectory()
    {
        String documentsDir = getDocumentsDirJni();
        return (null != documentsDir) ? new File(documentsDir) : null;
    }

    /**
     * Gets the application temp directory. This is where local temporary files are saved.
     *
     * @return The temporary directory
     */
    public static File getTemporaryDirectory()
    {
        String tempDir = getTemporaryDirJni();
        return (null != tempDir) ? new File(tempDir) : null;
    }

    /**
     * Gets the application local state directory. This is where e.g. application settings files are stored
     *
     * @return The application local state directory
     */
    public static File getLocalStateDirectory()
    {
        String localStateDir = getLocalStateDirJni();
        return (null != localStateDir) ? new File(localStateDir) : null;
    }

    /**
     * Gets DgnPlatform assets root directory
     * @return Root directory of DgnPlatform assets
     */
    public static File getAssetsRootDirectory()
    {
        String assetsDir = getAssetsRootDirJni();
        return (null != assetsDir) ? new File(assetsDir) : null;
    }

    /**
     * Gets the directory of the DgnPlatform generated assets that are required at runtime. NOTE: Contents are valid only after initialize method
     * has been called.
     *
     * @return The root of the extracted assets
     */
    public static File getDgnPlatformAssetsDirectory()
    {
        String assetsDir = getDgnPlatformAssetsDirJni();
        return (null != assetsDir) ? new File(assetsDir) : null;
    }

    /**
     * Initializes this library.
     *
     * @param appContext           Android application context, obtained using e.g. Activity.getApplicationContext()
     * @param appInfo              Application-specific settings
     */
    public static void initialize(Context appContext, DgnClientAppInfo appInfo)
    {
        DgnClientFx.logV ("DgnClientFx.initialize: s_initialized=" + s_initialized);
        // Repeat calls do nothing. The flag is set before any work, so an exception part-way
        // through leaves the library marked as initialized.
        if (s_initialized) return;

        s_initialized = true;
        // The application context is kept rather than the argument, which may be an Activity.
        s_appContext = appContext.getApplicationContext();

        BeSecurity.initialize(appContext);

        s_responseDelegateList = new AsyncResponseDelegate.List(6);

        // Get data file paths
        String documentsDir = appInfo.getDocumentsDirectoryName();
        if (null == documentsDir)
            documentsDir = DEFAULT_DocumentsDirectoryName;
        String homeDir = appContext.getApplicationInfo().dataDir;
        String temporaryDir = appContext.getCacheDir().getAbsolutePath();
        String localStateDir = appContext.getApplicationInfo().dataDir;

        // Extract and copy the assets, if the manifest has changed since the last extraction
        extractAssets(appContext, ASSETS_MANIFEST);

        String appLibName = appInfo.getLibraryName();
        if (appLibName != null)
            System.loadLibrary(appLibName);
        else
            registerDefaultAppJni();

        // Retrieve metrics
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // DPI is truncated to int (320.9 becomes 320), while density keeps its fraction.
        int xdpi = (int)metrics.xdpi;
        int ydpi = (int)metrics.ydpi;
        double density = metrics.density;
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        String mobileDeviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Initialize DgnClientFx via JNI
        initializeJni(homeDir, documentsDir, temporaryDir, localStateDir, xdpi, ydpi, screenWidth, screenHeight, density, mobileDeviceId);

        // These objects are created only after native initialization has completed.
        s_abstractUiStateManager = new AbstractUiStateManager ();
        s_activeProjectConnection = new DgnProjectConnection();
        s_localState = new LocalState();

        // Enable the auto-pump
        s_timerTask = new MyTimerTask();
        s_dispatchTimer = new Timer("DgnClientFxDispatcher");
        // The first tick fires after 2000 ms, then one every 100 ms, on the timer's own thread.
        s_dispatchTimer.schedule(s_timerTask, 2000, 100);
        // Wire up the GPS service
        GPSService.initialize(appContext);
        GPSBridge gpslistener = new GPSBridge();
        GPSService.registerListener(gpslistener);
        //Wire up the Gyro service
        GyroService.initialize(appContext);
        GyroService.start();
    }

    /**
     * Relays timer ticks to native code. The message type string must match the one sent in
     * MyTimerTask exactly, including its spelling.
     */
    static class MyTimerDispatcher implements IMessageHandler
    {
        @Override
        public List<String> GetMessageTypes ()
        {
            List<String> list = new ArrayList<String> ();
            list.add ("DgnClientFx.TimerDispacher.Dispatch");
            return list;
        }

        @Override
        public void HandleMessage (String messageType, JsonValue data)
        {
            dispatchTimerJni();
        }
    }

    static class MyTimerTask extends TimerTask
    {
        MyTimerTask ()
        {
            // Each instance registers one more handler; initialize creates only one.
            Messages().AddHandler (new MyTimerDispatcher());
        }

        @Override
        public void run ()
        {
            // This runs on the Timer thread, so the tick is forwarded as a message rather than
            // calling dispatchTimerJni directly here.
            Messages().SendToUi ("DgnClientFx.TimerDispacher.Dispatch", new JsonObject());
        }
    }

    // --- Convenience logging functions ----------------------------------------------------------------------------------------

    public static void logD (String message)
    {
        if (ENABLE_LOGD) Log.d (LOG_TAG, message);
    }

    public static void logE (String message)
    {
        if (ENABLE_LOGE) Log.e (LOG_TAG, message);
    }

    public static void logI (String message)
    {
        if (ENABLE_LOGI) Log.i (LOG_TAG, message);
    }

    public static void logV (String message)
    {
        if (ENABLE_LOGV) Log.v (LOG_TAG, message);
    }

    public static void logW (String message)
    {
        if (ENABLE_LOGW) Log.w (LOG_TAG, message);
    }

    /**
     * The doLog overloads let a caller suppress a single message on top of the global switches.
     */
    public static void logD (boolean doLog, String message)
    {
        if (doLog && ENABLE_LOGD) Log.d (LOG_TAG, message);
    }

    public static void logE (boolean doLog, String message)
    {
        if (doLog && ENABLE_LOGE) Log.e (LOG_TAG, message);
    }

    public static void logI (boolean doLog, String message)
    {
        if (doLog && ENABLE_LOGI) Log.i (LOG_TAG, message);
    }

    public static void logV (boolean doLog, String message)
    {
        if (doLog && ENABLE_LOGV) Log.v (LOG_TAG, message);
    }

    public static void logW (boolean doLog, String message)
    {
        if (doLog && ENABLE_LOGW) Log.w (LOG_TAG, message);
    }

    public static void displayError (Context context, String messageString)
    {
        DgnClientFx.logE(messageString);
        Toast.makeText(context, messageString, Toast.LENGTH_LONG).show();
    }

    public static void onActivityPaused (Activity activity)
    {
        // Before initialize these calls are no-ops. Resume runs in the reverse order of pause:
        // native code is paused first and resumed last.
        if (s_initialized)
        {
            onActivityPausedJni();
            GyroService.onActivityPaused();
        }
    }

    public static void onActivityResumed (Activity activity)
    {
        if (s_initialized)
        {
            GyroService.onActivityResumed();
            onActivityResumedJni();
        }
    }

    public static JsonObject getStartToolOptions (String toolName)
    {
        return new JsonObject().add ("toolName", toolName);
    }

    public static void startTool (String toolName)
    {
        startTool (getStartToolOptions (toolName));
    }

    public static void startTool (JsonObject options)
    {
        startToolJni (options.toString());
    }

    public static DgnProjectConnection project ()
    {
        return s_activeProjectConnection;
    }

    public static void openProject (File path) throws Exception
    {
        openProject (path.getAbsolutePath());
    }

    public static void openProject (String path) throws Exception
    {
        DgnClientFx.logV("DgnProjectConnection.openProject: " + path);
        // Native code returns 0 on success; the thrown Exception carries no message.
        if (0 != openProjectJni (path))
        {
            DgnClientFx.logE ("openProject: ERROR");
            throw new Exception();
        }
    }

    public static File extractProject (File iModelFile, File outputDirectory) throws IOException
    {
        return new File (extractProject (iModelFile.getAbsolutePath(), outputDirectory.getAbsolutePath()));
    }

    public static String extractProject (String iModelFilePath, String outputDirectory) throws IOException
    {
        String ext = extractProjectJni (iModelFilePath, outputDirectory);
        // Native code signals failure with null.
        if (ext == null)
        {
            DgnClientFx.logE ("extractProject: ERROR");
            throw new IOException();
        }
        return ext;
    }

    public static void initializeL10N (String lastResortSqlangFilePath, String localeSqlangFilePath, String regionSqlangFilePath)
    {
        initializeL10NJni (lastResortSqlangFilePath, localeSqlangFilePath, regionSqlangFilePath);
    }
    
    public static String getLocalizedString (String nameSpace, String key)
    {
        return getLocalizedStringByNameJni(nameSpace, key);
    }

    /**
     * Initializes the native DgnClientFx library.
     *
     * @param homeDirectory          Path to application files
     * @param documentsDirectory     Path to application documents directory, which can be publicly shared.
     * @param temporaryDirectory     Path to application temporary directory.
     * @param localStateDirectory    Path to application  directory where local state files will be stored.
     * @param xdpi                   Horizontal dots per inch (absolute value, not scaling factor!)
     * @param ydpi                   Vertical dots per inch (absolute value, not scaling factor!)
     * @param screenWidth            Screen width in pixels
     * @param screenHeight           Screen height in pixels
     * @param deviceDensity          Logical display density
     * @param mobileDeviceId         Unique ID of the device
     */
    private static native void initializeJni (String homeDirectory, String documentsDirectory, String temporaryDirectory, String localStateDirectory, int xdpi, int ydpi, int screenWidth, int screenHeight, double deviceDensity, String mobileDeviceId);

    private static native void     registerDefaultAppJni();

    private static native String   getDocumentsDirJni();

    private static native String   getTemporaryDirJni();

    private static native String   getLocalStateDirJni();

    private static native String   getAssetsRootDirJni();

    private static native String   getDgnPlatformAssetsDirJni();

    private static native void     initializeL10NJni(String lastResortSqlangFilePath, String localeSqlangFilePath, String regionSqlangFilePath);
    
    private static native String   getLocalizedStringByNameJni(String nameSpace, String name);

    private static native void     startToolJni(String options);

    private static native int      openProjectJni(String path);

    private static native void     onActivityPausedJni();

    private static native void     onActivityResumedJni();

    private static native void     dispatchTimerJni();

    private static native String   extractProjectJni(String iModelFilePath, String outputDirectory);

    //--------------------------------------------------
    static boolean isInitialized()
    {
        // Both the library load and initialize must have run.
        return s_librariesLoaded && s_initialized;
    }

    static void registerResponseDelegate(String messageId, AsyncResponseDelegate response)
    {
        // Requires initialize to have run, because the list is created there.
        s_responseDelegateList.add(messageId, response);
    }

    static AsyncResponseDelegate.List getResponseDelegateList()
    {
        return s_responseDelegateList;
    }

    //--------------------------------------------------

    private static boolean s_librariesLoaded = false;
    private static boolean s_initialized = false;
    private static Context s_appContext = null;

    private static final String ASSETS_MANIFEST   = "DgnClientFxAssets.manifest";
    private static final String ASSETS_HASH_KEY   = "DgnClientFxAssetsHashes";

    /**
     * Used when the app info returns no documents directory.
     */
    private static final String DEFAULT_DocumentsDirectoryName = "/mnt/sdcard/Bentley/Documents/";

    //Log output settings.
    private static final String  LOG_TAG                             = "DgnClientFxJava";
    private static final boolean ENABLE_ASSERT                       = true;
    private static final boolean ENABLE_LOGD                         = true;
    private static final boolean ENABLE_LOGE                         = true;
    private static final boolean ENABLE_LOGV                         = true;
    private static final boolean ENABLE_LOGI                         = true;
    private static final boolean ENABLE_LOGW                         = true;

    private static Timer s_dispatchTimer;
    private static MyTimerTask s_timerTask;
    private static AsyncResponseDelegate.List s_responseDelegateList;
    private static DgnProjectConnection s_activeProjectConnection;
    private static ILocalState s_localState;
    private static AbstractUiStateManager s_abstractUiStateManager;

    static {
        loadLibraries();
    }
}
