/*
 * Hands the first activity's context and AssetManager to native code and forwards SDT check
 * results and Lua call requests to private native methods. It also reports the Mars-loaded
 * libraries as one joined string. Native code receives the context only through init.
 */
package com.mirinor.pet;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.tencent.mars.sdt.SdtLogic;

import java.util.ArrayList;

// 原生层桥接：设置上下文、转发SDT检测结果及调用Lua函数。
public class MirinorHelper {

    /**
     * Replaced on every init call, so it always holds the most recent activity.
     */
    private static Activity sActivity = null;

    // 确保只向原生层设置一次上下文与AssetManager
    private static boolean sInited = false;
    private static AssetManager sAssetManager;

    public void init(Activity activity) {
        sActivity = activity;

        // Later init calls, for example after the activity is recreated, skip this block. Native
        // code therefore keeps the first activity's context.
        if (!sInited) {
            sAssetManager = activity.getAssets();
            nativeSetContext(activity, sAssetManager);
            // The flag is set only after the native call returns, so if nativeSetContext throws,
            // the next init tries again.
            sInited = true;

        }
    }

	public void handleKeyDown(int keyCode){};
	public void handleKeyUp(int keyCode){};
	public void handleOnResume(){};
	public void handleOnPause(){};
	public void handleActionDown(int id, float x, float y){};
	public void handleActionMove(final int[] ids, final float[] x, final float[] y){};
	public void handleActionUp(int id, float x, float y){};
	public void handleActionCancel(final int[] ids, final float[] x, final float[] y){};
	
	//native methods
	private static native void nativeTouchesBegin(final int id, final float x, final float y);
    private static native void nativeTouchesEnd(final int id, final float x, final float y);
    private static native void nativeTouchesMove(final int[] id, final float[] x, final float[] y);
    private static native void nativeTouchesCancel(final int[] id, final float[] x, final float[] y);

    private static native boolean nativeKeyDown(final int key);
    private static native boolean nativeKeyUp(final int key);

    private static native void nativeOnResume();
    private static native void nativeOnPause();

    private static native void nativeSetContext(Context pContext, AssetManager pAssetManager);
	private static native void pushSDTCheckResult(String jsonData);

    /**
     * Public entry point for PetSDTCallback, because the native push method is private.
     */
    public static void handleSDTCheckResult(String jsonData)
    {
        pushSDTCheckResult(jsonData);
    }

    public static void callLuaFunction(String jsonData) {
        callLuaFunctionWithJsonData(jsonData);
    }

    /**
     * Appends ';' after every name, including the last one. For example, ["a","b"] yields "a;b;".
     */
    public static String GetAllMarsLoadedLibraries()
    {
        String joinedLibs = new String();
        ArrayList<String> libs = SdtLogic.getLoadLibraries();
        for (int i=0; i<libs.size(); ++i) {
            joinedLibs += libs.get(i);
            joinedLibs += ';';
        }
        return joinedLibs;
    }

    public static void TestCallLuaFunctionFromJava(String lisFunc,String lisData)
    {
        // Calls a Lua global function by name, and the int result is discarded.
        LuaJavaBridge.callLuaGlobalFunctionWithString(lisFunc,lisData);
    }

    public static int TestBrdge(String jsonData) {
        return 10000;
    }



    private static native void callLuaFunctionWithJsonData(String jsonData);


    
}
