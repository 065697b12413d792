/*
 * Shows an instruction text chosen by the launching intent. The "title" extra fills both the
 * toolbar text view and the window title, and the "key" extra selects what InstructionViewModel
 * loads. A successful response puts the Instruction's remark into the text view. A failure shows
 * the server message in a Snackbar and, when the response says login is needed, logs the user out
 * through the ViewModel.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.mvvm.model.entity.Instruction;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.google.android.material.snackbar.Snackbar;

import app.viewmodel.InstructionViewModel;

public class InstructionsActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private TextView remarkView;

    private TextView titleView;

    private void loadInstruction() {
        String title = getIntent().getStringExtra("title");
        String key = getIntent().getStringExtra("key");
        titleView.setText(title);
        setTitle(title);
        final InstructionViewModel viewModel = new ViewModelProvider(this).get(InstructionViewModel.class);
        // The observer is registered before the load starts, and the ViewModel is passed along so
        // the callback can call logout.
        viewModel.getInstructionResult().observe(this, resp -> onInstructionResult(viewModel, resp));
        viewModel.loadInstruction(key);
    }

    private void onInstructionResult(InstructionViewModel viewModel, Resp resp) {
        if (resp != null) {
            if (resp.isSuccess()) {
                // A success with a null result leaves the remark view unchanged.
                if (resp.result != null) {
                    remarkView.setText(((Instruction) resp.result).remark);
                }
            } else {
                Snackbar.make(remarkView, resp.resMsg, Snackbar.LENGTH_SHORT).show();
                if (resp.isNeedLogin()) {
                    viewModel.logout(true);
                }
            }
        }
    }

    private void onNavigationClick(View v) {
        finish();
    }

    private void initView() {
        titleView = findViewById(R.id.tv_title);
        remarkView = findViewById(R.id.tv_remark);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's navigation icon just closes the screen.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        initView();
        loadInstruction();
    }
}
