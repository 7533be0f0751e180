package com.obtenix.android.dgn;

/**
 * Supplied to DgnClientFx.initialize. A null library name makes it register the default native app
 * instead of loading a library.
 */
public interface DgnClientAppInfo {
    /**
     * @return Native library file name, excluding "lib" prefix and ".so" extension. If null is returned, default
     *         native library for DgnClientFx will be used.
     */
    String getLibraryName();

    /**
     * @return Relative or absolute path to the root directory, in which this application will store documents.
     *         If null is returned, "/mnt/sdcard/Bentley/Documents/" is used.
     */
    String getDocumentsDirectoryName();
}
