/*
 * The ARouter route /common/privacy opens a screen that only inflates activity_privacy and has no
 * logic beyond setting that layout.
 */
package com.edu.common.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;

import com.brilaza.twohour.R;

/**
 * 隐私声明
 */
@Route(path = "/common/privacy")
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);
    }
}
