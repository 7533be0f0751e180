/*
 * Base for listeners that react when one of a fixed set of keys is reported as changed. The
 * constructor adds the object as a message handler and registers each key through native calls.
 * Incoming messages carry the changed key as a JSON string, and this is matched against the keys
 * to call onAbstractUiStateChanged. close undoes both registrations, and finalize calls close in
 * case it was never called.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUiStateChangesListener implements Closeable, IMessageHandler {
    private final String [] m_keys;
    /**
     * Guards close so that unregistering happens at most once, even when close runs explicitly and
     * again from finalize.
     */
    private boolean m_closed;
    private native void registerJni(String changesKey);
    private native void unregisterJni(String changesKey);
    private static final String DGNCLIENTFX_MESSAGE_AbstractUiStateChanged = "DgnClientFx.Message.AbstractUiStateChanged";

    public AbstractUiStateChangesListener(String changesKey) {
        this(new String[] {changesKey});
    }

    public AbstractUiStateChangesListener(String [] changesKeys) {
        m_keys = changesKeys;
        m_closed = false;
        DgnClientFx.Messages().AddHandler(this);
        register();
    }

    public abstract void onAbstractUiStateChanged(String changesKey);

    @Override
    public final void close() {
        if (!m_closed) {
            unregister();
            DgnClientFx.Messages().RemoveHandler(this);
            m_closed = true;
            DgnClientFx.logE("CLOSED!");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    private void register() {
        for (String changesKey : m_keys) {
            registerJni(changesKey);
        }
    }

    private void unregister() {
        for (String changesKey : m_keys) {
            unregisterJni(changesKey);
        }
    }

    @Override
    public void HandleMessage(String type, JsonValue data) {
        for (String changesKey : m_keys) {
            // The payload must be a JSON string, since asString throws for other JSON values. The
            // break means duplicate keys still produce a single callback.
            if (data.asString().equals(changesKey)) {
                onAbstractUiStateChanged(data.asString());
                break;
            }
        }
    }

    @Override
    public List<String> GetMessageTypes() {
        // A new list is built on each call, holding the one message type this listener asks to
        // receive.
        List<String> ls = new ArrayList<String>();
        ls.add(AbstractUiStateChangesListener.DGNCLIENTFX_MESSAGE_AbstractUiStateChanged);
        return ls;
    }
}
