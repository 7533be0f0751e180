/*
 * Supplies the framework with the library name and the documents directory path, a folder under
 * external storage that is created when missing before its path is returned.
 */
package com.obtenix.android.navigator;

import android.os.Environment;

import com.obtenix.android.dgn.DgnClientAppInfo;

import java.io.File;

public class NavigatorAppInfo implements DgnClientAppInfo
{
    public String getLibraryName()
    {
        return "Navigator";
    }

    public String getDocumentsDirectoryName()
    {
        final String docDirPath = String.format("%s/Bentley/Documents/Navigator", Environment.getExternalStorageDirectory()
                .getPath());
        final File docDir = new File(docDirPath);
        if (!docDir.exists()){
            docDir.mkdirs();
        }
        return docDirPath;
    }
}
