/*
 * Checks application start and asset extraction. NavigatorApplication puts the scripts into the
 * data directory, and the activity shows one context container with the default view context. Only
 * the Android scripts run. The other tests call DgnClientFx.extractAssets directly, showing that a
 * per-manifest hash stored in the default shared preferences decides whether extraction runs, and
 * that a failed asset leaves the hash unsaved.
 */
package com.obtenix.android.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.obtenix.android.EngineTest;
import com.obtenix.android.dgn.DgnClientFx;
import com.obtenix.android.dgn.PortableUiContextContainerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import enginestandin.Engine;

public class AppStartTest extends EngineTest
{
    @Test
    public void startExtractsAssetsShowsTheDefaultViewContextAndRunsTheAndroidScripts()
    {
        // The application is created before the test body, so the asset files must already exist
        // without any call from the test.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NavigatorApplication);
        String dataDir = app.getApplicationInfo().dataDir;
        assertTrue(new File(dataDir, "Navigator/NavigatorAndroid.js").isFile());
        assertTrue(new File(dataDir, "DgnClientFx/DgnClientFx.js").isFile());

        NavigatorActivity activity = Robolectric.setupActivity(NavigatorActivity.class);

        ViewGroup myLayout = activity.findViewById(R.id.myLayout);
        // The layout holds exactly one child, the container of the default view context.
        assertEquals(1, myLayout.getChildCount());
        assertTrue(myLayout.getChildAt(0) instanceof PortableUiContextContainerView);
        assertNotNull(activity.getJavaScriptUiContext().getDefaultViewContext().getView());

        // Script loads appear in the record as "script" followed by the relative path.
        assertTrue(Engine.record().contains("script DgnClientFx/DgnClientFx.js"));
        assertTrue(Engine.record().contains("script Navigator/Navigator.js"));
        assertTrue(Engine.record().contains("script Navigator/NavigatorAndroid.js"));
        assertFalse(Engine.record().toString().contains("NavigatorIos.js"));
    }

    /**
     * Preference key holding a JSON object that maps each manifest name to its stored hash.
     */
    private static final String HASHES = "DgnClientFxAssetsHashes";

    @Test
    public void assetsAreExtractedAgainOnlyWhenTheManifestHashChanges()
    {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        File script = new File(app.getApplicationInfo().dataDir, "Navigator/Navigator.js");
        // The file exists after start; deleting it shows whether the next extraction writes it
        // again.
        assertTrue(script.delete());

        // The hash stored at start is unchanged, so extraction is skipped and the deleted file
        // stays missing.
        DgnClientFx.extractAssets(app, "NavigatorAssets.manifest");
        assertFalse(script.exists());

        // commit writes synchronously, so the next call sees the changed hash.
        settings.edit().putString(HASHES, "{\"NavigatorAssets.manifest\":\"an older hash\"}").commit();
        DgnClientFx.extractAssets(app, "NavigatorAssets.manifest");
        assertTrue(script.isFile());
    }

    @Test
    public void aFailedAssetLeavesTheHashUnsavedSoAllAreExtractedAgain()
    {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // Removing the key makes the next extraction treat the manifest as new.
        settings.edit().remove(HASHES).commit();
        File blocked = new File(app.getApplicationInfo().dataDir, "Navigator/NavigatorAndroid.js");
        // A directory in place of the script makes writing this one asset fail.
        assertTrue(blocked.delete() && blocked.mkdir());

        DgnClientFx.extractAssets(app, "NavigatorAssets.manifest");
        // After that failure, nothing is stored under the key.
        assertEquals("", settings.getString(HASHES, ""));

        assertTrue(blocked.delete());
        // With the directory gone, the unsaved hash makes extraction run again, writing the file
        // and storing the hash.
        DgnClientFx.extractAssets(app, "NavigatorAssets.manifest");
        assertTrue(blocked.isFile());
        assertTrue(settings.getString(HASHES, "").contains("NavigatorAssets.manifest"));
    }
}
