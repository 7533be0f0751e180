package com.obtenix.android.dgn;

import java.io.File;

public class DgnProjectConnection {
    /**
     * Package-private, so only code in this package creates connections.
     */
    DgnProjectConnection(){}

    // Get the project file name
    private native String getProjectFileNameJni();

    // Closes the open project
    private native void closeProjectJni();

    private native long getDefaultViewIdJni();

    /**
     * Gets the file associated with the opened project connection.
     *
     * @return The file associated with the opened project connection, null if the file name is empty.
     */
    public File getProjectFile() {
        String file = getProjectFileNameJni();

        // An empty name from the native side means there is no file, and that is reported as null.
        if (!file.isEmpty())
            return new File(file);

        return null;
    }

    /**
     * closeProject closes the currently open project
     */
    public void closeProject() {
      closeProjectJni();
    }

    /**
     * getDefaultViewId gets the id of the default view of the project.
     */
    public long getDefaultViewId() {
        return getDefaultViewIdJni();
    }
}
