/*
 * The ARouter route /common/contract opens a screen that only inflates activity_contract and has
 * no logic beyond setting that layout.
 */
package com.edu.common.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;

import com.brilaza.twohour.R;

/**
 * 合同阅读
 */
@Route(path = "/common/contract")
public class ContractActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contract);
    }
}
