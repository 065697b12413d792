/*
 * Main screen that shows the signed-in user's profile and opens the study, mock exam, profile,
 * city, suggestion and recording screens. onCreate wires the views first, then registers observers
 * on UserViewModel, whose LiveData results drive bindUserInfo, loadHeadPhoto and saveFaceConfig.
 * User info is requested again on every onResume. The phone field's visibility doubles as the
 * "profile loaded" flag that the tiles check. Face settings and a Base64 JPEG of the head photo
 * are written to SpUtils, the photo through a download on a worker thread.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.model.entity.FaceConfigBean;
import com.edu.twohour.model.entity.HeadPhotoBean;

import logging.Logger;


import app.config.ColorTextBuilder;
import app.config.SpUtils;
import app.config.UiUtils;

import app.viewmodel2.UserViewModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@Route(path = "/2h/main")
public class MainNewActivity extends AppCompatActivity {
    private ImageView avatarView;
    private TextView nameView;
    private TextView phoneView;
    private TextView cityView;
    /**
     * Menu visibility flags, read by onPrepareOptionsMenu and changed only through setMenuFlags.
     */
    private boolean showSettingsItem;
    private boolean showOtherItem;

    private UserViewModel viewModel;
    /**
     * Set from the "isJx" intent extra: it shows a back arrow, hides the fg_count tile and makes
     * Back leave at once.
     */
    private boolean jxMode = false;
    /**
     * Starts at 0, so the first Back press is always far more than 2000 ms later and only shows
     * the toast.
     */
    private long lastBackPressTime;
    /**
     * Cached from the last successful user-info response and passed to ChangeUserInfoActivity; it
     * stays null until one arrives.
     */
    private String idNumber;
    private AlertDialog noticeDialog;

    @SuppressLint("NewApi")
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null when the bitmap is null or an IOException occurs, which loadHeadPhoto
        // relies on to skip storing.
        String result = null;
        ByteArrayOutputStream baos = null;
        if (bitmap != null) {
            try {
                baos = new java.io.ByteArrayOutputStream();

                int options = 30;//第一次压缩
                // At most two passes run: quality 30 first (the buffer is empty), then 20 only if
                // that result exceeds 100 KB; at 10 the loop stops, so a large image can still
                // come out over 100 KB.
                while (options > 10 && (baos.size() == 0 || baos.size() / 1024f > 100)) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
                    baos.reset();//重置baos即让下一次的写入覆盖之前的内容
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//将压缩后的图片保存到baos中
                    options -= 10;//图片质量每次减少10
                }
                baos.flush();
                baos.close();

                byte[] bytes = baos.toByteArray();
                result = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Observers are registered before each load call so the results reach this activity; user info
     * itself is requested in onResume.
     */
    private void observeData() {
        viewModel.getUserInfo().observe(this, this::bindUserInfo);
        viewModel.getHeadPhoto().observe(this, this::loadHeadPhoto);
        viewModel.loadHeadPhoto();
        viewModel.getFaceConfig().observe(this, this::saveFaceConfig);
        viewModel.loadFaceConfig();
    }

    // The face checks read these settings; the server's face config decides them.
    private void saveFaceConfig(Resp<FaceConfigBean> resp) {
        // Failed or empty responses return early, so settings saved from an earlier response stay
        // in place.
        if (resp == null || !resp.success || resp.data == null) return;
        SpUtils sp = SpUtils.getDefault();
        sp.putString("faceType", resp.data.faceType);
        sp.putInt("isVivo", resp.data.isVivo);
        sp.putString("faceCheckUrl", resp.data.faceCheckUrl);
        sp.putString("vivoUrl", resp.data.vivoUrl);
        sp.putString("baiDuAppkey", resp.data.baiDuAppkey);
        sp.putFloat("baiduSimilarity", resp.data.baiduSimilarity);
        sp.putFloat("baiduVivoValue", resp.data.baiduVivoValue);
    }

    private void openUserInfo(Resp<UserInfo> resp, View view) {
        Intent intent = new Intent(this, UserInfoActivity.class);
        // The cast requires UserInfo to implement Parcelable; otherwise it throws
        // ClassCastException when the avatar area is tapped.
        intent.putExtra("user", (Parcelable) resp.data);
        startActivity(intent);
    }

    private void bindUserInfo(Resp<UserInfo> resp) {
        if (resp == null) return;
        // On success the phone and city views become VISIBLE, and on failure GONE; the tile click
        // handlers in initView read that visibility to decide whether the profile is complete.
        if (resp.success) {
            idNumber = resp.data.idNumber;
            nameView.setText(resp.data.userRealName);
            cityView.setVisibility(View.VISIBLE);
            cityView.setText("报名地：" + resp.data.city);
            // Keeps the first 3 and last 4 characters and masks the digits between, e.g.
            // "12345678901" becomes "123****8901"; numbers of 7 characters or fewer are shown
            // unmasked.
            if (resp.data.linkPhone != null && resp.data.linkPhone.length() > 7) {
                String linkPhone = resp.data.linkPhone.substring(0, 3) +
                        resp.data.linkPhone.substring(3, resp.data.linkPhone.length() - 4).replaceAll("[0-9]", "*") +
                        resp.data.linkPhone.substring(resp.data.linkPhone.length() - 4);
                phoneView.setText(linkPhone);
            } else {
                phoneView.setText(resp.data.linkPhone);
            }
            phoneView.setVisibility(View.VISIBLE);
            String url = resp.data.headPhotoPath;
            Glide.with(this)
                    .load(url)
                    .placeholder(R.drawable.drawable_icon_avatar)
                    .circleCrop()
                    .into(avatarView);
            ((View) avatarView.getParent()).setOnClickListener(view -> {
                openUserInfo(resp, view);
            });
        } else {
            nameView.setText("请先完善个人信息");
            phoneView.setVisibility(View.GONE);
            cityView.setVisibility(View.GONE);
            UiUtils.showToast(resp.message);
        }
    }

    private void loadHeadPhoto(Resp<HeadPhotoBean> resp) {
        // A URL that does not start with "http" is ignored, which also keeps downloadBitmap's
        // HttpURLConnection cast valid, since an https connection is a subclass of it.
        if (resp.success && resp.data != null) {
            if (resp.data.headUrl != null && resp.data.headUrl.startsWith("http")) {
                // The download runs on a worker thread because Android forbids network calls on
                // the main thread. If the download fails, the previously stored value is kept.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // downloadBitmap returns null on any error, and bitmapToBase64 passes that
                        // null through, so no value is written.
                        String faceBase64 = bitmapToBase64(downloadBitmap(resp.data.headUrl));
                        if (faceBase64 != null) {
                            SpUtils.getDefault().putString("faceBase64", faceBase64);
                        }
                    }
                }).start();

            }
        }
    }

    private void onNoticeConfirm(View view) {
        noticeDialog.dismiss();
    }

    /**
     * invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which applies the
     * new flags.
     */
    private void setMenuFlags(boolean showSettings, boolean showOther) {
        showSettingsItem = showSettings;
        showOtherItem = showOther;
        invalidateOptionsMenu();
    }

    private void showNoticeDialog() {
        // Built once and reused, so repeated calls don't inflate the layout again.
        if (noticeDialog == null) {
            View view = View.inflate(this, R.layout.dialog_common_notice, null);
            TextView msgView = view.findViewById(R.id.tv_dialog_msg);
            msgView.setText(new ColorTextBuilder()
                    .append("1、“驾考”严格规范，切勿投机取巧。所谓")
                    .append("“免考”，“考试包过”").setForegroundColor(0xFF2158FF)
                    .append("等信息都是诈骗，切勿相信。 \n\n2、浙江省机动车驾驶人理论")
                    .append("考试题库全省统一，小车科目一理论考试题库1557道题，")
                    .setForegroundColor(0xFF2158FF)
                    .append("不存在各地市考题。 ")
                    .append("\n\n3、驾驶证申领程序规范，不可能免考获得，通过非正常途径取得驾照都是违法行为，驾照也要被吊销。\n")
                    .create());

            noticeDialog = new AlertDialog.Builder(this, R.style.CommonDialogTheme)
                    .setView(view)
                    .create();
            // Any tap on the dialog's content view dismisses it.
            view.setOnClickListener(this::onNoticeConfirm);
        }
        // Showing a dialog on a finishing activity can fail because its window is going away.
        if (!isFinishing()) noticeDialog.show();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (jxMode) {
            toolbar.setNavigationIcon(R.drawable.back_drawable);
            findViewById(R.id.fg_count).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fg_count).setVisibility(View.VISIBLE);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.tv_user_city).setVisibility(View.GONE);
        avatarView = findViewById(R.id.iv_avatar);
        nameView = findViewById(R.id.tv_id_name);
        phoneView = findViewById(R.id.tv_phone);
        cityView = findViewById(R.id.tv_user_city);
        // If the profile is not complete, this opens the form with the cached idNumber; otherwise
        // it only shows a toast.
        findViewById(R.id.fg_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!(phoneView.getVisibility() == View.VISIBLE)) {
                    startActivity(new Intent(MainNewActivity.this, ChangeUserInfoActivity.class).putExtra("idNum", idNumber));
                } else {
                    Toast.makeText(MainNewActivity.this, "已完善个人信息,请进行警示教育学习", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Without a loaded profile, tapping this tile requests user info again instead of opening
        // the study list; the exam tile below behaves the same way.
        findViewById(R.id.fg_home_study).setOnClickListener(v -> {
            if (phoneView.getVisibility() == View.VISIBLE) {
                startActivity(new Intent(MainNewActivity.this, VideoListActivity.class));
            } else {
                viewModel.loadUserInfo();
            }
        });
        findViewById(R.id.fg_sim_exam).setOnClickListener(v -> {
            if (phoneView.getVisibility() == View.VISIBLE) {
                startActivity(new Intent(MainNewActivity.this, ExamMainActivity.class));
            } else {
                viewModel.loadUserInfo();
            }
        });
        findViewById(R.id.set_device_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainNewActivity.this, VideoRecordActivity.class));
            }
        });
        findViewById(R.id.ll_ify2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainNewActivity.this, ChangeUserCityActivity.class));
            }
        });
        findViewById(R.id.ll_ify1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainNewActivity.this, SuggestionActivity.class));
            }
        });
    }

    /**
     * Returns null on any exception, including a non-HTTP URL's failed cast, a network error or
     * data that can't be decoded.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(url);
            URLConnection urlConnection = imageUrl.openConnection();
            // Reading a header connects implicitly, so the connect() call below finds the
            // connection already open; the length is -1 when the server doesn't send it.
            int lengthOfFile = ((HttpURLConnection) urlConnection).getContentLength();
            urlConnection.connect();
            //创建一个InputStream对象
            InputStream inputStream = urlConnection.getInputStream();
            //创建一个BufferedInputStream对象，长度未知时使用默认缓冲区
            BufferedInputStream bufferedInputStream = lengthOfFile > 0
                    ? new BufferedInputStream(inputStream, lengthOfFile)
                    : new BufferedInputStream(inputStream);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    @Override
    public void onBackPressed() {
        if (!jxMode) {
            long now = System.currentTimeMillis();
            Logger.log("%d:%d", lastBackPressTime, now);
            // Two presses within 2000 ms exit; for example, a press at 10000 ms stores the time,
            // and one at 11500 ms (1500 ms later) lets the activity close.
            if (now - lastBackPressTime < 2000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = now;
                Toast.makeText(this, "请再次按返回键退出", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewModel must exist before observeData, and initView must run first because the
        // observer callbacks write to the views it looks up.
        setContentView(R.layout.activity_main2_new);
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);
        jxMode = getIntent().getBooleanExtra("isJx", false);
        initView();
        observeData();
        // Only "isFirst" is read from APP_CONFIG here; while it is true or missing, the notice
        // appears on each create.
        if (getSharedPreferences("APP_CONFIG", MODE_PRIVATE).getBoolean("isFirst", true)) {
            showNoticeDialog();
        }
        // Shows the settings item and hides action_more.
        setMenuFlags(true, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main2, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        // The navigation icon set in jx mode is routed to onBackPressed, which in that mode closes
        // without the double-press prompt.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Other items, such as action_more, are left unhandled.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items must exist in menu_main2, or findItem returns null here.
        menu.findItem(R.id.action_settings).setVisible(showSettingsItem);
        menu.findItem(R.id.action_more).setVisible(showOtherItem);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewModel == null) return;
        // Each return to the foreground fetches the profile again, so edits made in the profile or
        // city screens show up through bindUserInfo.
        viewModel.loadUserInfo();
    }

}
