/*
 * Drives Google and Facebook login, sharing, invites and event logging through the activity's
 * calls, then answers the screens they open by feeding results to onActivityResult via
 * host.result. Each test follows host.result with host.settle so work posted by the SDK callbacks
 * runs before the output, toasts or started activities are checked. Offline and without Play
 * services, most flows end in their failure path, and the tests pin the exact message or toast
 * each failure sends.
 */
package com.mirinor.pet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class SocialLoginTest extends AppTest {

    @Test
    public void googleSignIn() throws Exception {
        play("CS_initGoogleLogin");
        // Without Play services the Google client fails to connect, and the failure's
        // ConnectionResult text is passed on to Unity.
        assertThat(out(), containsString("_SDKManager.OnGoogleConnectionFailed ConnectionResult{statusCode=SERVICE_INVALID"));
        play("CS_googleSignIn");
        // Sign-in starts its screen with request code 9527; results below must use the same code
        // to reach the Google branch of onActivityResult.
        assertEquals(9527, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);

        // The intent carries the account and status under the extras Google's sign-in result is
        // read from; the default account's placeholder email is what appears in the success JSON.
        Intent signedIn = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault())
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        host.result(9527, Activity.RESULT_OK, signedIn);
        host.settle();
        assertThat(out(), containsString("_SDKManager.onSDKLoginSuccess {\"email\":\"<<default account>>\",\"channel\":\"Google\"}"));

        // without Play services the client never connects: Google's sign-out refuses
        play("CS_googleSignOut");
        assertThat(out(), containsString("! java.lang.IllegalStateException: GoogleApiClient is not connected yet."));
    }

    @Test
    public void googleResultWithoutAccountFails() throws Exception {
        play("CS_initGoogleLogin");
        play("CS_googleSignIn");
        // A cancelled result with no extras has no account, so the login fails with an empty JSON
        // object.
        host.result(9527, Activity.RESULT_CANCELED, new Intent());
        host.settle();
        assertThat(out(), containsString("_SDKManager.onSDKLoginFail {}"));
    }

    @Test
    public void facebookLoginScreenAnswers() throws Exception {
        play("CS_initFaceBookLogin");
        // No Facebook token exists before sign-in, so the check answers false.
        assertEquals(false, play("IsFacebookLogined"));
        play("CS_FaceBookSignIn");
        IntentForResult login = shadowOf(host.activity).getNextStartedActivityForResult();
        // Facebook login opens FacebookActivity for a result; its request code is reused below to
        // answer it.
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        // An empty OK intent isn't a result LoginManager can parse, so its error text is passed on
        // as errorMsg.
        host.result(login.requestCode, Activity.RESULT_OK, new Intent());
        host.settle();
        assertThat(out(), containsString("_SDKManager.onSDKLoginFail {\"errorMsg\":\"Unexpected call to LoginManager.onActivityResult\"}"));
    }

    @Test
    public void failedProfileRequestFailsTheLogin() throws Exception {
        play("CS_initFaceBookLogin");
        // Calls the profile lookup directly with a made-up token, skipping the login screen; the
        // request fails and the whole login is reported failed.
        host.activity.facebookLogin.getLoginInfo(new AccessToken("token", FacebookSdk.getApplicationId(), "42",
                null, null, null, null, null, null, null));
        host.settle();
        assertThat(out(), containsString("_SDKManager.onSDKLoginFail {\"errorMsg\":"));
        // A failed profile request leaves the user not logged in.
        assertEquals(false, play("IsFacebookLogined"));
    }

    @Test
    public void cancelledFacebookLogin() throws Exception {
        play("CS_initFaceBookLogin");
        play("CS_FaceBookSignIn");
        // The "@result" line answers the login screen with result code 0, the cancel code, through
        // the same request code it was started with.
        play("@result", String.valueOf(shadowOf(host.activity).getNextStartedActivityForResult().requestCode), "0");
        assertThat(out(), containsString("_SDKManager.FacebookLoginCancel java facebookLoginCancel"));
    }

    @Test
    public void friendListsAnswerFromTheGraph() throws Exception {
        play("CS_initFaceBookLogin");
        play("CS_FaceBookGetFriendList");
        play("getInvitableFriends", "10");
        assertThat(out(), containsString("_SDKManager.OnGetFacebookFriendList {Response: "));
        // The friend request fails, so the activity both answers Unity with the response and shows
        // a toast.
        assertTrue(ShadowToast.showedToast("Get friends list fail!"));
    }

    @Test
    public void shareRequestAndInviteDialogs() throws Exception {
        play("fbPlayShare", "https://example.com/meowatw");
        play("ShareURL", "https://example.com/meowatw", "Come and play!", "cat.png", "https://example.com");
        play("fbGameRequest", "Meowatw", "Come and play!");
        // Share, link share and game request each start FacebookActivity; the loop takes the three
        // started activities in call order.
        for (int i = 0; i < 3; i++) {
            assertEquals(FacebookActivity.class.getName(),
                    shadowOf(host.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }

        play("fbInviteApp", "https://example.com/app", "https://example.com/cat.png");
        // The invite dialog can't be shown here, so only a toast is reported.
        assertTrue(ShadowToast.showedToast("APP Invite Not Can Show"));
    }

    @Test
    public void imageShareFromTheExternalFilesDir() throws Exception {
        // Without a current token, image sharing stops with a toast before looking for the file.
        play("ShareImage", "screenshot.png");
        assertTrue(ShadowToast.showedToast("Can't share Image."));

        // logged in, the web share dialog can share a photo
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "42",
                null, null, null, null, null, null, null));
        // The token is static SDK state, so the finally block clears it to keep later tests logged
        // out.
        try {
            play("ShareImage", "screenshot.png");
            assertTrue(ShadowToast.showedToast("Image is not exist!"));
            // With no file in the external files dir, nothing is started.
            assertEquals(null, shadowOf(host.activity).getNextStartedActivityForResult());

            File image = new File(host.activity.getExternalFilesDir(null), "screenshot.png");
            // A 2x2 PNG is enough for the file to exist and decode.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
            play("javaShare", "screenshot.png");
            assertEquals(FacebookActivity.class.getName(),
                    shadowOf(host.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void eventsReachFacebookAndBadJsonIsLogged() throws Exception {
        play("fbLogEvent", "pet_fed", "{\"food\":\"fish\"}");
        play("trackEvent", "level_up", "{\"level\":\"3\"}");
        play("fbLogEvent", "pet_fed", "{bad");
        assertTrue(UnityPlayerActivity.fbLogger != null);
        assertTrue(logged("Unity", "fbLogEvent json object decode error"));
        // "! " marks a call that threw, as printed by the host, so no event call may throw on bad
        // JSON.
        assertEquals(false, out().contains("! "));
    }
}
