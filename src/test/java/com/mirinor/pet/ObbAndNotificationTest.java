/*
 * Tests the expansion-file (obb) commands and local notifications by sending commands through
 * host.play and reading what reaches Unity from out(). writeObb builds a real zip at the app's obb
 * path, so a test can make the file absent, present, truncated or holding an entry that escapes
 * its folder. Tests check both returned values and printed messages, and some drive the activity
 * lifecycle and Robolectric shadows to inspect unbound services, started services and posted
 * notifications.
 */
package com.mirinor.pet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ObbAndNotificationTest extends AppTest {
    /**
     * The tests only pass if the app looks for the obb at exactly this path under shared storage.
     */
    private final File obb = new File(Environment.getExternalStorageDirectory(),
            "Android/obb/tw.com.qualelio.meowatw/main.1193.tw.com.qualelio.meowatw.obb");

    private void writeObb(String... entries) throws Exception {
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Directory entries (ending in "/") get no content; each file holds "meow " plus
                // its own name, so a length check can spot a full file, e.g. "meow food.bundle" is
                // 16 bytes.
                zip.write(entry.endsWith("/") ? new byte[0] : ("meow " + entry).getBytes());
            }
        }
    }

    @Test
    public void obbFilesReadyOnlyForTheFileOfThatSize() throws Exception {
        // Before any file exists the answer is false; afterwards only the exact length counts, so
        // one byte less is false.
        assertEquals(false, play("obbFilesReady", "100"));
        writeObb("data/pet.bundle");
        assertEquals(true, play("obbFilesReady", String.valueOf(obb.length())));
        assertEquals(false, play("obbFilesReady", String.valueOf(obb.length() - 1)));
    }

    @Test
    public void downloadStateAndProgressReachUnity() throws Exception {
        assertEquals(true, play("startDownloadObbFile"));
        assertThat(out(), containsString("_OBBManager.OnObbDownloadStateChanged 1"));
        assertThat(out(), containsString("_OBBManager.OnObbDownloadProgress {\"progress\":0,\"total\":0}"));

        play("@services");
        assertThat(out(), containsString("_OBBManager.OnObbDownloadStateChanged 15"));

        // Remembers the output length so that after the restart only new messages are searched for
        // state 15.
        int connected = out().length();
        host.controller.pause().stop();
        // Stopping the activity must unbind the download connection once; after restarting, the
        // state has to be reported again.
        assertEquals(1, shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
        host.controller.restart().start().resume();
        host.settle();
        assertThat(out().substring(connected), containsString("_OBBManager.OnObbDownloadStateChanged 15"));
    }

    @Test
    public void downloaderAlarmRestartsTheDownload() throws Exception {
        shadowOf(host.activity.getApplication()).clearStartedServices();
        // Sends the broadcast to the alarm receiver class the download service names; that
        // receiver must start OBBDownloadService.
        host.activity.sendBroadcast(new Intent().setClassName(host.activity, new OBBDownloadService().getAlarmReceiverClassName()));
        host.settle();
        assertEquals(OBBDownloadService.class.getName(),
                shadowOf(host.activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void noDownloadWhenTheFileIsThere() throws Exception {
        writeObb("data/pet.bundle");
        shadowOf(host.activity.getApplication()).clearStartedServices();
        // With the file already there, startDownloadObbFile returns false, starts no download
        // service and reports no download state.
        assertEquals(false, play("startDownloadObbFile"));
        for (Intent started : shadowOf(host.activity.getApplication()).getAllStartedServices()) {
            assertFalse(started.toString().contains("OBBDownloadService"));
        }
        assertThat(out(), not(containsString("OnObbDownloadStateChanged")));
    }

    @Test
    public void unzipObbExtractsAndDeletesTheObbFolder() throws Exception {
        // Three entries, one of them a directory; extraction must create both files, report
        // success with 3 and remove the obb folder.
        writeObb("data/", "data/pet.bundle", "food.bundle");
        play("unzipObb", "false");
        File target = host.activity.getExternalFilesDir(null);
        assertThat(out(), containsString("_OBBManager.UnzipObbProgress 100"));
        assertThat(out(), containsString("_OBBManager.UnzipObbSuccess 3"));
        assertTrue(new File(target, "data/pet.bundle").isFile());
        assertTrue(new File(target, "food.bundle").isFile());
        assertFalse(obb.getParentFile().exists());

        // a file cut short by an interrupted extraction is written again
        new FileOutputStream(new File(target, "food.bundle")).close();
        // The emptied file stands for a partly written one; extracting again must restore its full
        // 16 bytes.
        writeObb("food.bundle");
        play("unzipObb", "false");
        assertEquals("meow food.bundle".length(), new File(target, "food.bundle").length());

        writeObb("other.bundle");
        // The "true" argument selects the login variants of the result messages.
        play("unzipObb", "true");
        assertThat(out(), containsString("_OBBManager.UnzipObbSuccess4Login "));
    }

    @Test
    public void unzipObbFailures() throws Exception {
        // With no obb, both variants fail with code 2.
        play("unzipObb", "false");
        play("unzipObb", "true");
        assertThat(out(), containsString("_OBBManager.UnzipObbFail 2"));
        assertThat(out(), containsString("_OBBManager.UnzipObbFail4Login 2"));

        // An entry named with "../" must not be written outside the target folder, and the
        // extraction fails with code 3.
        writeObb("../escaped.bundle");
        play("unzipObb", "false");
        assertThat(out(), containsString("_OBBManager.UnzipObbFail 3"));
        assertFalse(new File(host.activity.getExternalFilesDir(null).getParentFile(), "escaped.bundle").exists());

        // an obb cut short fails the extraction and leaves neither it nor the output file open
        writeObb("food.bundle");
        try (RandomAccessFile cut = new RandomAccessFile(obb, "rw")) {
            // 30 is the fixed size of a zip local file header, so this cuts the file two bytes
            // into the first entry's data, just past its name.
            cut.setLength(30 + "food.bundle".length() + 2);
        }
        play("unzipObb", "true");
        assertThat(out(), containsString("_OBBManager.UnzipObbFail4Login 3"));
        // Lists the process's open descriptors under /proc/self/fd; any still open on the obb or
        // the output file fails the test.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String open = fd.getCanonicalPath();
            assertFalse(open, open.contains(obb.getName()) || open.endsWith("food.bundle"));
        }
    }

    @Test
    public void alarmPostsItsNotificationUnlessCancelled() throws Exception {
        // Two alarms are set and the second is unregistered, so only the first may post a
        // notification, with its title and text.
        play("registerLocalNotification", "1", "60000", "Meowatw", "Your cat is hungry!");
        play("registerLocalNotification", "2", "120000", "Meowatw", "Cancelled reminder");
        play("unregisterAlarm", "2");
        play("@alarms");
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Meowatw", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your cat is hungry!", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Unregistering everything also clears notifications already posted.
        play("unregisterAllLocalNotifications");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
