/*
 * Declares the callbacks for activity and application lifecycle events, account actions, game and
 * role updates, sharing, init and login results, analytics reports, and account or help screens.
 * Only two methods return a value, both booleans reporting account bind status. Every other method
 * is void, so nothing flows back to the caller through a return value.
 */
package com.mirinor.pet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

public interface IApplicationListener {

        /*
         * 当Activity的OnCreate方法被执行时，回调此方法。
         *
         * @param activity 传入需要初始化的Activity的上下文
         *
         * @param savedInstanceState 在Oncreate方法中传入.
         */
        public void onProxyCreate(Activity activity, Bundle savedInstanceState);

        /*
         * 当Activity的onResume方法被执行时，回调此方法。
         *
         * @param activity Activity的上下文
         */
        public void onProxyResume(Activity activity);

        /*
         * 当Activity的onPause方法被执行时，回调此方法。
         *
         * @param activity Activity的上下文
         */
        public void onProxyPause(Activity activity);

        /*
         * 当Activity的onDestroy方法被执行时，回调此方法。
         *
         * @param activity 需要退出的Activity的上下文
         */
        public void onProxyDestroy(Activity activity);

        /*
         * 当Activity的onConfigurationChanged方法被执行时，回调此方法。
         *
         * @param activity Activity的上下文
         */
        public void onProxyConfigurationChanged(Activity activity,
                                                Configuration newConfig);

        /**
         * Reports a cancelled login with a numeric code and a description. Unlike the lifecycle
         * hooks, it receives no activity.
         */
        public void onProxyLoginCancel(int code, String desc);

        public void onProxyLogoutFinish(int code, String msg);

        /*
         * 当Activity的 onStart() 方法被执行时，回调此方法。
         *
         * @param activity Activity的上下文
         */
        public void onProxyStart(Activity activity);

        /*
         * 当Activity的 onStop() 方法被执行时，回调此方法。
         *
         * @param activity Activity的上下文
         */
        public void onProxyStop(Activity activity);

        /*
         * 当Activity的 onSaveInstanceState() 方法被执行时，回调此方法，
         * 可在onProxySaveInstanceState方法中保存对象
         *
         * @param activity Activity的上下文
         */
        public void onProxySaveInstanceState(Activity activity,
                                             Bundle outState);

        /*
         * 当Activity的onRestart 方法被执行时，回调此方法。
         *
         * @param activity Activity的上下文
         */
        public void onProxyRestart(Activity activity);

        /*
         * 当Activity的 onRestoreInstanceState() 方法被执行时，回调此方法，
         * 可在onProxyRestoreInstanceState方法中恢复数据
         *
         * @param activity Activity的上下文
         */
        public void onProxyRestoreInstanceState(Activity activity,
                                                Bundle savedInstanceState);

        /**
         * Takes the three values of Activity.onActivityResult plus the activity, so an
         * implementation can match requestCode against a request it launched. The data intent may
         * be null, as Android allows.
         */
        public void onProxyActivityResult(Activity activity, int requestCode,
                                          int resultCode, Intent data);

        /**
         * Login, logout, pay and exit each take the activity and one free-form extraData string
         * whose format this interface does not define.
         */
        public void onProxyLogin(Activity activity, String extraData);

        public void onProxyLogout(Activity activity, String extraData);

        public void onProxyPay(Activity activity, String extraData);

        public void onProxyExit(Activity activity, String extraData);


        /**
         * Role events pass everything in one params string, and parsing it is left to the
         * implementation.
         */
        public void onProxyEnterGame(String params);

        public void onProxyCreateRole(String params);

        public void onProxyRoleLevelUp(String params);

        /*@param roleid 角色ID
         *@param rolename 角色名字
         *@param severid 服务器id
         *@param servername 服务器名字
         */
        public void onProxyUpdateGameRole(String roleID, String roleName, String serverID, String serverName);

        /**
         * Matches the parameters of Activity.onNewIntent, where intent is the new intent delivered
         * to an activity that is already running.
         */
        public void onProxyNewIntent(Activity apActivity, Intent intent);

        /**
         * Named after Application.attachBaseContext, which Android calls before
         * Application.onCreate. If it is forwarded from there, it cannot rely on anything set up
         * in onProxyApplicationCreate.
         */
        public void onProxyApplicationAttachBaseContext(Context base);

        public void onProxyApplicationCreate(Context context);

        public void onProxyApplicationTerminate(Context context);

        public void onProxyShareURL(String title, String msg, String url, String albumUrl);

        /**
         * The image arrives as Base64 text rather than bytes or a file path, so an implementation
         * must decode it before use.
         */
        public void onProxyShareImage(String imgBase64String);

        /**
         * Init success and failure share one (code, msg, initData) signature, so a single handler
         * shape serves both outcomes.
         */
        public void onProxyInitSuccess(int code, String msg, String initData);

        public void onProxyInitFail(int code, String msg, String initData);

        public void onProxyLoginSuccess(int code, String loginData);

        public void onProxyLoginFail(int code, String msg, String loginData);

        public void onProxyGameOnline(String playerId, String charName, String partyAlliance, String currentStage, String jobId);

        public void onProxyGameReline();

        public void onProxyGameOffline();

        public void onProxySetGameVersion(String version);

        public void onProxySetLanguage(String language);

        /**
         * This is the only method here that takes a parsed JSONObject; reportPay, by contrast,
         * takes its JSON as a string.
         */
        public void onProxySendEvent(String type, JSONObject data);

        public void reportError(String errorTitle, String errorMessage);

        public void reportPay(String json);

        public void reportEvent(String evenId, Map<String, String> event);

        /**
         * These report methods take no arguments, so each one only signals that its event
         * happened.
         */
        public void reportConsumerGold();

        public void reportPvp();

        public void reportShare();

        public void reportGetGift();

        public void reportEnterGameStore();

        public void reportStartCheckOut();

        public void reportCancelPay();

        public void reportAlliance();

        public void reportJoinGroup();

        public void reportEnterGiftBagStore();

        public void reportFinishGuide();

        /**
         * The final modifier on an interface parameter is not part of the method signature, so
         * implementations may omit it.
         */
        public void reportCastleLevel(final String level);

        public void onProxyBindAccount(Activity activity, String extraData);

        public boolean isAccountBind();

        public boolean getFacebookBindStatus();

        public void showSwitchAccountView(Activity activity);

        public void showUserCenter(Activity activity);

        public void showCommunity(Activity activity);

        public void showFAQ(Activity activity);
}
