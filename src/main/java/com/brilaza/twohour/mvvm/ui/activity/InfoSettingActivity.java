/*
 * Captures an avatar photo, shows it in the avatar view and uploads it as Base64 through
 * AreaViewModel. Tapping the avatar starts a permission chain in checkPermissionsAndOpenCamera.
 * Each permission or settings result re-enters that method until every gate passes, and it then
 * launches CheckCameraActivity. The returned file path is compressed, shown and encoded into
 * imageBase64; bytes from the ViewModel's fileBytes update the same field. The upload button sends
 * that field, and only a successful response closes the screen with RESULT_OK, because back
 * presses are swallowed.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Map;

import common.ImageCompressor;
import logging.Logger;
import app.config.UiUtils;
import app.viewmodel.AreaViewModel;

public class InfoSettingActivity extends AppCompatActivity implements View.OnClickListener {
    static {
        // Turns on AppCompat's support for vector drawables referenced from resources on older
        // platforms; it runs once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public InfoSettingActivity() {
        super();
    }

    private ImageView avatarView;
    private TextView uploadView;

    private AreaViewModel viewModel;

    /**
     * Holds the most recent image bytes as NO_WRAP Base64, so there are no line breaks. It stays
     * null until an image arrives, and while it is null submitImage refuses to upload.
     */
    private String imageBase64;

    /**
     * The launchers are field initialisers because registerForActivityResult must be called before
     * the activity reaches STARTED; registering later throws.
     */
    private final ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onStoragePermissionResult
    );

    private final ActivityResultLauncher<Intent> manageStorageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onManageStorageResult
    );

    private final ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onCameraPermissionResult
    );

    private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCameraResult
    );

    /**
     * Called from onCreate once viewModel is assigned; the observers are tied to this activity's
     * lifecycle.
     */
    private void observeData() {
        viewModel.fileBytes.observe(this, this::onImageLoaded);
        viewModel.submitResult.observe(this, this::onUploadResult);
    }

    private void onImageLoaded(byte[] data) {
        // A null payload means the read failed; the previous avatar and imageBase64 are kept.
        if (data != null) {
            Glide.with(InfoSettingActivity.this).load(data).into(avatarView);
            imageBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
        } else {
            UiUtils.showToast("\u8bfb\u53d6\u56fe\u7247\u5931\u8d25");
        }
    }

    private void onUploadResult(BaseResp result) {
        if (result != null) {
            Toast.makeText(getApplication(), result.resMsg, Toast.LENGTH_SHORT).show();
            // A failed response only shows the server message and leaves the screen open, since
            // this is the one path that finishes it.
            if (result.isSuccess()) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void onStoragePermissionResult(Map<String, Boolean> result) {
        // An empty result map, for example a request dismissed without an answer, leaves
        // allGranted true. The check then simply runs again and re-prompts if the permission is
        // still missing.
        Boolean allGranted = Boolean.TRUE;
        for (boolean granted : result.values()) {
            if (!granted) {
                allGranted = Boolean.FALSE;
                break;
            }
        }
        if (allGranted) {
            checkPermissionsAndOpenCamera();
        } else {
            UiUtils.showToast("\u8bf7\u6253\u5f00\u76f8\u673a\u3001\u4ee5\u53ca\u6587\u4ef6\u8bfb\u5199\u6743\u9650");
        }
    }

    /**
     * If all-files access is still missing, the chain ends until the avatar is tapped again.
     */
    private void onManageStorageResult(ActivityResult result) {
        // The SDK guard is required because isExternalStorageManager exists only from Android 11.
        // The grant is read directly rather than from the result code, since the settings screen
        // does not report it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            checkPermissionsAndOpenCamera();
        }
    }

    private void onCameraPermissionResult(Map<String, Boolean> result) {
        Boolean allGranted = Boolean.TRUE;
        for (boolean granted : result.values()) {
            if (!granted) {
                allGranted = Boolean.FALSE;
                break;
            }
        }
        if (allGranted) {
            checkPermissionsAndOpenCamera();
        } else {
            UiUtils.showToast("\u8bf7\u6253\u5f00\u76f8\u673a\u6743\u9650");
        }
    }

    private void onCameraResult(ActivityResult result) {
        // A cancelled capture returns silently, leaving any earlier image in place.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            String path = intent.getStringExtra("path");
            Logger.i("TAKE_AVATAR->%s", path);
            if (path != null) {
                // The compressor's callback does the same work as onImageLoaded, but with the
                // compressed bytes instead of the raw file.
                ImageCompressor compressor = new ImageCompressor(InfoSettingActivity.this, new File(path));
                compressor.setCallback(
                        new ImageCompressor.Callback() {
                            @Override
                            public void onCompressed(byte[] data) {
                                Glide.with(InfoSettingActivity.this).load(data).into(avatarView);
                                imageBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
                            }
                        }
                );
                compressor.compress();
            } else {
                UiUtils.showToast("\u8bfb\u53d6\u56fe\u7247\u5931\u8d25");
            }
        }
    }

    private void submitImage() {
        String base64 = imageBase64;
        // Blocks the upload until either the camera path or the ViewModel has produced an image.
        if (base64 == null) {
            Toast.makeText(this, "\u4e0a\u4f20\u8bc1\u7167\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
            return;
        }
        viewModel.submitData(base64);
    }

    private void openCamera() {
        cameraLauncher.launch(new Intent(InfoSettingActivity.this, CheckCameraActivity.class));
    }

    private void initView() {
        avatarView = findViewById(R.id.iv_avatar);
        uploadView = findViewById(R.id.tv_upload);
        avatarView.setOnClickListener(this);
        uploadView.setOnClickListener(this);
    }

    public void checkPermissionsAndOpenCamera() {
        // There are three ordered gates: camera, then all-files access on Android 11+, then legacy
        // storage below 11. Each missing gate shows a dialog and returns, and its launcher's
        // callback calls this method again, so the chain advances one gate per round trip.
        // Cancelling a dialog ends the chain until the avatar is tapped again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("\u8bf7\u5141\u8bb8App\u4f7f\u7528\u76f8\u673a\u6743\u9650")
                    .setMessage("\u7528\u4e8e\u83b7\u53d6\u62cd\u7167\u573a\u666f")
                    .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    })
                    .show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(this)
                    .setMessage("\u672c\u7a0b\u5e8f\u9700\u8981\u60a8\u540c\u610f\u5141\u8bb8\u8bbf\u95ee\u6240\u6709\u6587\u4ef6\u6743\u9650")
                    .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            // The package URI opens this app's own entry on the all-files access
                            // settings page.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            manageStorageLauncher.launch(intent);
                        }
                    })
                    .show();
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Android 11以下版本需要权限检查
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle("\u8bf7\u5141\u8bb8App\u4f7f\u7528\u5b58\u50a8\u6743\u9650")
                        .setMessage("\u7528\u4e8e\u83b7\u53d6\u76f8\u518c\u56fe\u7247\u7b49\u573a\u666f")
                        .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                storagePermissionLauncher.launch(new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                });
                            }
                        })
                        .show();
                return;
            }
        }

        openCamera(); // 所有权限检查通过后打开相机
    }

    // 个人信息未完善前不允许返回
    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen; only a successful upload in
        // onUploadResult finishes it.
        UiUtils.showToast("\u8bf7\u5b8c\u5584\u4e2a\u4eba\u4fe1\u606f");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_avatar) {
            checkPermissionsAndOpenCamera();
        } else if (id == R.id.tv_upload) {
            submitImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_setting);
        // Must come before observeData, which dereferences viewModel.
        viewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        initView();
        observeData();
    }
}
