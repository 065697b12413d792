/*
 * Shows the user's head photo and lets them replace it. On create it asks the view model for a
 * camera-type flag and for the current head photo. An http(s) photo URL is shown with Glide, and a
 * background thread also downloads it, compresses it to Base64 JPEG and stores it in SpUtils under
 * "faceBase64". Tapping the photo or the action text opens one of two camera activities unless the
 * photo is locked. The returned path goes to bindPhoto, whose result sets photoUrl, so the next
 * action tap sends photoUrl to updateHeadPhoto; success finishes with RESULT_OK.
 */
package com.edu.twohour.mvvm.ui.activity;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import com.brilaza.twohour.R;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.HeadPhotoBean;

import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;
import app.config.SpUtils;
import app.config.StatusBarUtils;
import app.config.UiUtils;
import app.remote.NewApiClient;
import app.viewmodel2.ProfileViewModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;


public class ChangeIdPhotoActivity extends AppCompatActivity {

    private ImageView photoView;
    private TextView actionText;

    private String photoUrl;
    private String headUrl;
    private AlertDialog loadingDialog;

    private List<String> pendingPaths = new ArrayList<>();
    private List<String> pendingUrls = new ArrayList<>();

    private ProfileViewModel viewModel;

    /**
     * The launcher is registered in the constructor because registerForActivityResult must run
     * before the activity reaches the STARTED state.
     */
    public ChangeIdPhotoActivity() {
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> onPhotoPicked(result));
    }

    /**
     * Returns null when the bitmap is null or an IOException occurs. Otherwise it returns the JPEG
     * bytes as one unwrapped Base64 line.
     */
    @SuppressLint("NewApi")
    public static String compressToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = null;
        if (null != bitmap) {
            try {
                String imageString = null;
                out = new ByteArrayOutputStream();
                int quality = 30;
                // At most two passes run, at quality 30 and then 20. For example, if quality 30
                // gives 150 KB, it re-encodes at 20; quality then drops to 10 and the loop stops,
                // so the result can still be above 100 KB.
                while (quality > 10 && (out.size() == 0 || (float) out.size() / 1024 > 100)) {
                    out.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    quality -= 10;
                }
                out.flush();
                out.close();
                imageString = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

                return imageString;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Set from the head-photo response, where 1 means locked; any other value allows a new
     * capture.
     */
    private int lockState = 0;

    /**
     * Guards both the photo tap and the action-text tap, and shows a toast when the photo is
     * locked.
     */
    private boolean checkNotLocked() {
        if (lockState == 1) {
            UiUtils.showToast("照片已锁定");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles the camera activity's result. A non-OK result is ignored. The label changes before
     * the path is checked, so it changes even when the "path" extra is missing.
     */
    private void onPhotoPicked(ActivityResult result) {
        if (AppCompatActivity.RESULT_OK == result.getResultCode()) {
            if (result.getData() != null) {
                String picPath = result.getData().getStringExtra("path");
                Logger.debug("TAKE_AVATAR->%s", picPath);
                actionText.setText("照片确认");
                if (picPath != null) {
                    // onUploadResult shows it and sets photoUrl, so that tapping the action text
                    // saves this photo instead of opening the camera.
                    viewModel.bindPhoto(picPath);
                } else {
                    UiUtils.showToast("读取图片失败");
                }
            } else {
                UiUtils.showToast("读取图片失败");
            }
        }
    }

    /**
     * Chosen from the camera-type response. Until that response arrives, false selects
     * CheckCameraActivity3.
     */
    private boolean useSecondCamera = false;
    private boolean stateFlag = false;
    private ActivityResultLauncher<Intent> cameraLauncher;

    private void onTakePhotoClick(View view) {
        startCameraCapture();
    }

    private void showLoading(Boolean show) {
        if (show) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * The successful bind returns a server-relative path that is appended to the file host. On
     * failure, photoUrl keeps its old value and a dialog the user must dismiss shows the message.
     */
    private void onUploadResult(Resp resp) {
        if (resp.success) {
            photoUrl = NewApiClient.fileHost("https://bucket.example/") + resp.data;
            Glide.with(ChangeIdPhotoActivity.this).load(photoUrl).into(photoView);
            actionText.setText("照片确认");
        } else {
            new ThemedAlertDialogBuilder(ChangeIdPhotoActivity.this)
                    .setTitle(R.string.dialog_title)
                    .setMessage(resp.message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    /**
     * Only a successful save closes the screen and reports RESULT_OK to the caller; a failure
     * stays on the screen with a toast.
     */
    private void onSaveResult(BaseResp resp) {
        if (resp.success) {
            setResult(RESULT_OK);
            finish();
        } else {
            UiUtils.showToast(resp.message);
        }
    }

    /**
     * Any URL starting with "http" is accepted, including https. The lock state is applied even
     * when there is no usable URL. If the download fails, compressToBase64 receives null and a
     * null string is stored.
     */
    private void onHeadPhotoLoaded(Resp<HeadPhotoBean> resp) {
        if (resp.success) {
            if (resp.data != null) {
                if (resp.data.headUrl != null && resp.data.headUrl.startsWith("http")) {
                    headUrl = resp.data.headUrl;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The thread reads the headUrl field when it runs, not a copy taken
                            // when it was started.
                            SpUtils.getDefault().putString("faceBase64", compressToBase64(downloadBitmap(headUrl)));
                        }
                    }).start();
                    Glide.with(ChangeIdPhotoActivity.this).load(resp.data.headUrl).into(photoView);

                }
                lockState = resp.data.locked;
            }

        }

    }

    private void onCameraTypeLoaded(Resp<String> resp) {
        if (resp.success) {
            // Only the exact string "1" selects CheckCameraActivity4; a failed response leaves the
            // current choice.
            useSecondCamera = "1".equals(resp.data);
        }
    }

    private void startCameraCapture() {
        if (!checkNotLocked()) {
            return;
        }
        if (useSecondCamera) {
            cameraLauncher.launch(new Intent(this, CheckCameraActivity4.class));
        } else {
            cameraLauncher.launch(new Intent(this, CheckCameraActivity3.class));
        }
    }

    /**
     * The dialog is built once and reused for every loading state, with its width set to half the
     * display width. For example, a 1080-pixel display gives 540.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ThemedAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = loadingDialog.getWindow().getAttributes();
            layoutParams.width = (int) (display.getWidth() * 0.5);
            Logger.info("width->%d", layoutParams.width);
            loadingDialog.getWindow().setAttributes(layoutParams);
        }
        return loadingDialog;
    }

    /**
     * Returns null if opening, reading or decoding fails. The cast to HttpURLConnection relies on
     * an http(s) URL, which is the only kind onHeadPhotoLoaded passes in.
     */
    public Bitmap downloadBitmap(String imageUrl) {
        Bitmap bitmap = null;
        try {
            // Open a stream from the URL
            URL url = new URL(imageUrl);
            URLConnection conn = url.openConnection();
            HttpURLConnection http = (HttpURLConnection) conn;
            // Reading the content length already makes the connection, so the connect call that
            // follows has no further effect.
            int length = http.getContentLength();

            conn.connect();

            InputStream is = conn.getInputStream();

            // The content length is -1 when the server does not send it
            BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Unlike onPhotoPicked, this path appends the returned path straight to the file host without
     * a bind request, so the next action tap saves it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppCompatActivity.RESULT_OK == resultCode) {
            if (data != null) {
                String picPath = data.getStringExtra("path");
                Logger.debug("TAKE_AVATAR->%s", picPath);
                actionText.setText("照片确认");
                if (picPath != null) {
                    photoUrl = NewApiClient.fileHost("https://bucket.example/") + picPath;

                    Glide.with(ChangeIdPhotoActivity.this).load(photoUrl).into(photoView);
                    actionText.setText("照片确认");
                } else {
                    UiUtils.showToast("读取图片失败");
                }
            } else {
                UiUtils.showToast("读取图片失败");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_id_photo);
        getIntent().getStringExtra("driverType");//准驾车型
        StatusBarUtils.setTransparent(this);
        StatusBarUtils.setBarColors(this, Color.TRANSPARENT, 0);
        // Dark status-bar icons, with the layout drawn under the transparent status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        photoView = findViewById(R.id.iv_photo);
        findViewById(R.id.iv_photo).setOnClickListener(view -> onTakePhotoClick(view));
        actionText = findViewById(R.id.tv_action);
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no photoUrl, the tap opens the camera; once a bind result or an activity
                // result has set photoUrl, the same tap saves it.
                if (!checkNotLocked()) {
                    return;
                }

                if (photoUrl == null) {
                    startCameraCapture();
                } else {
                    viewModel.updateHeadPhoto(photoUrl);
                }
            }
        });

        // The view model is scoped to this activity, and each observer is tied to its lifecycle,
        // so results are delivered only while the activity is active.
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        viewModel.getLoadingState().observe(this, (Boolean show) -> showLoading(show));
        viewModel.getBindResult().observe(this, (Resp resp) -> onUploadResult(resp));

        viewModel.getUpdateHeadResult().observe(this, (BaseResp resp) -> onSaveResult(resp));

        viewModel.getHeadPhotoResult().observe(this, (Resp<HeadPhotoBean> resp) -> onHeadPhotoLoaded(resp));
        viewModel.getHeadPhotoUrlResult().observe(this, (Resp<String> resp) -> onCameraTypeLoaded(resp));
        // Both requests go out back to back and their results can arrive in either order; each
        // handler updates only its own fields.
        viewModel.fetchHeadPhotoUrl();
        viewModel.fetchHeadPhoto();

    }
}
