/*
 * Reads the dev key from string resources, then starts the AppsFlyer SDK once, in onCreate. Each
 * trackEvent turns a flat JSON object string into the value map of a logEvent call. onCreate must
 * run before trackEvent, because trackEvent uses the activity it stores. The launch and every
 * event share one listener, which only logs success or failure.
 */
package com.mirinor.pet.util;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.qualelio.meowatw.R;

// AppsFlyer: started with the app's dev key, and the game's events sent with their JSON fields as values.
public class AppsFlyer {

    private Activity mActivity;

    private final AppsFlyerRequestListener mListener = new AppsFlyerRequestListener() {
        @Override
        public void onSuccess() {
            Log.i("Unity", "AppsFlyer request sent");
        }

        @Override
        public void onError(int code, String error) {
            Log.e("Unity", "AppsFlyer request failed: " + code + " " + error);
        }
    };

    public void onCreate(Activity activity) {
        mActivity = activity;
        String devKey = activity.getString(R.string.appsflyer_dev_key);
        // The conversion listener passed to init is null, so no attribution data comes back here.
        // start then sends the launch with mListener.
        AppsFlyerLib.getInstance().init(devKey, null, activity.getApplicationContext());
        AppsFlyerLib.getInstance().start(activity, devKey, mListener);
    }

    public void trackEvent(String eventName, String eventValues) {
        Map<String, Object> values = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(eventValues);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their parsed JSON types. For example, {"level":3,"coin":"gold"}
                // gives level as Integer 3 and coin as the String "gold", and nested objects stay
                // JSONObject.
                values.put(key, json.get(key));
            }
        } catch (JSONException e) {
            // Only the constructor can throw here, so bad JSON leaves the map empty, and the event
            // is still logged to AppsFlyer with no values.
            Log.e("Unity", "AppsFlyer trackEvent json decode error: " + eventValues);
        }
        AppsFlyerLib.getInstance().logEvent(mActivity, eventName, values, mListener);
    }
}
