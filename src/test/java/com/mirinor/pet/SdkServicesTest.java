/*
 * Checks that the activity's SDK calls leave their traces under Robolectric: AppsFlyer request and
 * error lines in ShadowLog, an ad-failure message to Unity in out(), and a Firebase topic
 * subscription queued in shared preferences. Each test drives the app by call name through play,
 * then reads those traces.
 */
package com.mirinor.pet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

// AppsFlyer, AdMob and Firebase Messaging; without Play services or network they answer with their failures.
public class SdkServicesTest extends AppTest {

    @Test
    public void appsFlyerTracksEvents() throws Exception {
        // Counts request lines before the call, so the check needs only that the valid event added
        // at least one, whatever app start logged earlier.
        long before = appsFlyerAnswers();
        play("trackEvent", "level_up", "{\"level\":\"3\"}");
        assertTrue(appsFlyerAnswers() > before);
        // Malformed JSON must be caught and logged with the raw text, not thrown out of the call.
        play("trackEvent", "level_up", "{bad");
        assertTrue(logged("Unity", "AppsFlyer trackEvent json decode error: {bad"));
    }

    private static long appsFlyerAnswers() {
        // Counts only Unity-tagged entries whose message starts with the request prefix, so other
        // Unity logs don't move the count.
        return ShadowLog.getLogsForTag("Unity").stream().filter(i -> i.msg.startsWith("AppsFlyer request")).count();
    }

    @Test
    public void rewardAdNotLoadedIsReported() throws Exception {
        play("PlayRewardAd", "daily_bonus");
        // No ad has been loaded, so playing one reports a failure carrying the placement name it
        // was given.
        assertThat(out(), containsString("_SDKManager.OnRewardAdFailed daily_bonus"));
    }

    @Test
    public void pushTokenFailureIsLoggedAndTopicIsSubscribed() throws Exception {
        play("GetGcmToken");
        play("RegPushTopic", "news");
        assertTrue(logged("Unity", "getFcmToken failed"));
        // Firebase Messaging queues the subscription in its store (Firebase keeps the first test's context)
        String topics = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
        // "S!news" is the entry that must hold the topic name given to RegPushTopic.
        assertThat(topics, containsString("S!news"));
    }
}
