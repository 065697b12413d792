/*
 * Plays a course video described by a VideoInfo from the intent, pauses it at capture moments so
 * the learner goes through face detection, and reports progress through CourseViewModel. onCreate
 * reads the intent and chooses the face-detection screen, then wires the view, the ViewModel
 * observers, the player listeners, the player config and the source, in that order. Player
 * callbacks reach the activity through small listener classes. Position events drive
 * onPlaybackPositionChanged, which restores a stored position, raises a countdown dialog when a
 * moment is crossed and reports completion near the end. ViewModel results land in onSaveResult,
 * whose dialogs either retry the request or close the page with super.finish, which skips the
 * confirming finish override.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.config.SpUtils;
import app.viewmodel2.CourseViewModel;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.edu.twohour.model.entity.Shot;
import com.edu.twohour.model.entity.TestBean;
import com.edu.twohour.model.entity.VideoCourse;
import com.edu.twohour.model.entity.VideoInfo;
import com.tr.player.widget.AliyunVodPlayerView;
import config.PlayerConfigs;
import logging.Logger;
import theme.PlayerTheme;
import screen.ScreenMode;
import screen.ScreenUtils;
import control.VideoPlayerListeners;
import ui.dialog.ThemedAlertDialogBuilder;
import tips.FinishCallback;
import tips.TipClickHandler;
import playback.StopListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 功能描述：视频播放页，负责播放课件、线路切换、截屏触发、检测入口和播放记录保存。
 */
public class VideoActivity extends AppCompatActivity {
    /**
     * Built lazily by getShot from captureCount and duration, and null until getShot first runs.
     */
    private Shot shot;
    /**
     * Set by the test-result observer; openTestActivity opens the test page only when this is
     * non-null.
     */
    private TestBean testData;
    private VideoInfo videoInfo;
    /**
     * Video length in milliseconds, set only by getShot. It stays 0 until then, which keeps the
     * near-end completion check in onPlaybackPositionChanged off.
     */
    private long duration = 0;
    private AliyunVodPlayerView playerView;
    /**
     * Index of the last line chosen in the line dialog; it is also the checked item when that
     * dialog is first built.
     */
    private int lineIndex = 0;
    /**
     * One label per channel from the intent; stays null when the channel list is missing or empty.
     */
    private String[] lineNames;
    /**
     * Created on first use and reused for every later show.
     */
    private AlertDialog lineDialog;
    /**
     * Face-detection screen started once per capture moment, with the moment's index as the
     * request code.
     */
    private Intent faceIntent;
    private CourseViewModel viewModel;
    private boolean wasLoaded = false;
    private boolean wasPaused = false;
    /**
     * Created with the activity, so its ticks run on the same thread and may update the dialog.
     */
    private Handler handler = new Handler();
    /**
     * The queued countdown tick, kept so that dismissing the dialog or destroying the activity can
     * cancel it.
     */
    private Runnable faceCountdown;
    /**
     * Last playback position in milliseconds. -1 means no position event yet, which sends the
     * first event down the restore path instead.
     */
    private long lastPosition = -1;
    /**
     * True while a capture dialog is showing; onResume does not resume playback then.
     */
    private boolean shotPending;
    /** The finish is reported once; later progress events and the completion report nothing. */
    private boolean finishReported;

    private void initView() {
        playerView = findViewById(R.id.playerViewId);
        playerView.setOnChangeDataListener(new VideoPlayerListeners.OnDataChangeListener() {
            @Override
            public void onDataChange() {
                showLineSwitchDialog();
            }


        });
        findViewById(R.id.lineSwitchButtonId)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLineSwitchDialog();
                    }
                });

    }

    /**
     * Prefers the player's reported duration. When there is no player, or it reports 0 or less,
     * this uses videoInfo.duration times 1000, so 600 becomes 600000.
     */
    private Shot getShot() {
        if (shot == null) {
            if (playerView == null || playerView.getDuration() <= 0) {
                duration = videoInfo.duration * 1000L;
            } else {
                duration = playerView.getDuration();
            }
            // The Shot is cached, so a later change in the player's duration does not rebuild it.
            shot = new Shot(videoInfo.captureCount, duration);
        }
        return shot;
    }

    /*----------------------播放相关-------------------------------*/

    private static class WeakPreparedListener implements IPlayer.OnPreparedListener {
        private WeakReference<VideoActivity> activityRef;

        public WeakPreparedListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPrepared() {
            // The static nested listeners reach the activity only through a weak reference, and
            // they drop the event once it has been collected.
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPlayerPrepared();
            }
        }

    }

    private void setupPlayerListeners() {
        playerView.setKeepScreenOn(true);

        playerView.setTheme(PlayerTheme.Blue);
        playerView.setAutoPlay(true);
        playerView.setFullScreenEnabled(false);

        playerView.setNetConnectedListener(new WeakNetConnectedListener(this));
        playerView.setOnPreparedListener(new WeakPreparedListener(this));
        playerView.setOnCompletionListener(new WeakCompletionListener(this));
        playerView.setOnStoppedListener(new WeakStoppedListener(this));
        playerView.setOrientationChangeListener(new WeakOrientationListener(this));
        playerView.setOnPlayStateBtnClickListener(new WeakPlayStateListener(this));
        playerView.setOnErrorListener(new WeakErrorListener(this));
        playerView.setOnInfoListener(new WeakInfoListener(this));
        playerView.setOnTipClickListener(new WeakTipClickListener(this));
        playerView.setOnTipsViewBackClickListener(new WeakFinishListener(this));

        // prepare() is called after every listener is attached; onCreate applies the config and
        // loads the source only afterwards.
        playerView.prepare();
        Logger.debug("initAliyunPlayerView");
    }


    private void applyPlayerConfig() {
        if (playerView != null) {
            playerView.setEnableHardwareDecoder(PlayerConfigs.enableHardwareDecoder);
            playerView.setRenderMirrorMode(PlayerConfigs.mirrorMode);
            playerView.setRenderRotate(PlayerConfigs.rotateMode);

            // Reads the player's current config, lets PlayerConfigs.applyConfig change it, then
            // writes it back.
            PlayerConfig config = playerView.getPlayerConfig();
            PlayerConfigs.applyConfig(config);
            playerView.setPlayerConfig(config);

            playerView.setCacheConfig(PlayerConfigs.createCacheConfig(getApplicationContext()));
        }
    }

    private class WeakNetConnectedListener implements AliyunVodPlayerView.NetConnectedListener {
        WeakReference<VideoActivity> activityRef;

        public WeakNetConnectedListener(VideoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onNetReconnected(boolean connected) {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onNetReconnected(connected);
            }
        }

        @Override
        public void onNetDisconnected() {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onNetDisconnected();
            }
        }
    }

    private static class WeakCompletionListener implements IPlayer.OnCompletionListener {
        private WeakReference<VideoActivity> activityRef;

        public WeakCompletionListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCompletion() {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPlaybackCompleted();
            }
        }


    }

    private static class WeakStoppedListener implements StopListener {
        private WeakReference<VideoActivity> activityRef;

        public WeakStoppedListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onStop() {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPlayerStopped();
            }
        }
    }

    private static class WeakOrientationListener implements AliyunVodPlayerView.OrientationChangeListener {
        private final WeakReference<VideoActivity> activityRef;

        public WeakOrientationListener(VideoActivity audioPlayActivity) {
            activityRef = new WeakReference<>(audioPlayActivity);
        }

        /**
         * 播放视图方向变化回调
         */
        @Override
        public void onOrientationChanged(boolean from, ScreenMode currentMode) {
            VideoActivity suggestionPlayActivity = activityRef.get();
            // Only logs the change. The layout is adjusted in onConfigurationChanged,
            // onWindowFocusChanged and onResume.
            Logger.debug("from:%s\tmode:%s", from, currentMode);
            if (suggestionPlayActivity != null) {
                if (currentMode == ScreenMode.Small) {

                }

            }
        }

    }

    private static class WeakPlayStateListener implements AliyunVodPlayerView.PlayStateListener {
        WeakReference<VideoActivity> activityRef;

        WeakPlayStateListener(VideoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPlayStateChanged(int i) {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPlayStateChanged(i);
            }
        }
    }


    private static class WeakErrorListener implements IPlayer.OnErrorListener {
        private WeakReference<VideoActivity> activityRef;

        public WeakErrorListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPlayerError(errorInfo);
            }
        }


    }

    private static class WeakInfoListener implements IPlayer.OnInfoListener {
        private WeakReference<VideoActivity> activityRef;

        public WeakInfoListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onInfo(InfoBean infoBean) {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPlayerInfo(infoBean);
            }
        }


    }

    private static class WeakTipClickListener implements TipClickHandler.TipClickListener {
        private WeakReference<VideoActivity> activityRef;

        public WeakTipClickListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onTipClick(int tt) {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                // A loading-timeout tip retries the player directly. Any other tip goes through
                // resumePlayback, which also ends in retry().
                if (tt == ErrorCode.ERROR_LOADING_TIMEOUT.getValue()) {
                    activity.playerView.retry();
                } else {
                    activity.resumePlayback(false);
                }
            }
        }

        @Override
        public void onTipRetry() {

        }

        @Override
        public void onTipBack() {

        }

        @Override
        public void onTipLineSwitch() {

        }


    }

    private static class WeakFinishListener implements FinishCallback {

        private WeakReference<VideoActivity> activityRef;

        public WeakFinishListener(VideoActivity vodPlayActivity) {
            this.activityRef = new WeakReference<>(vodPlayActivity);
        }

        @Override
        public void onFinish() {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                activity.closeActivity();
            }
        }

    }

    private void observeViewModel() {

        // Both observers are attached before the two requests below are sent; their results arrive
        // in setTestData and onSaveResult.
        viewModel.getTestResult().observe(this, bean -> setTestData(bean));
        viewModel.getOperationResult().observe(this, result -> onSaveResult(result));

        viewModel.loadTests(videoInfo.courseWareId);
        // like(videoInfo) is sent again on retry and on each line switch; every outcome comes back
        // through onSaveResult.
        viewModel.like(videoInfo);
    }

    private void setTestData(TestBean bean) {
        testData = bean;
    }

    /**
     * Handles four outcomes, split by checked and success. A checked success stores lastPosition
     * in the ViewModel. A checked failure offers exit, which stores the position, or a retry
     * through like. An unchecked success stops playback, sets RESULT_OK and leads to the test
     * page. An unchecked failure offers exit or a retry through cancelLike.
     */
    private void onSaveResult(CourseViewModel.ActionResult result) {
        if (result.checked) {
            if (result.success) {
                // lastPosition is narrowed to int and is still -1 if no position event has arrived
                // yet.
                viewModel.setPlaybackPosition((int) lastPosition);
            } else {
                new ThemedAlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title)
                        .setMessage(result.message)
                        .setCancelable(false)
                        .setNegativeButton("退出", (dialog, which) -> {
                            exitAndRetainRecord(dialog, which);
                        })
                        .setPositiveButton("重试", (dialog, which) -> {
                            onRetryPlayback(dialog, which);
                        })
                        .show();
            }

        } else {
            if (result.success) {
                viewModel.stopPlayback();
                setResult(RESULT_OK);
                // The dialog cannot be cancelled, so its single button leading to openTestActivity
                // is the only way on.
                new ThemedAlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title)
                        .setMessage("保存学时成功")
                        .setCancelable(false)
                        .setNegativeButton("确定", (dialog, which) -> {
                            openTestActivity(dialog, which);
                        })
                        .show();
            } else {
                new ThemedAlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title)
                        .setMessage(result.message)
                        .setCancelable(false)
                        .setNegativeButton("退出", (dialog, which) -> {
                            onExitConfirmed(dialog, which);
                        })
                        .setPositiveButton("重试", (dialog, which) -> {
                            onRetryClick(dialog, which);
                        })
                        .show();
            }
        }
    }

    /**
     * super.finish leaves without the confirmation dialog of the overridden finish.
     */
    private void exitAndRetainRecord(DialogInterface dialog, int which) {
        viewModel.setPlaybackPosition((int) lastPosition);
        super.finish();
    }

    private void onRetryPlayback(DialogInterface dialog, int which) {
        viewModel.like(videoInfo);
    }

    /**
     * Closes this page first. The test page opens only if the test data has already arrived;
     * otherwise the learner simply leaves.
     */
    private void openTestActivity(DialogInterface dialog, int which) {
        super.finish();
        if (testData != null) {
            startActivity(new Intent(this, TestActivity.class)
                    .putExtra("data", testData));
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        super.finish();
    }

    private void onRetryClick(DialogInterface dialog, int which) {
        viewModel.cancelLike(videoInfo);
    }

    /*------------------播放状态-----------------*/
    private void onNetDisconnected() {
        // Pauses, then shows the error tip with a fixed code and the same code as hex text.
        playerView.pause();
        playerView.showError(537198596, Integer.toHexString(537198596), "无法连接到服务器");
        Logger.debug("onNetUnConnected");
    }

    private void onNetReconnected(boolean wifi) {
        Logger.debug("onReNetConnected->%s", wifi);
        if (wifi) {
            playerView.retry();
        }
    }

    /**
     * Reached both from the completion callback and from the near-end check in
     * onPlaybackPositionChanged; the flag lets only the first call do the work.
     */
    private void onPlaybackCompleted() {
        if (finishReported) {
            return;
        }
        finishReported = true;
        Toast.makeText(VideoActivity.this, R.string.play_completed, Toast
                .LENGTH_SHORT).show();
        if (playerView != null) {
            // The outcome of cancelLike comes back through onSaveResult, whose dialogs decide
            // whether the page closes.
            viewModel.cancelLike(videoInfo);
        }
    }

    private void onPlayerError(ErrorInfo errorInfo) {
        // 服务器无响应时不做额外处理
        if (errorInfo.getCode() == ErrorCode.ERROR_SERVER_NO_RESPONSE) {
        }
    }

    private void onPlayerInfo(InfoBean infoBean) {
        switch (infoBean.getCode()) {
            case SwitchToSoftwareVideoDecoder:
                Toast.makeText(VideoActivity.this, R.string.switch_to_software_decoder, Toast
                        .LENGTH_SHORT).show();
                break;
            case CurrentPosition:
                // The extra value of a CurrentPosition event is the playback position, compared
                // against duration in milliseconds.
                onPlaybackPositionChanged(infoBean.getExtraValue());
                break;
            default:
                break;
        }
    }

    /**
     * Runs for each position event. The first event after launch restores the stored position.
     * Every later event saves progress, handles the next uncaptured moment and checks whether the
     * end is near.
     */
    public void onPlaybackPositionChanged(long current) {
        // Taken only on the first event, and only when the stored position is above -1. It reads
        // shot.momentList, so shot must already exist. With a stored position of 125000, moments
        // at 60000 and 125000 are marked captured and one at 180000 is not.
        if (lastPosition == -1 && SpUtils.getDefault().getLong("curPosition") > -1) {
            // Moments at or before the resume point count as already captured, the last one
            // included.
            for (int i = 0; i < shot.momentList.size(); i++) {
                Shot.Moment moment = shot.momentList.get(i);
                if (SpUtils.getDefault().getLong("curPosition") >= moment.moment) {
                    moment.isShot = true;
                }
            }
            // Seeks to the stored position and returns before saving or checking moments. Because
            // lastPosition is now set, the next event takes the normal path.
            playerView.seekTo(SpUtils.getDefault().getLong("curPosition"));
            lastPosition = SpUtils.getDefault().getLong("curPosition");
            return;
        } else {
            // Every later event overwrites the stored position, and the next launch resumes from
            // it.
            SpUtils.getDefault().putLong("curPosition", current);
            lastPosition = current;
        }
        Logger.info("onChange:current->%d\tshot->%s", current, shot);
        if (shot != null) {
            // Because of the break below, only the first moment not yet captured is examined per
            // event.
            for (int i = 0; i < shot.momentList.size(); i++) {
                Shot.Moment moment1 = shot.momentList.get(i);
                if (moment1.isShot) {
                    continue;
                } else {
                    long last = shot.lastPosition;
                    long m = moment1.moment;
                    // A moment fires when this event crosses it, for example previous position
                    // 59500, moment 60000 and current position 60500.
                    if (last < m && current >= m) {
                        Logger.debug("shot %d->(%d\t%d\t%d)", i + 1, shot.lastPosition, moment1.moment
                                , current);
                        playerView.pauseOnShot();
                        shotPending = true;

                        // The moment's index is kept in an array so the lambdas can capture it. It
                        // becomes the request code for the face screen and, in onActivityResult,
                        // the index of the moment to mark.
                        int[] requestCode = {i};
                        AlertDialog dialog = new ThemedAlertDialogBuilder(this)
                                .setTitle(R.string.dialog_title)
                                .setCancelable(false)
                                .setMessage("5秒后将进行人脸识别")
                                .setPositiveButton("确定", (dialog1, which) -> startFaceDetect(requestCode, dialog1, which))
                                .setOnDismissListener(dialog1 -> onShotDialogDismiss(dialog1))
                                .create();
                        // The countdown starts when the dialog is shown, not when it is built.
                        dialog.setOnShowListener(dialog1 -> startFaceCountdown(dialog, requestCode, dialog1));
                        dialog.show();
                    } else if (last > m + 1000) {
                        playerView.seekTo((int) (m - 10000));
                    }
                    // Updated only while some moment is still uncaptured.
                    shot.lastPosition = current;
                    break;
                }
            }
        }

        // Within five seconds of the end counts as finished. With duration 600000, a position of
        // 595001 pauses the player and reports completion.
        if (duration > 0 && current > duration - 5000) {
            playerView.pauseOnShot();
            onPlaybackCompleted();
        }
    }

    private void startFaceCountdown(AlertDialog dialog, int[] requestCode, DialogInterface dialog1) {
        // The first tick fires one second after the dialog shows; the runnable is stored in
        // faceCountdown so that it can be cancelled.
        final int[] countdown = {5};
        faceCountdown = () -> onFaceCountdownTick(countdown, dialog, dialog1, requestCode);
        handler.postDelayed(faceCountdown, 1000);
    }

    private void onFaceCountdownTick(int[] countdown, AlertDialog dialog, DialogInterface dialog1, int[] requestCode) {
        // Counts down from 5, so the message shows 4, 3, 2 and 1. The fifth tick, about five
        // seconds after showing, dismisses the dialog and starts face detection.
        countdown[0]--;
        if (countdown[0] <= 0) {
            // Dismissing runs onShotDialogDismiss, which clears shotPending; the dismiss is
            // skipped once the activity is finishing.
            if (!isFinishing()) {
                dialog1.dismiss();
            }
            startActivityForResult(faceIntent, requestCode[0]);
        } else {
            dialog.setMessage(String.format(Locale.CHINA, "%d秒后将进行人脸识别", countdown[0]));
            handler.postDelayed(faceCountdown, 1000);
        }
    }

    private void startFaceDetect(int[] requestCode, DialogInterface d, int w) {
        // The positive button also dismisses the dialog, and its dismiss listener cancels the
        // countdown, so detection starts only once.
        startActivityForResult(faceIntent, requestCode[0]);
    }

    private void onShotDialogDismiss(DialogInterface d) {
        // Clearing the flag lets onResume resume playback again; any queued tick is removed.
        shotPending = false;
        if (faceCountdown != null) {
            handler.removeCallbacks(faceCountdown);
        }
    }

    private void onPlayStateChanged(int playerState) {
        // 3：播放中，4：已暂停
        if (playerState == 3) {
            Logger.debug("started");
        } else if (playerState == 4) {
            Logger.debug("paused");
        }
    }


    private void onPlayerPrepared() {
        Logger.debug("captureCount->%d\tduration->%d", videoInfo.captureCount, playerView.getDuration());
        // Building the Shot here lets it use the player's real duration instead of the value taken
        // from videoInfo.
        getShot();

    }

    private void onPlayerStopped() {
        Toast.makeText(VideoActivity.this, R.string.play_stopped, Toast
                .LENGTH_SHORT).show();

    }

    private void loadSource() {
        // Builds the source from the current channelUrl; a line switch calls this again after
        // changing videoInfo. The title format receives courseTitle for both of its placeholders.
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(videoInfo.channelUrl);
        Logger.debug("uri->%s", urlSource.getUri());
        playerView.setLocalSource(urlSource);
        playerView.setTitle(videoInfo.courseTitle);
        ((TextView) findViewById(R.id.titleViewId)).setText(
                String.format(getResources().getString(R.string.titleFormat), videoInfo.courseTitle, videoInfo.courseTitle));

    }

    private void closeActivity() {
        // Goes through the overridden finish, so the learner still sees the exit confirmation.
        finish();
    }

    private void resumePlayback(boolean showTip) {
        if (playerView != null) {

            // Retries the player when it still exists.
            playerView.retry();
        }
    }

    private void showLineSwitchDialog() {
        // lineNames and lineIndex are read only when the dialog is first built.
        if (lineDialog == null) {
            lineDialog = new AlertDialog.Builder(this)
                    .setTitle("播放失败或网络卡顿，可点击切换线路。会在当前播放时间节点继续播放")
                    .setSingleChoiceItems(lineNames, lineIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            playerView.showTip("卡顿点击可换线路");
                            // The chosen line is applied through changeData, the like request is
                            // sent again for it, and the source is reloaded from videoInfo.
                            videoInfo.changeData(which);
                            lineIndex = which;
                            viewModel.like(videoInfo);
                            loadSource();
                            // Resumes five seconds before the last known position, so 125000 seeks
                            // to 120000; positions of 5000 or less are used as they are.
                            playerView.seekTo(lastPosition > 5000 ? lastPosition - 5000 : lastPosition);
                            dialog.dismiss();

                        }
                    })
                    .create();
        }
        lineDialog.show();
    }

    private void applyOrientationLayout() {
        // Portrait keeps the system bars and gives the player a 4:3 box, so a 1080-pixel-wide
        // screen gets 810 pixels of height. Landscape fills the parent and, except on the devices
        // matched by isLegacyDevice, goes immersive full screen.
        if (playerView != null) {
            Configuration conf = getResources().getConfiguration();
            if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Logger.debug("PORTRAIT");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView
                        .getLayoutParams();
                params.height = (int) ((ScreenUtils.getScreenWidth(this) * 3.0f
                        ) / 4);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Logger.debug("LANDSCAPE");
                if (!isLegacyDevice()) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerView
                        .getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    private boolean isLegacyDevice() {
        // Matches Build.DEVICE without regard to case; two entries also require a particular
        // Build.MANUFACTURER.
        String model = Build.DEVICE;
        // 这些机型横屏时不设置全屏标志
        return "mx5".equalsIgnoreCase(model)
                || "Redmi Note2".equalsIgnoreCase(model)
                || "Z00A_1".equalsIgnoreCase(model)
                || "hwH60-L02".equalsIgnoreCase(model)
                || "hermes".equalsIgnoreCase(model)
                || ("V4".equalsIgnoreCase(model) &&
                "Meitu".equalsIgnoreCase(Build.MANUFACTURER))
                || ("m1metal".equalsIgnoreCase(model) &&
                "Meizu".equalsIgnoreCase(Build.MANUFACTURER));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout_id);
        viewModel = new ViewModelProvider(this).get(CourseViewModel.class);
        Intent intent = getIntent();
        if (intent != null) {
            videoInfo = intent.getParcelableExtra("info");
            Logger.debug("videoInfo->%s", videoInfo);
            // Without an info extra the page closes with RESULT_CANCELED through super.finish,
            // skipping the exit confirmation.
            if (videoInfo == null) {
                Toast.makeText(getApplication(), "无法播放", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                super.finish();
                return;
            }

            // If either native library fails to load, the other face-detection activity is used
            // instead.
            try {
                System.loadLibrary("engine");
                System.loadLibrary("opencv_java4");
                faceIntent = new Intent(this, FaceDetectActivity3.class);
            } catch (UnsatisfiedLinkError e) {
                faceIntent = new Intent(this, FaceDetectActivity.class);
            }
            faceIntent.putExtra("info", videoInfo);
            // The channel list from the video_list extra is stored on videoInfo; its size sets how
            // many line labels exist, numbered from 1.
            videoInfo.channelList = (ArrayList<VideoCourse.Channel>) intent.getSerializableExtra("video_list");
            if (videoInfo.channelList != null && videoInfo.channelList.size() > 0) {
                lineNames = new String[videoInfo.channelList.size()];
                for (int i = 0; i < videoInfo.channelList.size(); i++) {
                    lineNames[i] = "播放线路" + (i + 1);
                }
            }
        } else {
            Toast.makeText(getApplication(), "无法播放", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            super.finish();
            return;
        }

        initView();
        observeViewModel();
        setupPlayerListeners();

        applyPlayerConfig();
        loadSource();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyOrientationLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("onConfigurationChanged");
        applyOrientationLayout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When playerView.onKeyDown returns false, the key is reported as unhandled and super is
        // not called; only a true result passes the key on to super.
        if (playerView != null && !playerView.onKeyDown(keyCode, event)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("onResume");
        applyOrientationLayout();
        // Playback is not resumed while a capture dialog is waiting, so coming back to the page
        // does not play past the moment.
        if (playerView != null && !shotPending) {
            playerView.setAutoPlay(true);
            playerView.resume();
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("onStop");
        if (playerView != null) {
            // Autoplay is turned off while the page is stopped and turned back on in onResume.
            playerView.setAutoPlay(false);
            playerView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing and nulling playerView makes the null checks elsewhere skip the player.
        // Removing the tick keeps a queued countdown from starting face detection after
        // destruction.
        if (playerView != null) {
            playerView.release();
            playerView = null;
        }
        if (faceCountdown != null) {
            handler.removeCallbacks(faceCountdown);
            faceCountdown = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every plain finish() call, such as from closeActivity, asks for confirmation first, and
        // choosing to keep learning only closes the dialog. The rest of the class calls
        // super.finish to leave without asking.
        new ThemedAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage("您一旦退出当前页面，当前学习记录将不会保存")
                .setCancelable(false)
                .setPositiveButton("确定退出", (dialog, which) -> {
                    finishWithResult(dialog, which);
                }).setNegativeButton("继续学习", null)
                .create()
                .show();
    }

    private void finishWithResult(DialogInterface dialog, int which) {
        setResult(RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("requestCode->%d, resultCode->%d", requestCode, resultCode);
        // requestCode is the index of the moment that opened the face screen. RESULT_OK marks that
        // moment captured so it will not fire again. Result code 1 closes the page without
        // confirmation. Any other code leaves the moment open, so onPlaybackPositionChanged later
        // seeks back before it.
        if (RESULT_OK == resultCode) {
            if (shot != null) {
                shot.momentList.get(requestCode).isShot = true;
            } else {
                // With no Shot to mark, a successful result closes the page.
                super.finish();
            }

        } else if (1 == resultCode) {
            super.finish();
        }
    }

}
