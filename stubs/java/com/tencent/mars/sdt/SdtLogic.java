// Stand-in for Tencent Mars' signal detection, com.tencent.mars.sdt.SdtLogic (not served). It loads no native
// library, keeps the callback, and hands a detection result from Mars' native side to it.
package com.tencent.mars.sdt;

import java.util.ArrayList;

public class SdtLogic {
    public interface ICallBack {
        void reportSignalDetectResults(String jsonData);
    }

    private static ICallBack callBack;
    private static final ArrayList<String> loadedLibraries = new ArrayList<>();

    public static void loadDefaultMarsLibrary() {
        // Mars' native libraries are not here: nothing is loaded, so nothing is listed
    }

    public static ArrayList<String> getLoadLibraries() {
        return loadedLibraries;
    }

    public static void setCallBack(ICallBack cb) {
        callBack = cb;
    }

    // called by Mars' native side with a detection result
    public static void reportSignalDetectResults(String jsonData) {
        if (callBack != null) {
            callBack.reportSignalDetectResults(jsonData);
        }
    }
}
