/*
 * Lists video courses in a pull-to-refresh list and gates course launches on the user's
 * authorization. On activity creation it observes the shared UserViewModel for the tip text, the
 * course list and the auth state, and requests the tip and the courses; auth is requested again on
 * every resume. The adapter gets this fragment as its CourseCallback. launch, that callback's
 * entry point, opens AuthActivity instead of the given intent when the last auth result was not
 * authorized. Courses reload on pull-to-refresh, on reload, and when a screen started with request
 * code 14 returns.
 */
package app.fragment2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.UiUtils;
import app.viewmodel2.UserViewModel;

import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserAuthBean;
import com.edu.twohour.mvvm.ui.activity.AuthActivity;
import com.edu.twohour.mvvm.ui.activity.ExamMainActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import adapter2.VideoCourseAdapter;

import callback.CourseCallback;

import java.util.ArrayList;
import java.util.List;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.brilaza.twohour.R;

public class VideoListFragment extends Fragment implements CourseCallback, OnRefreshListener {
    private UserViewModel viewModel;
    private VideoCourseAdapter adapter;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    /**
     * Starts true, so launches pass until an auth response arrives. A failed auth response leaves
     * the previous value in place.
     */
    private boolean isAuthorized = true;

    // 更新用户认证
    private void updateAuthState(Resp<UserAuthBean> response){
        if (response.success) {
            // Only an authResult of "2" counts as authorized; any other value, including null,
            // sets the flag to false.
            isAuthorized = "2".equals(response.data.authResult);
        }else {
            UiUtils.showToast(response.message);
        }
    }

    private void onOpenMainClick(View view){
        // The exam of the main screen (MainNewActivity) is ExamMainActivity.
        startActivity(new Intent(requireActivity(), ExamMainActivity.class));
    }

    /**
     * A successful non-empty text becomes the adapter's tip, while an empty or null text shows a
     * toast instead.
     */
    private void playVideo(Resp<String> response){
        if (response.success){
            if (TextUtils.isEmpty(response.data)){
                UiUtils.showToast("无法获取视频须知");
            }else {
                adapter.setTip(response.data);
            }
        }else {
            UiUtils.showToast(response.message);
        }
    }

    private void updateList(Resp response){
        if (response != null){
            if (response.success){
                // The raw Resp type leaves data untyped, so it is cast to List before going to the
                // adapter.
                adapter.updateCourses((List) response.data);
            }
            else {
                Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        viewModel.loadVideoCourses();
        viewModel.loadTextResult();
        // The refresh indicator closes after a fixed 1500 ms delay, regardless of when the two
        // loads finish.
        refreshLayout.finishRefresh(1500);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewModelProvider activityProvider = new ViewModelProvider(requireActivity());
        viewModel = activityProvider.get(UserViewModel.class);
        viewModel.getTextResult().observe(getViewLifecycleOwner(), this::playVideo);
        viewModel.loadTextResult();
        viewModel.getVideoCourses().observe(getViewLifecycleOwner(), this::updateList);

        // This observer uses the view lifecycle as owner, so it is removed when the view is
        // destroyed and added again when the view is recreated.
        viewModel.getUserAuth().observe(getViewLifecycleOwner(), this::updateAuthState);
        viewModel.loadVideoCourses();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.loadUserAuth();
    }

    @Override
    public void launch(Intent intent) {
        // 判断权限, 没有权限去授权
        if (!isAuthorized){
            startActivity(new Intent(requireActivity(), AuthActivity.class));
            return;
        }
        // Request code 14 is matched in onActivityResult, which reloads the course list whatever
        // the result code.
        startActivityForResult(intent, 14);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.home).setOnClickListener(this::onOpenMainClick);
        recyclerView = view.findViewById(R.id.course_list);
        refreshLayout = view.findViewById(R.id.refresh_layout);

        // The adapter starts with an empty list and is filled by updateList when the course
        // observer delivers a result.
        adapter = new VideoCourseAdapter(new ArrayList<>(), getActivity());
        adapter.setCallback(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public int getCurrentCourseId() {
        return viewModel.getQuestionCount();
    }

    public void reload(){
        // refreshLayout stays null until onViewCreated has run. autoRefresh then ends in onRefresh
        // through the listener set there.
        if (refreshLayout != null)
            refreshLayout.autoRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 14)
            viewModel.loadVideoCourses();
    }
}
