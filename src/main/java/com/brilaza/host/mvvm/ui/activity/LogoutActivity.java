/*
 * Displays the layout for the /host/logoff route; the toolbar's navigation button closes the
 * screen.
 */
package com.brilaza.host.mvvm.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.brilaza.twohour.R;

@Route(path = "/host/logoff")
public class LogoutActivity extends AppCompatActivity {
    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_logout);
        // Nothing else happens on back: finish returns to whichever activity lies below in the
        // task.
        LogoutActivity self = this;
        ((Toolbar) findViewById(R.id.toolbar))
                .setNavigationOnClickListener(view -> self.onBackClick(view));
    }
}
