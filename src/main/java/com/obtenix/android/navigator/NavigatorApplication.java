/*
 * Prepares the framework when the process starts: it extracts the assets listed in a manifest,
 * then initializes with NavigatorAppInfo. Low-memory notices are passed on to native code.
 */
package com.obtenix.android.navigator;

import android.app.Application;

import com.obtenix.android.dgn.DgnClientFx;

public class NavigatorApplication extends Application{

    public void onCreate(){

        super.onCreate();
        // Extract the assets and initialize the framework
        DgnClientFx.extractAssets(this, "NavigatorAssets.manifest");
        DgnClientFx.initialize(this, new NavigatorAppInfo());
    }
    
    public void onLowMemory(){
        super.onLowMemory();
        OnLowMemoryNative();
    }
    
    public native void OnLowMemoryNative();
}
