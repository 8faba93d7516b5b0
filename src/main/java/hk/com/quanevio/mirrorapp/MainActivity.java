/*
 * Reacts to a USB accessory being attached by starting and binding the mirroring service; any
 * other launch is forwarded to settings. The bound service reports accessory open or loss through
 * mirrorServiceListener, which updates the shared application state, broadcasts the connection
 * state and holds or releases a full wake lock. Once the accessory opens, the activity asks for
 * screen-capture consent and sends screen geometry and info requests. After the consent result, it
 * moves to the back and loads a rewarded ad that is shown once loaded. An immediate in-app update
 * is checked at attach time and resumed on each resume.
 */
package hk.com.quanevio.mirrorapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;

import hk.com.quanevio.mirrorapp.aoa.AoaMirrorService;
import hk.com.quanevio.mirrorapp.aoa.communication.ReceivedDataHandler;
import hk.com.quanevio.mirrorapp.aoa.communication.SendingDataHandler;
import hk.com.quanevio.mirrorapp.settings.SettingsActivity;

import java.util.List;

public class MainActivity extends Activity {

    /**
     * 激励广告Id
     */
    private final static String REWARDED_AD_ID = "YOUR_REWARDED_AD_UNIT_ID";

    private static final String TAG = "MainActivity";

    /**
     * Request code for the screen-capture consent dialog, matched in onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 2000;

    /**
     * Request code passed to the immediate update flow, both at attach time and on resume.
     */
    private static final int REQUEST_CODE_IN_APP_UPDATE = 1000;


    /**
     * Set in onServiceConnected and cleared on disconnect; it is null until binding completes, so
     * every use checks it first.
     */
    private AoaMirrorService.ServiceBinder serviceBinder;

    private RewardedVideoAd mRewardedVideoAd;

    private MirrorAPPApplication mirrorAPPApplication;

    /**
     * Set by onRestart so onResume can tell a return to the activity from its first start.
     */
    private boolean isRestarted = false;

    /**
     * True while serviceConnection is bound; it keeps onLoseAccessory and onDestroy from both
     * calling unbindService.
     */
    private boolean mIsBound = false;

    /**
     * Cleared when an ad show is scheduled and set by onRewardedVideoStarted; it is checked 1500
     * ms after the load to send the task back if playback never began.
     */
    private boolean isAdStarted;

    /**
     * True while an ad is on screen, so onResume does not redirect to settings during playback.
     */
    private boolean isShowingAd;

    private AppUpdateManager appUpdateManager;

    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * the delayed runnables posted below run on the UI thread.
     */
    private Handler mHandler = new ActivityHandler();

    /**
     * Null when the power service is unavailable, which is why every use checks it.
     */
    public PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Window window = getWindow();
        window.setGravity(Gravity.TOP);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(rewardedVideoAdListener);

        // Registers the activity with the application; onDestroy removes it again, and accessory
        // loss quits through quitApplication.
        mirrorAPPApplication = (MirrorAPPApplication) getApplication();
        mirrorAPPApplication.addActivity(this);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here. It is acquired when the accessory opens and released when it is lost
        // or the activity is destroyed.
        if (powerManager != null)
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MirrorAPP:WakeLock");

        // The return value is unused; the call is made with the application context, not the
        // activity.
        ReceivedDataHandler.getReceivedDataHandler(getApplicationContext());

        appUpdateManager = AppUpdateManagerFactory.create(this);
        // 更新下载完成后由此监听器完成安装
        appUpdateManager.registerListener(installStateUpdatedListener);

        String intentAction = getIntent().getAction();
        // Only an accessory-attached launch does mirroring work; any other launch, such as one
        // from the launcher, opens settings and finishes at once.
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intentAction)) {

            Log.v(TAG, "---USB_ACCESSORY_ATTACHED---");

            checkUpdateAvailability();

            Intent serviceIntent = new Intent();
            serviceIntent.setClass(this, AoaMirrorService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(serviceIntent);
            } else {
                startForegroundService(serviceIntent);
            }
            // Because the service is started before it is bound, it keeps running after an unbind.
            // mIsBound is set immediately, although the connection callback arrives later.
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            mIsBound = true;
        } else {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }
    }

    /**
     * 检查是否有可用更新，有则启动即时更新
     */
    private void checkUpdateAvailability() {
        // The lookup runs asynchronously and has only a success listener, so a failed lookup is
        // silently ignored.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, REQUEST_CODE_IN_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {

        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate();
            }
        }
    };


    /**
     * 旧版激励广告
     */
    private RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            // A failed load, a completed video and a closed ad all end the same way: isShowingAd
            // is cleared, the ad is destroyed and the task is moved to the back.
            isShowingAd = false;
            mRewardedVideoAd.destroy(MainActivity.this);
            moveTaskToBack(true);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            isShowingAd = true;
        }

        @Override
        public void onRewardedVideoCompleted() {
            isShowingAd = false;
            mRewardedVideoAd.destroy(MainActivity.this);
            moveTaskToBack(true);
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {

        }

        @Override
        public void onRewardedVideoAdLoaded() {

            // If the app is not in the foreground, backToMirrorAPP brings it forward first, and
            // the show is posted 1000 ms later.
            if (mRewardedVideoAd.isLoaded()) {

                // 广告需在本应用位于前台时展示
                if (!isMirrorAPPOnTheTop(getApplicationContext())) {
                    backToMirrorAPP();
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRewardedVideoAd.show();
                    }
                }, 1000);
                // Reset before the 1500 ms check. If onRewardedVideoStarted has not fired 500 ms
                // after show() ran, the task is moved to the back anyway.
                isAdStarted = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdStarted) {
                            moveTaskToBack(true);
                        }
                    }
                }, 1500);
            }
        }


        @Override
        public void onRewardedVideoAdClosed() {
            isShowingAd = false;
            mRewardedVideoAd.destroy(MainActivity.this);
            moveTaskToBack(true);
        }


        @Override
        public void onRewardedVideoStarted() {
            isAdStarted = true;
        }

    };


    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.v(TAG, "---onServiceDisconnected---");
            // When the service connection drops, the reference is discarded and the activity
            // closes.
            serviceBinder = null;
            finish();
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v(TAG, "---onServiceConnected---");
            serviceBinder = (AoaMirrorService.ServiceBinder) iBinder;
            // The listener is registered before checkAccessoryConfigure runs, so any callback
            // produced by that check reaches this activity.
            serviceBinder.registerListener(mirrorServiceListener);
            serviceBinder.checkAccessoryConfigure();
        }
    };

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(REWARDED_AD_ID, new AdRequest.Builder().build());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isRestarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRewardedVideoAd.resume(this);

        //在安装过程中可能暂停了该应用程序，则可以恢复即时更新。 这可能发生在用户离开应用程序以确认用户想要的权限时
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, REQUEST_CODE_IN_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Only on a return to the activity, and only when no ad is showing, is the user sent to
        // settings with this task moved back, so this activity does not stay in front.
        if (isRestarted && !isShowingAd) {
            startActivity(new Intent(this, SettingsActivity.class));
            moveTaskToBack(true);
        }
    }

    public void requestCapturePermission() {
        // Media projection exists only from Lollipop. On earlier versions no result ever arrives,
        // so the ad load that follows the result never happens.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, "---onActivityResult---" + requestCode);

        if (requestCode == REQUEST_CODE_IN_APP_UPDATE) {

        } else if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // Only a granted result with data is handed to the service. On a denial, or when the
            // service is not bound, the activity still moves back and loads the ad.
            if (resultCode == RESULT_OK && data != null && serviceBinder != null)
                serviceBinder.onActivityResult(resultCode, data);
            moveTaskToBack(true);
            loadRewardedVideoAd();
        }
    }

    private final AoaMirrorService.Listener mirrorServiceListener = new AoaMirrorService.Listener() {
        @Override
        public void onLoseAccessory() {
            Log.v(TAG, "---onLoseAccessory---");
            // Clears the shared connection state, then announces false through a broadcast whose
            // action string also serves as its extra key.
            mirrorAPPApplication.setAoaConnected(false);
            mirrorAPPApplication.setDeviceName(null);
            mirrorAPPApplication.setHUInfo(null);

            Intent stateIntent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_AOA_CONNECTION_STATE_CHANGED");
            stateIntent.putExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_AOA_CONNECTION_STATE_CHANGED", false);
            sendBroadcast(stateIntent);

            // Released only if held, because releasing a wake lock that is not held throws.
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();

            // Unbinding here leaves mIsBound false, so onDestroy does not unbind a second time;
            // the whole application then quits.
            if (serviceBinder != null) {
                serviceBinder.unregisterListener(mirrorServiceListener);
                if (mIsBound) {
                    unbindService(serviceConnection);
                    mIsBound = false;
                }
            }
            mirrorAPPApplication.quitApplication();
        }

        @Override
        public void onAccessoryOpened() {
            mirrorAPPApplication.setAoaConnected(true);
            mirrorAPPApplication.setDeviceName(null);
            mirrorAPPApplication.setHUInfo(null);

            Intent stateIntent = new Intent("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_AOA_CONNECTION_STATE_CHANGED");
            stateIntent.putExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_AOA_CONNECTION_STATE_CHANGED", true);
            sendBroadcast(stateIntent);

            // Acquired without a timeout, so the screen stays on until onLoseAccessory or
            // onDestroy releases the lock.
            if (mWakeLock != null)
                mWakeLock.acquire();

            // At 500 ms, capture consent is requested and the orientation, rotation and pixel size
            // are sent. At 1500 ms, device info and version are requested. Both runnables skip
            // sending while no sending handler exists.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    requestCapturePermission();

                    int orientation = getResources().getConfiguration().orientation;

                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    // getRealMetrics includes the system bars, so the size is the full display in
                    // its current rotation; for example, 1080x2340 in portrait becomes 2340x1080
                    // in landscape.
                    windowManager.getDefaultDisplay().getRealMetrics(metrics);
                    int rotation = windowManager.getDefaultDisplay().getRotation();

                    SendingDataHandler handler = SendingDataHandler.getSendingDataHandler();
                    if (handler != null) {
                        handler.sendScreenInfoData(orientation, rotation, metrics.widthPixels, metrics.heightPixels);
                    }
                }
            }, 500);

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    SendingDataHandler handler = SendingDataHandler.getSendingDataHandler();
                    if (handler != null) {
                        handler.sendAppGetDeviceInfo();
                        handler.sendAppGetVersion();
                    }

                }
            }, 1500);
        }
    };


    @Override
    protected void onPause() {
        // The ad is paused here and resumed in onResume, tying it to the activity's visibility.
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "---onDestroy---");
        // Teardown releases the ad, the update listener, the wake lock, the binding and the
        // application's activity entry, with super called last.
        mRewardedVideoAd.destroy(this);
        // 注销安装状态监听器
        if (installStateUpdatedListener != null)
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        // The wake lock taken when the accessory opened is not left held.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        if (mIsBound) {
            unbindService(serviceConnection);
            mIsBound = false;
        }
        mirrorAPPApplication.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Returns true when any running process named after this package has foreground importance; a
     * null or empty process list counts as not on top.
     */
    public static boolean isMirrorAPPOnTheTop(Context context) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null || processes.size() == 0)
            return false;

        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && processInfo.processName.equals(context.getPackageName()))
                return true;
        }
        return false;
    }

    /**
     * Launches from the application context, which requires FLAG_ACTIVITY_NEW_TASK. The main
     * action and launcher category make it act like a launcher tap, bringing the app's task to the
     * front.
     */
    public void backToMirrorAPP() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    /**
     * Plain Handler subclass with no overrides; in this class it is used only to post delayed
     * runnables.
     */
    private class ActivityHandler extends Handler {

    }
}
