/*
 * Shows the signed-in user's profile and an avatar image, driven by a ProfileViewModel whose three
 * LiveData streams feed one handler each. onCreate binds the views, then observeViewModel
 * registers the observers and fires the first avatar and profile requests. The avatar handler
 * shares the avatarLoaded flag with later calls: the first result draws with the last study time,
 * and every later one draws with the total study time and marks the screen's result as OK. Tapping
 * the action view asks for a new avatar result, and tapping submit calls logout, whose result
 * reloads the profile.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.Date;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.UserInfo;
import com.bumptech.glide.Glide;

import java.util.Locale;

import com.brilaza.twohour.R;
import transform.AvatarTransformation;
import app.config.UiUtils;
import app.viewmodel.ProfileViewModel;

public class UserInfoActivity extends AppCompatActivity {
    /**
     * False until the first successful avatar result with a path has been drawn. It selects which
     * study time the avatar transformation receives.
     */
    private boolean avatarLoaded;

    private ProfileViewModel viewModel;

    private ImageView avatarView;
    private TextView actionView;
    private TextView usernameView;
    private TextView idCardView;
    private TextView phoneView;
    private TextView titleView;
    private TextView cityView;
    private TextView createDateView;
    private TextView expiryView;
    private TextView submitView;

    /**
     * The entity keeps the year offset by 1900 and a zero-based month, so both are shifted before
     * formatting. For example, month 0 prints as 1.
     */
    private String formatDate(Date date) {
        return String.format(Locale.CHINA, "%d年%d月%d日",
                date.year + 1900, date.month + 1, date.date);
    }

    /**
     * Observers are registered before the requests are fired. changePassword("0") produces the
     * initial avatar result, which onAvatarResult handles as the first load.
     */
    private void observeViewModel() {
        viewModel.getUserInfoResult().observe(this, this::onUserInfoResult);
        viewModel.getPasswordResult().observe(this, this::onAvatarResult);
        viewModel.getLogoutResult().observe(this, this::onUpdateResult);

        viewModel.changePassword("0");
        viewModel.fetchUserInfo();
    }

    /**
     * A successful result fills the text views from the UserInfo fields. A need-login result sends
     * the user to login, and any other failure only shows its message.
     */
    private void onUserInfoResult(@Nullable Resp resp) {
        if (resp == null) {
            return;
        }

        if (resp.isSuccess()) {
            // The cast assumes a successful profile response always carries a UserInfo. A null
            // result leaves the views unchanged.
            UserInfo userInfo = (UserInfo) resp.result;
            if (userInfo == null) {
                return;
            }

            usernameView.setText(userInfo.username);
            idCardView.setText(userInfo.sfzmhm);
            phoneView.setText(userInfo.lxdh);
            titleView.setText("2小时教育学习");
            cityView.setText(userInfo.city);
            createDateView.setText(formatDate(userInfo.createdate));
            expiryView.setText(formatDate(userInfo.yxq));
        } else if (resp.isNeedLogin()) {
            viewModel.navigateToLogin(true);
        } else {
            UiUtils.showToast(resp.resMsg);
        }
    }

    /**
     * Handles every password-stream result as an avatar path to load with Glide. The
     * transformation is built from a study time that the view model supplies.
     */
    private void onAvatarResult(@Nullable Resp resp) {
        if (resp == null) {
            return;
        }

        if (resp.isSuccess()) {
            String avatarPath = (String) resp.result;
            if (avatarPath != null) {
                // Later loads use the total study time and mark this screen's result as RESULT_OK,
                // so the caller learns the avatar was refreshed.
                if (avatarLoaded) {
                    Glide.with(this)
                            .load(avatarPath)
                            .transform(new AvatarTransformation(viewModel.getTotalStudyTime()))
                            .into(avatarView);

                    setResult(RESULT_OK);
                } else {
                    Glide.with(this)
                            .load(avatarPath)
                            .transform(new AvatarTransformation(viewModel.getLastStudyTime()))
                            .into(avatarView);
                    // Set only after the first load, so every following result takes the branch
                    // above.
                    avatarLoaded = true;
                }
            }
        }

        // Runs for any non-null result, whether it succeeded or failed and whether or not it had a
        // path.
        UiUtils.showToast(resp.resMsg);
    }

    /**
     * After the logout result arrives, its message is shown and the profile is fetched again to
     * refresh the fields.
     */
    private void onUpdateResult(@Nullable BaseResp resp) {
        if (resp == null) {
            return;
        }

        UiUtils.showToast(resp.resMsg);
        viewModel.fetchUserInfo();
    }

    private void onBackClick(View _view) {
        finish();
    }

    private void onActionClick(View _view) {
        // The value "1" asks for an avatar result that onAvatarResult handles as a later load,
        // because avatarLoaded is already true by then.
        viewModel.changePassword("1");
    }

    private void onSubmitClick(View _view) {
        viewModel.logout();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        avatarView = findViewById(R.id.avatar);
        actionView = findViewById(R.id.action);
        usernameView = findViewById(R.id.username);
        idCardView = findViewById(R.id.id_card);
        phoneView = findViewById(R.id.phone);
        titleView = findViewById(R.id.title_text);
        cityView = findViewById(R.id.city);
        createDateView = findViewById(R.id.create_date);
        expiryView = findViewById(R.id.expiry_date);
        submitView = findViewById(R.id.submit);

        actionView.setOnClickListener(this::onActionClick);
        submitView.setOnClickListener(this::onSubmitClick);
    }

    /**
     * The view model must exist before initView and observeViewModel run. The views must be bound
     * before any observer can deliver a result.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        initView();
        observeViewModel();
    }
}
