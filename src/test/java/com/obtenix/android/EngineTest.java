package com.obtenix.android;

import com.flurry.android.FlurryAgent;
import com.obtenix.android.dgn.DgnClientFx;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

import enginestandin.Engine;

/**
 * Robolectric builds a new application for each test in one process, while the framework keeps
 * its state in statics: after each test the framework is made uninitialized again, so that the
 * next test's application initializes it as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest
{
    @After
    public void endProcess()
    {
        Timer timer = ReflectionHelpers.getStaticField(DgnClientFx.class, "s_dispatchTimer");
        if (timer != null)
            timer.cancel();
        ReflectionHelpers.setStaticField(DgnClientFx.class, "s_initialized", false);
        Engine.clear();
        FlurryAgent.RECORD.clear();
    }
}
