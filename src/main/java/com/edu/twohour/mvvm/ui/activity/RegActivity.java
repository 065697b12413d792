/*
 * Runs a driver registration screen. It fills four drop-down pickers from the DriverInfoViewModel,
 * checks the typed fields in onSubmitClick, and shows a confirmation dialog whose confirm button
 * unlocks after a countdown and then calls two submissions on the view model. Location and camera
 * access each go through an explanation dialog and a permission launcher. The map picker returns
 * its result through onActivityResult with request code 1, and the camera screen returns the photo
 * path through avatarLauncher. The view model's LiveData drives the loading dialog, adds picker
 * options, and shows the registration result dialog, which moves on to the login route when
 * registration succeeds.
 */
package com.edu.twohour.mvvm.ui.activity;

import app.config.UiUtils;
import com.brilaza.twohour.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import timber.log.Timber;
import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;
import com.edu.common.ui.activity.ContractActivity;
import com.edu.common.ui.activity.MyWebActivity;
import com.edu.twohour.model.entity.City;
import com.brilaza.twohour.mvvm.model.entity.Data;

import app.config.ColorTextBuilder;
import app.remote.NewApiClient;

import app.viewmodel2.DriverInfoViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * 注册界面
 */
@Route(path = "/2h/reg")
public class RegActivity extends AppCompatActivity {

    /**
     * Backing lists for the adapters built in initAdapters; the adapters append server data into
     * these lists through addAll.
     */
    private List<Item> certTypes = new ArrayList<>();
    private List<Item> carTypes = new ArrayList<>();
    private List<City> cities = new ArrayList<>();
    /**
     * A fixed two-entry gender list; the key of the chosen entry ("1" or "2") is parsed to the int
     * 1 or 2 when submitting.
     */
    private List<Data> genders = Arrays.asList(
            new Data("1", "男"),
            new Data("2", "女")
    );

    private EditText nameEdit;
    private EditText idNumberEdit;
    private EditText phoneEdit;
    private ImageView avatarView;
    private Button submitButton;
    private Button cameraButton;

    private TextView serverLinkView;

    private TextView addressView;

    private AutoCompleteTextView certTypeSpinner;
    private AutoCompleteTextView griSpinner;//准驾车型
    private AutoCompleteTextView citySpinner;
    private AutoCompleteTextView genderSpinner;
    /**
     * Adapter position of the last tapped item in each picker; -1 means nothing has been tapped
     * yet, and onSubmitClick blocks submission on that value.
     */
    private int certTypeIndex = -1;
    private int griIndex = -1;
    private int cityIndex = -1;

    private int genderIndex = -1;

    private ArrayAdapter<Item> certTypeAdapter;//证书
    private ArrayAdapter<Item> griAdapter;//准驾车型
    private ArrayAdapter<City> cityAdapter;
    private ArrayAdapter<Data> genderAdapter;

    /**
     * Snapshot of the validated form, written by onSubmitClick and read later by the confirm
     * button, so the values sent are the ones that passed validation.
     */
    private String name;
    private Item certType;
    private String idNumber;
    private String phone;
    private Item classType;
    private City city;
    private String avatarPath;
    private Data gender;
    private String location;

    /**
     * Created lazily and then reused for the life of the activity.
     */
    private AlertDialog confirmDialog;
    private AlertDialog loadingDialog;
    /**
     * The confirm button inside confirmDialog; countdownRunnable updates its label and enables it.
     */
    private TextView countdownButton;
    CheckBox agreeCheckBox;//服务协议



    private DriverInfoViewModel viewModel;

    /**
     * 准驾车型/证件类型/城市/性别
     */
    private void initAdapters() {
        // Each ArrayAdapter wraps its backing list, so a later addAll both fills the list and
        // refreshes the drop-down.
        griAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, carTypes);
        griAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        griSpinner.setAdapter(griAdapter);

        cityAdapter = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item, cities);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(cityAdapter);

        certTypeAdapter = new ArrayAdapter<Item>(this,
                android.R.layout.simple_spinner_item, certTypes);
        certTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        certTypeSpinner.setAdapter(certTypeAdapter);

        genderAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        // Observers are registered before the three load calls so that every emission from those
        // loads reaches this activity.
        viewModel.getLoading().observe(this, this::showLoading);
        viewModel.getTypes().observe(this, this::onCertTypesLoaded);
        viewModel.getSubjects().observe(this, this::onCarTypesLoaded);
        viewModel.getCities().observe(this, this::onCitiesLoaded);
        viewModel.getIdentitySubmitResult().observe(this, this::showRegisterResult);

        viewModel.loadTypes();
        viewModel.loadSubjects();
        viewModel.loadCities();
    }


    /**
     * Driven by the view model's loading LiveData, and uses the single lazily built dialog from
     * getLoadingDialog.
     */
    private void showLoading(Boolean loading) {
        if (loading) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * A null response is ignored. A failed one only shows its message, and the picker keeps
     * whatever options it already has.
     */
    private void onCertTypesLoaded(Resp<List<Item>> resp) {
        if (resp != null) {
            if (resp.success) {
                certTypeAdapter.addAll(resp.data);
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    private void onCarTypesLoaded(Resp<List<Item>> resp) {
        if (resp != null) {
            if (resp.success) {
                griAdapter.addAll(resp.data);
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
     * Reads pair.second as an (id, phone) string pair, passes both to the login route, and then
     * closes this screen.
     */
    private void navigateToLogin(Pair pair, DialogInterface dialog, int which) {
        Pair<String, String> home = (Pair<String, String>) pair.second;
        ARouter.getInstance().build("/host/login")
                .withString("id", home.first)
                .withString("phone", home.second)
                .navigation(this);
        finish();
    }


    /**
     * pair.first holds the response. On success the OK button moves on to login with the whole
     * pair. On failure the server message is shown and OK only closes the dialog. A null response
     * shows a short failure toast.
     */
    private void showRegisterResult(Pair pair) {

        Resp result = (Resp) pair.first;
        if (result != null) {
            Dialog dialog;
            if (result.success) {
                // Not cancelable, so the user can leave this dialog only through the OK button.
                dialog = new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage("注册成功")
                        .setTitle(R.string.dialog_title)
                        .setPositiveButton(android.R.string.ok, (v, w) -> navigateToLogin(pair, v, w))
                        .create();

            } else {
                dialog = new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setMessage(result.message)
                        .setTitle(R.string.dialog_title)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }
            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT)
                    .show();
        }

    }


    /**
     * The position is within the adapter's current list; onSubmitClick uses it with getItem to
     * read the chosen entry.
     */
    private void onGriSelected(AdapterView<?> parent, View view, int position, long id) {
        griIndex = position;
    }

    private void onCitySelected(AdapterView<?> parent, View view, int position, long id) {
        cityIndex = position;
    }

    private void onGenderSelected(AdapterView<?> parent, View view, int position, long id) {
        genderIndex = position;
    }

    private void onAddressClick(View v) {
        requestLocationPermission();
    }

    private void onCameraClick(View view) {
        requestCameraPermission();
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns. Name, cert
     * type, ID number, phone, car type, city, gender, a photo path and the agreement box are
     * required. The address is optional. Only when every check passes does the confirm dialog
     * open.
     */
    private void onSubmitClick(View view) {
        name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            UiUtils.showToast("请输入姓名");
            return;
        }
        if (certTypeIndex == -1) {
            UiUtils.showToast("证件类型不能为空");
            return;
        }
        // The chosen item is read now, so the confirm button later submits this item even if the
        // picker changes.
        certType = certTypeAdapter.getItem(certTypeIndex);

        idNumber = idNumberEdit.getText().toString().trim();
        if (idNumber.length() == 0) {
            UiUtils.showToast("请输入正确的证件号码");
            return;
        }
        phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            UiUtils.showToast("请输入手机号码");
            return;
        }
        if (griIndex == -1) {
            UiUtils.showToast("请选择车型");
            return;
        }
        classType = griAdapter.getItem(griIndex);
        if (cityIndex == -1) {
            UiUtils.showToast("请选择城市");
            return;
        }
        city = cityAdapter.getItem(cityIndex);
        if (genderIndex == -1) {
            UiUtils.showToast("请选择性别");
            return;
        }
        gender = genderAdapter.getItem(genderIndex);
        city = cityAdapter.getItem(cityIndex);
        // avatarPath is set only in onAvatarResult, so the user has to finish the camera flow
        // first.
        if (avatarPath == null) {
            UiUtils.showToast("上传证件照不能为空,请上传个人照片");
            return;
        }
        if (!agreeCheckBox.isChecked()) {
            UiUtils.showToast("您需要同意服务协议和隐私协议才能注册");
            return;
        }
        showConfirmDialog();
    }

    /*
     * 协议点击
     * */
    private void onServerClick(View v) {
        Intent intent = new Intent(this, ServerActivity.class);
        startActivity(intent);
    }

    private void onCertTypeSelected(AdapterView<?> parent, View view, int position, long id) {
        certTypeIndex = position;
    }

    /**
     * Results other than RESULT_OK are ignored. A missing intent or a missing "path" extra shows
     * an error toast. The path is stored before the null check, so a null path also clears any
     * earlier photo for the submit check.
     */
    private void onAvatarResult(ActivityResult ar) {
        if (ar.getResultCode() == RESULT_OK) {
            Intent intent = ar.getData();
            if (intent == null) {
                UiUtils.showToast("读取图片失败");
                return;
            }
            String path = intent.getStringExtra("path");
            Timber.i("TAKE_AVATAR->%s", path);
            avatarPath = path;
            if (path != null) {
                // The preview URL is the file host followed by the returned relative path.
                Glide.with(this)
                        .load(NewApiClient.fileHost("https://files.example/") + path)
                        .into(avatarView);
            } else {
                UiUtils.showToast("读取图片失败");
            }
        }
    }

    /**
     * Grants only if no entry is false; an empty map counts as granted. On success it opens the
     * map picker with request code 1, the same code that onActivityResult handles.
     */
    private void onLocationPermissionResult(Map<String, Boolean> map) {
        Boolean allGranted = true;
        for (Boolean value : map.values()) {
            if (value == false)
                allGranted = false;
        }
        if (allGranted) {
            ARouter.getInstance().build("/host/MapPlaceChoose").navigation(this, 1);
        } else {
            UiUtils.showToast("请打开定位权限");
        }
    }


    /**
     * Uses the same all-granted rule as the location handler, then goes straight to the camera
     * screen.
     */
    private void onCameraStoragePermissionResult(Map<String, Boolean> map) {
        Boolean allGranted = true;
        for (Boolean value : map.values()) {
            if (value == false)
                allGranted = false;
        }
        if (allGranted) {
            openCheckCamera();
        } else {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    /**
     * On RESULT_OK it runs the camera permission flow again, which reopens the camera screen.
     */
    private void onRetakeResult(ActivityResult ar) {
        if (ar.getResultCode() == RESULT_OK) {
            requestCameraPermission();
        }
    }

    /**
     * Does not open the camera directly. It calls requestCameraPermission again, which checks the
     * CAMERA grant a second time and opens the camera only if it is now held.
     */
    private void onCameraPermissionResult(Map<String, Boolean> map) {
        Boolean allGranted = true;
        for (Boolean value : map.values()) {
            if (value == false)
                allGranted = false;
        }
        if (allGranted) {
            requestCameraPermission();
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    /**
     * 初始化视图
     */
    private void initView(){
        nameEdit = findViewById(R.id.name);//姓名
        idNumberEdit = findViewById(R.id.id_number);//证件号码
        phoneEdit = findViewById(R.id.phone);//手机号
        certTypeSpinner = findViewById(R.id.cert_type);//证件类型
        griSpinner = findViewById(R.id.reg_gri);//准驾车型
        citySpinner = findViewById(R.id.city);//城市
        genderSpinner = findViewById(R.id.gender);//性别
        addressView = findViewById(R.id.address);
        cameraButton = findViewById(R.id.camera);
        avatarView = findViewById(R.id.avatar);
        submitButton = findViewById(R.id.submit);
        serverLinkView = findViewById(R.id.serverlink);

        // Selection is tracked through item clicks, so an index changes only when the user taps an
        // entry in the drop-down.
        certTypeSpinner.setOnItemClickListener((parent, view, position, id) -> {
            onCertTypeSelected(parent, view, position, id);
        });

        griSpinner.setOnItemClickListener((parent, view, position, id) -> {
            onGriSelected(parent, view, position, id);
        });

        citySpinner.setOnItemClickListener((parent, view, position, id) -> {
            onCitySelected(parent, view, position, id);
        });

        genderSpinner.setOnItemClickListener((parent, view, position, id) -> {
            onGenderSelected(parent, view, position, id);
        });

        addressView.setOnClickListener(v -> onAddressClick(v));
        cameraButton.setOnClickListener(v -> onCameraClick(v));
        submitButton.setOnClickListener(v -> onSubmitClick(v));
        serverLinkView.setOnClickListener(v -> onServerClick(v));
        // The agreement checkbox carries the clickable agreement text set up in
        // setupAgreementText.
        agreeCheckBox = findViewById(R.id.agree);
        setupAgreementText(agreeCheckBox);
    }

    /**
     * 获取定位权限
     */
    private ActivityResultLauncher<String[]> locationPermissionLauncher =
                        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions()
                    , this::onLocationPermissionResult);

    /**
     * Only ACCESS_FINE_LOCATION decides whether to ask. If it is missing, an explanation dialog
     * comes first and its button requests the whole set of network and location permissions. If it
     * is held, the map picker opens at once with request code 1.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用定位权限")
                    .setMessage("用于查询当前定位地址信息")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationPermissionLauncher.launch(new String[]{
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_WIFI_STATE});
                        }
                    })
                    .show();
        } else {
            ARouter.getInstance().build("/host/MapPlaceChoose")
                    .navigation(this, 1);
        }
    }

    /**
     * 获取相机权限
     */
    private ActivityResultLauncher<String[]> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions()
                    , this::onCameraPermissionResult);

    /**
     * Checks only the CAMERA permission. If it is missing, the explanation dialog leads to the
     * launcher, whose callback returns here. If it is held, the camera screen opens at once.
     */
    public void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    })
                    .show();
        } else {
            openCheckCamera();
        }
    }


    /**
     * 处理页面返回结果(选择地址)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. Only request code 1, the map picker, is
        // handled here.
        if (resultCode != RESULT_OK) return;
        if (requestCode == 1) {
            if (data != null) {
                String name = data.getStringExtra("address");
                // Missing coordinates default to 0. The string puts longitude first, with six
                // decimals and a US locale so the separator is always a dot; for example longitude
                // 116.4 and latitude 39.9 give "116.400000,39.900000".
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                location = String.format(java.util.Locale.US, "%.6f,%.6f", longitude, latitude);
                addressView.setText(name);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));
        // The view model must exist, and initView must fill the picker fields, before initAdapters
        // uses both.
        viewModel = new ViewModelProvider(this).get(DriverInfoViewModel.class);
        initView();
        initAdapters();

    }

    private void onBackClick(View v) {
        finish();
    }


    /**
     * 服务协议
     */
    private void setupAgreementText(TextView tv) {
        // The span offsets below are character positions in this exact text, so changing the text
        // means updating the offsets too.
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append("我已阅读并同意《服务协议》和《隐私政策》");

        // Positions 7 to 13 cover the first bracketed title, 《服务协议》 (characters 7 through 12),
        // which opens the agreement screen.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegActivity.this, ContractActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the link color but removes the underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Positions 14 to 20 cover the second bracketed title, 《隐私政策》. It opens the web screen
        // with a title and the privacy text from resources, passed in a HashMap extra named
        // "data".
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 跳转隐私政策
                HashMap<String, String> data = new HashMap<>();
                data.put("title", "隐私协议");
                data.put("data", getResources().getString(R.string.privacy_policy));
                Intent intent = new Intent(RegActivity.this, MyWebActivity.class);
                intent.putExtra("data", data);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        tv.setText(spannable);
        // LinkMovementMethod is needed, because without it the ClickableSpans would not receive
        // taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannable);

    }

    /*
    *确定信息弹窗
    * */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Decrements once per second after the dialog shows. Starting from 10, the label
            // counts down from (9秒) to (1秒). On the next tick the check 1 > 1 fails and the
            // counter drops to 0, so the plain label returns and the button is enabled about ten
            // seconds after the dialog appears.
            if (countdownSeconds-- > 1) {
                if (countdownButton != null) {
                    countdownButton.setText("(" + countdownSeconds + "秒)确认");
                }
                handler.postDelayed(this, 1000);
            } else {
                if (confirmDialog != null) {
                    countdownButton.setText("确认");
                    countdownButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * Builds the dialog and its listeners only on the first call. Later calls reuse it, and onShow
     * refreshes the text and restarts the countdown on every show.
     */
    private void showConfirmDialog() {
        if (confirmDialog == null) {
            View customView = View.inflate(this, R.layout.dialog_confirm2, null);
            customView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping the countdown here keeps a pending tick from running after the
                    // dialog closes.
                    handler.removeCallbacks(countdownRunnable);
                    confirmDialog.dismiss();
                }
            });

            // 确定按钮的点击事件
            customView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(countdownRunnable);
                    // Sends the stored snapshot from onSubmitClick. Cert type id and gender key
                    // are parsed with Integer.parseInt, which throws NumberFormatException on a
                    // non-numeric value.
                    viewModel.submitIdentity(
                            Integer.parseInt(certType.id),
                            idNumber,
                            phone,
                            classType.id,
                            city.areaCode,
                            name,
                            avatarPath,
                            Integer.parseInt(gender.key));
                    // The regex keeps only ASCII letters and digits, so "C1(小型汽车)" becomes "C1".
                    // location stays null if no address was picked, because onSubmitClick does not
                    // require one.
                    viewModel.submitUserProfile(
                                    idNumber,
                                    phone,
                                    classType.text.replaceAll("[^A-Za-z0-9]", ""),
                                    addressView.getText().toString().trim(),
                                    name,
                                    location,
                                    Integer.parseInt(gender.key)
                                    );

                    confirmDialog.dismiss();  // 点击确认后关闭弹窗
                }
            });
            countdownButton = customView.findViewById(R.id.confirm);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(customView)
                    .setCancelable(false);
            confirmDialog = builder.create();
            // onShow reads the current edit fields and the picked city each time, so changes made
            // between shows appear in the summary.
            confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ImageView avatarImageView = customView.findViewById(R.id.confirm_avatar);
                    TextView textView = customView.findViewById(R.id.confirm_info);
                    textView.setText(new ColorTextBuilder()
                            .append("报名地：" + cityAdapter.getItem(cityIndex).toString())
                            .append("\n影响警示教育学时上报").setForegroundColor(Color.RED)
                            .append("\n\n证件号码：" + idNumberEdit.getText().toString().trim())
                            .append("\n请确认证件号码").setForegroundColor(Color.RED)
                            .append("\n\n姓名：" + nameEdit.getText().toString().trim())
                            .append("\n请确认姓名").setForegroundColor(Color.RED)
                            .append("\n\n手机号：" + phoneEdit.getText().toString().trim())
                            .append("\n请确认手机号").setForegroundColor(Color.RED)
                            .create());
                    Glide.with(RegActivity.this)
                            .load(NewApiClient.fileHost("https://files.example/") + avatarPath)
                            .into(avatarImageView);
                    // Resets the countdown and disables confirm before the first tick, so every
                    // showing waits the full ten seconds.
                    countdownSeconds = 10;
                    countdownButton.setEnabled(false);
                    countdownButton.setText(String.format("(%d秒)确认", countdownSeconds));
                    handler.postDelayed(countdownRunnable, 1000);
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * Created on the thread that builds the activity, so countdown ticks run on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private int countdownSeconds = 10;
    // 结果回调
    private ActivityResultLauncher<Intent> avatarLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            , this::onAvatarResult);

    /**
     * Registered as a field, like the other launchers, so registration happens before the activity
     * starts.
     */
    private ActivityResultLauncher<String[]> cameraStoragePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions()
            , this::onCameraStoragePermissionResult
    );
    private ActivityResultLauncher<Intent> retakeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult()
            , this::onRetakeResult
    );


    /**
     * The camera screen's result comes back through avatarLauncher to onAvatarResult.
     */
    private void openCheckCamera() {
        avatarLauncher.launch(new Intent(this, CheckCameraActivity.class));
    }

    /**
     * Built on first use and then reused. It has a transparent background, cannot be canceled, and
     * takes half the display width; for example a 1080-pixel-wide display gives a width of 540.
     * The width is applied to the window attributes after create.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            lp.width = (int) (display.getWidth() * 0.5);
            Timber.e("width->%d", lp.width);
            loadingDialog.getWindow().setAttributes(lp);
        }
        return loadingDialog;
    }
}
