/*
 * Displays the user's profile and learning progress from the activity-scoped UserViewModel. The
 * observers for user info and item detail are registered in onActivityCreated, but both loads are
 * requested only in onResume, so every return to this screen refreshes them. A profile result
 * fills the text fields and the avatar, and makes the avatar's parent open a detail screen with
 * that user data. An item result sets the status text and lights nodes on a four-step progress
 * bar. Separate buttons open screens for changing city, video records and suggestions.
 */
package app.fragment2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.config.UiUtils;
import app.viewmodel2.UserViewModel;

import com.bumptech.glide.Glide;
import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.mvvm.ui.activity.AppealActivity;
import com.edu.twohour.mvvm.ui.activity.ChangeUserCityActivity;
import com.edu.twohour.mvvm.ui.activity.SuggestionActivity;
import com.edu.twohour.mvvm.ui.activity.UserInfoActivity;
import com.edu.twohour.mvvm.ui.activity.VideoRecordActivity;
import com.edu.twohour.mvvm.ui.widget.PointProcessBar;

import com.brilaza.twohour.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class UserCenterFragment extends Fragment {
    private UserViewModel viewModel;
    private ImageView avatarView;
    private TextView nameText;
    private TextView idNumberText;
    private TextView phoneText;
    private TextView sexText;
    private TextView cityText;
    private TextView statusText;
    private PointProcessBar progressBar;
    /**
     * Kept as one field so showLearningStatus attaches the same appeal handler whenever a status
     * mentions cheating and detaches it otherwise.
     */
    private View.OnClickListener appealClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 提交申诉
            startActivity(new Intent(getActivity(), AppealActivity.class));
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewModelProvider activityProvider = new ViewModelProvider(requireActivity());
        viewModel = activityProvider.get(UserViewModel.class);
        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and are registered again for the new view.
        viewModel.getUserInfo().observe(getViewLifecycleOwner(), this::showUserInfo);
        viewModel.getItemDetail().observe(getViewLifecycleOwner(), this::showLearningStatus);
    }

    /**
     * The lambda built in showUserInfo captures the response of the most recent successful load,
     * so the detail screen receives the same user data that is on screen.
     */
    private void openUserInfo(Resp<UserInfo> response, View view){
        Intent intent = new Intent(requireActivity(), UserInfoActivity.class);
        intent.putExtra("user", (Parcelable) response.data);
        startActivity(intent);
    }

    private void showUserInfo(Resp<UserInfo> response){
        // A null response is ignored. A failed one only shows its message and leaves the previous
        // values displayed.
        if (response != null){
            if (response.success) {
                // 显示用户信息
                nameText.setText(response.data.userRealName);
                idNumberText.setText(response.data.idNumber);
                phoneText.setText(response.data.linkPhone);
                sexText.setText(response.data.sex);
                cityText.setText(response.data.city);
                String path = response.data.headPhotoPath;
                Glide.with(this).load(path)
                        .placeholder(R.drawable.drawable_icon_avatar)
                        .circleCrop()
                        .into(avatarView);
                ((View)avatarView.getParent()).setOnClickListener((v)-> openUserInfo(response, v));
            }else {
                UiUtils.showToast(response.message);
            }
        }
    }

    private void showLearningStatus(Resp<Item> response){
        if (response.success){
            // 显示用户状态
            if (response.data.text != null){
                // A status containing the keyword 作弊 gets an appeal prompt and the appeal
                // listener. Any other status clears the listener, so one set by an earlier status
                // does not linger. If the text is null the status line is left unchanged, but the
                // progress bar is still updated below.
                if (response.data.text.contains("作弊")){
                    statusText.setText(String.format("当前学习状态：%s\n\n请点击提交申诉 >", response.data.text));
                    statusText.setOnClickListener(appealClickListener);
                }else {
                    statusText.setText(String.format("当前学习状态：%s", response.data.text));
                    statusText.setOnClickListener(null);
                }
            }

            // 显示学习状态
            ArrayList<String> nodes = new ArrayList<String>(){{
                add("视频学习");
                add("模拟考试");
                add("待审核");
                add("完成");
            }};
            Set<Integer> markedPoints = new HashSet<>();

            // 状态越靠后，点亮的节点越多（依次贯穿）
            switch (response.data.id){
                case "5":
                    markedPoints.add(3);
                case "2":
                case "3":
                case "4":
                case "9":
                    markedPoints.add(2);
                case "1":
                    markedPoints.add(1);
                case "0":
                    markedPoints.add(0);
                    break;
            }
            progressBar.setPoints(nodes, markedPoints);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_center, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = view.findViewById(R.id.iv_avatar);
        nameText = view.findViewById(R.id.tv_name);
        idNumberText = view.findViewById(R.id.tv_id_number);
        phoneText = view.findViewById(R.id.tv_phone);
        sexText = view.findViewById(R.id.tv_sex);
        cityText = view.findViewById(R.id.tv_city);
        statusText = view.findViewById(R.id.tv_learning_status);
        progressBar = view.findViewById(R.id.point_process_bar);

        view.findViewById(R.id.btn_change_city).setOnClickListener(this::onChangeCityClick);
        view.findViewById(R.id.btn_video_record).setOnClickListener(this::onVideoRecordClick);
        view.findViewById(R.id.btn_suggestion).setOnClickListener(this::onSuggestionClick);
    }

    private void onChangeCityClick(View view){
        startActivity(new Intent(requireActivity(), ChangeUserCityActivity.class));
    }

    private void onVideoRecordClick(View view){
        startActivity(new Intent(requireActivity(), VideoRecordActivity.class));
    }

    private void onSuggestionClick(View view){
        // 打开意见反馈
        startActivity(new Intent(requireActivity(), SuggestionActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading when onActivityCreated has not yet assigned the view model.
        if (viewModel == null)
            return;
        // 刷新学习状态
        viewModel.loadItemDetail();
        viewModel.loadUserInfo();
    }
}
