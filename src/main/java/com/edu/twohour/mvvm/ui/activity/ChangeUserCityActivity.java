/*
 * Lets the user choose a registration city and submit it after face detection. A placeholder entry
 * with no areaCode is inserted at position 0, and cities from CityViewModel follow it. The Next
 * button checks the selection, then checkPermissionsThenDetect works through the camera permission
 * and then storage access: all-files access on API 30+, read/write permissions below. A missing
 * permission shows a dialog whose launcher callback continues the chain. Once every permission is
 * held, FaceDetectActivity3 runs. Its OK result opens a confirm dialog whose confirm button calls
 * bindPhone with the areaCode, and success finishes with RESULT_OK.
 */
package com.edu.twohour.mvvm.ui.activity;

import androidx.core.content.ContextCompat;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import com.brilaza.twohour.R;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.City;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.config.UiUtils;
import app.viewmodel2.CityViewModel;


public class ChangeUserCityActivity extends AppCompatActivity {

    private CityViewModel viewModel;

    private Spinner citySpinner;
    private List<City> cityList = new ArrayList<>();
    private ArrayAdapter<City> cityAdapter;

    private void setupSpinner() {
        // ArrayAdapter keeps cityList as its backing list, so its add calls grow cityList too;
        // that is why cityList.get(position) matches spinner positions.
        cityAdapter = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item, cityList) {
            // Inflates a new view when none is given or the given one is a TextView, rather than
            // reusing such views, which include the zero-height placeholder made below. It also
            // resets visibility to VISIBLE.
            private View buildItemView(int position, View convertView, ViewGroup parent) {
                // 创建一个新的视图
                if (convertView == null || convertView instanceof TextView) {
                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }
                // 获取数据项
                City item = getItem(position);
                // 设置数据项的文本
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.areaName);
                convertView.setVisibility(View.VISIBLE);
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return buildItemView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The placeholder at position 0 gets zero height in the open dropdown, so it
                // cannot be picked, while getView still shows its text in the closed spinner.
                if (position == 0) {
                    TextView emptyTextView = new TextView(getContext());
                    emptyTextView.setText("请选择报名所属地");
                    emptyTextView.setHeight(0);

                    return emptyTextView;
                } else {
                    return buildItemView(position, convertView, parent);
                }
            }

            @Override
            public int getCount() {
                int count = super.getCount();
                if (count == 0) {
                    return 0;
                }

                return super.getCount();
            }
        };
        citySpinner.setAdapter(cityAdapter);
        viewModel.getCities().observe(this, (Resp<List<City>> resp) -> onCitiesLoaded(resp));
        viewModel.getTokenResult().observe(this, (Resp resp) -> onSubmitResult(resp));

        // Observers are attached before the load starts, so the first result is not missed.
        viewModel.loadCities();
    }

    private void onCitiesLoaded(Resp<List<City>> resp) {
        if (resp != null) {
            if (resp.success) {
                // Its areaCode is left unset, which is what the selection checks use to reject
                // position 0.
                City city = new City();
                city.areaName = "请选择报名所属地";
                cityAdapter.add(city);
                cityAdapter.addAll(resp.data);
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    /**
     * The confirm dialog is dismissed only on success; on failure it stays open so the user can
     * confirm again.
     */
    private void onSubmitResult(Resp resp) {
        if (resp != null) {
            if (resp.success) {
                setResult(RESULT_OK);
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                finish();
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    private ActivityResultLauncher<Intent> faceDetectLauncher;

    /**
     * All four launchers are registered during construction, before the activity starts, as the
     * result API requires.
     */
    public ChangeUserCityActivity() {
        faceDetectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> onFaceDetectResult(result));
        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> onStoragePermissionResult(result));
        allFilesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> onAllFilesResult(result));
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> onCameraPermissionResult(result));
    }

    private AlertDialog confirmDialog;

    private void onSubmitClick(View view) {
        validateAndProceed();
    }

    /**
     * A cancelled or failed face detection does nothing, and the user must press Next again.
     */
    private void onFaceDetectResult(ActivityResult result) {
        if (AppCompatActivity.RESULT_OK == result.getResultCode()) {
            confirmCitySelection();
        }
    }

    private ActivityResultLauncher<String[]> storagePermissionLauncher;

    /**
     * Uses AND over every answer, so an empty map counts as granted. On success it goes straight
     * to face detection without running the full check again.
     */
    private void onStoragePermissionResult(Map<String, Boolean> permissions) {
        Boolean allGranted = true;
        for (Boolean b : permissions.values()) {
            allGranted = allGranted && b;
        }
        if (allGranted) {
            faceDetectLauncher.launch(new Intent(this, FaceDetectActivity3.class));
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    private ActivityResultLauncher<Intent> allFilesLauncher;

    /**
     * Re-runs the whole check chain only when all-files access has been granted on return.
     */
    private void onAllFilesResult(ActivityResult result) {
        // The settings screen's result code is not used; the system is asked directly whether
        // all-files access is now granted.
        if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) {
            checkPermissionsThenDetect(this);
        }
    }

    private ActivityResultLauncher<String[]> cameraPermissionLauncher;

    /**
     * On success it re-enters the full chain, so storage access is checked next.
     */
    private void onCameraPermissionResult(Map<String, Boolean> permissions) {
        Boolean allGranted = true;
        for (Boolean b : permissions.values()) {
            allGranted = allGranted && b;
        }
        if (allGranted) {
            checkPermissionsThenDetect(this);
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    private void confirmCitySelection() {
        // Position -1 means nothing is selected, and the placeholder at 0 has no areaCode; both
        // are rejected. This is the same rule validateAndProceed applies before detection.
        if (citySpinner.getSelectedItemPosition() == -1 || cityList.get(citySpinner.getSelectedItemPosition()).areaCode == null) {
            UiUtils.showToast("请先选择报名城市");
            return;
        }
        showSecurityDialog();
    }

    private void showSecurityDialog() {
        // The dialog is built once and reused. The confirm button reads the spinner position when
        // clicked, not when the dialog was built.
        if (confirmDialog == null) {
            View view = View.inflate(this, R.layout.dialog_confirm, null);
            ((TextView) view.findViewById(R.id.tv_message)).setText("安全警示教育需要重新学习，请确认！");
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                }
            });
            view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewModel.bindPhone(cityList.get(citySpinner.getSelectedItemPosition()).areaCode);
                }
            });
            confirmDialog = new AlertDialog.Builder(ChangeUserCityActivity.this, R.style.DialogStyle).setView(view).setCancelable(false).create();
        }
        confirmDialog.show();
    }

    private void validateAndProceed() {
        // Blocks the permission chain until a real city is selected.
        if (citySpinner.getSelectedItemPosition() == -1 || cityList.get(citySpinner.getSelectedItemPosition()).areaCode == null) {
            UiUtils.showToast("请先选择报名城市");
            return;
        }
        checkPermissionsThenDetect(this);
    }

    private void initView() {
        citySpinner = ((Spinner) findViewById(R.id.spinner_city));
        ((View) findViewById(R.id.btn_next)).setOnClickListener((View view) -> onSubmitClick(view));
    }

    /**
     * Each missing permission shows a dialog and returns, and the chain continues only from that
     * launcher's callback. Dialogs with no negative button can still be dismissed with Back, which
     * ends the chain until Next is pressed again.
     */
    public void checkPermissionsThenDetect(Context context) {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(ChangeUserCityActivity.this)
                    .setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cameraPermissionLauncher.launch(
                                    new String[]{Manifest.permission.CAMERA}
                            );
                        }
                    })
                    .show();
            return;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(ChangeUserCityActivity.this)
                        .setMessage("本程序需要您同意允许访问所有文件权限")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                // The package URI opens the all-files access settings page for
                                // this app.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                allFilesLauncher.launch(intent);
                            }
                        })
                        .show();
                return;
            }
        } else {
            int readExStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeExStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readExStoragePermission != PackageManager.PERMISSION_GRANTED
                    || writeExStoragePermission != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(ChangeUserCityActivity.this)
                        .setTitle("请允许App使用存储权限")
                        .setMessage("用于获取相册图片等场景")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                storagePermissionLauncher.launch(
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }
                                );
                            }
                        })
                        .show();
                return;
            }
        }

        // Reached only when the camera permission and storage access are both granted.
        faceDetectLauncher.launch(new Intent(this, FaceDetectActivity3.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_city);
        // The view model is needed before setupSpinner observes it, and initView must set
        // citySpinner before setupSpinner attaches the adapter.
        viewModel = new ViewModelProvider(this).get(CityViewModel.class);
        initView();
        setupSpinner();
    }

}
