/*
 * Shows a list of study log entries fetched through StudyLogViewModel, along with a server message
 * and a count line. onCreate reads the "num" extra, builds the views and adapter, and then
 * subscribes to the view model's result before asking it to fetch. Each response fills the
 * adapter, sends the user to login, or shows a toast.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.StudyLogAdapter;

import app.config.UiUtils;

import app.viewmodel.StudyLogViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;

import java.util.ArrayList;
import java.util.List;


public class VideoRecordActivity extends AppCompatActivity {
    private TextView messageView;
    private TextView countView;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Holds the "num" intent extra, or 0 when the extra is absent. It is used only as the argument
     * to the adapter's formatCount for the count label.
     */
    private int num;
    private StudyLogAdapter adapter;
    private StudyLogViewModel viewModel;

    private void observeData() {
        // The observer is registered before the fetch starts, with this activity as lifecycle
        // owner, so updates stop once the activity is destroyed.
        viewModel.getStudyLogResult().observe(this, resp -> handleResponse(resp));
        viewModel.fetchStudyLogs();
    }

    private void handleResponse(Resp resp) {
        if (resp == null) {
            return;
        }
        if (resp.isSuccess()) {
            messageView.setText(resp.resMsg);
            // The result is cast to a raw List. A null list leaves the adapter's entries and the
            // count label unchanged, although the message text has already been set.
            List list = (List) resp.result;
            if (list == null) {
                return;
            }
            adapter.setLogs(list);
            countView.setText(adapter.formatCount(num));
        } else if (resp.isNeedLogin()) {
            // Responses that are neither successful nor login-related fall through to a toast of
            // the server message.
            viewModel.navigateToLogin(true);
        } else {
            UiUtils.showToast(resp.resMsg);
        }
    }


    private void onBackClick(View view) {
        finish();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        messageView = findViewById(R.id.message_text);
        countView = findViewById(R.id.count_text);
        recyclerView = findViewById(R.id.recycler_view);

        toolbar.setNavigationOnClickListener(view -> onBackClick(view));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new StudyLogAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);
        num = getIntent().getIntExtra("num", 0);
        viewModel = new ViewModelProvider(this).get(StudyLogViewModel.class);
        // initView must run before observeData because handleResponse writes to the views and the
        // adapter that initView creates.
        initView();
        observeData();
    }
}
