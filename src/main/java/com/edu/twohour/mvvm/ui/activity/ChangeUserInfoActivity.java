/*
 * Collects a driver's name, phone, city, vehicle type, gender and a camera-taken photo, then saves
 * them through DriverInfoViewModel after a timed confirmation dialog. onCreate binds the views and
 * starts LiveData observers that fill the two spinners and show or hide a loading dialog. Tapping
 * the photo runs a permission chain (camera, then storage or all-files access) that ends in the
 * camera screen, whose returned path becomes avatarUrl. onSubmitClick validates the form into
 * fields that the confirmation dialog reads and passes to saveDriverInfo. A successful save result
 * closes the activity.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;
import com.edu.common.ui.activity.ContractActivity;
import com.edu.common.ui.activity.PrivacyActivity;
import com.edu.twohour.model.entity.City;
import com.brilaza.twohour.mvvm.model.entity.Data;

import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;
import v2.ComponentSetup;
import app.config.ColorTextBuilder;
import app.config.UiUtils;
import app.remote.NewApiClient;
import app.viewmodel2.DriverInfoViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 用户注册
 */
public class ChangeUserInfoActivity extends AppCompatActivity {

    /**
     * Obtained in onCreate before observeData, which subscribes to its loading, list and
     * save-result LiveData and starts the two list loads.
     */
    private DriverInfoViewModel viewModel;

    /**
     * Built lazily on the first submit and then reused; its show listener refreshes the content
     * and restarts the countdown each time it appears.
     */
    private AlertDialog confirmDialog;
    /**
     * 1 when the male radio button is checked, otherwise 2; set by onSubmitClick just before the
     * dialog is shown.
     */
    private int gender;
    private EditText nameEdit;
    private EditText phoneEdit;
    CheckBox agreementCheck;
    private Button submitButton;
    private Spinner carSpinner;
    private Spinner citySpinner;
    private TextView locationView;
    private ImageView avatarView;
    private TextView confirmButton;
    private RadioGroup genderGroup;
    private AlertDialog loadingDialog;

    private String idNum;
    private String phone;
    private String name;
    /**
     * Path returned by the camera screen under the "path" extra; it is appended to the file host
     * for display and must be non-null before submit can proceed.
     */
    private String avatarUrl;
    /**
     * Set from the map chooser result as "longitude,latitude" with six decimals each.
     */
    private String locationCoords;

    /**
     * Filled from the spinners in onSubmitClick; the confirm dialog reads them, so they only hold
     * current values after validation has passed.
     */
    private Item selectedCar;
    private City selectedCity;
    private ArrayAdapter<Item> carAdapter;
    private ArrayAdapter<City> cityAdapter;
    /**
     * Backing lists for the spinner adapters; the adapters' addAll appends loaded items to them
     * rather than replacing them.
     */
    private List<Item> cars = new ArrayList<>();
    private List<City> cities = new ArrayList<>();
    private List<Data> genders = Arrays.asList(new Data("1", "男"), new Data("2", "女"));

    // 创建ActivityResultLauncher
    private ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAvatarPicked);
    /**
     * All launchers are registered in field initializers, so registration happens while the
     * activity is constructed and before it is started, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onCameraPermissionResult);
    /**
     * The result map goes to openMapPlaceChoose, which opens the place chooser whatever was
     * granted.
     */
    private ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::openMapPlaceChoose);
    private ActivityResultLauncher<String[]> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onCameraStoragePermissionResult);
    private ActivityResultLauncher<Intent> manageStorageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onManageStorageResult);

    /**
     * Treats the request as granted only if every entry is true (an empty map also counts as
     * granted), then re-enters requestCameraPermissions so the storage checks run next.
     */
    private void onCameraPermissionResult(Map<String, Boolean> map) {
        boolean flag = true;
        for (boolean value : map.values()) {
            if (!value) {
                flag = false;
            }
        }
        if (flag) {
            requestCameraPermissions(this);
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Makes the two bracketed titles tappable: each span covers its title including the brackets,
     * located with indexOf, and opens the contract or privacy screen.
     */
    private void setAgreementText(TextView textView) {
        String agreementText = "我已阅读并同意《服务协议》和《隐私政策》";
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(agreementText);

        int startIndex = agreementText.indexOf("《服务协议》");
        int endIndex = startIndex + "《服务协议》".length();
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@androidx.annotation.NonNull View widget) {
                startActivity(new Intent(ChangeUserInfoActivity.this, ContractActivity.class));
            }

            @Override
            public void updateDrawState(@androidx.annotation.NonNull TextPaint ds) {
                // Keeps the theme's link color but removes the underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        startIndex = agreementText.indexOf("《隐私政策》");
        endIndex = startIndex + "《隐私政策》".length();
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@androidx.annotation.NonNull View widget) {
                startActivity(new Intent(ChangeUserInfoActivity.this, PrivacyActivity.class));
            }

            @Override
            public void updateDrawState(@androidx.annotation.NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannable);
        // Without LinkMovementMethod the clickable spans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setText(spannable);
    }

    /**
     * Called only after onSubmitClick has validated the form, so selectedCity, selectedCar and
     * avatarUrl are set when the dialog reads them.
     */
    private void showConfirmDialog() {
        if (confirmDialog == null) {
            View view = View.inflate(this, R.layout.dialog_confirm_info, null);
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the pending tick stops the countdown from continuing after the
                    // dialog is dismissed.
                    handler.removeCallbacks(countdownRunnable);
                    confirmDialog.dismiss();
                }
            });
            view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(countdownRunnable);
                    // Sends the values captured in onSubmitClick; the outcome arrives through
                    // getSaveResult and onSubmitResult.
                    viewModel.saveDriverInfo(phone, selectedCar.id, selectedCity.areaCode, name, avatarUrl, gender);
                    confirmDialog.dismiss();
                }
            });

            ImageView avatar = view.findViewById(R.id.iv_confirm_avatar);
            TextView info = view.findViewById(R.id.tv_confirm_info);
            confirmButton = view.findViewById(R.id.btn_confirm);
            // Not cancelable, so only the two buttons close it.
            confirmDialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
            confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Reads the name and phone straight from the edit texts at show time, with a
                    // red reminder under each entry.
                    info.setText(new ColorTextBuilder()
                            .append("报名地：" + selectedCity.areaName)
                            .append("\n影响警示教育学时上报").setForegroundColor(Color.RED)
                            .append("\n\n姓名：" + nameEdit.getText().toString().trim())
                            .append("\n请确认姓名").setForegroundColor(Color.RED)
                            .append("\n\n手机号：" + phoneEdit.getText().toString().trim())
                            .append("\n请确认手机号").setForegroundColor(Color.RED)
                            .create());
                    Glide.with(ChangeUserInfoActivity.this)
                            .load(NewApiClient.fileHost("https://files.example/") + avatarUrl)
                            .into(avatar);

                    // Resets the count to 10 and disables confirm on every show; the runnable then
                    // ticks once per second until the button is re-enabled.
                    countdown = 10;
                    confirmButton.setEnabled(false);
                    confirmButton.setText(String.format("(%d秒)确认", countdown));
                    handler.postDelayed(countdownRunnable, 1000);
                }
            });
        }

        confirmDialog.show();
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper.
     */
    private Handler handler = new Handler();
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // The post-decrement compares the old value: starting from 10 the label reads 9, 8 …
            // 1, and on the tick where countdown is 1 the test fails, leaving 0 and enabling the
            // button about ten seconds after show.
            if (countdown-- > 1) {
                if (confirmButton != null) {
                    confirmButton.setText("(" + countdown + "秒)确认");
                }
                handler.postDelayed(countdownRunnable, 1000);
            } else {
                if (confirmDialog != null) {
                    confirmButton.setText("确认");
                    confirmButton.setEnabled(true);
                }
            }
        }
    };
    /**
     * Shared between the show listener, which resets it, and the runnable, which counts it down.
     */
    private int countdown = 10;

    /**
     * 跳转拍照
     */
    private void openCamera() {
        // 跳转拍照页面
        Intent intent = new Intent(this, CheckCameraActivity.class);
        // The camera screen's result is handled by onAvatarPicked.
        cameraLauncher.launch(intent);
    }

    /**
     * Created once and reused by toggleLoading for every show and dismiss.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ThemedAlertDialogBuilder(this).setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT)).setCancelable(false).create();
            android.view.Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
            android.view.WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            // For example, a 1080 px wide display gives a 540 px dialog.
            lp.width = (int) (d.getWidth() * 0.5); // 宽度为屏幕宽度的0.5
            Logger.debug("width->%d", lp.width);
            loadingDialog.getWindow().setAttributes(lp);
        }
        return loadingDialog;
    }

    /**
     * Wires the click handlers; the spinners found here get their adapters in observeData, so this
     * must run first.
     */
    private void initView() {
        nameEdit = findViewById(R.id.et_name);
        phoneEdit = findViewById(R.id.et_phone);
        carSpinner = findViewById(R.id.sp_car_type);
        citySpinner = findViewById(R.id.sp_city);
        genderGroup = findViewById(R.id.rg_gender);
        locationView = findViewById(R.id.tv_location);
        avatarView = findViewById(R.id.iv_avatar);
        submitButton = findViewById(R.id.btn_submit);
        locationView.setOnClickListener(this::onLocationClick);
        avatarView.setOnClickListener(this::onAvatarClick);
        submitButton.setOnClickListener(this::onSubmitClick);

        agreementCheck = findViewById(R.id.cb_agreement);
        setAgreementText(agreementCheck);
    }

    /**
     * Adapters are attached before the observers so list responses have a target, and the loads
     * are started last.
     */
    private void observeData() {
        carAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cars);
        carAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        carSpinner.setAdapter(carAdapter);

        cityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cities);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(cityAdapter);

        viewModel.getLoading().observe(this, this::toggleLoading);
        viewModel.getSubjects().observe(this, this::onItemsLoaded);
        viewModel.getCities().observe(this, this::onCitiesLoaded);
        viewModel.getSaveResult().observe(this, this::onSubmitResult);

        viewModel.loadSubjects();
        viewModel.loadCities();
    }

    /**
     * Driven by the ViewModel's loading flag; the Boolean is unboxed, so the flag is expected to
     * be non-null.
     */
    private void toggleLoading(Boolean loading) {
        if (loading) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * A null response is ignored; on success the items are appended to the spinner's list, and on
     * failure the server message is toasted.
     */
    private void onItemsLoaded(Resp<List<Item>> resp) {
        if (resp != null) {
            if (resp.success) {
                carAdapter.addAll(resp.data);
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    private void onCitiesLoaded(Resp<List<City>> resp) {
        if (resp != null) {
            if (resp.success) {
                cityAdapter.addAll(resp.data);
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    /**
     * On success the activity closes; otherwise the message is shown and the form stays open for
     * another try.
     */
    private void onSubmitResult(Resp<?> resp) {
        if (resp.success) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), resp.message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for network, Wi-Fi and location permissions; the callback opens the place chooser
     * regardless of the answers.
     */
    private void onLocationClick(View v) {
        locationPermissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE});
    }

    private void onAvatarClick(View v) {
        requestCameraPermissions(this);
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a toast: name, phone,
     * city, vehicle, gender, photo, agreement. Values that pass are stored in fields for the
     * confirm dialog.
     */
    private void onSubmitClick(View v) {
        name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            UiUtils.showToast("请输入姓名");
            return;
        }

        phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            UiUtils.showToast("请输入手机号码");
            return;
        }

        // getSelectedItem returns null while the adapter is still empty, for example before the
        // city list has loaded.
        selectedCity = (City) citySpinner.getSelectedItem();
        if (selectedCity == null) {
            UiUtils.showToast("请选择城市");
            return;
        }

        selectedCar = (Item) carSpinner.getSelectedItem();
        if (selectedCar == null) {
            UiUtils.showToast("请选择车型");
            return;
        }

        // -1 is RadioGroup's value when no button is checked.
        if (genderGroup.getCheckedRadioButtonId() == -1) {
            UiUtils.showToast("请选择性别");
            return;
        }

        gender = genderGroup.getCheckedRadioButtonId() == R.id.rb_male ? 1 : 2;

        // avatarUrl is set only by onAvatarPicked.
        if (avatarUrl == null) {
            UiUtils.showToast("上传个人照片不能为空");
            return;
        }

        if (!agreementCheck.isChecked()) {
            UiUtils.showToast("您需要同意服务协议和隐私协议才能注册");
            return;
        }

        showConfirmDialog();
    }

    /**
     * 拍照回调
     */
    private void onAvatarPicked(ActivityResult result) {
        // Canceled or failed results are ignored without any message.
        int resultCode = result.getResultCode();
        if (resultCode == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                // 获取传递过来的photo路径
                String photoPath = data.getStringExtra("path");
                Logger.info("TAKE_AVATAR->%s", photoPath);
                // Stored before the null check, so a missing path also clears an earlier photo and
                // blocks submit.
                avatarUrl = photoPath;
                if (photoPath != null) {
                    // 使用Glide库加载图片
                    Glide.with(this).load(NewApiClient.fileHost("https://files.example/") + photoPath).into(avatarView);
                } else {
                    UiUtils.showToast("读取图片失败");
                }
            } else {
                UiUtils.showToast("读取图片失败");
            }
        }
    }

    private void openMapPlaceChoose(Map<String, Boolean> results) {
        // Request code 1 matches the branch in onActivityResult that reads the chosen place.
        ComponentSetup.getInstance().build("/host/MapPlaceChoose").navigation(this, 1);
    }

    /**
     * Reached only below API 30; every read and write grant must be true before the camera opens.
     */
    private void onCameraStoragePermissionResult(Map<String, Boolean> map) {
        boolean flag = true;
        for (boolean value : map.values()) {
            if (!value) {
                flag = false;
            }
        }
        if (flag) {
            openCamera();
        } else {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    /**
     * Re-enters the permission chain once all-files access is granted. Otherwise the chain ends
     * silently.
     */
    private void onManageStorageResult(ActivityResult result) {
        if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) {
            requestCameraPermissions(this);
        }
    }

    /**
     * Each step either asks for one missing permission and lets its callback re-enter this method,
     * or moves on: camera first, then all-files access through the settings screen on API 30 and
     * above, or read and write storage below 30. Only when all of these are held does the camera
     * open; below 30 the storage callback opens it directly.
     */
    public void requestCameraPermissions(Context context) {
        // 检查相机权限是否已经授予
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this).setTitle("请允许App使用相机权限").setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // onCameraPermissionResult calls this method again once the permission
                            // is granted.
                            cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    }).show();
        } else {
            // Environment.isExternalStorageManager exists from API 30, so the version test guards
            // the call.
            if ((Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager())) {
                new android.app.AlertDialog.Builder(this).setMessage("本程序需要您同意允许访问所有文件权限").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // onManageStorageResult re-enters this method if access was granted.
                        manageStorageLauncher.launch(intent);
                    }
                }).show();
            } else if ((Build.VERSION.SDK_INT < 30) && (
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                // 请求内部存储器和外部存储器读写权限
                new android.app.AlertDialog.Builder(this).setTitle("请允许App使用存储权限").setMessage("用于获取相册图片等场景")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                storagePermissionLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            }
                        }).show();
            } else {
                openCamera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the map chooser's result is handled here; other request codes and non-OK results
        // are dropped.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            if (data != null) {
                String geoAddress = data.getStringExtra("address");
                // Missing extras default to 0, which gives "0.000000,0.000000".
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                // Longitude comes first, for example 116.4 and 39.9 give "116.400000,39.900000".
                locationCoords = String.format("%.6f,%.6f", longitude, latitude);
                locationView.setText(geoAddress);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_info);
        // Read from the launching intent; null when the extra was not supplied.
        idNum = getIntent().getStringExtra("idNum");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        viewModel = new ViewModelProvider(this).get(DriverInfoViewModel.class);

        initView();
        observeData();
    }
}
