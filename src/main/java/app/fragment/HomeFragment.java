/*
 * Builds the personal center screen: a round avatar plus entries that open the user info, study
 * time, video record and settings screens. On creation it fetches the user info through
 * ProfileViewModel. A success requests the avatar URL from the activity-scoped
 * VideoLearnViewModel, a login failure logs out, and any other failure opens the settings screen
 * for a result. Avatar loads carry a Glide signature taken from the view model, so a changed value
 * bypasses the cached image. The shared video list is observed only to count its items for the
 * record screen.
 */
package app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.R;
import app.base.BaseFragment;
import app.config.UiUtils;
import app.viewmodel.ProfileViewModel;
import app.viewmodel.VideoLearnViewModel;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.Video;
import com.brilaza.twohour.mvvm.ui.activity.InfoSettingActivity;
import com.brilaza.twohour.mvvm.ui.activity.StudyTimeActivity;
import com.brilaza.twohour.mvvm.ui.activity.UserInfoActivity;
import com.brilaza.twohour.mvvm.ui.activity.VideoRecordActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;
import timber.log.Timber;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * 个人中心
 */
public class HomeFragment extends BaseFragment {
    private ImageView avatarView;
    private VideoLearnViewModel viewModel;
    /**
     * Size of the last successful, non-null video list from the shared view model; it stays 0
     * until one arrives and is passed to the record screen.
     */
    private int videoCount;
    /**
     * Set when the settings screen returns OK, so the next avatar result uses the sync time as its
     * cache signature; it is cleared once used.
     */
    private boolean needRefresh = false;

    public static HomeFragment newInstance(String token) {
        HomeFragment fragment = new HomeFragment();
        Bundle b = new Bundle();
        b.putString("token", token);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(VideoLearnViewModel.class);
        // Both ProfileViewModel lookups are scoped to the host activity, so this observer and the
        // fetch below use the same instance.
        new ViewModelProvider(requireActivity()).get(ProfileViewModel.class).getUserInfoResult().observe(getViewLifecycleOwner(), this::handleUserInfoResult);
        viewModel.getTextResult().observe(getViewLifecycleOwner(), this::handleAvatarResult);
        viewModel.getVideoListResult().observe(getViewLifecycleOwner(), new Observer<Resp<List<Video>>>() {
            @Override
            public void onChanged(Resp<List<Video>> resp) {
                if (resp != null && resp.isSuccess()) {
                    List<Video> list = resp.result;
                    if (list != null) {
                        videoCount = list.size();
                    }
                }
            }
        });
        new ViewModelProvider(requireActivity()).get(ProfileViewModel.class).fetchUserInfo();
    }

    private void handleUserInfoResult(BaseResp resp) {
        Timber.i("%s", resp);
        if (resp != null) {
            if (resp.isSuccess()) {
                // A valid user moves on to the avatar request, and its result reaches
                // handleAvatarResult through the text observer.
                viewModel.fetchText("0");
            } else if (resp.isNeedLogin()) {
                viewModel.logout(true);
            } else {
                // When the response is neither a success nor a login problem, the settings screen
                // opens with request code 10, and an OK result reloads the avatar and the video
                // list.
                Intent i = new Intent(requireActivity(), InfoSettingActivity.class);
                startActivityForResult(i, 10);
            }
        }
    }

    private void handleAvatarResult(Resp resp) {
        Timber.i("%s/\tisNeedRefresh->%s", resp, needRefresh);
        if (resp != null) {
            if (resp.isSuccess()) {
                // The result is cast to the avatar URL string.
                String url = (String) resp.result;
                if (needRefresh) {
                    // Glide makes the signature part of its cache key, so a new sync time forces a
                    // fresh download instead of reusing the cached circle-cropped image; the flag
                    // is then reset so later loads go back to the duration key.
                    Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .signature(new ObjectKey(new ObjectKey(viewModel.getSyncTime()))).into(avatarView);
                    needRefresh = false;
                } else {
                    // Ordinary loads key the cache on the view model's duration value, so the
                    // image is reused while that value stays the same.
                    Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .signature(new ObjectKey(new ObjectKey(viewModel.getDuration()))).into(avatarView);
                }
            } else {
                UiUtils.showToast(resp.resMsg);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // Code 10 is the settings screen launched from handleUserInfoResult. The avatar is
            // requested with "1", the next avatar load is marked to refresh its cache key, and the
            // list is reloaded so videoCount follows.
            viewModel.fetchText("1");
            needRefresh = true;
            viewModel.loadVideoList("2", token);
        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // Code 11 is the user info screen, and its avatar reload uses the ordinary duration
            // key.
            needRefresh = false;
            viewModel.fetchText("0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout main = view.findViewById(R.id.user_info_layout);
        LinearLayout main2 = view.findViewById(R.id.study_time_layout);
        LinearLayout main3 = view.findViewById(R.id.video_record_layout);
        TextView setting = view.findViewById(R.id.setting_text);
        avatarView = view.findViewById(R.id.avatar_image);
        main.setOnClickListener(this::onUserInfoClick);
        main2.setOnClickListener(this::onStudyTimeClick);
        main3.setOnClickListener(this::onRecordClick);
        setting.setOnClickListener(this::onSettingClick);
    }

    @Override
    protected WebView getWebView() {
        return null;
    }

    private void onUserInfoClick(View v) {
        Intent i = new Intent(requireActivity(), UserInfoActivity.class);
        startActivityForResult(i, 11);
    }

    private void onStudyTimeClick(View v) {
        Intent i = new Intent(requireActivity(), StudyTimeActivity.class);
        startActivity(i);
    }

    private void onRecordClick(View v) {
        Intent i = new Intent(requireActivity(), VideoRecordActivity.class);
        // videoCount is still 0 if no list has loaded successfully yet.
        i.putExtra("num", videoCount);
        startActivity(i);
    }

    private void onSettingClick(View v) {
        Intent i = new Intent(requireActivity(), InfoSettingActivity.class);
        // Opened without a result, so returning from this entry does not reload the avatar, unlike
        // the same screen opened with code 10.
        startActivity(i);
    }
}
