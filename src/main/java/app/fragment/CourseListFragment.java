/*
 * Shows the course videos as a two-column pull-to-refresh grid and drives the learning flow around
 * them through an activity-scoped VideoLearnViewModel. A list is requested on creation, on pull or
 * reload, and when a launched activity returns OK, and each successful response replaces the
 * adapter's contents. A successful list can trigger a learn-state query, and a finished state
 * opens a confirmation dialog that submits the user info. The adapter calls back into this
 * fragment through CourseListCallbacks for hardware checks and video playback.
 */
package app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;
import app.base.BaseFragment;
import app.base.CourseListCallbacks;
import app.config.UiUtils;
import app.viewmodel.VideoLearnViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.Video;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import adapter.VideoListAdapter;
import app.legacy.OldUserCache;
import com.brilaza.twohour.mvvm.model.entity.HardwareCheck;
import com.brilaza.twohour.mvvm.ui.activity.HardwareCheckActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class CourseListFragment extends BaseFragment implements CourseListCallbacks, OnRefreshListener {
    /**
     * Built in onViewCreated, which runs before onActivityCreated registers the observers, so the
     * handlers below can use it.
     */
    private VideoListAdapter adapter;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private VideoLearnViewModel viewModel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the host activity, so fragments of the same activity that ask for
        // VideoLearnViewModel share one instance and its LiveData.
        viewModel = new ViewModelProvider(requireActivity()).get(VideoLearnViewModel.class);
        viewModel.getVideoListResult().observe(getViewLifecycleOwner(), this::handleCourseList);
        viewModel.getUpdateResult().observe(getViewLifecycleOwner(), CourseListFragment::showError);
        // token is an inherited field; the result of this request arrives through the list
        // observer registered above.
        viewModel.loadVideoList("2", token);
        viewModel.getLearnStateResult().observe(getViewLifecycleOwner(), this::handleFinishLearning);
    }

    private void handleCourseList(Resp resp) {
        if (resp != null) {
            if (resp.isSuccess()) {
                Object result = resp.result;
                if (result != null) {
                    // The result is cast unchecked to a video list, and the adapter replaces its
                    // contents with it.
                    List<Video> lis = (List<Video>) result;
                    adapter.setVideos(lis);
                    // When the adapter's overlay is showing, the learn state is fetched as well,
                    // which can end in the finish dialog through handleFinishLearning.
                    if (adapter.getOverlayVisibility() == View.VISIBLE) {
                        refreshData();
                    }
                    // Marks in the shared view model that a list was applied; only a successful,
                    // non-null result reaches here.
                    viewModel.getSavedFlag().setValue(Boolean.TRUE);
                }
            } else {
                // On any failure the grid is emptied first so stale items are not left on screen,
                // then the server message is shown.
                adapter.setVideos(new ArrayList<>());//清空列表数据
                Toast.makeText(requireContext(), resp.resMsg, Toast.LENGTH_SHORT).show();
                if (resp.isNeedLogin()) {//登录凭证丢失
                    // The stored user is cleared and the loading indicator dismissed before the
                    // login screen opens, so the grid stays empty until a later load succeeds.
                    viewModel.clearUser();
                    UiUtils.dismissLoading();
                    Intent intent = new Intent(requireActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Receives the result of updateInfo; it only shows the response message, whether or not the
     * submit succeeded, and ignores null.
     */
    private static void showError(Resp resp) {
        if (resp != null) {
            UiUtils.showToast(resp.resMsg);
        }
    }

    private void handleFinishLearning(Resp resp) {
        if (resp != null) {
            // A finished state asks whether to submit; any other state just shows the server
            // message.
            if (resp.isFinishLearning()) {
                showFinishDialog();
            } else {
                UiUtils.showToast(resp.resMsg);
            }
        }
    }

    private void showFinishDialog() {
        // Back presses and outside touches cannot dismiss the dialog; the negative button has no
        // listener and only closes it, while the positive one submits through onSubmitConfirm.
        new MaterialAlertDialogBuilder(requireContext()).setCancelable(false).setMessage("您已经学完所有课件，是否提交审核？").setTitle("温馨提示").
                setPositiveButton("提交", this::onSubmitConfirm).setNegativeButton("退出", null).show();
    }

    private void onSubmitConfirm(DialogInterface dialog, int which) {
        viewModel.updateInfo(userId, token);
    }

    public static CourseListFragment newInstance(String token, String userid) {
        // Stores the credentials in the arguments bundle under the keys token and userId.
        CourseListFragment fragment = new CourseListFragment();
        Bundle b = new Bundle();
        b.putString("token", token);
        b.putString("userId", userid);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        adapter = new VideoListAdapter(new ArrayList<>(), getActivity());
        adapter.setListener(this);
        // Two columns; the lookup below gives items of view type 10 both columns and every other
        // type one column.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) != 10) {
                    return 1;
                }
                return 2;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected WebView getWebView() {
        return null;
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        viewModel.loadVideoList("2", token);
        // Ends the refresh animation after a fixed 1500 ms delay, independent of when the list
        // response arrives.
        refreshLayout.finishRefresh(1500);
    }

    @Override
    public void reload() {
        // refreshLayout is set only in onViewCreated, so a reload before the view exists does
        // nothing; autoRefresh plays the animation and calls onRefresh.
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onTabSelected() {
        reload();
    }

    /** Both checks passed, and today. */
    @Override
    public boolean isHardwareChecked() {
        // True only when a cached check exists with enable set and both the camera and voice flags
        // set; a missing cache counts as unchecked.
        HardwareCheck check = OldUserCache.getInstance().getHardwareCheck();
        return check != null && check.enable && check.checkCamera && check.checkVoice;
    }

    @Override
    public void playVideo(Intent intent) {
        // Playback uses the same request code as startForResult, so an OK result from the player
        // reloads the list.
        startForResult(intent);
    }

    @Override
    public void startHardwareCheck() {
        startActivity(new Intent(requireActivity(), HardwareCheckActivity.class));
    }

    @Override
    public boolean isLoadMoreEnabled() {
        return true;
    }

    @Override
    public void startForResult(Intent intent) {
        // Request code 14 is matched in onActivityResult; results with another code, or that are
        // not OK, are ignored.
        startActivityForResult(intent, 14);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            viewModel.loadVideoList("2", token);
        }
    }

    @Override
    public void refreshData() {
        // viewModel is assigned in onActivityCreated, so if the adapter calls this earlier,
        // nothing is fetched.
        if (viewModel != null) {
            viewModel.fetchLearnState(userId, token);
        }
    }
}
