/*
 * Base class for the Robolectric tests. awaitRecord polls the engine's record for a text, and
 * endProcess resets the framework's static state after every test.
 */
package com.obtenix.android;

import com.flurry.android.FlurryAgent;
import com.obtenix.android.dgn.DgnClientFx;
import com.obtenix.android.service.GPSService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Timer;

import enginestandin.Engine;

/**
 * Robolectric builds a new application for each test in one process, while the framework keeps
 * its state in statics: after each test the framework is made uninitialized again and its message
 * handlers are dropped, so that the next test's application starts it as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest
{
    /** Waits for a line of the engine's record holding the text, as Send reaches the engine from a worker thread. */
    protected static String awaitRecord(String text) throws InterruptedException
    {
        // Up to 100 polls 50 ms apart, so the test fails after about five seconds.
        for (int i = 0; i < 100; i++)
        {
            for (String line : Engine.record())
                if (line.contains(text))
                    return line;
            Thread.sleep(50);
        }
        throw new AssertionError("The engine did not receive " + text + ": " + Engine.record());
    }

    @After
    public void endProcess()
    {
        // A Timer's thread keeps running until it is cancelled, so it is stopped before the next
        // test's application starts.
        Timer timer = ReflectionHelpers.getStaticField(DgnClientFx.class, "s_dispatchTimer");
        if (timer != null)
            timer.cancel();
        ReflectionHelpers.setStaticField(DgnClientFx.class, "s_initialized", false);
        ReflectionHelpers.<List<?>>getStaticField(GPSService.class, "s_listeners").clear();
        // The handler lists are emptied in place, so this test's handlers never see the next
        // test's messages.
        Object messenger = DgnClientFx.Messages();
        ReflectionHelpers.<List<?>>getField(messenger, "m_commonMessageHandlers").clear();
        ReflectionHelpers.<Map<?, ?>>getField(messenger, "m_specificMessageHandlers").clear();
        // The engine record and the agent's recorded calls are cleared, so each test asserts only
        // on its own calls.
        Engine.clear();
        FlurryAgent.RECORD.clear();
    }
}
