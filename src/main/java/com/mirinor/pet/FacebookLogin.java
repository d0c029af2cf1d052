/*
 * Connects a Unity Android game to the Facebook SDK for login and logout, profile and friend
 * queries, photo and link sharing, game requests, app invites and event logging. The constructor
 * creates one CallbackManager and registers the login callback and the game-request and invite
 * dialog callbacks on it; each share method registers its own callback on the same manager. The
 * SDK delivers these results through CallbackManager.onActivityResult, so the host activity must
 * forward its activity results to the manager returned by getCallbackManager. Login outcomes go to
 * the FacebookListener, while share, invite and invitable-friend results go to the Unity object
 * "_SDKManager" through UnitySendMessage. Login state lives in a static flag that is set when a
 * profile request starts and cleared on failure or when the token tracker sees the token removed.
 */
package com.mirinor.pet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.R;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin{
	/* 登录后，回调实现 */
    public interface FacebookListener {
        /**
         * Success and failure both carry a JSON string: success has id, name, email, headurl,
         * gender, locale, timezone, token and channel; failure has a single errorMsg field.
         */
        void facebookLoginSuccess(String strInfo);
        void facebookLoginFail(String strInfo);
        void facebookLogOutSuccess();
	void facebookLoginCancel();
        /**
         * Receives response.toString() of the whole GraphResponse, not only its JSON body.
         */
        void onFacebookGetFriendList(String strResultJson);
    }

    private UnityPlayerActivity activity; //Unity上下文对象
    private AccessTokenTracker accessTokenTracker;//token跟踪
    private CallbackManager callbackManager;  //facebook回到管理
    /**
     * Replaced in the constructor by email and public_profile, which every fresh login dialog
     * requests.
     */
    private List<String> permissions = Collections.emptyList(); //用户请求权限列表
    private FacebookListener facebookListener;  //facebook对应回调处理事件
    private ShareDialog shareDialog; //facebook 分享窗口
    private LoginManager loginManager; //facebook 登录管理对象
    /**
     * Static, so it is shared by all instances and IsFacebookLogined can read it without one.
     */
    private static boolean islogined = false; //是否已经登录了Facebook

    public FacebookLogin(UnityPlayerActivity activity){
        this.activity = activity;
        // Reacts only when the token becomes null, which it treats as a logout. Token refreshes or
        // replacements are ignored.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                if (currentAccessToken == null){
                    Toast.makeText(activity, "Facebook logout.", Toast.LENGTH_SHORT).show();
                    islogined = false;
                    facebookListener.facebookLogOutSuccess();
                    // After this, token changes are not seen until getLoginInfo calls
                    // startTracking again after the next successful profile fetch.
                    accessTokenTracker.stopTracking();
                }
            }
        };
        callbackManager = CallbackManager.Factory.create();
        // A successful login is not reported directly. It first triggers a profile request, so the
        // listener hears of success only once the profile data arrives.
        FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                getLoginInfo(accessToken);
            }

            @Override
            public void onCancel() {
		//cancel complete
            	Toast.makeText(activity, "Login cancel", Toast.LENGTH_SHORT).show();
		facebookListener.facebookLoginCancel();
            }

            @Override
            public void onError(FacebookException e) {
                // Wraps the SDK error as {"errorMsg": "..."} so failures reach the listener in the
                // same JSON shape as profile-request failures.
                JSONObject jsonObject = new JSONObject();
                try {
					jsonObject.put("errorMsg", e.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
                Toast.makeText(activity, "Login fail.", Toast.LENGTH_SHORT).show();
                String strResultJson = jsonObject.toString();
                facebookListener.facebookLoginFail(strResultJson);
            }
        };
        this.getLoginManager().registerCallback(callbackManager, facebookCallback);
        permissions = Arrays.asList("email", "public_profile");

        // Created once and reused by every fbGameRequest call, so its callback is registered only
        // once.
        requestDialog = new GameRequestDialog(this.activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
                List<String> friendList = result.getRequestRecipients();//发送给游戏内好友的列表
                // For recipients "a" and "b", the message sent to Unity is {"to":["a","b"]}.
                JSONArray jsonToList = new JSONArray(friendList);
                JSONObject json = new JSONObject();
                try {
                    json.put("to",jsonToList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String text = json.toString();
                Log.i("Unity", "GameRequestDialog onSuccess: "+text);
                UnityPlayer.UnitySendMessage("_SDKManager", "OnInviteFriends", text);

            }

            public void onCancel() {
                Log.i("Unity", "GameRequestDialog onCancel: ");
            }

            public void onError(FacebookException error) {
                Log.i("Unity", "GameRequestDialog onError: "+error.toString());
            }
        });
        // Only success is reported to Unity, with an empty message. Cancel and error are only
        // logged.
        inviteDialog = new AppInviteDialog(this.activity);
        inviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                Log.w("Unity", "AppInviteDialog onSuccess: ");
                UnityPlayer.UnitySendMessage("_SDKManager", "OnInviteAppPlay", "");
            }

            @Override
            public void onCancel() {
                Log.w("Unity", "AppInviteDialog onCancel: ");
            }

            @Override
            public void onError(FacebookException e) {
                Log.w("Unity", "AppInviteDialog onError: "+e.getMessage());
            }
        });
        // Bound to the activity here and used by trackEvent, so trackEvent depends on this
        // constructor having run.
        eventsLogger = AppEventsLogger.newLogger(this.activity);
    }
    /* 返回Facebook的偏移requestcode,用于和Facebook回到区分 */
    static public int GetFacebookRequestCodeOffset(){
    	// Lets the host tell request codes used by the SDK apart from its own in onActivityResult.
    	return FacebookSdk.getCallbackRequestCodeOffset();
    }
    /* 返回是否已经登录了 */
    static public boolean IsFacebookLogined(){
        // Becomes true as soon as a profile request starts, before its result is known.
        return islogined;
    }
    /* 登录(Login) */
    public void login(){
	    // Reuses the session only when both a cached token and a cached profile exist. The token
	    // is refreshed and the profile re-fetched, and a failed refresh falls back to the full
	    // login dialog.
	    if(AccessToken.getCurrentAccessToken()!=null && Profile.getCurrentProfile()!=null){
		Log.d("Unity", "Get OldToken ,TryGetLoginInfo");
		AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
			@Override
			public void OnTokenRefreshed(AccessToken newToken) {
				// Reads the current token after the refresh rather than the callback's newToken
				// argument.
				getLoginInfo(AccessToken.getCurrentAccessToken());
			}
			@Override
			public void OnTokenRefreshFailed(FacebookException e) {
				getLoginManager().logInWithReadPermissions(activity, permissions);
			}
		});
                // Without this return, a second login dialog would open while the refresh is still
                // pending.
                return;
            }
            getLoginManager().logInWithReadPermissions(activity, permissions);
    }
    /* 登出(Logout) */
    public void logout(){
    	String logout = activity.getResources().getString(R.string.com_facebook_loginview_log_out_action);
    	String cancel = activity.getResources().getString(R.string.com_facebook_loginview_cancel_action);
    	String message;
    	Profile profile = Profile.getCurrentProfile();
    	if (profile != null && profile.getName() != null) {
    		message = String.format(activity.getResources()
            .getString(R.string.com_facebook_loginview_logged_in_as)
            ,profile.getName());
    	} else {
    		message = activity.getResources()
            .getString(R.string.com_facebook_loginview_logged_in_using_facebook);
    	}
    	// Clearing the token is picked up by the tracker, which then notifies the listener. This
    	// happens only if tracking was started by a successful getLoginInfo.
    	getLoginManager().logOut();
    }

    /* 获取当前登录用户的信息 */
    public void getLoginInfo(AccessToken accessToken){
        // Set before the request completes. It is cleared again if the profile comes back null.
        islogined = true;
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object means the Graph request failed. The error text is wrapped
                        // as errorMsg, and String.valueOf turns a missing error into "null".
                        if (object != null){
                            String id = object.optString("id");
                            String name = object.optString("name");
                            String gender = object.optString("gender");
                            String email = object.optString("email");
                            // The avatar URL is nested two levels down, under picture then data.
                            JSONObject pictureObject = object.optJSONObject("picture").optJSONObject("data");
                            String picture = pictureObject.optString("url");
                            String locale = object.optString("locale");
                            Toast.makeText(activity, "Facebook login success.", Toast.LENGTH_SHORT).show();
                            JSONObject jsonObject = new JSONObject();
                            try {
								jsonObject.put("id", id);
								jsonObject.put("name", name);
								jsonObject.put("email", email);
								jsonObject.put("headurl", picture);
								jsonObject.put("gender", gender);
								jsonObject.put("locale", locale);
								// link, birthday, updated_time, age_range, first_name and
								// last_name are requested below but are not copied into this
								// result.
								jsonObject.put("timezone", object.optString("timezone"));
                                jsonObject.put("token",accessToken.getToken());
                                jsonObject.put("channel","Facebook");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
                            // Tracking starts only after a successful profile fetch, so a later
                            // logout (token becomes null) is reported to the listener.
                            accessTokenTracker.startTracking();
                            String strResultJson = jsonObject.toString();
							facebookListener.facebookLoginSuccess(strResultJson);
                        } else {
                            islogined = false;
                            facebookListener.facebookLoginFail(new JSONObject(Collections.singletonMap("errorMsg", String.valueOf(response.getError()))).toString());
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Fields requested from the /me endpoint. Values missing from the response become empty
        // strings through optString above.
        parameters.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void getFriendList(){
        // Uses whatever token is current at call time. The response is passed on as-is to the
        // listener, with no error check.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        facebookListener.onFacebookGetFriendList(response.toString());
                    }
                }
        );
        request.executeAsync();
    }

    public void getInvitableFriends(int limit){
        // The limit goes straight into the query string, so 50 gives
        // "/me/invitable_friends?limit=50".
        String request = "/me/invitable_friends?limit="+limit;
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                request,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        // On error only a tip is shown. A response without a JSON body sends
                        // nothing to Unity either.
                        if(response.getError() != null){
                            activity.ShowSystemTips("Get friends list fail!");
                        }else{
                            JSONObject jsonObject = response.getJSONObject();
                            if(jsonObject != null){
                                String jsonInfo = jsonObject.toString();
                                Log.d("mirinor", "onCompleted: "+jsonInfo);
                                UnityPlayer.UnitySendMessage("_SDKManager", "OnGetInvitableFriends", jsonInfo);
                            }
                        }
                    }
                }
        ).executeAsync();
    }

    /* 获取登录管理对象 */
    private LoginManager getLoginManager(){
        // Fetched lazily from the SDK and then cached, so the constructor and login share the same
        // instance.
        if(this.loginManager == null)
            this.loginManager = LoginManager.getInstance();
        return loginManager;
    }

    /* 获取回调Manager */
    public CallbackManager getCallbackManager(){
        // The host passes activity results here. Without that, no login, share, request or invite
        // callback fires.
        return this.callbackManager;
    }

    /* 设置登录后后各类型回调 */
    public void setFacebookListener(FacebookListener listener){
        // Must be called before any login, logout or friend-list callback arrives, because those
        // callbacks call the listener directly.
        this.facebookListener = listener;
    }

    /* facebook分享 */
    public void fbShare(String imgPath){
        // A new dialog and a new callback registration on each call. On success, Unity receives
        // the same imgPath it passed in.
        shareDialog = new ShareDialog(this.activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                UnityPlayer.UnitySendMessage("_SDKManager", "OnShareSuccess", imgPath);
            }

            @Override
            public void onCancel() {
                UnityPlayer.UnitySendMessage("_SDKManager", "OnShareCancel", "");
            }

            @Override
            public void onError(FacebookException error) {
                UnityPlayer.UnitySendMessage("_SDKManager", "OnShareFailed", error.toString());
            }
        });
        if(ShareDialog.canShow(SharePhotoContent.class)){
            // imgPath is relative to the app's external files directory, so "shots/a.png" resolves
            // to that directory plus shots/a.png.
            File path = new File(activity.getExternalFilesDir(null), imgPath);
            Log.i("Unity", "fbShare: "+path.toString());
            // A missing file shows a toast and sends no message to Unity.
            if(!path.exists()){
                Log.e("Unity", "fbShare: "+path.toString());
                Toast.makeText(activity,"Image is not exist!" , Toast.LENGTH_SHORT).show();
                return;
            }
            FileInputStream imgInputStream = null;
            Bitmap bitmap;
            try{
                 imgInputStream = new FileInputStream(path.toString());
             }catch (IOException e){
                 e.printStackTrace();
                 return;
             }
            // The whole image is decoded before the stream is closed, so the bitmap no longer
            // needs the file.
            bitmap = BitmapFactory.decodeStream(imgInputStream);
            try{
                imgInputStream.close();
            }catch (IOException e){
                e.printStackTrace();
                return;
            }
            SharePhoto photo = new SharePhoto.Builder()
                   .setBitmap(bitmap)
                   .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                   .addPhoto(photo)
                   .build();
            ShareDialog.Mode mode;
            // Prefers the native app dialog. If it cannot show this content, AUTOMATIC lets the
            // SDK choose another mode.
            mode = ShareDialog.Mode.NATIVE;
            if(!shareDialog.canShow(content, mode)){
                mode = ShareDialog.Mode.AUTOMATIC;
            }
            shareDialog.show(content,mode);
        }else{
            Toast.makeText(activity, "Can't share Image.", Toast.LENGTH_SHORT).show();
        }
    }

    /* facebook game request 游戏邀请  */
    private GameRequestDialog requestDialog;
    /**
     * The result arrives through the requestDialog callback registered in the constructor.
     */
    public void fbGameRequest(String title,String text){
        GameRequestContent.Builder builder = new GameRequestContent.Builder()
               .setMessage(text)
               .setTitle(title)
               .setFilters(GameRequestContent.Filters.APP_NON_USERS);  //限制好友
        GameRequestContent content = builder.build();
        requestDialog.show(content);
    }
    /* facebook APP邀请 */
    private AppInviteDialog inviteDialog;
    public void fbAppInvite(String appLinkUrl,String previewImageUrl){
        // When the dialog cannot be shown, a system tip is shown through the activity and nothing
        // is sent to Unity.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                   .setApplinkUrl(appLinkUrl)
                   .setPreviewImageUrl(previewImageUrl)
                   .build();
            AppInviteDialog.show(this.activity, content);
        }
        else
            this.activity.ShowSystemTips("APP Invite Not Can Show");
    }
    /* facebook分享网页链接 */
    public void fbPlayShare(final String shareUrl){
        // Same flow as fbShare, but for a link. On success, Unity receives the shared URL.
        ShareDialog dialog = new ShareDialog(this.activity);
        // 回调
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                UnityPlayer.UnitySendMessage("_SDKManager", "OnShareSuccess", shareUrl);
            }

            @Override
            public void onCancel() {
                UnityPlayer.UnitySendMessage("_SDKManager", "OnShareCancel", "");
            }

            @Override
            public void onError(FacebookException error) {
                UnityPlayer.UnitySendMessage("_SDKManager", "OnShareFailed", error.toString());
            }
        });
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent content = new ShareLinkContent.Builder()
                   .setContentUrl(Uri.parse(shareUrl))
                   .build();
            ShareDialog.Mode mode;
            mode = ShareDialog.Mode.NATIVE;
            // Same fallback as fbShare: native first, then AUTOMATIC.
            if(!dialog.canShow(content, mode)){
                mode = ShareDialog.Mode.AUTOMATIC;
            }
            dialog.show(content, mode);
        } else {
            Toast.makeText(activity, "Can't share link.", Toast.LENGTH_SHORT).show();
        }
    }

    private AppEventsLogger eventsLogger;
    /**
     * params must be a JSON object, and every value is stored as a string. For example,
     * {"level":3,"mode":"hard"} becomes level="3" and mode="hard".
     */
    public void trackEvent(String eventName,String params){
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonParms = new JSONObject(params);
            Iterator<String> keys = jsonParms.keys();
            while (keys.hasNext()){
                String key = keys.next();
                bundle.putString(key,jsonParms.getString(key));
            }
        } catch (JSONException e) {
            Log.e("Unity", "getString error - Jason exception" );
            e.printStackTrace();
        }
        eventsLogger.logEvent(eventName,bundle);
    }
}
