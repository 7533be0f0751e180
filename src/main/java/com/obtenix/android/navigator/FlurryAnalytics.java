package com.obtenix.android.navigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds static state: s_context is set only by startSession, and the settings methods read it, so
 * startSession must run before them.
 */
final class FlurryAnalytics {
    private static Context    s_context;
    private static boolean    s_initialized;
    
    //*****************************************************************************
    // Settings
    //*****************************************************************************
    public static boolean isFlurryAnalyticsEnabled() {
        // Defaults to enabled when the preference was never written.
        SharedPreferences prefs  =  s_context.getSharedPreferences("com.obtenix.android.navigator", Context.MODE_PRIVATE);
        return prefs.getBoolean("FlurryAnalyticsEnabled", true);
    }
    
    public static void enableFlurryAnalytics(boolean enable) {
        SharedPreferences prefs  = s_context.getSharedPreferences("com.obtenix.android.navigator", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FlurryAnalyticsEnabled", enable);
        editor.commit();
    }
    
    //*****************************************************************************
    // Session handling for Flurry Analytics
    //*****************************************************************************
    
    /**
     * Start session for Flurry Analytics.
     * @return It will only return true, if the key is provided and flurry initialised 
     */
    public static boolean startSession(Context context) {
        // Stored before the early return so the settings methods work even when no session starts.
        s_context = context;
        
        // Check prerequisites for Flurry, before initialised
        if (TextUtils.isEmpty(getKey()) || !isFlurryAnalyticsEnabled()) {
            return false;
        }
        
        // Start (init) Flurry Analytics
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.init(context, getKey());
        FlurryAgent.onStartSession(s_context, getKey());
        // This flag gates both logEvent and endSession.
        s_initialized = true;
        return true;
    }
    
    /**
     * End session for Flurry Analytics
     */
    public static void endSession() {
        if (TextUtils.isEmpty(getKey())) return;
        // Ends only a session that startSession began, so a repeated call does nothing.
        if (!s_initialized) return;
        FlurryAgent.onEndSession(s_context);
        s_initialized = false;
    }
    
   /**
   * Log an Analytics event with Flurry, with or without parameters.
   * Parameters are passed via a JSON string.
   */
  public static void logEvent(String event, String paramJsonString) {
      // Check prerequisites to log event
      if (!isFlurryAnalyticsEnabled()) return;
      // Events before a successful startSession or after endSession are dropped silently.
      if (!s_initialized) return;
      
      if (paramJsonString != null) {
          try {
              // Convert JSON string to JSON object (eclipsesource - minimal-json)
              JsonObject paramsJson = JsonObject.readFrom(paramJsonString);
              
              
              // Create Map
              Map<String, String> paramsMap = new HashMap<String, String>();
              
              // Loop over JSON object to build up Map
              List<String> names = paramsJson.names();
              for (String key : names) {
                  JsonValue jsonValue = paramsJson.get(key);
                  String value = jsonValue.isString() ? jsonValue.asString() : jsonValue.toString();
                  paramsMap.put(key, value);
              }
              FlurryAgent.logEvent(event, paramsMap);
              Log.i("FlurryAnalytics", "logEvent Event: " + event + " Params: " + paramsMap.toString());
              
          } catch (Exception e) {
              // Any parse failure drops the whole event and only writes a log line.
              Log.i("FlurryAnalytics", "logEventError Event: " + event + " Params: " + paramJsonString + " Exception: " + e.toString());
          }
      } else {
          // With null parameters the event is logged by name alone.
          FlurryAgent.logEvent(event);
          Log.i("FlurryAnalytics", "logEvent Event: " + event);
      }
      
  }
    
    /**
     * Get key required to use Flurry Analytics
     * @return key as string
     */
    private static String getKey() {
        return FlurryConfig.FLURRY_KEY;
    }
    
}
