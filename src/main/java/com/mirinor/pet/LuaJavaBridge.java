/*
 * Declares JNI-backed static methods that retain, release and call Lua functions, by numeric id or
 * by global name.
 */
package com.mirinor.pet;

public class LuaJavaBridge {

	public native static int retainLuaFunction(int luaFunctionId);
    public native static int releaseLuaFunction(int luaFunctionId);
    
    public native static int callLuaFunctionWithString(int luaFunctionId, String value);
    public native static int callLuaGlobalFunctionWithString(String luaFunctionId, String value);
    
}
