/*
 * Feedback form that collects a question type, a text of at most 600 weighted units, a contact and
 * at least one photo, then sends them through a FeedbackViewModel. Question types and uploaded
 * photo addresses come back through observed values that fill the spinner and the photo grid.
 * Adding a photo first passes permission checks: camera, then all-files access on Android 11 and
 * later or read/write storage below it, and only then opens the Matisse picker with request code
 * 10. The first picked image is uploaded, and a successful upload adds its address to the grid.
 * The three result launchers are registered in the constructor because AndroidX requires
 * registration before the activity starts.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.Matisse;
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter2.PhotoGridAdapter;
import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;
import app.config.UiUtils;
import app.viewmodel2.FeedbackViewModel;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * 问题反馈
 */
public class SuggestionActivity extends AppCompatActivity {

    // Spinner控件和适配器
    private Spinner typeSpinner;
    /**
     * Starts empty and is refilled by onQuestionTypesLoaded; the selected position indexes into it
     * when submitting.
     */
    private ArrayAdapter<Item> typeAdapter;
    // 内容编辑框
    private EditText contentEdit;
    // 联系方式编辑框
    private EditText contactEdit;
    // 照片列表
    private RecyclerView photoRecycler;
    /**
     * Holds uploaded photo addresses; its add tile calls openImagePicker only while canAddPhoto
     * allows.
     */
    private PhotoGridAdapter photoAdapter;
    // 提交按钮
    private Button submitButton;
    // ViewModel实例
    private FeedbackViewModel viewModel;
    // 存储读写权限申请的启动器
    private ActivityResultLauncher<String[]> storagePermissionLauncher;

    // 存储管理权限申请的启动器
    private ActivityResultLauncher<Intent> manageStorageLauncher;

    // 拍照权限申请的启动器
    private ActivityResultLauncher<String[]> cameraPermissionLauncher;

    private void observeViewModel() {
        viewModel.getItemList().observe(this, this::onQuestionTypesLoaded);
        viewModel.getUploadedImageUrl().observe(this, this::onUploadPathLoaded);
        viewModel.getSubmitResult().observe(this, this::onSubmitResult);
        // Observers are attached before loadItems so the loaded types reach onQuestionTypesLoaded.
        viewModel.loadItems();
    }

    private void onQuestionTypesLoaded(Resp<List<Item>> resp) {
        if (resp.success) {
            List<Item> list = resp.data;
            if (list != null) {
                // Each delivery replaces the types already shown.
                typeAdapter.clear();
                typeAdapter.addAll(list);
            } else {
                UiUtils.showToast("无法获取问题类型");
            }
        } else {
            UiUtils.showToast(resp.message);
        }
    }

    private void onUploadPathLoaded(Resp<String> resp) {
        if (resp.success) {
            String uploadPath = resp.data;
            // An empty or null address is ignored so no blank tile is added.
            if (!TextUtils.isEmpty(uploadPath)) {
                photoAdapter.addPhoto(uploadPath);
            }
        } else {
            UiUtils.showToast(resp.message);
        }
    }

    private void onSuccessDialogClosed(DialogInterface dialog, int which) {
        finish();
    }

    private void onSubmitResult(Resp<Object> resp) {
        if (resp.success) {
            // Not cancelable, so the page closes only through OK, which finishes the activity.
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("反馈成功")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, this::onSuccessDialogClosed);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            UiUtils.showToast(resp.message);
        }
    }

    private void onSubmitClick(View view) {
        //1、题目类型
        if (typeSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
            UiUtils.showToast("问题类型不能为空");
            return;
        }
        //2、反馈内容
        String content = contentEdit.getText().toString();
        if (content.isEmpty()) {
            UiUtils.showToast("反馈内容不能为空");
            return;
        }
        //3、联系方式
        String contact = contactEdit.getText().toString();
        if (contact.isEmpty()) {
            UiUtils.showToast("联系方式不能为空");
            return;
        }
        //4、照片
        if (photoAdapter.isAllEmpty()) {
            UiUtils.showToast("照片不能为空");
            return;
        }
        // Sends the id of the selected type, not its label, together with the grid's photo
        // addresses.
        viewModel.submitFeedback(typeAdapter.getItem(typeSpinner.getSelectedItemPosition()).id, content, contact, photoAdapter.getPhotos());
    }

    // 处理存储权限回调结果
    private void onStoragePermissionResult(Map<String, Boolean> map) {
        // Granted only if every requested permission came back true; an empty result map also
        // counts as granted.
        boolean granted = true;
        for (boolean value : map.values()) {
            if (!value) {
                granted = false;
            }
        }

        if (granted) {
            // 权限已经被授予，打开图片选择器
            Matisse.from(this).choose(MimeType.ofImage()).countable(true).maxSelectable(1).theme(R.style.picker_theme).restrictOrientation(-1).thumbnailScale(0.85F).imageEngine(new GlideEngine()).showPreview(true).forResult(10);
        } else {
            UiUtils.showToast("请打开相机、以及文件读写权限");
        }
    }

    // 处理存储管理回调
    private void onManageStorageResult(ActivityResult result) {
        // Settings returns no useful result code, so the access itself is checked. Without it nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            openImagePicker();
        }
    }

    // 处理相机权限回调
    private void onCameraPermissionResult(Map<String, Boolean> map) {
        // Same all-true rule as the storage result.
        boolean granted = true;
        for (boolean value : map.values()) {
            if (!value) {
                granted = false;
            }
        }

        if (granted) {
            // 相机权限已经被授予
            openImagePicker();
        } else {
            UiUtils.showToast("请打开相机权限");
        }
    }

    private void initView() {
        // 1、初始化控件
        typeSpinner = findViewById(R.id.spinner_type);
        contentEdit = findViewById(R.id.edit_content);
        contactEdit = findViewById(R.id.edit_phone);
        photoRecycler = findViewById(R.id.recycler_photos);
        submitButton = findViewById(R.id.submit_button);

        // 2、题目类型适配填充
        typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        //手机号
        contactEdit.setText(viewModel.getContactPhone());

        // 3、照片适配填充
        photoAdapter = new PhotoGridAdapter(new ArrayList<>(), new PhotoGridAdapter.OnAddClickListener() {
            //添加照片监听
            @Override
            public void onAddClick() {
                if (photoAdapter.canAddPhoto()) {
                    openImagePicker();
                } else {
                    UiUtils.showToast("您只能添加3张图片");
                }
            }
        });
        // Three columns.
        photoRecycler.setLayoutManager(new GridLayoutManager(this, 3)); // 3列
        photoRecycler.setHasFixedSize(true);
        photoRecycler.setAdapter(photoAdapter);

        // 4、反馈内容输入最大字符处理（约300汉字）
        InputFilter[] filters = {new LengthFilter(600)}; // 默认300汉字，即600英文字符
        // The filter counts each Chinese character as 2, so 300 such characters or 600 others fill
        // the limit.
        contentEdit.setFilters(filters);

        // 添加TextWatcher来监听输入内容变化
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 不需要实现
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 不需要实现
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 检查文本是否为空，如果不为空则启用按钮，否则禁用按钮
                String content = s.toString().trim();
                // The button is enabled only when the trimmed text is non-empty, so content of
                // spaces alone cannot be submitted by tapping.
                submitButton.setEnabled(!TextUtils.isEmpty(content));
            }
        });

        submitButton.setOnClickListener(this::onSubmitClick);
    }

    // 自定义过滤字符串的长度，中文字符按2个长度计算
    private static class LengthFilter implements InputFilter {
        /**
         * Limit in weighted units, where a character matched by chineseRegex counts 2 and any
         * other counts 1.
         */
        int maxLength;
        // 定义中文汉字的正则表达式
        String chineseRegex = "[\\u4e00-\\u9fa5]";

        public LengthFilter(int maxLen) {
            this.maxLength = maxLen;
        }

        // 统计中文字符个数
        private int countWeightedLength(String s) {
            // The pattern has no groups, so groupCount is 0 and the inner loop adds exactly 1 per
            // match; the result is the number of characters in U+4E00–U+9FA5.
            Pattern pattern = Pattern.compile(chineseRegex); // 使用定义的正则表达式
            Matcher matcher = pattern.matcher(s);
            int count = 0;
            while (matcher.find()) {
                for (int i = 0; i <= matcher.groupCount(); i++) {
                    count++;
                }
            }
            return count;
        }

        //获取反馈字符串长度，用于反馈内容过滤
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
            // 计算已输入和即将输入的字符的总长度
            String kept = dest.subSequence(0, dStart).toString() + dest.subSequence(dEnd, dest.length()).toString();
            int currentLength = kept.length() + countWeightedLength(kept);
            // For example, dest "你好" weighs 4 and source "ab" weighs 2, for a total of 6. The
            // span dStart to dEnd being replaced is left out of dest, and only start to end of
            // source is counted.
            String added = source.subSequence(start, end).toString();
            int newLength = added.length() + countWeightedLength(added);
            if (currentLength + newLength > maxLength) {
                // Rejects the whole insertion rather than trimming it; pasting 10 characters when
                // only 5 units remain inserts nothing.
                return ""; // 如果超过最大长度，返回空字符串拒绝输入
            }
            return source;
        }
    }

    /**
     * 打开图片选择器
     */
    public void openImagePicker() {
        // 确定App使用相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Step one: without the camera permission, a dialog explains the need and its button
            // requests it; the result returns to onCameraPermissionResult.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("请允许App使用相机权限")
                    .setMessage("用于获取拍照场景")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 请求拍照权限
                            cameraPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
                        }
                    })
                    .show();
        } else {
            // 如果Android版本大于等于11（R）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage("本程序需要您同意允许访问所有文件权限，用于获取相册照片")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 打开所有文件访问权限设置
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                // The "package:" URI points the settings page at this app's own
                                // entry.
                                Uri myUri = Uri.parse("package:" + getPackageName());
                                intent.setData(myUri);
                                manageStorageLauncher.launch(intent);
                            }
                        }).show();
            } else {
                // 如果Android版本小于11（R）
                // 确保App使用存储权限，这类权限需要读写权限
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setTitle("请允许App使用存储权限")
                            .setMessage("用于获取相册图片等场景")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 请求存储权限
                                    storagePermissionLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                }
                            })
                            .show();
                } else {
                    // 权限齐全，打开图片选择器
                    Matisse.from(this).choose(MimeType.ofImage()).countable(true).maxSelectable(1).theme(R.style.picker_theme).restrictOrientation(-1).thumbnailScale(0.85F).imageEngine(new GlideEngine()).showPreview(true).forResult(10);
                }
            }
        }
    }

    /**
     * 处理图片选择结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 from the picker with RESULT_OK is handled; a cancelled pick does
        // nothing.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            List<Uri> mSelected = Matisse.obtainResult(data);
            Logger.tag("Matisse").debug("mSelected: %s", mSelected);
            if (mSelected != null && !mSelected.isEmpty()) {
                // 上传选中的第一张照片
                viewModel.uploadPhotoFromUri(mSelected.get(0));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        // The view model must exist before initView reads the contact phone, and observeViewModel
        // runs after initView because its handlers fill the adapters that initView creates.
        this.viewModel = new ViewModelProvider(this).get(FeedbackViewModel.class);
        initView();
        observeViewModel();
    }

    public SuggestionActivity() {
        // 存储读写权限
        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onStoragePermissionResult);
        // 存储管理权限，授权后重新打开图片选择器
        manageStorageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onManageStorageResult);
        // 相机拍照权限
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onCameraPermissionResult);
    }
}
