// Replacement for the Play expansion-file library (not served): expansion file names and checks in the app's obb folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static File getSaveFile(Context c, String fileName) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + c.getPackageName(), fileName);
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = getSaveFile(c, fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
