/*
 * Shows the user's study records and current study status, both taken from a StudyRecordViewModel.
 * Two observed streams feed separate handlers. handleStatus writes the status line and, when the
 * status text contains 作弊, makes that line open AppealActivity. handleStatus also works out which
 * of four stages have been reached from the status id. handleRecords fills the record list or
 * shows a message in a tip view. Pull-to-refresh reloads only the records.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.viewmodel2.StudyRecordViewModel;

import adapter2.StudyRecordAdapter;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.StudyRecord;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

/**
 * 学时记录
 */
public class VideoRecordActivity extends AppCompatActivity implements OnRefreshListener {
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private StudyRecordAdapter adapter;
    /**
     * Tip line under the list for an empty, failed or missing record response.
     */
    private TextView statusText;
    /**
     * Status line; it is clickable only while an appeal is offered.
     */
    private TextView statusView;

    private StudyRecordViewModel viewModel;

    /**
     * Opens AppealActivity; handleStatus attaches it only for statuses containing 作弊.
     */
    private View.OnClickListener appealClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(VideoRecordActivity.this, AppealActivity.class));
        }
    };

    /**
     * Both observers are attached before the loads. The status item loads only here, once per
     * creation.
     */
    private void observeViewModel() {
        viewModel.getItemResult().observe(this, resp -> handleStatus(resp));
        viewModel.getStudyRecords().observe(this, resp -> handleRecords(resp));
        viewModel.loadStudyRecords();
        viewModel.loadItem();
    }

    /**
     * Casts resp.data to Item without a null check. A null text leaves the status line and its
     * click listener as they were.
     */
    private void handleStatus(Resp resp) {
        if (resp.success) {
            if (((Item) resp.data).text != null) {
                if (((Item) resp.data).text.contains("作弊")) {
                    statusView.setText(String.format("当前学习状态：%s\n请点击提交申诉 >", ((Item) resp.data).text));
                    statusView.setOnClickListener(appealClickListener);
                } else {
                    statusView.setText(String.format("当前学习状态：%s", ((Item) resp.data).text));
                    // Clearing the listener stops a later non-appeal status from still opening the
                    // appeal screen.
                    statusView.setOnClickListener(null);
                }
            }
            // Stage labels indexed 0 to 3, matching the numbers placed in currentStage.
            List<String> stageTextArray = new ArrayList<>();
            stageTextArray.add("视频学习");
            stageTextArray.add("模拟考试");
            stageTextArray.add("待审核");
            stageTextArray.add("完成");
            Set<Integer> currentStage = new HashSet<>();
            String state = ((Item) resp.data).id;
            // 已到达的阶段依次向前累加，未知状态不记录任何阶段
            switch (state) {
                case "0":
                    break;
                case "5":
                    currentStage.add(3);
                case "2":
                case "3":
                case "4":
                case "9":
                    currentStage.add(2);
                case "1":
                    currentStage.add(1);
                    break;
                default:
                    return;
            }
            // Every recognized state, including "0", reaches stage 0.
            currentStage.add(0);
        }
    }

    /**
     * A null response shows a fetch-failure tip. An empty or null list shows a no-records tip
     * without calling setRecords, so rows already in the adapter stay on screen.
     */
    private void handleRecords(Resp resp) {
        if (resp != null) {
            if (resp.success) {
                List<StudyRecord> records = (List<StudyRecord>) resp.data;
                if (records != null && !records.isEmpty()) {
                    adapter.setRecords(records);
                    statusText.setText("");
                } else {
                    statusText.setText("当前无学习记录");
                }
            } else {
                statusText.setText(resp.message);
            }
        } else {
            statusText.setText("获取学习记录失败");
        }
    }

    private void initView() {
        statusView = findViewById(R.id.tv_study_status);
        refreshLayout = findViewById(R.id.refresh_video_record);
        statusText = findViewById(R.id.tv_record_tip);
        recyclerView = findViewById(R.id.rv_video_record);
        refreshLayout.setOnRefreshListener(this);
        // The RecyclerView's own size does not depend on adapter contents, so item changes need no
        // relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new StudyRecordAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRefresh(RefreshLayout refreshController) {
        viewModel.loadStudyRecords();
        refreshLayout.finishRefresh(1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record2);
        // The ViewModel must exist before observeViewModel, and initView must run first because
        // the handlers write to its views.
        viewModel = new ViewModelProvider(this).get(StudyRecordViewModel.class);
        initView();
        observeViewModel();
    }
}
