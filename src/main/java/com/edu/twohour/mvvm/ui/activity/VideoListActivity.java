/*
 * Shows the video course list with pull-to-refresh, filling it from a UserViewModel that supplies
 * two observed streams: a tip text for the adapter and the course list. The adapter calls back
 * through CourseCallback to launch an Intent. That launch waits for camera permission, and a
 * RESULT_OK return reloads the courses. Options-menu visibility lives in two flags that
 * onPrepareOptionsMenu applies after setMenuVisibility invalidates the menu. The refresh menu item
 * starts an animated refresh, which reaches onRefresh and reloads both streams.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.UiUtils;
import app.viewmodel2.UserViewModel;

import adapter2.VideoCourseAdapter;

import com.edu.common.model.entity.Resp;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;


import com.scwang.smart.refresh.layout.api.RefreshLayout;

import callback.CourseCallback;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import permission.PermissionRequest;

public class VideoListActivity extends AppCompatActivity implements CourseCallback, OnRefreshListener {
    private UserViewModel viewModel;
    private RecyclerView recyclerView;
    private VideoCourseAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    private boolean firstMenuVisible;

    private boolean refreshMenuVisible;

    /**
     * Registered in a field initializer so registration happens before the activity starts; every
     * result from this launcher goes to handleActivityResult.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), a_ -> handleActivityResult(a_));

    /**
     * Each stream gets its observer before its load call; the tip goes to the adapter through
     * handleVideoUrl, and the list replaces the adapter's courses through handleRecordList.
     */
    private void observeData() {
        viewModel.getTextResult().observe(this, resp -> handleVideoUrl(resp));
        viewModel.loadTextResult();
        viewModel.getVideoCourses().observe(this, resp -> handleRecordList(resp));
        viewModel.loadVideoCourses();
    }

    /**
     * Dereferences resp without a null check. Null or empty data shows a toast instead of setting
     * the tip, and a failed response toasts the server message.
     */
    private void handleVideoUrl(Resp resp) {
        if (resp.success) {
            if (TextUtils.isEmpty((CharSequence) resp.data)) {
                UiUtils.showToast("无法获取视频须知");
            } else {
                adapter.setTip((String) resp.data);
            }
        } else {
            UiUtils.showToast(resp.message);
        }
    }

    /**
     * A null response is ignored without feedback; a failed one toasts its message.
     */
    private void handleRecordList(Resp resp) {
        if (resp != null) {
            if (resp.success) {
                adapter.updateCourses((List) resp.data);
            } else {
                Toast.makeText(this, resp.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only RESULT_OK reloads the course list, so a cancelled screen leaves the list as it was.
     */
    private void handleActivityResult(ActivityResult a_) {
        if (a_.getResultCode() == RESULT_OK) {
            viewModel.loadVideoCourses();
        }
    }

    /**
     * When the permission is granted, the intent goes through resultLauncher so its result returns
     * to handleActivityResult; when denied, a toast asks for camera access and nothing launches.
     */
    private void handleCameraPermission(Intent intent, Boolean b) {
        if (b) {
            resultLauncher.launch(intent);
        } else {
            UiUtils.showToast("应监管部门要求，学习过程中需要人脸识别，请开放相机权限");
        }
    }

    /**
     * Called by the adapter, which receives this activity through setCallback; the intent is held
     * until the camera permission result arrives.
     */
    @Override
    public void launch(Intent intent) {
        new PermissionRequest(this).permission(Manifest.permission.CAMERA).onResult(b -> handleCameraPermission(intent, b));
    }

    @Override
    public int getCurrentCourseId() {
        return viewModel.getQuestionCount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        // The ViewModel is scoped to this activity and must exist before initView and observeData.
        // initView must run before observeData because the response handlers write to the adapter.
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);
        initView();
        observeData();
    }

    /**
     * invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which reads both
     * flags.
     */
    private void setMenuVisibility(boolean first, boolean refresh) {
        firstMenuVisible = first;
        refreshMenuVisible = refresh;
        invalidateOptionsMenu();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_video_list);
        refreshLayout = findViewById(R.id.refresh_video_list);
        adapter = new VideoCourseAdapter(new ArrayList<>(), this);
        adapter.setCallback(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        // Starts with menu_first hidden and menu_refresh shown.
        setMenuVisibility(false, true);

        findViewById(R.id.btn_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VideoListActivity.this, ExamMainActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any other item returns false, so it is left unconsumed.
        if (item.getItemId() == R.id.menu_refresh) {
            refresh();
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem first = menu.findItem(R.id.menu_first);
        first.setVisible(firstMenuVisible);
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        refresh.setVisible(refreshMenuVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh(RefreshLayout refreshController) {
        viewModel.loadVideoCourses();
        viewModel.loadTextResult();
        refreshController.finishRefresh(1500);
    }

    /**
     * autoRefresh plays the refresh animation and then invokes onRefresh; the null check covers
     * calls made before initView has run.
     */
    public void refresh() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }
}
