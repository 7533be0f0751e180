/*
 * Owns one JavaScriptUiContext per activity and forwards the activity lifecycle to it, telling
 * DgnClientFx about resume and pause as well. The context is created in onCreate, so every later
 * callback can rely on it. A global layout listener tracks the window's visible frame and reports
 * size changes as deltas. Back presses and key events go to JavaScript first, and only what it
 * declines falls through to the default Activity behaviour.
 */
package com.obtenix.android.dgn;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * An activity that runs a JavaScript UI context and hands it the activity's lifecycle,
 * configuration changes, back button, key events and changes of the visible window area.
 */
public class JavaScriptUiActivity extends Activity
{
    private JavaScriptUiContext m_javaScriptUiContext;
    /**
     * The visible frame from the previous layout pass; it stays empty until the first pass, which
     * only records it.
     */
    private final Rect m_visibleArea = new Rect();

    public JavaScriptUiContext getJavaScriptUiContext()
    {
        return m_javaScriptUiContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_javaScriptUiContext = new JavaScriptUiContext(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        final View rootView = getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect visibleArea = new Rect();
                rootView.getWindowVisibleDisplayFrame(visibleArea);
                // A change is sent as new minus old: a frame going from 1080x1920 to 1080x1200, as
                // when a soft keyboard opens, sends (0, -720).
                if (!m_visibleArea.isEmpty() && (visibleArea.width() != m_visibleArea.width() || visibleArea.height() != m_visibleArea.height()))
                    m_javaScriptUiContext.onRootViewVisibleAreaUpdate(visibleArea.width() - m_visibleArea.width(), visibleArea.height() - m_visibleArea.height());
                m_visibleArea.set(visibleArea);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        m_javaScriptUiContext.onActivityStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // On resume DgnClientFx hears first and the context second; onPause reverses that order,
        // so teardown mirrors startup.
        DgnClientFx.onActivityResumed(this);
        m_javaScriptUiContext.onActivityResume();
    }

    @Override
    protected void onPause()
    {
        m_javaScriptUiContext.onActivityPause();
        DgnClientFx.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        m_javaScriptUiContext.onActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        m_javaScriptUiContext.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        m_javaScriptUiContext.onActivityConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // JavaScript answers first; the default behaviour, which finishes the activity, runs only
        // when JavaScript reports the back press as unhandled.
        if (!m_javaScriptUiContext.getJavaScriptBackButtonHandlerResponse())
            super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        View focus = getCurrentFocus();
        // -1 stands for no portable view and is used when nothing has focus or the focus is an
        // ordinary Android view.
        int viewId = focus instanceof IPortableUiView ? ((IPortableUiView)focus).getPortableUiViewProxy().getId() : -1;
        // Short-circuits: when the context consumes the key, the normal dispatch to the focused
        // view never happens.
        return m_javaScriptUiContext.onKey(event.getAction(), viewId, event) || super.dispatchKeyEvent(event);
    }
}
