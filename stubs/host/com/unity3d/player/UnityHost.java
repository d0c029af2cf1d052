// The start (stand-in for Unity's engine and the device, under Robolectric): starts the app as Android would, then
// plays each line of the calls file (-Dcalls=FILE) as the game's scripts call the activity, and what the device or
// another app does for the lines that start with '@'. It prints every call's return value, new toast and notification;
// UnityPlayer and the native library print what they receive.
//   mvn test -Dtest=UnityHost -Dcalls=stubs/host/calls.txt
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.google.android.vending.expansion.downloader.Helpers;
import com.mirinor.pet.OBBDownloadService;
import com.mirinor.pet.UnityPlayerActivity;
import com.tencent.mars.sdt.SdtLogic;

import tw.com.qualelio.meowatw.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    public ActivityController<UnityPlayerActivity> controller;
    public UnityPlayerActivity activity;
    // the device's Play Store: its billing service
    public PlayBillingService playStore;
    // everything printed since start()
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private Application app;
    private PrintStream stdout;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int toastsShown;
    private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                play(line);
            }
        }
        stop();
    }

    public void start() throws Exception {
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                stdout.write(b, off, len);
                output.write(b, off, len);
            }
        }, true, "UTF-8"));
        app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Android grants the app's install-time permissions
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Android creates the manifest's content providers (the SDKs' init providers) before the activity
        for (ProviderInfo p : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
        // the Play Store's billing service, bound by its action in its package
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo billingInfo = new ResolveInfo();
        billingInfo.serviceInfo = new ServiceInfo();
        billingInfo.serviceInfo.packageName = "com.android.vending";
        billingInfo.serviceInfo.name = PlayBillingService.class.getName();
        shadowOf(pm).addResolveInfoForIntent(billing, billingInfo);
        playStore = Robolectric.buildService(PlayBillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), playStore.onBind(billing));
        // the app's own service, which its downloader client binds to
        Intent obb = new Intent(app, OBBDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(obb, obb.getComponent(), service(obb).onBind(obb));

        controller = Robolectric.buildActivity(UnityPlayerActivity.class).create().start().resume().visible();
        activity = controller.get();
        settle();
    }

    public void stop() throws Exception {
        controller.pause().stop().destroy();
        settle();
        System.setOut(stdout);
    }

    // One line of the calls file: prints it, runs it, prints what it returned, then lets the app's work run.
    public Object play(String line) throws Exception {
        System.out.println("> " + line);
        String[] parts = line.split("\t");
        Object result = null;
        if (parts[0].equals("@result")) {
            result(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), null);
        } else if (parts[0].equals("@alarms")) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarms.fireAlarm(alarm);
            }
        } else if (parts[0].equals("@services")) {
            // Robolectric lists each bindService as a start too: each explicitly started service runs once;
            // an implicit service intent is refused by Android
            Set<ComponentName> started = new HashSet<ComponentName>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null && started.add(intent.getComponent())) {
                    service(intent).onStartCommand(intent, 0, started.size());
                }
            }
        } else if (parts[0].equals("@obb")) {
            // Google Play puts the app's main expansion file in its obb folder
            File obb = Helpers.getSaveFile(app, Helpers.getExpansionAPKFileName(app, true, BuildConfig.VERSION_CODE));
            obb.getParentFile().mkdirs();
            Files.copy(Paths.get(parts[1]), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (parts[0].equals("@sdt")) {
            SdtLogic.reportSignalDetectResults(parts[1]);
        } else {
            result = call(parts);
        }
        settle();
        return result;
    }

    // Another app answers the activity's startActivityForResult.
    public void result(int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
    }

    // Lets the main looper and the app's background work run until they are quiet; prints new toasts and notifications.
    public void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 5; ) {
            main.idle();
            Thread.sleep(40);
            quiet = main.isIdle() ? quiet + 1 : 0;
        }
        for (; toastsShown < shadowOf(app).getShownToasts().size(); toastsShown++) {
            Object toast = shadowOf(shadowOf(app).getShownToasts().get(toastsShown));
            System.out.println("toast " + ReflectionHelpers.getField(toast, "text"));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (notificationsShown.add(n)) {
                System.out.println("notification " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }

    private Service service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
        }
        return services.get(name);
    }

    // A public method of the activity, or a static one of another class of its package: "MirinorHelper.callLuaFunction".
    private Object call(String[] parts) throws Exception {
        int dot = parts[0].lastIndexOf('.');
        Class<?> target = dot < 0 ? UnityPlayerActivity.class
                : Class.forName(UnityPlayerActivity.class.getPackage().getName() + "." + parts[0].substring(0, dot));
        for (Method m : target.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(parts[0].substring(dot + 1)) || types.length != parts.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = convert(parts[i + 1], types[i]);
            }
            try {
                Object result = m.invoke(dot < 0 ? activity : null, args);
                if (m.getReturnType() != void.class) {
                    System.out.println("< " + result);
                }
                return result;
            } catch (java.lang.reflect.InvocationTargetException e) {
                System.out.println("! " + e.getCause());
                return e.getCause();
            }
        }
        throw new NoSuchMethodException(parts[0] + " with " + (parts.length - 1) + " arguments");
    }

    private static Object convert(String value, Class<?> type) throws Exception {
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == Map.class) {
            Map<String, String> map = new HashMap<String, String>();
            JSONObject json = new JSONObject(value);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
        return value;
    }
}
