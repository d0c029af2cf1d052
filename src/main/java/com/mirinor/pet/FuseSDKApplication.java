/*
 * Receives the proxy callbacks of IApplicationListener for an Android game host: application and
 * activity lifecycle events, SDK init results, login and logout, role and analytics events,
 * sharing, and reporting hooks. Most handlers only write an info line under the FUSESDKApp tag.
 * Login success, failure and cancel, logout finish and both share calls forward to
 * UnityPlayerActivity.curInstance. That static field must therefore be set before any of these
 * callbacks arrive, or they throw NullPointerException. BuildTime is a standalone helper that
 * turns a timestamp string into a Date.
 */
package com.mirinor.pet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FuseSDKApplication implements IApplicationListener {

    /**
     * Returns the receiver itself rather than a shared singleton, so a caller must already hold
     * the object to use it.
     */
    public FuseSDKApplication getInstance(){
        return this;
    }

    /**
     * Always false, and getFacebookBindStatus delegates here, so both checks report the account as
     * unbound.
     */
    public boolean getUserBindStatus(){
        return false;
    }

    public void onProxyApplicationCreate(Context context) {
        Log.i("FUSESDKApp", "=====================onProxyApplicationCreate");
    }

    public void onProxyApplicationAttachBaseContext(Context base) {
        Log.i("FUSESDKApp", "=====================onProxyApplicationAttachBaseContext");
    }


    public void onProxyApplicationTerminate(Context context) {
        Log.i("FUSESDKApp", "=====================onProxyApplicationTerminate");
    }


    public void onProxyStart(Activity context) {
        Log.i("FUSESDKApp", "=====================onProxyStart");
    }


    public void onProxyResume(Activity context) {
        Log.i("FUSESDKApp", "=====================onProxyResume");
    }


    public void onProxyPause(Activity context) {
        Log.i("FUSESDKApp", "=====================onProxyPause");
    };


    public void onProxyStop(Activity context) {
        Log.i("FUSESDKApp", "=====================onProxyStop");
    };

    
    public void onProxyRestart(Activity context){
        Log.i("FUSESDKApp", "=====================onProxyRestart");
    }

 
    public void onProxyDestroy(Activity context) {
        Log.i("FUSESDKApp", "=====================onProxyDestroy");
    };


    public void onProxyNewIntent(Activity context, Intent intent) {
        Log.i("FUSESDKApp", "=====================onProxyNewIntent");
    }


    /**
     * Only requestCode and resultCode are formatted into the log; the result Intent is not
     * inspected.
     */
    public void onProxyActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        Log.i("FUSESDKApp", String.format("=====================onProxyActivityResult,requestCode:%d,resultCode:%d", requestCode
                , resultCode));
    }


    public void onProxySaveInstanceState(Activity context, Bundle outState) {
        Log.i("FUSESDKApp", "=====================onProxySaveInstanceState");
    }


    public void onProxyRestoreInstanceState(Activity context, Bundle savedInstanceState) {
        Log.i("FUSESDKApp", "=====================onProxyRestoreInstanceState");
    }


    public void onProxyCreate(Activity context, Bundle savedInstanceState) {
        Log.i("FUSESDKApp", "===================onProxyCreate start");
    }


    public void onProxyConfigurationChanged(Activity context, Configuration newConfig) {
        Log.i("FUSESDKApp", "=====================onProxyConfigurationChanged");
    }

    /**
     * The init and login-fail callbacks take a parameter with this same name, which shadows the
     * field, so those methods log the argument and never touch this field.
     */
    String channelCode = null;

    public void onProxyInitFail(int code, String msg, String channelCode) {
        Log.i("FUSESDKApp", String.format("=========================onProxyInitFail,code:%d,msg:%s,channelCode:%s", code, msg, channelCode));
    };


    public void onProxyInitSuccess(int code, String msg, String channelCode) {
        Log.i("FUSESDKApp", String.format("=========================onProxyInitSuccess,cpde:%d,msg:%s,channelCode:%s", code, msg, channelCode));
    };


    /**
     * msg carries the login info and is passed unchanged to the Unity activity; code is only
     * logged.
     */
    public void onProxyLoginSuccess(int code, String msg) {
        Log.i("FUSESDKApp", String.format("=========================onProxyLoginSuccess,code:%d,loginInfo:%s", code, msg));
        UnityPlayerActivity.curInstance.onLoginSuccess(msg);
    };


    /**
     * Unlike success, failure packs all three values into one JSON object with keys code, msg and
     * channelCode before forwarding its string form. If msg or channelCode is null, that key is
     * simply absent, because JSONObject.put with a null value drops the mapping.
     */
    public void onProxyLoginFail(int code, String msg, String channelCode) {
        Log.i("FUSESDKApp", String.format("=========================onProxyLoginFail,code:%d,msg:%s, channelCode:%s", code, msg, channelCode));
        JSONObject result = new JSONObject();
        try {
            result.put("code",code );
            result.put("msg", msg);
            result.put("channelCode", channelCode);
        } catch (JSONException e) {
            Log.e("onProxyLoginFail", "========", e);
        }

        UnityPlayerActivity.curInstance.onLoginFail(result.toString());
    };


    /**
     * Cancel forwards only msg; code is used just for the log line.
     */
    public void onProxyLoginCancel(int code, String msg) {
        Log.i("FUSESDKApp", String.format("===============onProxyLoginCancel,code:%d,msg:%s", code, msg));
        UnityPlayerActivity.curInstance.onLoginCancel(msg);
    };


    public void onProxyLogoutFinish(int code, String msg) {
        Log.i("FUSESDKApp", String.format("===============onProxyLogoutFinish,code:%d,msg:%s", code, msg));
        UnityPlayerActivity.curInstance.onLogoutFinish(msg);
    };

    public void onProxyLogin(Activity context, String customParams) {
        Log.i("FUSESDKApp", String.format("onProxyLogin==================,customParams:%s", customParams));
        context.runOnUiThread(new Runnable(){
            @Override
            public void run() {
            }
        });
    };


    public void onProxyLogout(Activity context, String customParams) {
        Log.i("FUSESDKApp", String.format("onProxyExit==================,customParams:%s", customParams));
    };

  
    public void onProxyExit(Activity context, String customParams) {
        Log.i("FUSESDKApp", String.format("onProxyExit=====================,customParams:%s", customParams));
    };


    public void onProxyPay(Activity context, String customParam) {
        Log.i("FUSESDKApp", String.format("onProxyPay=====================,customParam:%s", customParam));
    };

    /**
     * Parses strTime with the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone. Null,
     * empty, or the literal text "null" return null without parsing. A string that fails to parse
     * also yields null, after its stack trace is printed, so callers cannot tell bad input from
     * absent input. DateFormat.parse(String) reads from the start and need not consume the whole
     * string, so trailing text after a matching prefix is ignored.
     */
    public Date BuildTime(String strTime) {
        if (strTime == null || strTime.equals("") || strTime.equals("null")) {
            return null;
        }
        Date date = null;
        // A new formatter per call keeps it unshared; SimpleDateFormat holds mutable parse state
        // and must not be used from several threads at once.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = sdf.parse(strTime);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public void onProxyCreateRole(String roleString) {
        Log.i("FUSESDKApp", String.format("onProxyCreateRole=====================,roleString:%s", roleString));
    }

    public void onProxyRoleLevelUp(String roleString) {
        Log.i("FUSESDKApp", String.format("onProxyRoleLevelUp=====================,roleString:%s", roleString));
    }

    public void onProxyEnterGame(String roleString) {
        Log.i("FUSESDKApp", String.format("onProxyEnterGame=====================,roleString:%s", roleString));
    }

    public void onProxySendEvent(String event ,JSONObject values) {
        Log.i("FUSESDKApp", String.format("onProxySendEvent=====================,eventName:%s", event));
    }

    public void onProxyBindAccount(Activity context, String customParams) {
        Log.i("FUSESDKApp", String.format("onProxyBindAccount=====================,customParams:%s", customParams));
    }

    /**
     * The image path is handed as-is to the Unity activity's javaShare.
     */
    public void onProxyShareImage(String imagePath)
    {
        UnityPlayerActivity.curInstance.javaShare(imagePath);
    }

    /**
     * Only contentURL reaches fbPlayShare; quote, title and imgUrl are accepted but not used.
     */
    public void onProxyShareURL(String contentURL ,String quote ,String title ,String imgUrl ){
        UnityPlayerActivity.curInstance.fbPlayShare(contentURL);
    }

    public void onProxySetLanguage( String language){
        Log.i("FUSESDKApp", String.format("onProxySetLanguage=====================,language:%s", language));
    }

    public void onProxySetGameVersion(String version){
        Log.i("FUSESDKApp", String.format("onProxySetGameVersion=====================,version:%s", version));
    }

    public void onProxyUpdateGameRole(String playerName ,String playerId,String serverId,String sysPhoto)
    {
        // All four role fields go into the log line in argument order.
        Log.i("FUSESDKApp", String.format("onProxyUpdateGameRole=====================,playerName:%s,playerId:%s,serverId:%s,sysPhoto:%s", playerName, playerId,serverId , sysPhoto));
    }

    public void onProxyGameOnline(String playerName ,String playerId,String serverId,String vipLevel, String gameVersion){
        Log.i("FUSESDKApp", String.format("onProxyGameOnline=====================,playerName:%s,playerId:%s,serverId:%s,level:%s,version:%s", playerName, playerId, serverId, vipLevel, gameVersion));
    }

    public void onProxyGameOffline(){

    }


    public void onProxyGameReline(){
        Log.i("FUSESDKApp", String.format("onProxyGameReline====================="));
    }

    public void reportAlliance(){

    }

    public void reportPvp(){

    }

    public void reportPay(String itemId){

    }

    public void reportJoinGroup(){

    }

    public void reportCancelPay(){

    }

    public void reportConsumerGold(){

    }

    public void reportStartCheckOut(){

    }

    public void reportGetGift(){

    }

    public void reportEnterGameStore(){

    }

    public void reportEnterGiftBagStore(){

    }

    public void reportShare(){

    }

    public void reportFinishGuide(){

    }

    public void showSwitchAccountView(Activity activity){

    }

    public void showCommunity(Activity activity){

    }

    public void showUserCenter(Activity activity){

    }

    public void showFAQ(Activity activity){

    }

    /**
     * Delegates to getUserBindStatus, so changing that method changes what this override reports.
     */
    @Override
    public boolean getFacebookBindStatus() {
        return getUserBindStatus();
    }

    /**
     * Answers independently of getUserBindStatus and is also always false.
     */
    public boolean isAccountBind(){
        return false;
    }

 
    public void reportEvent(String id, Map<String, String> params){

    }

   
    public void reportError(String error, String detail){

    }

    public void reportCastleLevel(String level){

    }
}
