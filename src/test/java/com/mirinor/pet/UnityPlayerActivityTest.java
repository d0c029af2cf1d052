/*
 * Checks that the activity forwards Android lifecycle, input and game calls to UnityPlayer and to
 * the listener proxy, and that the listener's answers come back to Unity as UnitySendMessage
 * calls. Tests trace forwarding through log lines tagged FUSESDKApp or UnityPlayer, and answers
 * through out(). The host has already created, started and resumed the activity before each test,
 * so startup logs are checked without driving anything.
 */
package com.mirinor.pet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UnityPlayerActivityTest extends AppTest {

    @Test
    public void launchAndLifecycleReachUnityAndTheListener() throws Exception {
        assertTrue(logged("FUSESDKApp", "onProxyApplicationCreate"));
        assertTrue(logged("FUSESDKApp", "onProxyCreate"));
        assertTrue(logged("FUSESDKApp", "onProxyResume"));
        assertTrue(logged("UnityPlayer", "resume"));
        // curInstance must point at the running activity, since static callers reach it through
        // this field.
        assertEquals(host.activity, UnityPlayerActivity.curInstance);

        // Key and touch events are both passed on to UnityPlayer's injectEvent.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(logged("UnityPlayer", "injectEvent KeyEvent"));
        assertTrue(logged("UnityPlayer", "injectEvent MotionEvent"));

        Bundle state = new Bundle();
        // Drives a configuration change, a new intent, a save and a full pause-to-resume cycle
        // with restore; each callback must reach its proxy method.
        host.controller.configurationChange(new Configuration()).newIntent(new Intent()).saveInstanceState(state)
                .pause().stop().restart().start().restoreInstanceState(state).resume();
        for (String proxy : new String[] {"ConfigurationChanged", "NewIntent", "SaveInstanceState", "Pause", "Stop",
                "Restart", "Start", "RestoreInstanceState"}) {
            // Passing the callback name as the message shows which proxy was not logged.
            assertTrue(proxy, logged("FUSESDKApp", "onProxy" + proxy));
        }
        assertTrue(logged("UnityPlayer", "configurationChanged"));
        assertTrue(logged("UnityPlayer", "pause"));
    }

    @Test
    public void guestLoginKeepsItsUuid() throws Exception {
        play("Login", "Mirinor");
        // The first guest login stores a generated uuid in local storage under "uuid".
        String uuid = (String) play("GetLocalStorage", "uuid");
        play("Login", "Mirinor");
        play("Logout", "Mirinor");
        play("Exit", "Mirinor");

        String success = "UnitySendMessage _SDKManager.onSDKLoginSuccess {\"id\":\"" + uuid + "\",\"channel\":\"Mirinor\"}";
        // The success message appearing at least twice, with the stored uuid, shows the second
        // login reused it rather than making a new one.
        assertTrue(out().indexOf(success) >= 0 && out().indexOf(success) != out().lastIndexOf(success));
        // 36 characters is the hyphenated text form of a UUID.
        assertEquals(36, uuid.length());
        assertTrue(logged("FUSESDKApp", "onProxyLogin=================="));
        assertTrue(logged("FUSESDKApp", "onProxyExit=====================,customParams:Mirinor"));
    }

    @Test
    public void channelCallsReachTheListenerAndItsAnswersReachUnity() throws Exception {
        play("setGameLanguage", "zh_TW");
        play("updateGameRole", "{\"playerName\":\"Mimi\",\"playerId\":\"42\",\"serverId\":\"1\",\"sysPhoto\":\"3\"}");
        play("gameOnline", "{\"playerName\":\"Mimi\",\"playerId\":\"42\",\"serverId\":\"1\",\"vipLevel\":\"2\",\"gameVersion\":\"9\"}");
        play("gameReline");
        play("onCreateRole", "{\"role\":\"Mimi\"}");
        // Nothing is bound in these tests, so both bind checks answer false.
        assertEquals(false, play("isAccountBind"));
        assertEquals(false, play("getFacebookBindStatus"));
        assertTrue(logged("FUSESDKApp", "onProxySetLanguage=====================,language:zh_TW"));
        assertTrue(logged("FUSESDKApp", "playerName:Mimi,playerId:42,serverId:1,sysPhoto:3"));
        assertTrue(logged("FUSESDKApp", "playerName:Mimi,playerId:42,serverId:1,level:2,version:9"));
        assertTrue(logged("FUSESDKApp", "onProxyGameReline"));
        assertTrue(logged("FUSESDKApp", "onProxyCreateRole=====================,roleString:{\"role\":\"Mimi\"}"));

        // The application instance is the listener; its callbacks turn into messages to Unity's
        // _SDKManager.
        IApplicationListener listener = SDKApplication.getInstance();
        listener.onProxyLoginSuccess(0, "{\"id\":\"7\"}");
        listener.onProxyLoginFail(2, "denied", "fuse");
        listener.onProxyLoginCancel(1, "closed");
        listener.onProxyLogoutFinish(0, "bye");
        assertThat(out(), containsString("_SDKManager.onSDKLoginSuccess {\"id\":\"7\"}"));
        // A failure is sent as JSON built from code, message and channel code: 2, "denied", "fuse"
        // give the object shown.
        assertThat(out(), containsString("_SDKManager.onSDKLoginFail {\"code\":2,\"msg\":\"denied\",\"channelCode\":\"fuse\"}"));
        assertThat(out(), containsString("_SDKManager.onSDKLoginCancel closed"));
        assertThat(out(), containsString("_SDKManager.onSDKLogoutSuccess bye"));
    }

    @Test
    public void badRoleJsonIsLoggedNotThrown() throws Exception {
        // A role missing fields, and text that is not JSON, both end in the JSON-exception log.
        play("updateGameRole", "{\"playerName\":\"Mimi\"}");
        play("gameOnline", "{not json");
        assertTrue(logged("Unity", "UpdateGameRole error - Jason exception"));
        assertTrue(logged("Unity", "gameOnline error - Jason exception"));
        // Neither call may throw out to the caller.
        assertThat(out(), not(containsString("! ")));
    }

    @Test
    public void tipsLocaleAndAccountSwitch() throws Exception {
        play("ShowSystemTips", "Welcome back!");
        play("AccessAndroidLocal");
        play("onSDKSwitchAccount", "{\"id\":\"42\"}");
        assertEquals("Welcome back!", ShadowToast.getTextOfLatestToast());
        // Robolectric's default locale is en_US, so that is what reaches Unity.
        assertThat(out(), containsString("_SDKManager.OnAccessNational en_US"));
        assertThat(out(), containsString("_SDKManager.onSDKSwitchAccount {\"id\":\"42\"}"));
    }

    @Test
    public void marsResultsAndLuaCallsReachTheNativeLibrary() throws Exception {
        // A detection result from the network-check library must be pushed on to the native Lua
        // side.
        play("@sdt", "{\"rtt\":35}");
        // No native libraries are loaded here, so the list is empty.
        assertEquals("", play("MirinorHelper.GetAllMarsLoadedLibraries"));
        play("MirinorHelper.TestCallLuaFunctionFromJava", "OnJavaCall", "hello");
        play("MirinorHelper.callLuaFunction", "{\"func\":\"OnPetFed\"}");
        assertThat(out(), containsString("xlua pushSDTCheckResult {\"rtt\":35}"));
        assertThat(out(), containsString("xlua callLuaGlobalFunctionWithString OnJavaCall hello"));
        assertThat(out(), containsString("xlua callLuaFunctionWithJsonData {\"func\":\"OnPetFed\"}"));
    }
}
