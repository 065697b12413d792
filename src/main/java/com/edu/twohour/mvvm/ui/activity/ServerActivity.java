/*
 * Customer service page with a toolbar back button and an underlined link row. Tapping the row
 * opens the in-app web page with the title "问题反馈" and a chat address, both packed in one map under
 * the extra key "data".
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.ui.activity.MyWebActivity2;

import java.util.HashMap;


/**
 * 客服中心
 */
@Route(path = "/2h/server")
public class ServerActivity extends AppCompatActivity {

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        Toolbar toolbar = findViewById(R.id.toolbar);
        //左侧返回键监听
        toolbar.setNavigationOnClickListener(this::onBackClick);
        TextView tvService = findViewById(R.id.tv_service);
        // setPaintFlags replaces every paint flag with the underline alone, so anti-aliasing is
        // switched back on in the next line.
        tvService.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvService.getPaint().setAntiAlias(true);
        ((View) findViewById(R.id.tv_service).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转h5
                HashMap<String, String> map = new HashMap<>();
                map.put("title", "问题反馈");
                map.put("data", "https://ccc-v2.aliyun.com/v-chat?token=YOUR_CHAT_TOKEN");
                Intent intent = new Intent(ServerActivity.this, MyWebActivity2.class);
                // HashMap is Serializable, so the map travels as one extra; the "title" and "data"
                // keys are what the web page receives.
                intent.putExtra("data", map);
                startActivity(intent);
            }
        });
    }
}
