/*
 * Handles an alarm broadcast by first letting the expansion-file downloader start its service if
 * it decides one is needed, then posting a notification built from the intent's "title", "msg" and
 * "id" extras. Tapping the notification opens UnityPlayerActivity.
 */
package com.mirinor.pet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import tw.com.qualelio.meowatw.R;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {//当闹钟响的时候获得所设置的动作
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, OBBDownloadService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (intent == null) {
            System.out.println("no intent");
        }
        doNotify(context, intent);
     }

    private void doNotify(Context context,Intent intent) {

        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");
        // Without an "id" extra the id is 0, and posting again with the same id replaces the
        // earlier notification.
        int id = intent.getIntExtra("id", 0);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(getIntent(context))
                .setStyle(new NotificationCompat.InboxStyle())
                .setGroup(context.getPackageName())
                .setGroupSummary(true);



        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = nb.build();
        // Auto-cancel dismisses the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(id, n);
    }

    private PendingIntent getIntent(Context context) {
        Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is random in 0..99, e.g. 0.437 gives 43; two alarms drawing the same
        // code share one PendingIntent.
        return PendingIntent.getActivity(context, (int) (Math.random() * 100), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
