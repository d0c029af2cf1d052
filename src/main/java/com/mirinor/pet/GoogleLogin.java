/*
 * Wraps Google Sign-In for an activity through a GoogleApiClient. The constructor builds sign-in
 * options that ask for email, id, ID token and profile, and creates a client bound to the
 * activity. signIn only launches the sign-in screen; the activity must turn its result into a
 * GoogleSignInResult and pass it to handleSignInResult. handleSignInResult shows a toast, builds a
 * JSON payload and reports to the listener. signOut and revokeAccess report back later through the
 * same listener. If setGoogleSignListener was never called, only handleSignInResult's return value
 * carries an outcome.
 */
package com.mirinor.pet;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLogin {
	private FragmentActivity activity;
	public GoogleApiClient mGoogleApiClient;
	public GoogleApiClient.OnConnectionFailedListener listener;
	public GoogleSignInOptions gso;
	/**
	 * The activity sees this code in onActivityResult and uses it to tell the sign-in result apart
	 * from other results before handing it to handleSignInResult.
	 */
	public int requestCode = UnityPlayerActivity.JLRC_GOOGLE_LOGIN;

	public interface GoogleSignListener {
		public void googleLoginFail(String json);

		public void googleLoginSuccess(String json);

		public void googleLogoutSuccess();

		public void googleRevokeAccess();

		public void googleLogoutFail(String json);
	}
	/**
	 * Stays null until setGoogleSignListener is called; while it is null, sign-out results, and
	 * the toasts shown for them, are skipped.
	 */
	private GoogleSignListener googleSignListener;
	public GoogleLogin(FragmentActivity activity,GoogleApiClient.OnConnectionFailedListener listener) {
		this.activity = activity;
		this.listener = listener;
		
		 // The ID token is issued for the server client id read from resources, and it becomes the
		 // "token" field of the success JSON.
		 gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestId()
				.requestIdToken(activity.getString(
						tw.com.qualelio.meowatw.R.string.google_server_client_id))
				.requestProfile()
				.build();
		// enableAutoManage connects and disconnects the client with the activity's lifecycle and
		// sends connection failures to the listener. An activity allows only one auto-managed
		// client at this id, so building a second GoogleLogin on the same activity throws.
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.enableAutoManage(activity, listener)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
	}

	public void signIn() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		// The result is delivered to the activity's onActivityResult, not to this class.
		activity.startActivityForResult(signInIntent, requestCode);
	}

	public void signOut() {
		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (status.isSuccess()) {
					if (googleSignListener != null) {
						Toast.makeText(activity, "登出成功", Toast.LENGTH_SHORT).show();
						googleSignListener.googleLogoutSuccess();
					}
				} else {
					if (googleSignListener != null) {
						JSONObject obj = new JSONObject();
						try {
							// A null status message removes the key, so the listener may receive
							// "{}".
							obj.put("errorMsg", status.getStatusMessage());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Toast.makeText(activity, "登出失败", Toast.LENGTH_SHORT).show();
						String json = obj.toString();
						googleSignListener.googleLogoutFail(json);
					}
				}
			}
		});
	}

	/**
	 * The callback fires whether or not revocation succeeded; the status is ignored.
	 */
	private void revokeAccess() {
		Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (googleSignListener != null) {
							googleSignListener.googleRevokeAccess();
						}
					}
				});
	}

	/**
	 * Returns "-2" for a null result, "-1" for a failed one, and a readable summary on success;
	 * the listener receives JSON instead.
	 */
	public String handleSignInResult(GoogleSignInResult result) {

		if (result == null) {
			//登入失败
			Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
			return "-2";
		}
		if (result.isSuccess()) {
			Log.e("mirinor","xxxxxxxxxgooglelogin success");
			GoogleSignInAccount acct = result.getSignInAccount();
			// This summary is used only as the return value; the listener receives the JSON built
			// below.
			String data = ("登录成功用户名为：" + acct.getDisplayName()
					+ "  邮箱为：" + acct.getEmail() + " token为："
					+ acct.getIdToken() + " 头像地址为：" + acct.getPhotoUrl()
					+ " Id为：" + acct.getId() + " GrantedScopes为："
					+ acct.getGrantedScopes());

			Toast.makeText(activity, acct.getDisplayName() + " 登录成功",
					Toast.LENGTH_SHORT).show();

			JSONObject obj = new JSONObject();
			try {
				obj.put("id", acct.getId());
				obj.put("name", acct.getDisplayName());
				obj.put("email", acct.getEmail());
				// The photo Uri is written in its string form; when an account has no photo, the
				// null value leaves "headurl" out of the JSON.
				obj.put("headurl", acct.getPhotoUrl());
				obj.put("token", acct.getIdToken());
				obj.put("channel", "Google");
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (googleSignListener != null) {
				String json = obj.toString();
				googleSignListener.googleLoginSuccess(json);
			}
			return data;
		} else {
			Log.e("mirinor","xxxxxxxxxxgooglelogin failed");
			if (googleSignListener != null) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("errorMsg", result.getStatus().getStatusMessage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
				String json = obj.toString();
				googleSignListener.googleLoginFail(json);
			}
			return "-1";
		}
	}

	public void setGoogleSignListener(GoogleSignListener listener) {
		this.googleSignListener = listener;
	}
}
