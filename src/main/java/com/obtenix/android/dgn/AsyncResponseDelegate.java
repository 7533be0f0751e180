/*
 * Declares the callback that takes a UI message in place of the message handlers, and a
 * synchronized registry that holds at most one delegate per message type; remove hands the
 * delegate back as it unregisters it, so a lookup and its removal are one step.
 */
package com.obtenix.android.dgn;

import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the first UI message of the type it was registered for, instead of the message handlers.
 */
public interface AsyncResponseDelegate
{
    boolean onResponseReceived(String responseType, JsonValue responseObj);

    /**
     * The registered delegates, one per message type, safe to use from any thread.
     */
    class List
    {
        /**
         * A plain HashMap, so every access goes through the synchronized methods below.
         */
        private final Map<String, AsyncResponseDelegate> m_delegates;

        public List(int capacity)
        {
            m_delegates = new HashMap<String, AsyncResponseDelegate>(capacity);
        }

        /**
         * A second add for the same type silently replaces the earlier delegate.
         */
        public synchronized void add(String responseType, AsyncResponseDelegate delegate)
        {
            m_delegates.put(responseType, delegate);
        }

        /**
         * @return The delegate registered for the type, or null; it is no longer registered.
         */
        public synchronized AsyncResponseDelegate remove(String responseType)
        {
            return m_delegates.remove(responseType);
        }
    }
}
