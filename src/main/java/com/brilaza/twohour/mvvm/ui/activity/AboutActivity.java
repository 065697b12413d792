/*
 * Shows a fixed about screen: it inflates the layout, makes the toolbar's navigation button close
 * the activity and fills the version text with a formatted version string. The static block turns
 * on vector drawables from resources for compat widgets before any instance is created.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.text.MessageFormat;


public class AboutActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView versionView = findViewById(R.id.versionText);

        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        // MessageFormat puts the two arguments into {0} and {1}, so the text ends in
        // 1.1.4-release.
        versionView.setText(MessageFormat.format("版本号：{0}-{1}", "1.1.4", "release"));
    }

}
