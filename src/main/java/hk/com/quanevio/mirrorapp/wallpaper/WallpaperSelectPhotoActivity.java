/*
 * Entry screen for choosing a wallpaper source. The gallery button asks for read-storage
 * permission on Android 6.0 and later if it is missing, then uses a CropView's extensions to
 * launch a picker. The camera button asks for camera and write-storage permission, then starts the
 * camera with a file-provider URI to a new file. onActivityResult forwards the picked URI or the
 * camera file path to WallpaperCropActivity and finishes this screen, so going back from cropping
 * does not return here.
 */
package hk.com.quanevio.mirrorapp.wallpaper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.lyft.android.scissors2.CropView;

import hk.com.quanevio.mirrorapp.BaseActivity;
import hk.com.quanevio.mirrorapp.MirrorAPPApplication;
import hk.com.quanevio.mirrorapp.R;

import java.io.File;

/**
 * Lets the user pick a photo from the gallery or take one with the camera, and hands it to
 * WallpaperCropActivity.
 */
public class WallpaperSelectPhotoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WallpaperSelectPhotoActivity";

    private static final int REQUEST_CODE_REQUEST_STORAGE_PERMISSION = 2002;
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 2003;

    private static final int PICK_IMAGE_FROM_GALLERY = 10001;
    private static final int PICK_IMAGE_FROM_CAMERA = 10002;

    private MirrorAPPApplication mirrorAPPApplication;
    private CropView cropView;
    private String cameraPicPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_select_photo);

        mirrorAPPApplication = (MirrorAPPApplication) getApplication();
        mirrorAPPApplication.addActivity(this);
        // This CropView is used only for its picker extension and is never added to the layout.
        cropView = new CropView(this);

        findViewById(R.id.id_select_photo_back_btn).setOnClickListener(this);
        findViewById(R.id.id_select_photo_gallery_btn).setOnClickListener(this);
        findViewById(R.id.id_select_photo_camera_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_select_photo_back_btn:
                finish();
                break;
            case R.id.id_select_photo_gallery_btn:
                // Below API 23, permissions are granted at install, so the picker opens straight
                // away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, REQUEST_CODE_REQUEST_STORAGE_PERMISSION);
                } else {
                    cropView.extensions().pickUsing(this, PICK_IMAGE_FROM_GALLERY);
                }
                break;
            case R.id.id_select_photo_camera_btn:
                // Requested on every tap on API 23 and later; permissions already granted come
                // back granted at once, and the result handler then starts the camera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, REQUEST_CODE_REQUEST_PERMISSIONS);
                } else {
                    takePhoto();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_STORAGE_PERMISSION:
                // An empty result means the request was cancelled, and then nothing opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cropView.extensions().pickUsing(this, PICK_IMAGE_FROM_GALLERY);
                }
                break;
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                int grantedCount = 0;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        grantedCount++;
                    }
                }
                // The camera starts only when each requested permission came back granted.
                if (grantedCount == grantResults.length) {
                    takePhoto();
                }
                break;
        }
    }

    // the camera writes its photo into a new file in the camera folder, through the file provider
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The current time in milliseconds names the file, so each photo gets a new one; the path
        // is kept for onActivityResult.
        cameraPicPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/DCIM/Camera/" +
                System.currentTimeMillis() + ".jpg";
        File picFile = new File(cameraPicPath);
        if (!picFile.getParentFile().exists()) {
            picFile.getParentFile().mkdirs();
        }
        // The authority must match a provider declared for the app; a content URI is needed
        // because file URIs cannot be passed to other apps from Android 7.0 on.
        Uri fileUri = FileProvider.getUriForFile(this, "hk.com.quanevio.mirrorapp.provider", picFile);
        // Lets the camera app write into that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult:" + requestCode + "," + resultCode);
        // A cancelled pick or photo leaves this screen open.
        if (requestCode == PICK_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
            // For the gallery, the result intent carries the chosen picture's URI; for the camera,
            // the path saved before launch is used instead.
            Uri imageData = data.getData();
            Intent intent = new Intent(this, WallpaperCropActivity.class);
            intent.putExtra(WallpaperActivity.PIC_DATA, imageData);
            startActivity(intent);
            finish();
        } else if (requestCode == PICK_IMAGE_FROM_CAMERA && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, WallpaperCropActivity.class);
            intent.putExtra(WallpaperActivity.PIC_PATH, cameraPicPath);
            startActivity(intent);
            // The scan adds the new photo to the media store so it appears in the gallery.
            MediaScannerConnection.scanFile(this, new String[]{cameraPicPath}, null, null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        mirrorAPPApplication.removeActivity(this);
        super.onDestroy();
    }
}
