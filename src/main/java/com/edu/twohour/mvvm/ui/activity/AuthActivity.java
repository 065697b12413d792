/*
 * Shows the user's identity-verification record and lets them submit an ID photo. Each resume
 * reloads the record, and its status decides whether the photo can be retaken and what the action
 * button does. Tapping the photo walks a permission chain (camera, then all-files access or legacy
 * storage) that ends in the Matisse picker. The picked file is uploaded, and the returned path
 * becomes imageUrl, which the action button then submits as text. Every ViewModel result comes
 * back through a LiveData observer registered in onCreate.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import com.zhihu.matisse.engine.impl.GlideEngine;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserAuthBean;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.Logger;
import app.config.DensityUtils;
import app.config.StatusBarUtils;
import app.config.UiUtils;
import app.viewmodel2.AuthViewModel;
import app.remote.NewApiClient;

@Route(path = "/2h/auth")
public class AuthActivity extends AppCompatActivity {
    private View resultContainer;
    private TextView nameView;
    private TextView idNumberView;
    private TextView authResultView;
    private TextView applyDescView;
    private ImageView avatarView;
    private TextView actionButton;
    private AuthViewModel viewModel;
    private String imageUrl;
    private String imagePath;
    private List<String> pendingPaths = new ArrayList<>();
    /**
     * Holds the picker's returned paths; cleared before each fill so earlier selections never
     * linger.
     */
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * The launchers are registered in field initializers, which run during construction, because
     * registerForActivityResult must be called before the activity reaches STARTED. This one
     * handles the legacy read/write storage request.
     */
    private ActivityResultLauncher<String[]> storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> onCameraPermissionsResult(map));
    /**
     * Receives control back from the all-files-access settings screen.
     */
    private ActivityResultLauncher<Intent> allFilesAccessLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAllFilesAccessResult(result));
    /**
     * Handles the camera-only request; a full grant re-enters requestCameraPermission so the
     * remaining checks run.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> onCameraOnlyPermissionResult(map));
    private ActivityResultLauncher<Intent> captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCaptureResult(result));

    private void observeViewModel() {
        this.viewModel.getTextUploadResult().observe(this, resp -> onAuthSubmitted(resp));
        this.viewModel.getFileUploadResult().observe(this, resp -> onImageUploaded(resp));
        this.viewModel.getAuthResult().observe(this, resp -> onAuthInfoLoaded(resp));
    }

    /**
     * On success the record is reloaded, so the screen shows the server's updated status instead
     * of the stale one.
     */
    private void onAuthSubmitted(Resp resp) {
        if (resp.success) {
            UiUtils.showToast("请联系客服进行实人认证");
            this.viewModel.loadAuth();
            return;
        }
        UiUtils.showToast(resp.message);
    }

    private void onImageUploaded(Resp resp) {
        if (resp.success) {
            // The upload returns a path relative to the file host. Prefixing it with
            // NewApiClient.fileHost gives the absolute URL that is both displayed and later sent
            // by uploadText.
            this.imageUrl = NewApiClient.fileHost("https://files.example/") + (String) resp.data;
            Glide.with(this).load(this.imageUrl).into(this.avatarView);
            return;
        }
        UiUtils.showToast(resp.message);
    }

    private void openServerChat(View view) {
        ARouter.getInstance().build("/2h/server").navigation(this);
    }

    /**
     * Installed as the action button's listener only for statuses other than "1", "2" and "5"; it
     * needs imageUrl set by an upload or capture before it submits.
     */
    private void onRetryAuthClick(View view) {
        if (this.imageUrl == null) {
            UiUtils.showToast("请点击拍摄有效证件例如身份证");
        } else {
            this.viewModel.uploadText(this.imageUrl);
        }
    }

    /**
     * On success, data is cast to UserAuthBean and authResult picks one of four photo-and-button
     * states.
     */
    private void onAuthInfoLoaded(Resp resp) {
        if (resp.success) {
            this.nameView.setText(((UserAuthBean) resp.data).userRealName);
            this.idNumberView.setText(((UserAuthBean) resp.data).idNumber);
            this.authResultView.setText(((UserAuthBean) resp.data).authResultDesc);
            this.applyDescView.setText(((UserAuthBean) resp.data).applyDesc);
            Glide.with(this).load(((UserAuthBean) resp.data).authenticationUrl).into(this.avatarView);
            // The button listener is replaced or cleared in every branch, so an earlier state's
            // handler never lingers.
            this.resultContainer.setVisibility(View.VISIBLE);
            // Status "1" locks the photo and turns the button into a link to the customer-service
            // chat.
            if ("1".equals(((UserAuthBean) resp.data).authResult)) {
                this.avatarView.setEnabled(false);
                this.actionButton.setText("联系客服");
                this.actionButton.setVisibility(View.VISIBLE);
                this.actionButton.setOnClickListener(view -> openServerChat(view));
                return;
            } else if ("2".equals(((UserAuthBean) resp.data).authResult)) {
                this.avatarView.setEnabled(false);
                this.actionButton.setVisibility(View.GONE);
                this.actionButton.setOnClickListener(null);
                return;
            } else if ("5".equals(((UserAuthBean) resp.data).authResult)) {
                this.avatarView.setEnabled(false);
                this.actionButton.setVisibility(View.GONE);
                this.actionButton.setOnClickListener(null);
                this.resultContainer.setVisibility(View.GONE);
                return;
            } else {
                this.avatarView.setEnabled(true);
                this.actionButton.setText("补充认证资料");
                this.actionButton.setVisibility(View.VISIBLE);
                this.actionButton.setOnClickListener(view -> onRetryAuthClick(view));
                return;
            }
        }
        UiUtils.showToast(resp.message);
    }

    /**
     * Initial listener set in initView; the first auth load replaces or clears it.
     */
    private void onUploadClick(View view) {
        if (this.imageUrl == null) {
            UiUtils.showToast("请点击拍摄有效证件例如身份证");
        } else {
            this.viewModel.uploadText(this.imageUrl);
        }
    }

    /**
     * One denied entry marks the whole request as denied. An empty map leaves allGranted true and
     * opens the picker.
     */
    private void onCameraPermissionsResult(Map<String, Boolean> result) {
        Boolean allGranted = Boolean.TRUE;
        for (Boolean granted : result.values()) {
            if (!granted) {
                allGranted = Boolean.FALSE;
            }
        }
        if (allGranted) {
            onStoragePermissionsGranted();
        } else {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    private void onAllFilesAccessResult(ActivityResult result) {
        // The settings screen does not report RESULT_OK, so the grant itself is checked.
        // Re-entering the chain checks all-files access again instead of assuming it was granted.
        if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) {
            requestCameraPermission();
        }
    }

    /**
     * Uses the same rule: every entry must be granted before the chain continues.
     */
    private void onCameraOnlyPermissionResult(Map<String, Boolean> result) {
        Boolean allGranted = Boolean.TRUE;
        for (Boolean granted : result.values()) {
            if (!granted) {
                allGranted = Boolean.FALSE;
            }
        }
        if (allGranted) {
            requestCameraPermission();
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * Reads a "path" extra from the returned intent and prefixes it with the file host to form
     * imageUrl. A missing intent or path shows a read-failure toast, and a non-OK result does
     * nothing.
     */
    private void onCaptureResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (result.getData() != null) {
                String path = result.getData().getStringExtra("path");
                result.getData().getStringExtra("file");
                result.getData().getStringExtra("base64");
                Logger.debug("TAKE_AVATAR->%s", path);
                if (path != null) {
                    this.imageUrl = NewApiClient.fileHost("https://files.example/") + path;
                    Glide.with(this).load(this.imageUrl).into(this.avatarView);
                    return;
                }
                UiUtils.showToast("读取图片失败");
                return;
            }
            UiUtils.showToast("读取图片失败");
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Allows a single image, with in-picker capture through the app's FileProvider authority.
     * forResult(1) delivers the selection to onActivityResult with request code 1.
     */
    private void openImagePicker() {
        Matisse.from(this).choose(MimeType.ofImage()).countable(true).showSingleMediaType(true).capture(true).captureStrategy(new CaptureStrategy(true, getPackageName() + ".fileProvider", "pic")).maxSelectable(1).gridExpectedSize(DensityUtils.dpToPx(120.0F)).restrictOrientation(-1).theme(R.style.pickerTheme).thumbnailScale(0.85F).imageEngine(new GlideEngine()).showPreview(true).forResult(1);
    }

    private void initView() {
        this.resultContainer = findViewById(R.id.resultContainer);
        this.avatarView = findViewById(R.id.idPhoto);
        this.nameView = findViewById(R.id.realName);
        this.idNumberView = findViewById(R.id.idNumber);
        this.authResultView = findViewById(R.id.authResult);
        this.applyDescView = findViewById(R.id.applyDescription);
        this.actionButton = findViewById(R.id.submit);
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthActivity.this.requestCameraPermission();
            }
        });
        this.actionButton.setOnClickListener(view -> onUploadClick(view));
    }

    /**
     * Checks run in a fixed order, and each missing permission first shows an explanation dialog.
     * The camera and all-files callbacks call back into this method, so the chain resumes at the
     * next unmet check until the picker opens. Example: on API 30+ with the camera granted but no
     * all-files access, the settings page opens. Once access is granted, this method reaches the
     * picker branch.
     */
    public void requestCameraPermission() {
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the camera is not yet
        // allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            new AlertDialog.Builder(this).setTitle("请允许App使用相机权限").setMessage("用于获取拍照场景").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AuthActivity.this.cameraPermissionLauncher.launch(new String[]{"android.permission.CAMERA"});
                }
            }).show();
        } else if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(this).setMessage("本程序需要您同意允许访问所有文件权限").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // All-files access can only be granted from the system settings page, so the
                    // intent targets this package's entry there.
                    Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                    intent.setData(Uri.parse("package:" + AuthActivity.this.getPackageName()));
                    AuthActivity.this.allFilesAccessLauncher.launch(intent);
                }
            }).show();
        } else if (Build.VERSION.SDK_INT < 30 && (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)) {
            new AlertDialog.Builder(this).setTitle("请允许App使用存储权限").setMessage("用于获取相册图片等场景").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Below API 30, storage read and write are requested together, and both must
                    // come back granted in onCameraPermissionsResult.
                    AuthActivity.this.storagePermissionLauncher.launch(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
                }
            }).show();
        } else {
            openImagePicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK; cancelled picks are ignored.
        if (resultCode != -1) {
            return;
        }
        // 1 matches the request code passed to forResult in openImagePicker.
        if (requestCode == 1) {
            this.selectedPaths.clear();
            this.selectedPaths.addAll(Matisse.obtainPathResult(data));
            // Only the first path is used, matching maxSelectable(1).
            if (this.selectedPaths.size() > 0) {
                this.imagePath = this.selectedPaths.get(0);
            }
            // The upload result returns through getFileUploadResult to onImageUploaded.
            this.viewModel.uploadFile(new File(this.imagePath));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_auth);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackClick(view));
        // The view model must exist before observeViewModel subscribes to its LiveData and before
        // any button listener can call it.
        this.viewModel = new ViewModelProvider(this).get(AuthViewModel.class);
        StatusBarUtils.setTransparent(this);
        StatusBarUtils.setBarColors(this, 0, 0);
        // Light status bar icons, layout drawn behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        initView();
        observeViewModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the status after the user returns from the chat or
        // settings screens. The first resume after onCreate also sets the initial button state.
        this.viewModel.loadAuth();
    }

    /**
     * Reached only from the legacy storage grant, which requestCameraPermission requests only
     * after the camera check has passed, so the picker opens directly.
     */
    private void onStoragePermissionsGranted() {
        openImagePicker();
    }
}
