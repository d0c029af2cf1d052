/*
 * Fetches the Firebase Cloud Messaging token asynchronously and hands it to Unity through the
 * activity that onCreate stores. onCreate must run before getFcmToken, because the completion
 * callback uses that activity.
 */
package com.mirinor.pet;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

// Firebase Cloud Messaging: the push token, answered to Unity. Firebase itself starts from its init provider.
public class FirebaseMgr {

    private UnityPlayerActivity mActivity;

    public void onCreate(UnityPlayerActivity activity) {
        mActivity = activity;
    }

    public void getFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed fetch is only logged, so Unity gets no OnGetGcmToken callback at all
                // rather than an error.
                if (!task.isSuccessful()) {
                    Log.e("Unity", "getFcmToken failed", task.getException());
                    return;
                }
                mActivity.callbackToUnitySDKManager("OnGetGcmToken", task.getResult());
            }
        });
    }
}
