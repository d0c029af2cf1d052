/*
 * Hosts the Unity player view and bridges Unity scripts to native services: Unity calls the public
 * methods here, and results go back as string messages through UnitySendMessage to the
 * "_SDKManager" or "_OBBManager" objects. Lifecycle, key and touch events are forwarded to
 * UnityPlayer, to the MirinorHelper and to the SDKApplication singleton. Expansion-file handling
 * runs in two stages: startDownloadObbFile connects a downloader client stub whose state and
 * progress are relayed to Unity, and unzipObb extracts the archive on a background thread into the
 * app's external files directory and then deletes the obb folder. Facebook objects are created
 * lazily by CS_initFaceBookLogin, and Google sign-in needs CS_initGoogleLogin before use.
 */
package com.mirinor.pet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mirinor.pet.util.AppsFlyer;
import com.mirinor.pet.util.GoogleAdMob;
import com.tencent.mars.sdt.SdtLogic;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google, Facebook and downloader listener interfaces, so their callbacks land on
 * this activity and are relayed to Unity by name.
 */
public class UnityPlayerActivity extends FragmentActivity
    implements GoogleApiClient.OnConnectionFailedListener, GoogleLogin.GoogleSignListener, FacebookLogin.FacebookListener, IDownloaderClient
{
    //谷歌登陆打开activity requestCode
    public static final int JLRC_GOOGLE_LOGIN = 9527;
    //谷歌内购打开activity requestCode
    public static final int JLRC_GOOGLE_IAB_PURCHASE_FINISH = 9528;

    /**
     * Created in onCreate and used by nearly every lifecycle and input override, so those
     * overrides assume onCreate has finished.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * Receives pause/resume, key-down and per-pointer touch notifications from this activity.
     */
    public MirinorHelper mirinor;
    /**
     * Static and null until CS_initFaceBookLogin runs, so fbLogEvent calls that method before
     * logging.
     */
    public static AppEventsLogger fbLogger = null;


    // OBB下载用
    private IStub mDownloaderClientStub = null;
    /**
     * Assigned only in onServiceConnected, once the download service has bound to the stub.
     */
    private IDownloaderService mRemoteService = null;
    
    // your FB & google login class
    public GoogleLogin    googleLogin;
    /**
     * Null until CS_initFaceBookLogin. Some callers check for null and others call that init
     * first.
     */
    public FacebookLogin  facebookLogin;

    // internal IAB helper object.
    public MirinorIabHelper mJLIabHelper = null;

    //appsflyer对象
    private AppsFlyer mAppsFlyer = null;
    //firebase对象
    private FirebaseMgr mFirebaseMgr = null;
    // google ad mob
    private GoogleAdMob mGoogleAdMob = null;


    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // The order below matters: analytics start before super.onCreate, the window feature is
        // requested before any content is set, and the native libraries load before the
        // UnityPlayer is built.
        Log.i("Unity", "onCreate");

        //appsflyer
        mAppsFlyer = new AppsFlyer();
        // AppsFlyer and Firebase get the activity before super.onCreate, while AdMob is
        // initialized after it.
        mGoogleAdMob = new GoogleAdMob();
        mFirebaseMgr = new FirebaseMgr();
        mAppsFlyer.onCreate( this);
        mFirebaseMgr.onCreate( this);

        // Must come before setContentView, because Android rejects feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mGoogleAdMob.onCreate( this);
        // Loads xlua ahead of the UnityPlayer so the library is present when the player starts.
        onLoadNativeLibraries();
        SdtLogic.loadDefaultMarsLibrary();
        // mars init begin
        {
            // The callback object is also kept in the public field _sdtCallBack after it is handed
            // to SdtLogic.
            _sdtCallBack = new PetSDTCallback();
            SdtLogic.setCallBack(_sdtCallBack);
        }

        // Both helpers are initialized with this activity before the player view exists. Later
        // overrides call into mirinor without null checks.
        mirinor = new MirinorHelper();
        mirinor.init(this);
        mJLIabHelper = new MirinorIabHelper();
        mJLIabHelper.init(this);
        // Uses an opaque 32-bit pixel format for the window surface that the Unity view renders
        // into.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);        
        // The player becomes the whole content view and takes focus, so key events reach it.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // The static reference points at the most recently created instance.
        curInstance = this;


        // Forwarded last, so the SDK sees a fully built activity with its player in place.
        SDKApplication.getInstance().onProxyCreate(this, savedInstanceState);


    }
            
    //检查OBB是否可用
    public boolean obbFilesReady(String version)
    {
        // The version string is read as the expected file size in bytes. For example, "524288000"
        // expects a 500 MB main file. Non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        long fileSize = Long.valueOf(version);
        // The true argument selects the main expansion file, named for the installed versionCode.
        String fileName = Helpers.getExpansionAPKFileName(this, true, getVersionCode(getApplicationContext()));
        // The last argument false means a size mismatch only yields false and does not delete the
        // file.
        boolean result = Helpers.doesFileExist(this, fileName, fileSize, false);
        if (!result)
            Log.i("Unity", "obbFilesReady: "+result+", fileName:"+fileName+", fileSize:"+fileSize);
        else Log.i("Unity", "obbFilesReady: "+result);

        return result;
    }


    /**
     * Sends the same event name and values to AppsFlyer and to Facebook. Facebook is initialized
     * first so facebookLogin is not null.
     */
    public void trackEvent( String eventName,  String  eventVaules)
    {
        mAppsFlyer.trackEvent(  eventName,   eventVaules);
        CS_initFaceBookLogin();
        facebookLogin.trackEvent(  eventName,   eventVaules);
    }




    // GoogleAdMob
    public void PlayRewardAd( String adName) {
        mGoogleAdMob.ShowAd( adName);
    }


    /**
     * Returns 0 when the package lookup fails.
     */
    private int getVersionCode (Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns true when a download was started and the client stub connected, and false when the
     * downloader reports that no download is needed.
     */
    public boolean  startDownloadObbFile()
    {
        // The PendingIntent relaunches this activity class, reusing the existing task entry
        // because of CLEAR_TOP.
        Intent launchIntent = new Intent(this, getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // If the start call throws, startResult keeps this initial 0, and that value is compared
        // below.
        int startResult = 0;
        try {
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, OBBDownloadService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("Unity", "startDownloadObbFile: fail");
            e.printStackTrace();
        }
        
        // NO_DOWNLOAD_REQUIRED
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
        {
            // The stub is stored so onServiceConnected can hand its messenger to the service, and
            // so onResume/onStop can reconnect or disconnect it.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, OBBDownloadService.class);
            Log.i("Unity", "startDownloadObbFile: Start");
            if (null != mDownloaderClientStub) {
                mDownloaderClientStub.connect(this);
            }

            return true;
        }
        else
        {
            Log.i("Unity", "startDownloadObbFile: NO_DOWNLOAD_REQUIRED");
        }
        return false;
    }
    
    //*** implement IDownloaderClient methods ***//
    @Override
    public void onServiceConnected(Messenger m) {
        // Hands the service this client's messenger, so state and progress updates flow back to
        // the two callbacks below. Relies on mDownloaderClientStub having been set before connect.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    @Override
    public void onDownloadStateChanged(int newState) {
        // Sends the downloader's state code as a decimal string, for example 5 becomes "5".
        this.callbackToUnityOBBManager("OnObbDownloadStateChanged", String.valueOf(newState));
    }
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Sends byte counts as JSON, for example {"progress":52428800,"total":104857600} when half
        // of a 100 MB file has arrived.
        JSONObject jb = new JSONObject();
        try {
            jb.put("progress", progress.mOverallProgress);
            jb.put("total", progress.mOverallTotal);
        } catch (JSONException e) {
            Log.e("Unity", "OnObbDownloadProgress ", e);
            e.printStackTrace();
        }

        this.callbackToUnityOBBManager("OnObbDownloadProgress", jb.toString());
    }
    
    
    /**
     * Reports failures with code "1" when the path is unknown, "2" when the file is missing and
     * "3" for too little space or a failed extraction. fromLogin selects the "4Login" message
     * names and turns off progress messages.
     */
    public void unzipObb (boolean fromLogin) {
        Context context = this.getApplicationContext();
        
        // OBB 文件路径
        final String obbFile = getObbFilePath(context);
        // Null comes only from getObbFilePath when the package info lookup fails.
        if (obbFile == null) {
            Log.e("Unity", "unzipObb false, OBB file path can not be find.");
            if (!fromLogin) {
                this.callbackToUnityOBBManager("UnzipObbFail", "1");
            } else {
                this.callbackToUnityOBBManager("UnzipObbFail4Login", "1");
            }
            return;
        }
        final File obbFileNode = new File(obbFile);
        // OBB 文件不存在
        if (!obbFileNode.exists()) {
            Log.e("Unity", "unzipObb false, OBB file not exist.");
            if (!fromLogin) {
                this.callbackToUnityOBBManager("UnzipObbFail", "2");
            } else {
                this.callbackToUnityOBBManager("UnzipObbFail4Login", "2");
            }
        } else {
            // OBB解压目标路径
            final File unzipFileNode = context.getExternalFilesDir(null);
        
            // 磁盘空间不足
            long availableSize = unzipFileNode.getUsableSpace();
            // Sum of uncompressed entry sizes. For example, 900 MB usable against 1.2 GB of
            // entries reports code "3" and starts no thread.
            final long zipSize = getZipTrueSize(obbFile);
            if (availableSize < zipSize) {
                if (!fromLogin) {
                    this.callbackToUnityOBBManager("UnzipObbFail", "3");
                } else {
                    this.callbackToUnityOBBManager("UnzipObbFail4Login", "3");
                }
                return;
            }
        
            // Folder holding the downloaded archive; it is removed only after a successful
            // extraction.
            final String obb_dir_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + context.getPackageName();
            // OBB 文件存在，开始解压
            new Thread (new Runnable () {
                @Override
                public void run() {
                    // The extraction runs off the UI thread, so the Unity callbacks below are sent
                    // from this worker thread.
                    if (unZip(obbFileNode, unzipFileNode.getAbsolutePath(), zipSize, fromLogin)) {
                        // 解压成功，删除OBB文件夹
                        deleteDirectory(obb_dir_path);
                        if (!fromLogin) {
                            callbackToUnityOBBManager ("UnzipObbSuccess", "3");
                        } else {
                            callbackToUnityOBBManager ("UnzipObbSuccess4Login", "");
                        }
                    } else {
                        // 解压失败
                        if (!fromLogin) {
                            callbackToUnityOBBManager ("UnzipObbFail", "3");
                        } else {
                            callbackToUnityOBBManager ("UnzipObbFail4Login", "3");
                        }
                    }
                }
            }).start();
        }
    }
    
    /**
     * Builds <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb. With
     * versionCode 42 the file name is main.42.<package>.obb.
     */
    private String getObbFilePath (Context context) {
        try {
            String obbFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + context.getPackageName() + File.separator +
                    "main." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "." + context.getPackageName() + ".obb";
            return obbFile;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return  null;
    }
    
    /**
     * Streams entries in archive order into path. Returns false after logging on any IOException,
     * including an entry resolving outside the target, and leaves files already written in place.
     */
    private boolean unZip (File zipFileNode, String path, long trueSize, boolean fromLogin) {
        String obb_path = path + File.separator;
        createDirectoryIfNeeded(obb_path);
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFileNode))) {
            // The canonical base is resolved once and compared against each entry's canonical
            // path, so names such as "../x" are rejected.
            String basePath = new File(obb_path).getCanonicalPath();
            ZipEntry entry = null;
            long progress = 0;
            String outPath;
            int lastProgress = 0;
            while ((entry = zin.getNextEntry()) != null) {
                outPath = entry.getName();
                if (entry.isDirectory()) {
                    // Directory entries end in "/", which is stripped before building the File.
                    outPath = outPath.substring(0, outPath.length() - 1);
                    File file = new File(obb_path + outPath);
                    if (!isInsideDirectory(basePath, file)) {
                        throw new IOException("Zip entry outside target directory: " + entry.getName());
                    }
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    File file = new File(obb_path + outPath);
                    if (!isInsideDirectory(basePath, file)) {
                        throw new IOException("Zip entry outside target directory: " + entry.getName());
                    }
                    // Entries may arrive before their parent directory entry, so parents are
                    // created on demand.
                    createDirectoryIfNeeded(file.getParent());
                    if (!file.exists()) {
                        file.createNewFile();
                    } else if (file.length() == entry.getSize()) {
                        continue;
                    }
                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        byte[] bytes = new byte[1024];
                        int c;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while ((c = zin.read(bytes)) != -1) {
                            if (!fromLogin) {
                                progress += c;
                                // Percentage of total uncompressed size. For example, 250 MB
                                // written of 1000 MB gives 25. A message is sent only when the
                                // value rises, so at most about 100 progress messages are sent.
                                int curProgress = (int) (progress * 100 / trueSize);
                                if (curProgress > lastProgress) {
                                    callbackToUnityOBBManager("UnzipObbProgress", String.valueOf(curProgress));
                                    lastProgress = curProgress;
                                }
                            }
                            fout.write(bytes, 0, c);
                            // Each 1 KB buffer is flushed as it is written.
                            fout.flush();
                        }
                    }
                }
            }
        
            Log.i("Unity", "unzipObb success.");
            // Reached only after every entry has been read.
            return true;
        
        } catch (IOException e) {
            Log.e("Unity", "unzipObb fail. OBB file unzip fail.");
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Appending the separator stops a sibling such as /data/files2 from matching the base
     * /data/files, while the base itself still matches.
     */
    private boolean isInsideDirectory (String canonicalBase, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        return filePath.equals(canonicalBase) || filePath.startsWith(canonicalBase + File.separator);
    }

    /**
     * Reads the central directory and adds each entry's uncompressed size. On an IOException it
     * returns the sum so far, 0 if the archive could not be opened.
     */
    public long getZipTrueSize (String path) {
        long size = 0;
    
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                size += entry.getSize();
            }
        } catch (IOException e) {
            Log.e("Unity", "get OBB file true size fail.");
            e.printStackTrace();
        }
    
        return size;
    }
    
    /**
     * Deletes depth-first: files are deleted directly, subdirectories recurse, and then the
     * directory itself is deleted. Individual delete results are ignored, and a missing path or
     * non-directory returns at once.
     */
    public void deleteDirectory (String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
    
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
    
        // listFiles returns null on an I/O error, and then nothing is deleted.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i=0; i<files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                if (file.exists()) {
                    file.delete();
                }
            } else {
                deleteDirectory(file.getAbsolutePath());
            }
        }
    
        // Succeeds only if every child was removed; otherwise the directory stays.
        dir.delete();
    }
    
    /**
     * The mkdirs result is ignored, and the path is returned unchanged.
     */
    private String createDirectoryIfNeeded (String path) {
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return path;
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Unity pauses or resumes rendering work based on this focus flag.
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override protected void onStart() {
        super.onStart();
        SDKApplication.getInstance().onProxyStart(this);
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        SDKApplication.getInstance().onProxyRestart(this);
    }

    @Override protected void onStop()
    {
        super.onStop();
        SDKApplication.getInstance().onProxyStop(this);
        // Disconnects the downloader stub while stopped. onResume reconnects it.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }

    }

    @Override 
    protected void onDestroy () 
    {
        // The Unity player is shut down before the activity's own teardown runs.
        mUnityPlayer.quit();


        super.onDestroy();

        SDKApplication.getInstance().onProxyDestroy(this);

    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        // The helper is notified first, then Unity pauses, then the SDK proxy is told.
        this.mirinor.handleOnPause();

        mUnityPlayer.pause();

        SDKApplication.getInstance().onProxyPause(this);

    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        this.mirinor.handleOnResume();
        mUnityPlayer.resume();

        SDKApplication.getInstance().onProxyResume(this);

        // Reconnects only when a download was started earlier, so progress callbacks resume after
        // returning to the app.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }



    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The Unity player and the SDK proxy both receive the new configuration, for example after
        // a rotation.
        mUnityPlayer.configurationChanged(newConfig);

        SDKApplication.getInstance().onProxyConfigurationChanged(this, newConfig);

    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Makes getIntent return the newest launch intent, for example after a notification tap.
        setIntent(intent);

        SDKApplication.getInstance().onProxyNewIntent(this, intent);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SDKApplication.getInstance().onProxySaveInstanceState(this, outState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        SDKApplication.getInstance().onProxyRestoreInstanceState(this, savedInstanceState);

    }

    // Low Memory Unity
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is passed on to Unity as a low-memory signal.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    // Allow Unity to handle key events
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events, which carry character sequences, go straight to Unity. Other key
        // events take the normal path to onKeyDown/onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // === delegates ===
    public void ShowSystemTips(String text){
        // Shows a short toast. The method must run on a thread that can show UI.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
    public void GetGcmToken() {
        mFirebaseMgr.getFcmToken();
    }

    public void unregisterAllLocalNotifications () {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications already shown. Scheduled alarms are left untouched.
        nm.cancelAll();
    }

    public void unregisterAlarm (int id) {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Rebuilds the same action and request code used by registerLocalNotification.
        // PendingIntent matching ignores extras, so the id extra does not affect the lookup.
        Intent intent = new Intent("ELITOR_CLOCK");
        intent.putExtra("id", id);
        // FLAG_NO_CREATE returns the existing PendingIntent or null. Cancelling it stops the
        // scheduled broadcast from being delivered.
        PendingIntent pi = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_NO_CREATE);
        if(pi != null) {
            Log.i("Unity", "unregisterAlarm: true"+id);
            pi.cancel();
        } else {
            Log.i("Unity", "unregisterAlarm: failed"+id);
        }
    }

    /**
     * _ts is a delay in milliseconds from now; for example, 3600000 fires in one hour. The RTC
     * type does not wake a sleeping device. _id is the request code, so each id is a separate
     * alarm, and setting the same id again replaces that alarm. With flags 0, an existing
     * PendingIntent for the same id keeps its original extras.
     */
    public void registerLocalNotification (int _id, int _ts, String _title, String _msg) {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("ELITOR_CLOCK");
        intent.putExtra("title", _title);
        intent.putExtra("msg", _msg);
        intent.putExtra("id", _id);
        PendingIntent pi = PendingIntent.getBroadcast(this, _id, intent, 0);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + _ts, pi);
    }



    // ==== implement GoogleSignListener interface methods 
    @Override public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Sends the ConnectionResult's text form, not a JSON object.
        this.callbackToUnitySDKManager ("OnGoogleConnectionFailed", connectionResult.toString ());
    }
    
    /**
     * Google and Facebook outcomes reuse the same Unity handler names (onSDKLoginSuccess,
     * onSDKLoginFail, onSDKLogoutSuccess), so the payload is the only thing that tells the
     * providers apart.
     */
    @Override
    public void googleLoginSuccess(String jsonStr)
    {
        this.callbackToUnitySDKManager ("onSDKLoginSuccess", jsonStr);
    }
    
    @Override
    public void googleLoginFail(String jsonStr)
    {
        this.callbackToUnitySDKManager ("onSDKLoginFail", jsonStr);
    }
    
    @Override
    public void googleLogoutSuccess() {
        // Fixed marker strings are sent where the listener supplies no data.
        this.callbackToUnitySDKManager ("onSDKLogoutSuccess", "java googleLogoutSuccess");
    }
    
    @Override
    public void googleLogoutFail(String errorMsg) {
        this.callbackToUnitySDKManager ("onSDKLogoutFail", errorMsg);
    }
    
    @Override
    public void googleRevokeAccess() {
        this.callbackToUnitySDKManager ("GoogleRevokeAccess", "java googleRevokeAccess");
    }
    
    @Override
    public void facebookLoginSuccess(String data)
    {
        this.callbackToUnitySDKManager ("onSDKLoginSuccess", data);
    }
    
    @Override
    public void facebookLoginFail(String errorInfo)
    {
        this.callbackToUnitySDKManager ("onSDKLoginFail", errorInfo);
    }
    
    @Override
    public void facebookLoginCancel() {
        this.callbackToUnitySDKManager ("FacebookLoginCancel", "java facebookLoginCancel");
    }
    
    @Override
    public void facebookLogOutSuccess() {
        this.callbackToUnitySDKManager ("onSDKLogoutSuccess", "java FacebookLogOutSuccess");
    }
    
    @Override
    public void onFacebookGetFriendList(String jsonOfFriendList) {
        this.callbackToUnitySDKManager ("OnGetFacebookFriendList", jsonOfFriendList);
    }

    /**
     * Public relays that route login outcomes to the same Unity handlers as the Google and
     * Facebook listeners. Cancellation uses its own onSDKLoginCancel name.
     */
    public void onLoginSuccess(String data){
        Log.i("UnityPlayerActi", "==============onLoginSucces");
        this.callbackToUnitySDKManager("onSDKLoginSuccess", data);
    }

    public void onLoginFail(String data){
        Log.i("UnityPlayerActi", "==============onLoginFail");
        this.callbackToUnitySDKManager("onSDKLoginFail", data);
    }

    public void onLogoutFinish(String data){
        Log.i("UnityPlayerActi", "==============onLogoutFinish");
        this.callbackToUnitySDKManager("onSDKLogoutSuccess", data);
    }

    public void onLoginCancel(String data){
        Log.i("UnityPlayerActi", "==============onLoginCancel");
        this.callbackToUnitySDKManager("onSDKLoginCancel", data);
    }

    public void onCreateRole(String data){

        Log.i("UnityPlayerActi", "===========onCreateRole");

        // Role events are only logged and forwarded to the SDK proxy. Unity receives nothing back
        // here.
        SDKApplication.getInstance().onProxyCreateRole(data);

    }

    public void onRoleLevelUp(String data){
        Log.i("UnityPlayerActi", "===========onRoleLevelUp");
        SDKApplication.getInstance().onProxyRoleLevelUp(data);
    }

    public void onEnterGame(String data){
        Log.i("UnityPlayerActi", "===========onEnterGame");
        SDKApplication.getInstance().onProxyEnterGame(data);
    }




    /**
     * Each Facebook action first makes sure the FacebookLogin object exists.
     */
    public  void javaShare(String text)
    {
        CS_initFaceBookLogin();
        facebookLogin.fbShare(text);
    }


    public void getInvitableFriends(int count)
    {
        CS_initFaceBookLogin();
        facebookLogin.getInvitableFriends(count);
    }


    public void fbGameRequest(String friend, String msg)
    {
        CS_initFaceBookLogin();
        facebookLogin.fbGameRequest(friend, msg);
    }

    public void fbInviteApp(String url,String preurlimges)
    {
        CS_initFaceBookLogin();
        facebookLogin.fbAppInvite(url, preurlimges);
    }

    public void fbPlayShare(String sharejson)
    {
        CS_initFaceBookLogin();
        facebookLogin.fbPlayShare(sharejson);
    }

    public  void fbLogEvent( String EventName,String datajson)
    {
        // Malformed JSON leaves json null, and the event is then logged with an empty Bundle.
        JSONObject json = null;
        try {
            json = new JSONObject(datajson);
        }catch (JSONException e) {
                Log.e("Unity", "fbLogEvent json object decode error" );
        }


        Bundle parm  = new Bundle();
        if(json !=null )
        {

            Iterator<String> it = json.keys();
            while (it.hasNext())
            {
                String key = it.next();
                // Every value is stored as a string, for example {"level":5} puts "5", and a value
                // that cannot be read is stored as "".
                String value ="";
                try
                {
                      value = json.getString(key);
                }catch (JSONException e) {
                    Log.e("Unity", "fbLogEvent json object getstring error" );
                }

                parm.putString(key,value);
            }

        }

        // Guarantees fbLogger is set before use.
        CS_initFaceBookLogin();
        fbLogger.logEvent(EventName,parm);

    }

    /**
     * Idempotent: the Facebook helper, its listener and the static logger are created only on the
     * first call.
     */
    public  void   CS_initFaceBookLogin()
    {
        Log.d("mirinor", "java facebook init..." );

        if(facebookLogin == null)
        {
            Log.d("mirinor", "java facebook init...new" );
            facebookLogin = new FacebookLogin(this);
            facebookLogin.setFacebookListener (this);
            fbLogger = AppEventsLogger.newLogger(this);
        }
    }

    /**
     * Returns false until the Facebook helper has been created, then asks FacebookLogin's static
     * state.
     */
    public boolean IsFacebookLogined()
	{
        if (facebookLogin == null) return false;

	    return FacebookLogin.IsFacebookLogined();
	}

    public void AccessAndroidLocal() {
        Locale locale = getResources().getConfiguration().locale;
        // Sends language and country joined by "_", for example "en_US". An empty country gives
        // "en_".
        this.callbackToUnitySDKManager("OnAccessNational", locale.getLanguage() + "_" + locale.getCountry());
    }
    
    // call from Unity
    public void CS_googleSignIn() {
        // Requires CS_initGoogleLogin first, because googleLogin is not checked for null here.
        googleLogin.signIn ();
    }
    
    /**
     * Requires CS_initFaceBookLogin first, for the same reason.
     */
    public void CS_FaceBookSignIn() {
        facebookLogin.login();
    }
    
    public void CS_googleSignOut() {
        if (googleLogin != null)
            googleLogin.signOut ();
    }
    
    public void CS_FaceBookSignOut() {
        if (facebookLogin != null)
            facebookLogin.logout();
    }
    
    public void CS_FaceBookGetFriendList() {
        if (facebookLogin != null)
            facebookLogin.getFriendList();
    }

    //call from Unity
    public void CS_initGoogleLogin() {
        // Creates the Google helper once and registers this activity for both connection failures
        // and sign-in results.
        if (googleLogin == null) {
            googleLogin = new GoogleLogin(this, this);
            googleLogin.setGoogleSignListener(this);
        }
    }

    public void ShareImage (String imagePath) {
        SDKApplication.getInstance().onProxyShareImage(imagePath);
    }

    public void ShareURL (String content, String url, String imagePath, String webURL) {
        SDKApplication.getInstance().onProxyShareURL(content, url, imagePath, webURL);
    }

    /**
     * Local guest login. When no uuid is stored, a random one is generated and saved, so later
     * calls report the same id. The result is sent to Unity right away as
     * {"id":...,"channel":"Mirinor"}.
     */
    public void CS_MirinorLogin() {
        JSONObject user = new JSONObject();
        String uuid = GetLocalStorage("uuid");
        String isFirstOpen = GetLocalStorage("isFirstOpen");
        if (uuid == "") {
            uuid = UUID.randomUUID().toString();
            SetLocalStorage("uuid", uuid);
        }

        if (isFirstOpen == "") {
            SetLocalStorage("isFirstOpen", "yes");
        }

        try {
            user.put("id", uuid);
            user.put("channel", "Mirinor");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonstr = user.toString();
        callbackToUnitySDKManager("onSDKLoginSuccess", jsonstr);
    }

    public String GetLocalStorage(String key) {
        // A private preferences file; a missing key reads as "".
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("JLGameLocalStorage", Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, "");
        Log.d("GetLocalStorage", "key="+key + " value="+value);
        return value;
    }

    public void SetLocalStorage(String key, String value) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("JLGameLocalStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply writes asynchronously, but the in-memory value is visible to the next
        // GetLocalStorage at once.
        editor.apply();
        Log.d("SetLocalStorage", "key="+key + " value="+value);
    }

    /**
     * The SDK proxy sees every result first; then the request code selects Google sign-in, in-app
     * purchase or Facebook.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);
        SDKApplication.getInstance().onProxyActivityResult(this, requestCode, resultCode, data);
        switch(requestCode) {
            case JLRC_GOOGLE_LOGIN:
                if (googleLogin != null) {
                    // A sign-in result is parsed only if the Google helper was created, and is
                    // ignored otherwise.
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    googleLogin.handleSignInResult(result);
                }
                break;
            case JLRC_GOOGLE_IAB_PURCHASE_FINISH:
                // The purchase helper receives the full result, including the request code.
                mJLIabHelper.handleActivityResult (requestCode, resultCode, data);
                break;
            default:
            // Facebook request codes are passed to its callback manager only once the helper
            // exists. Other codes fall through with no action.
            if (FacebookSdk.isFacebookRequestCode(requestCode))
                if (facebookLogin != null)
                    facebookLogin.getCallbackManager().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * "Mirinor" is handled locally, but the type is still forwarded to the SDK proxy afterwards.
     */
    public void Login(String sdkType){

        if (sdkType.equals("Mirinor")) {
            CS_MirinorLogin();
        }

        SDKApplication.getInstance().onProxyLogin(this, sdkType);
    }

    public void Logout(String sdkType){
        SDKApplication.getInstance().onProxyLogout(this, sdkType);
    }

    public void Exit(String sdkType){
        SDKApplication.getInstance().onProxyExit(this, sdkType);
    }

    protected void  Pay(String payInfo){
            SDKApplication.getInstance().onProxyPay(this, payInfo);
    }

    public void RegPushTopic(String topic)
    {
        // Subscribes this device's Firebase messaging to the named topic.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public void callbackToUnitySDKManager(String function,String paramsJOSN)
    {
        // Unity delivers the call to the method named function on the scene object "_SDKManager",
        // with the string as its single argument.
        UnityPlayer.UnitySendMessage("_SDKManager", function, paramsJOSN);
    }

    public void callbackToUnityOBBManager(String function, String params) {
        // Download and extraction messages go to the separate "_OBBManager" object.
        UnityPlayer.UnitySendMessage("_OBBManager", function, params);
    }
    
    protected void onLoadNativeLibraries(){
        try {
            // Exceptions from the load are only printed.
            System.loadLibrary("xlua");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        // Every key release goes to Unity, and Unity's result becomes the return value.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // The helper sees the key code before Unity gets the event.
        this.mirinor.handleKeyDown(keyCode);

        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // The helper's copy of the touch is handled first, its result is ignored, and Unity's
        // result is returned.
        onTouchEventInner(event);
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event){
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Copies the id and coordinates of every pointer into parallel arrays indexed by pointer
     * index, then reports the change to the helper by action type.
     */
    boolean onTouchEventInner (MotionEvent event) {

        int pointerCount = event.getPointerCount();
        int ids[] = new int[pointerCount];
        float x[] = new float[pointerCount];
        float y[] = new float[pointerCount];
        for (int i = 0; i < pointerCount; ++i) {
            ids[i] = event.getPointerId(i);
            x[i] = event.getX(i);
            y[i] = event.getY(i);
        }

        // Masking drops the pointer-index bits, so any pointer's down/up maps to the POINTER
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            {
                // A plain DOWN or UP involves only the single pointer at index 0.
                int id = event.getPointerId(0);
                this.mirinor.handleActionDown(id, x[0], y[0]);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // MOVE carries every pointer's position, so the whole arrays are passed.
                this.mirinor.handleActionMove(ids, x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                int id = event.getPointerId(0);
                this.mirinor.handleActionUp(id, x[0], y[0]);
                break;

            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // The pointer index sits above the action bits. For example, action 0x0105 masks
                // to 5 (POINTER_DOWN), and shifting by 8 gives index 1.
                int pointerIndex = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                int id = event.getPointerId(pointerIndex);
                this.mirinor.handleActionDown(id, event.getX(pointerIndex), event.getY(pointerIndex));
                break;
            }


            case MotionEvent.ACTION_POINTER_UP:
            {
                int pointerIndex = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                int id = event.getPointerId(pointerIndex);
                this.mirinor.handleActionUp(id, event.getX(pointerIndex), event.getY(pointerIndex));
                break;
            }


            case MotionEvent.ACTION_CANCEL:
            {
                // On cancel, every pointer's last position is passed at once.
                this.mirinor.handleActionCancel(ids, x, y);
                break;
            }
        }
        // Always true, but onTouchEvent ignores this value.
        return true;
    }

    // === JLSDK>>>
    public void enableDebug(boolean e) {
        // The in-app purchase methods below delegate directly to mJLIabHelper, which holds the
        // product and purchase state.
        this.mJLIabHelper.enableDebug(e);
    }

    public void initIab(String strChannel, String extData, String account) {
        this.mJLIabHelper.initIab(strChannel, extData, account);
    }
    
    public void queryInventory() {
        this.mJLIabHelper.queryInventory();
    }
    
    public void queryPurchase(String productID) {
        this.mJLIabHelper.queryPurchase(productID);
    }
    
    public void startPurchase(String productID, String rawData) {
        this.mJLIabHelper.startPurchase(productID, rawData);
    }
    
    public void consumePurchase(String sku) {
        this.mJLIabHelper.consumePurchase(sku);
    }

    public String getProductDetails(String productID) {
        return mJLIabHelper.getProductDetails(productID);
    }
    
    public String getPurchase(String productID) {
        return mJLIabHelper.getPurchase(productID);
    }
    
    public boolean hasPurchase(String productID) {
        return mJLIabHelper.hasPurchase(productID);
    }

    public boolean hasProductDetails(String productID) {
        return mJLIabHelper.hasProductDetails(productID);
    }

    public void erasePurchase(String productID) {
        mJLIabHelper.erasePurchase(productID);
    }

    // === JLSDK<<<

    public void setGameLanguage(String language){
        // Language and version strings are forwarded to the SDK proxy unchanged.
        SDKApplication.getInstance().onProxySetLanguage(language);
    }

    public void setGameVersion (String version) {
        SDKApplication.getInstance().onProxySetGameVersion(version);
    }

    public void updateGameRole(String info) {
        try {
            // Expects {"playerName","playerId","serverId","sysPhoto"}. Any missing key throws
            // JSONException, which is logged, and then nothing is forwarded.
            JSONObject jb = new JSONObject (info);
            String playerName = jb.getString("playerName");
            String playerId = jb.getString("playerId");
            String serverId = jb.getString("serverId");
            String photoUrl = jb.getString("sysPhoto");

            SDKApplication.getInstance().onProxyUpdateGameRole(playerName, playerId, serverId, photoUrl);
        } catch (JSONException e) {
            Log.e ("Unity", "UpdateGameRole error - Jason exception");
            e.printStackTrace();
        }
    }
    
    public void gameOnline (String info) {
        try {
            // Same contract, with vipLevel and gameVersion in place of the photo. Every key must
            // be present.
            JSONObject jb = new JSONObject (info);
            String playerName = jb.getString ("playerName");
            String playerId = jb.getString ("playerId");
            String serverId = jb.getString ("serverId");
            String vipLevel = jb.getString ("vipLevel");
            String gameVersion = jb.getString ("gameVersion");
        
            SDKApplication.getInstance().onProxyGameOnline(playerName, playerId, serverId, vipLevel, gameVersion);
        } catch (JSONException e) {
            Log.e ("Unity", "gameOnline error - Jason exception");
            e.printStackTrace();
        }
    }
    
    public void gameReline () {
        SDKApplication.getInstance().onProxyGameReline();
    }
    
    public void gameOffline () {
        SDKApplication.getInstance().onProxyGameOffline();
    }

    public boolean getFacebookBindStatus () {
        // Account queries and UI screens are answered by the SDK proxy.
        return SDKApplication.getInstance().getFacebookBindStatus();
    }

    public boolean isAccountBind () {
        return SDKApplication.getInstance().isAccountBind();
    }
    
    public void showUserCenter() {
        SDKApplication.getInstance().showUserCenter(this);
    }


    public void showSwitchAccountView() {
        SDKApplication.getInstance().showSwitchAccountView(this);
    }



    public void ShowFAQ() {
        SDKApplication.getInstance().showFAQ(this);
    }


    public void showCommunity() {
        SDKApplication.getInstance().showCommunity(this);
    }

    public void reportEvent(String eventName, Map<String, String> values) {
        // Analytics reports below pass straight to the SDK proxy. Only the name and its values are
        // forwarded.
        SDKApplication.getInstance().reportEvent(eventName, values);
    }

    public void reportError(String value, String fastSend) {
        SDKApplication.getInstance().reportError(value, fastSend);
    }

    public void reportFinishGuide() {
        SDKApplication.getInstance().reportFinishGuide();
    }

    public void reportCastleLevel(String value) {
        SDKApplication.getInstance().reportCastleLevel(value);
    }

    public void reportStartCheckOut() {
        SDKApplication.getInstance().reportStartCheckOut();
    }

    public void reportCancelPay(){
        SDKApplication.getInstance().reportCancelPay();
    }

    public void reportPay(String itemId) {
        SDKApplication.getInstance().reportPay(itemId);
    }

    public void reportJoinGroup() {
        SDKApplication.getInstance().reportJoinGroup();
    }

    public void reportAlliance() {
        SDKApplication.getInstance().reportAlliance();
    }
    public void reportPvp() {
        SDKApplication.getInstance().reportPvp();
    }

    public void reportEnterGameStore() {
        SDKApplication.getInstance().reportEnterGameStore();
    }

    public void reportEnterGiftBagStore() {
        SDKApplication.getInstance().reportEnterGiftBagStore();
    }

    public void reportGetGift() {
        SDKApplication.getInstance().reportGetGift();
    }

    public void reportConsumerGold() {
        SDKApplication.getInstance().reportConsumerGold();
    }
    public void reportShare() {
        SDKApplication.getInstance().reportShare();
    }

    public void onSDKSwitchAccount(String jsonStr) {
        // Relays the account switch to Unity under its own handler name.
        this.callbackToUnitySDKManager("onSDKSwitchAccount", jsonStr);
    }
    
    /**
     * Assigned in onCreate and registered with SdtLogic there.
     */
    public PetSDTCallback _sdtCallBack;

    /**
     * Set in onCreate to the latest activity, giving static access to it.
     */
    public static UnityPlayerActivity curInstance;
};
