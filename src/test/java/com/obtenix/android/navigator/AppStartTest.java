package com.obtenix.android.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;

import com.obtenix.android.EngineTest;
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
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NavigatorApplication);
        String dataDir = app.getApplicationInfo().dataDir;
        assertTrue(new File(dataDir, "Navigator/NavigatorAndroid.js").isFile());
        assertTrue(new File(dataDir, "DgnClientFx/DgnClientFx.js").isFile());

        NavigatorActivity activity = Robolectric.setupActivity(NavigatorActivity.class);

        ViewGroup myLayout = activity.findViewById(R.id.myLayout);
        assertEquals(1, myLayout.getChildCount());
        assertTrue(myLayout.getChildAt(0) instanceof PortableUiContextContainerView);
        assertNotNull(activity.getJavaScriptUiContext().getDefaultViewContext().getView());

        assertTrue(Engine.record().contains("script DgnClientFx/DgnClientFx.js"));
        assertTrue(Engine.record().contains("script Navigator/Navigator.js"));
        assertTrue(Engine.record().contains("script Navigator/NavigatorAndroid.js"));
        assertFalse(Engine.record().toString().contains("NavigatorIos.js"));
    }
}
