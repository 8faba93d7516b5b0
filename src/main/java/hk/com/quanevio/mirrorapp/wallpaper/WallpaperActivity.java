/*
 * Shows a preview of the cropped wallpaper and lets the user pick, crop, delete or send it to a
 * head unit connected over AOA, or ask that unit to restore its default wallpaper; it also carries
 * a banner ad and an interstitial ad. onCreate wires the buttons, sizes the preview to the
 * wallpaper's aspect ratio, registers the broadcast receiver and loads the saved preview. Sending
 * goes through sendingWallpaper, which checks in turn for a connection, a device name and a
 * cropped file, then reads the file into memory and passes it to SendingDataHandler through
 * startSendWallpaper. Results come back as broadcasts, which update the preview, the stored sent
 * flag and the dialog. All of these messages share the single mCommonDialog.
 */
package hk.com.quanevio.mirrorapp.wallpaper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lyft.android.scissors2.CropView;
import com.squareup.picasso.Picasso;

import hk.com.quanevio.mirrorapp.BaseActivity;
import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.MirrorAPPApplication;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.ad.AdConfiguration;
import hk.com.quanevio.mirrorapp.ad.AdUtil;
import hk.com.quanevio.mirrorapp.aoa.communication.SendingDataHandler;
import hk.com.quanevio.mirrorapp.db.DBOperation;
import hk.com.quanevio.mirrorapp.db.SharedPreference;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionFragment;
import hk.com.quanevio.mirrorapp.settings.listener.OnCreateAnimatorListener;
import hk.com.quanevio.mirrorapp.wallpaper.listener.DatabaseCallBack;
import hk.com.quanevio.mirrorapp.wallpaper.view.CropedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

public class WallpaperActivity extends BaseActivity implements OnCreateAnimatorListener, CustomAdapt {
    private static final  String TAG = "WallpaperActivity";

    /**
     * Request codes for runtime permissions; each one picks a branch in onRequestPermissionsResult
     * that continues the action which asked for the permission.
     */
    private static final int REQUEST_CODE_REQUEST_STORAGE_PERMISSION_ONE = 2001;
    private static final int REQUEST_CODE_REQUEST_STORAGE_PERMISSION_TWO = 2002;
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 2003;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to pass a gallery Uri
     * or a camera file path on to the crop screen.
     */
    private static final int PICK_IMAGE_FROM_GALLERY = 10001;
    private static final int PICK_IMAGE_FROM_CAMERA = 10002;


    /**
     * Intent extra key that carries the gallery image Uri to WallpaperCropActivity.
     */
    public static final String PIC_DATA = "SELECTED_PIC_DATA";
    public static final String BITMAP_PARAMS = "BITMAP_PARAMS";
    /**
     * Intent extra key that carries a camera photo's file path to WallpaperCropActivity.
     */
    public static final String PIC_PATH = "SELECTED_PIC_PATH";
    private CropView cropView;
    private ImageView backBtn;
    private Button cameraBtn, sendBtn;
    private Button resetBtn;
    private Button deleteBtn;
    private String cameraPicPath;
    private CropedImageView cropedImageView;
    private WallpaperConfiguration wallpaperConfiguration;
    private MirrorAPPApplication mirrorAPPApplication;
    private LinearLayout selectPicLayout;
    /**
     * One dialog is created lazily and reused for every message; each showCommonDialog call
     * overwrites its texts and buttons, so a later call replaces whatever the dialog showed
     * before.
     */
    private AlertDialog mCommonDialog;
    private FrameLayout adContainerView;
    private View dialogView;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private ImageView sendMark;
    /**
     * Stays 0 until the posted runnable in onCreate runs after the first layout pass.
     */
    private int containerWidth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wallpaper);

        mirrorAPPApplication = (MirrorAPPApplication) getApplication();
        mirrorAPPApplication.addActivity(this);

        // A connected unit that has not yet reported its device name cannot receive photos, so the
        // user is warned as soon as the screen opens.
        if (mirrorAPPApplication.isAoaConnected() && mirrorAPPApplication.getDeviceName() == null) {
            showCommonDialog(null, getString(R.string.not_support_sync_photo), getString(R.string.str_ok), null, null);
        }

        LinearLayout containerLayout = findViewById(R.id.id_wallpaper_container);
        // The width is read inside post because the view has not been measured during onCreate,
        // where getWidth returns 0.
        containerLayout.post(new Runnable() {
            @Override
            public void run() {
                containerWidth = containerLayout.getWidth();
            }
        });

        wallpaperConfiguration = mirrorAPPApplication.getWallpaperConfiguration();
        cropView = new CropView(this);

        backBtn = findViewById(R.id.id_acvitiy_wallpaper_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cropedImageView = findViewById(R.id.id_activity_wallpaper_cropped_iamge_view);
        // Restores from preferences whether the current crop has already been sent, so the preview
        // can show that state after a restart.
        cropedImageView.setFlagOfSet(SharedPreference.getWallpaperFlagOfSent());
        //set cropedImageView size
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        ViewGroup.LayoutParams params = cropedImageView.getLayoutParams();
        // The preview takes 6/7 of the full physical screen width, including system bars, and
        // keeps the wallpaper's aspect ratio. For a 1080 px screen and a 1280x720 wallpaper: width
        // = 6480/7 = 925, height = 925*720/1280 = 520. Integer division truncates both values, and
        // multiplying before dividing keeps the truncation small.
        params.width = metrics.widthPixels * 6/7;
        params.height = params.width * wallpaperConfiguration.getWallpaperHeight() / wallpaperConfiguration.getWallpaperWidth();
        cropedImageView.setLayoutParams(params);

        cropedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a cropped image is shown; after that they reopen the crop
                // screen.
                if (!cropedImageView.isImageCropped()) {
                    return;
                }
                // On API 23 and above, storage read access is requested first; if it is granted,
                // onRequestPermissionsResult opens the crop screen for
                // REQUEST_CODE_REQUEST_STORAGE_PERMISSION_ONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, REQUEST_CODE_REQUEST_STORAGE_PERMISSION_ONE);
                } else {
                    Intent intent = new Intent(WallpaperActivity.this, WallpaperCropActivity.class);
                    startActivity(intent);
                }
            }
        });

        sendBtn = findViewById(R.id.id_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendingWallpaper();
            }
        });
        sendMark = findViewById(R.id.id_send_mark);

        deleteBtn = findViewById(R.id.id_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWallpaper();
            }
        });

        resetBtn = findViewById(R.id.id_reset_default);
        // The button starts in the selected state so that its background shows the active look.
        resetBtn.setSelected(true);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection the reset cannot be sent, so the dialog's second button
                // opens FAQ entry 5 instead.
                if(!mirrorAPPApplication.isAoaConnected()) {
                    Log.v(TAG, "USB is not connected, please connect Head Unit by a USB cable!");
                    showCommonDialog(null, getString(R.string.sync_not_available), getString(R.string.str_cancel), getString(R.string.how), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCommonDialog != null) {
                                mCommonDialog.dismiss();
                            }
                            showFAQSetWallpaperFragment(5);
                        }
                    });
                } else {
                    showCommonDialog(null, getString(R.string.str_resume_default), getString(R.string.str_cancel), getString(R.string.str_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // send app reset device wallpaper command
                            SendingDataHandler.getSendingDataHandler().sendAppResetDeviceWallpaper(32768);
                            // The processing message reuses the same dialog and stays up until the
                            // reset acknowledgement broadcast replaces it with the done message.
                            showCommonDialog(null, getString(R.string.processing), getString(R.string.str_cancel), null, null);
                        }
                    });
                }
            }
        });

        selectPicLayout = findViewById(R.id.id_acvitiy_wallpaper_select_pic);
        selectPicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicture();
            }
        });

        // Add Ad banner
        adContainerView = findViewById(R.id.ad_view_container);
        // Step 1 - Create AdView and set the ad unit ID on it.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(AdConfiguration.getBannerAdId());
        // The banner view is added to its container before its size is set and its ad is loaded.
        adContainerView.addView(mAdView);

        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();

        // Step 4 - Set the ad size and the placement ID on the AdView.
        mAdView.setAdSize(adSize);
        // The listener only logs events and has no effect on the screen.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.v(TAG, "**onAdLoaded**:");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v(TAG, "**onAdFailedToLoad**:" + errorCode);
            }

            @Override
            public void onAdOpened() {
                Log.v(TAG,"**onAdOpened**:");
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });

        // Step 5 - Create an ad request to load an ad using the AdRequest.Builder class.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Step 6 - Start loading the ad using the ad request.
        mAdView.loadAd(adRequest);

        // Register Receiver
        IntentFilter iFilter = new IntentFilter();
        // Every action registered here is handled by broadcastReceiver; an action not listed here
        // never reaches it.
        iFilter.addAction("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_WALLPAPER_SET_DONE");
        iFilter.addAction("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_CROPPED_WALLPAPER_SAVED");
        iFilter.addAction("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_APP_RESET_DEVICE_WALLPAPER_ACK");
        iFilter.addAction("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_AOA_CONNECTION_STATE_CHANGED");
        iFilter.addAction("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME");
        iFilter.addAction("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO");

        // Paired with unregisterReceiver in onDestroy, so the receiver only runs while this
        // activity exists.
        registerReceiver(broadcastReceiver, iFilter);

        // Shows a cropped image saved by an earlier session, if the file is there.
        getCroppedWallpaper();

        // Size adaptation is stopped for this activity while the interstitial is created and
        // loaded, then restarted right after.
        AutoSizeConfig.getInstance().stop(this);
        loadInterstitialAd();
        AutoSizeConfig.getInstance().restart();
    }

    /**
     * Converts the window width from pixels to dp for the adaptive banner. Example: 1080 px at
     * density 2.625 gives 1080/2.625 = 411.4, truncated to 411 dp. getMetrics leaves out system
     * decorations, unlike the getRealMetrics call that sizes the preview.
     */
    private AdSize getAdSize() {
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Step 3 - Get adaptive ad size and return for setting on the ad view.
        return AdUtil.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The null check means at most one interstitial is created and loaded per activity instance,
     * and the ad shows as soon as it has loaded.
     */
    private void loadInterstitialAd() {
        Log.v(TAG, "loadInterstitialAd");
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(WallpaperActivity.this);
            mInterstitialAd.setAdUnitId(AdConfiguration.getADInterstitialID());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.v(TAG, "--onAdLoaded");
                    Log.v(TAG, "isDestroyed:" + isDestroyed());
                    Log.v(TAG, "isFinishing:" + isFinishing());

                    // only show the ad while the activity is still alive
                    if (!isFinishing() && !isDestroyed()) {
                        mInterstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when the ad is displayed.
                    Log.v(TAG, "--onAdOpened");
                    // Density adaptation is stopped while the full-screen ad covers the activity.
                    AutoSizeConfig.getInstance().stop(WallpaperActivity.this);
                }

                @Override
                public void onAdClosed() {
                    Log.v(TAG, "--onAdClosed");
                    // Adaptation is restarted and the density recalculated on the same 414 dp
                    // width basis that getSizeInDp returns, so the layout returns to its adapted
                    // scale once the ad closes.
                    AutoSizeConfig.getInstance().restart();
                    AutoSize.autoConvertDensity(WallpaperActivity.this, 414, true);
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when an ad is clicked.
                    Log.v(TAG, "--onAdClicked");
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    Log.v(TAG, "--onAdLeftApplication");
                }
            });

            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Replaces the activity's container with a FAQ page opened at the given entry; 5 is used for
     * reset and 6 for send. The back stack entry lets Back return to the wallpaper screen, and
     * commitAllowingStateLoss lets the commit go through even after the state has been saved.
     */
    private void showFAQSetWallpaperFragment(int index) {
        FragmentManager fragmentManager = getFragmentManager();
        QuestionFragment fragment = new QuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_faq_position", index);
        // pass extra param
        fragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.id_wallpaper_container, fragment, "QuestionFourFragment");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The checks run in a fixed order: connection first, then a reported device name, then the
     * final cropped file. Each failing check shows its own dialog and stops. When all pass, the
     * whole file is read in 1 KB chunks into one byte array.
     */
    private void sendingWallpaper() {
        if(!mirrorAPPApplication.isAoaConnected()) {
            Log.v(TAG, "USB is not connected, please connect Head Unit by a USB cable!");
            showCommonDialog(null, getString(R.string.sync_not_available), getString(R.string.str_cancel), getString(R.string.how), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCommonDialog != null) {
                        mCommonDialog.dismiss();
                    }
                    showFAQSetWallpaperFragment(6);
                }
            });
            return;
        }
        else if (mirrorAPPApplication.getDeviceName() == null) {
            showCommonDialog(null, getString(R.string.not_support_sync_photo), getString(R.string.str_ok), null, null);
            return;
        }
        // Only the final cropped file is sent; it is a different file from the cropped preview
        // that delete and the preview use.
        File file = wallpaperConfiguration.getFinalCroppedWallpaperFile(this);
        if (!file.exists()) {
            Log.v(TAG, "Please select any photo from this phone!");
            showCommonDialog(null, getString(R.string.str_select_picture), getString(R.string.str_cancel), getString(R.string.str_sel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPicture();
                }
            });
            return;
        }
        // Try-with-resources closes the stream on every path. A read failure is only printed, with
        // no dialog and no send.
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            startSendWallpaper(bos.toByteArray());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void selectPicture() {
        Intent intent = new Intent(WallpaperActivity.this, WallpaperSelectPhotoActivity.class);
        startActivity(intent);
    }

    /**
     * The size check runs before the handler is called. For example, with a maximum of 512000
     * bytes a 600000-byte file is rejected with a dialog and nothing is sent. When
     * setWallpaperBytes returns false the refusal is only logged, so the user sees nothing.
     */
    private void startSendWallpaper(byte[] bytes) {
        Log.v(TAG, "Picture Cropped Size: " + bytes.length + " Device Max size: " + wallpaperConfiguration.getWallpaperMaxSize());
        if (bytes.length > wallpaperConfiguration.getWallpaperMaxSize()) {
            showTintDialog("The size of cropped Wallpaper is too large!");
        } else {
            SendingDataHandler sendingDataHandler = SendingDataHandler.getSendingDataHandler();
            if (!sendingDataHandler.setWallpaperBytes(bytes, wallpaperConfiguration.getWallpaperType()) ) {
                Log.v(TAG, "Sending Wallpaper，please try again later!");
            } else {
                Log.v(TAG, "Start sending wallpaper!");
                // This processing message stays up until the WALLPAPER_SET_DONE broadcast replaces
                // it.
                showCommonDialog(null, getString(R.string.processing), getString(R.string.str_cancel), null, null);
            }
        }
    }

    /**
     * Uses its own plain AlertDialog, separate from the shared mCommonDialog, so it does not
     * overwrite whatever that dialog is showing; a null message shows nothing.
     */
    private void showTintDialog(String msg) {
        if (msg == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Wallpaper");
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletion only goes ahead when the cropped preview file exists; the final and original files
     * are removed along with it only if they exist too.
     */
    private void deleteWallpaper() {
        File finalCroppedPictureFile = wallpaperConfiguration.getFinalCroppedWallpaperFile(this);
        File croppedPictureFile = wallpaperConfiguration.getCroppedWallpaperFile(this);
        File originalPictureFile = wallpaperConfiguration.getOriginalWallpaperFile(this);
        if (!croppedPictureFile.exists()) {
                Log.v(TAG, "---no picture existed!");
            return;
        }
        showCommonDialog(null, getString(R.string.dialog_delete_content), getString(R.string.str_cancel), getString(R.string.str_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File deletion runs on a worker thread, and the preview is cleared afterwards on
                // the UI thread. The two database deletions below start immediately without
                // waiting for the files, so the database and the file deletions can finish in any
                // order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        croppedPictureFile.delete();
                        if (finalCroppedPictureFile.exists()) {
                            finalCroppedPictureFile.delete();
                        }
                        if (originalPictureFile.exists()) {
                            originalPictureFile.delete();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cropedImageView.setImageBitmap(null);
                                // File existence is checked again after the deletion instead of
                                // simply disabling the button, so the button matches what is
                                // actually on disk.
                                if (isFileExists()) {
                                    setButtonEnabled(deleteBtn, true);
                                } else {
                                    setButtonEnabled(deleteBtn, false);
                                }
                            }
                        });
                    }
                }).start();
                // reset the database when deleting operation
                DBOperation.deleteBitmapParams(WallpaperActivity.this, new DatabaseCallBack.DatabaseInsertResult() {
                    @Override
                    public void onResult(boolean result) {
                        Log.v(TAG, "deleteBitmapParams_onResult:" + result);
                    }
                });

                DBOperation.deleteListTextParams(WallpaperActivity.this, new DatabaseCallBack.DatabaseInsertResult() {
                    @Override
                    public void onResult(boolean result) {
                        Log.v(TAG, "deleteListTextParams_onResult:" + result);
                    }
                });
            }
        });
    }

    /**
     * Sets both selected and enabled so that the button's background and its clickability change
     * together.
     */
    private void setButtonEnabled(Button btn, boolean enabled) {
        btn.setSelected(enabled);
        btn.setEnabled(enabled);
    }

    /**
     * The cropped preview file is the one that decides whether there is anything to delete.
     */
    public boolean isFileExists() {
        File currFile = wallpaperConfiguration.getCroppedWallpaperFile(this);
        if (currFile != null && currFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * skipMemoryCache makes Picasso decode the file again, so a new crop saved under the same path
     * replaces the old picture instead of showing a cached bitmap. This runs from onCreate and
     * again on each CROPPED_WALLPAPER_SAVED broadcast.
     */
    private void getCroppedWallpaper() {
        File file = wallpaperConfiguration.getCroppedWallpaperFile(this);
        if (!file.exists()) {
            return;
        }
        Picasso.with(this).load(file).skipMemoryCache().into(cropedImageView);
    }

    /**
     * A gallery result passes its Uri to the crop screen, and a camera result passes the photo
     * path. For camera photos a media scan follows, and its callback broadcasts the scanned Uri so
     * that other apps can see the new photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
            Uri imageData = data.getData();
            Intent intent = new Intent(this, WallpaperCropActivity.class);
            intent.putExtra(WallpaperActivity.PIC_DATA, imageData);
            startActivity(intent);
        } else if (requestCode == PICK_IMAGE_FROM_CAMERA && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, WallpaperCropActivity.class);
            intent.putExtra(WallpaperActivity.PIC_PATH, cameraPicPath);
            startActivity(intent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                MediaScannerConnection.scanFile(this,new String[]{cameraPicPath},null,new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(uri);
                        sendBroadcast(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onCreateAnimator(BaseFragment baseFragment, boolean enter) {

    }

    /**
     * Each request code continues the action that needed the permission, and only when the
     * permission was granted; a denial ends the action silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_STORAGE_PERMISSION_ONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(WallpaperActivity.this, WallpaperCropActivity.class);
                    startActivity(intent);
                }
                break;
            case REQUEST_CODE_REQUEST_STORAGE_PERMISSION_TWO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The gallery picker is started with PICK_IMAGE_FROM_GALLERY, so its result
                    // comes back to onActivityResult.
                    cropView.extensions().pickUsing(this, PICK_IMAGE_FROM_GALLERY);
                }
                break;
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                // Every requested permission must be granted. An empty grantResults array also
                // passes this check, because 0 equals 0.
                int grantedCount = 0;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        grantedCount++;
                    }
                }
                if (grantedCount == grantResults.length) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The photo file is named with the current time in milliseconds under
                    // DCIM/Camera, and the folder is created if it is missing. The camera app
                    // writes to it through a FileProvider Uri, which carries a read grant.
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/DCIM/Camera/" +
                            System.currentTimeMillis()+".jpg";
                    File picFile = new File(filePath);
                    if (!picFile.getParentFile().exists()) {
                        picFile.getParentFile().mkdirs();
                    }
                    Uri fileUri = FileProvider.getUriForFile(this, "hk.com.quanevio.mirrorapp.provider", picFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
                }
                break;
        }
    }

    /**
     * The banner is paused before the superclass call and resumed in onResume, so it does not
     * refresh while the screen is hidden.
     */
    @Override
    protected void onPause() {
        Log.v(TAG, "**onPause**");
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * The send button style and the delete button state are refreshed on each resume, because the
     * connection or the saved files may have changed while other screens were on top, for example
     * after cropping or picking a photo.
     */
    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        if(mirrorAPPApplication.isAoaConnected()){
            sendBtn.setBackgroundResource(R.drawable.blue_btn);
            sendMark.setVisibility(View.GONE);
        } else {
            sendBtn.setBackgroundResource(R.drawable.blue_btn_bg_invalid);
            sendMark.setVisibility(View.VISIBLE);
        }
        if (isFileExists()) {
            setButtonEnabled(deleteBtn, true);
        } else {
            setButtonEnabled(deleteBtn, false);
        }
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases the banner, removes this activity from the application's list and unregisters the
     * receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "**onDestroy**");
        if (mAdView != null) {
            mAdView.destroy();
        }
        mirrorAPPApplication.removeActivity(this);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * The first call builds the dialog, shows it and only then installs the custom layout, because
     * the AlertDialog sets up its own content when first shown and would otherwise replace it.
     * Later calls look up the same views and show the dialog again. A null title or button text
     * hides that view, but a null content leaves the previous message in place. The dialog cannot
     * be cancelled by touch or Back, so only its buttons close it.
     */
    private void showCommonDialog(String title, String content, String cancelText, String confirmText, final View.OnClickListener OkListener) {
        TextView titleTV;
        TextView contentTV;
        Button cancelBtn, okBtn;
        Log.v(TAG, "AutoSizeConfig.getInstance().restart()");
        if (mCommonDialog == null) {
            mCommonDialog = new AlertDialog.Builder(this, R.style.new_dialog).create();
            View dialogView = LayoutInflater.from(this).inflate(R.layout.common_dialog_layout, null);
            titleTV = dialogView.findViewById(R.id.id_dialog_title_text);
            contentTV = dialogView.findViewById(R.id.id_dialog_content_text);
            cancelBtn = dialogView.findViewById(R.id.id_dialog_cancel_button);
            okBtn = dialogView.findViewById(R.id.id_dialog_confirm_button);
            mCommonDialog.setCanceledOnTouchOutside(false);
            mCommonDialog.setCancelable(false);
            mCommonDialog.show();
            Window window = mCommonDialog.getWindow();
            window.setContentView(dialogView);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        } else {
            titleTV = mCommonDialog.findViewById(R.id.id_dialog_title_text);
            contentTV = mCommonDialog.findViewById(R.id.id_dialog_content_text);
            cancelBtn = mCommonDialog.findViewById(R.id.id_dialog_cancel_button);
            okBtn = mCommonDialog.findViewById(R.id.id_dialog_confirm_button);
            mCommonDialog.setCanceledOnTouchOutside(false);
            mCommonDialog.setCancelable(false);
            mCommonDialog.show();
        }
        if (title != null) {
            titleTV.setText(title);
            titleTV.setVisibility(View.VISIBLE);
        } else {
            titleTV.setVisibility(View.GONE);
        }
        if (content != null) {
            contentTV.setText(content);
        }
        if (cancelText != null) {
            cancelBtn.setText(cancelText);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
        // The cancel button only dismisses; no caller's action is attached to it.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommonDialog.dismiss();
            }
        });
        if (confirmText != null) {
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setText(confirmText);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissed first, so that a dialog the listener shows in its place stays
                    mCommonDialog.dismiss();
                    // The caller's action runs after the dismiss, so a listener that shows another
                    // message through this method leaves that message visible.
                    if (OkListener != null) {
                        OkListener.onClick(v);
                    }
                }
            });
        } else {
            okBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Each action carries its payload in an extra whose key is the action string itself.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "action: " + action);
            if (action.equals("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_WALLPAPER_SET_DONE")) {
                byte res = intent.getByteExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_WALLPAPER_SET_DONE", (byte)0);
                // Only a result byte of 1 counts as success. Any other value, or a missing extra
                // (which defaults to 0), leaves the processing dialog showing.
                if(res == 1){
                    showCommonDialog(getString(R.string.str_sent_doen_title), getString(R.string.str_sent_done), null, getString(R.string.str_ok), null);
                    SharedPreference.saveWallpaperFlagOfSent(true);
                    cropedImageView.setFlagOfSet(true);
                }
            } else if (action.equals("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_CROPPED_WALLPAPER_SAVED")) {
                // A newly saved crop has not yet been sent, so the sent flag is cleared before the
                // new preview loads.
                SharedPreference.saveWallpaperFlagOfSent(false);
                cropedImageView.setFlagOfSet(false);
                getCroppedWallpaper();
            } else if(action.equals("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_APP_RESET_DEVICE_WALLPAPER_ACK")) {
                showCommonDialog(null, getString(R.string.str_reset_done), null, getString(R.string.str_ok), null);
            } else if(action.equals("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_AOA_CONNECTION_STATE_CHANGED")) {
                boolean connected = intent.getBooleanExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_AOA_CONNECTION_STATE_CHANGED", false);
                if (connected) {
                    sendBtn.setBackgroundResource(R.drawable.blue_btn);
                    sendMark.setVisibility(View.GONE);
                } else {
                    sendBtn.setBackgroundResource(R.drawable.blue_btn_bg_invalid);
                    sendMark.setVisibility(View.VISIBLE);
                }
            } else if (action.equals("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME")) {
                String deviceName = intent.getStringExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_DEVICER_NAME");
                if (deviceName != null) {
                    // Storing the name lets a later sendingWallpaper call get past its device name
                    // check.
                    mirrorAPPApplication.setDeviceName(deviceName);
                }
            } else if (action.equals("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO")) {
                String hUInfoStr = intent.getStringExtra("hk.com.quanevio.mirrorapp.GLOBAL_BROADCAST_ON_RECEIVED_HU_INFO");
                if (hUInfoStr != null) {
                    mirrorAPPApplication.setHUInfo(hUInfoStr);
                }
            }
        }
    };

    /**
     * Returns 0 if called before the first layout pass has run the posted runnable.
     */
    public int getContainerWidth() {
        return containerWidth;
    }

    /**
     * AutoSize scales this activity so that the screen width equals 414 dp; onAdClosed uses the
     * same value when it recalculates the density.
     */
    @Override
    public float getSizeInDp() {
        return 414;
    }

    /**
     * Makes the 414 dp value a width basis rather than a height basis.
     */
    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
