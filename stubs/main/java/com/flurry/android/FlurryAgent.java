/*
 * Stand-in for the Flurry analytics service's agent, which is not served here. It keeps the calls
 * the app makes (settings, sessions, events) in a record, in the order they were made, instead of
 * sending them anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
    /** What reached the agent, one line a call, such as "logEvent ALIGN_GPS". */
    public static final List<String> RECORD = new ArrayList<String>();

    private FlurryAgent()
    {
    }

    public static void setCaptureUncaughtExceptions(boolean capture)
    {
        RECORD.add("setCaptureUncaughtExceptions " + capture);
    }

    public static void setLogEnabled(boolean enabled)
    {
        RECORD.add("setLogEnabled " + enabled);
    }

    public static void setLogEvents(boolean logEvents)
    {
        RECORD.add("setLogEvents " + logEvents);
    }

    /**
     * Ignores the context and only records the key, where Flurry's agent would start its SDK with
     * both.
     */
    public static void init(Context context, String apiKey)
    {
        RECORD.add("init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey)
    {
        RECORD.add("onStartSession " + apiKey);
    }

    public static void onEndSession(Context context)
    {
        RECORD.add("onEndSession");
    }

    public static void logEvent(String eventId)
    {
        RECORD.add("logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        RECORD.add("logEvent " + eventId + " " + parameters);
    }
}
