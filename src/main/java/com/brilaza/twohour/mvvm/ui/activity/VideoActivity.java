/*
 * Plays one Video taken from the launching intent and then records the study time through
 * FaceDetectViewModel2. When playback completes, either face detection runs first (if the video
 * requires a photo) or the verify request is sent directly. Face results and save results then
 * decide whether to retry, send the user to login, or close. finish() is overridden to show a
 * confirmation dialog, so every real exit goes through super.finish() from a dialog callback or a
 * result handler. The static listener classes hold only weak references to the activity, so player
 * callbacks do not keep it from being collected. Each of them forwards to a private handler only
 * while the activity is still alive.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.brilaza.twohour.mvvm.model.entity.Instruction;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.Video;
import com.google.android.material.snackbar.Snackbar;
import com.tr.player.widget.AliyunVodPlayerView;

import config.PlayerConfigs;
import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;
import com.brilaza.twohour.R;
import screen.ScreenMode;
import screen.ScreenUtils;
import theme.PlayerTheme;
import tips.FinishCallback;
import tips.TipClickHandler;
import app.viewmodel.FaceDetectViewModel2;

import java.lang.ref.WeakReference;

public class VideoActivity extends AppCompatActivity {

    /**
     * Forwards player errors to onPlayerError. It does nothing once the activity has been
     * collected.
     */
    private static class ErrorListener implements IPlayer.OnErrorListener {
        private WeakReference<VideoActivity> activityRef;

        public ErrorListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.onPlayerError(errorInfo);
        }
    }

    /**
     * Forwards player info events to onPlayerInfo, for example the switch to the software decoder.
     */
    private static class InfoListener implements IPlayer.OnInfoListener {
        private WeakReference<VideoActivity> activityRef;

        public InfoListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onInfo(InfoBean infoBean) {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.onPlayerInfo(infoBean);
        }
    }

    /**
     * The back action in the tips view calls closeActivity. That goes through the overridden
     * finish(), so the user still sees the exit confirmation.
     */
    private static class BackClickListener implements FinishCallback {
        private WeakReference<VideoActivity> activityRef;

        public BackClickListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onBackClick() {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.closeActivity();
        }
    }

    private static class TipClickListener implements TipClickHandler.TipClickListener {
        private WeakReference<VideoActivity> activityRef;

        public TipClickListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onContinuePlay() {

        }

        @Override
        public void onStopPlay() {

        }

        /**
         * A loading timeout retries the player directly. Every other error code calls pausePlayer,
         * which also calls retry when the player view exists.
         */
        @Override
        public void onRetryPlay(int errorCode) {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (errorCode == ErrorCode.ERROR_LOADING_TIMEOUT.getValue()) {
                activity.playerView.retry();
            } else {
                activity.pausePlayer(false);
            }
        }

        @Override
        public void onReplay() {

        }
    }

    /**
     * Calls retry on the player view whenever it is present, whatever the flag says.
     */
    private void pausePlayer(boolean fromPause) {
        if (playerView != null) {
            playerView.retry();
        }
    }

    /**
     * 关闭activity
     */
    private void closeActivity() {
        // Goes through the overridden finish(), so it opens the confirmation dialog instead of
        // closing at once.
        finish();
    }

    /**
     * Shows a short "play stopped" toast each time the player reports a stop.
     */
    private static class StopListener implements callback.StopListener {
        private WeakReference<VideoActivity> activityRef;

        public StopListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onStop() {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.showPausedToast();
        }
    }

    /**
     * Only logs the orientation change. Layout is updated from onConfigurationChanged and
     * onWindowFocusChanged.
     */
    private static class OrientationListener implements AliyunVodPlayerView.OrientationChangeListener {
        private final WeakReference<VideoActivity> activityRef;

        public OrientationListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void orientationChange(boolean isLandscape, ScreenMode mode) {
            VideoActivity activity = activityRef.get();
            Logger.debug("from:%s\tmode:%s", isLandscape, mode);
            if (activity == null) {
                return;
            }
        }
    }

    private static class PlayStateListener implements AliyunVodPlayerView.OnPlayStateBtnClickListener {
        WeakReference<VideoActivity> activityRef;

        PlayStateListener(VideoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPlayBtnClick(int playerState) {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.onPlayStateChanged(playerState);
        }
    }

    private static class CompletionListener implements IPlayer.OnCompletionListener {
        private WeakReference<VideoActivity> activityRef;

        public CompletionListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCompletion() {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.onVideoCompleted();
        }
    }

    /**
     * Routes network loss to onNetDisconnected and reconnection to onNetReconnected, together with
     * whether the new connection is mobile.
     */
    private class NetStateListener implements AliyunVodPlayerView.NetConnectedListener {
        WeakReference<VideoActivity> activityRef;

        public NetStateListener(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReNetConnected(boolean isMobile) {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.onNetReconnected(isMobile);
        }

        @Override
        public void onNetUnConnected() {
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.onNetDisconnected();
        }
    }

    private FaceDetectViewModel2 viewModel;

    private AliyunVodPlayerView playerView;
    private TextView tipView;
    /**
     * Read from the "info" extra in onCreate. observeViewModel, setupVideoSource and the result
     * handlers all read its id, URL and title.
     */
    private Video video;

    /// 提示对话框
    private AlertDialog loadingDialog;

    /// 补拍最大次数
    private final int maxRetryCount = 3;

    /// 补拍计数
    private int failCount;

    /**
     * The stop toast uses the activity context, unlike the result toasts, which use the
     * application context.
     */
    private void showPausedToast() {
        Toast.makeText(this, R.string.play_stopped, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * 显示错误对话框，确定后退出
     */
    private void showErrorDialog(String message) {
        new ThemedAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", this::onExitClick)
                .create()
                .show();
    }

    private void showSnackbar(String message) {
        Snackbar.make(tipView, message, Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * 开始人脸检测
     */
    private void startFaceDetect() {
        // Request code 10 is the code onActivityResult checks to pick up the face image and
        // fingers.
        Intent intent = new Intent(VideoActivity.this, FaceDetectLegacyActivity.class);
        startActivityForResult(intent, 10);
        Logger.info("takePhoto: ");
    }

    /**
     * 更新播放窗口的布局
     */
    private void updateOrientationLayout() {
        // Called from onResume, onConfigurationChanged and onWindowFocusChanged, so the layout
        // follows each rotation and each regain of focus. It returns early once onDestroy has
        // cleared the player view.
        if (playerView == null) {
            return;
        }
        Configuration configuration = getResources().getConfiguration();
        int orientation = configuration.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debug("PORTRAIT");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            // Portrait uses a 4:3 box. For example, a 1080-pixel-wide screen gives a height of
            // 1080 * 3 / 4 = 810.
            layoutParams.height = (int) (ScreenUtils.getScreenWidth(this) * 3.0f / 4);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("LANDSCAPE");

            // Devices listed in isBlackDevice skip the fullscreen window flag and the immersive
            // system UI flags. They still get the full-size layout below.
            if (!isBlackDevice()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * 设置播放器监听器
     */
    private void setupPlayerView() {
        // Wires every player callback through the weak wrappers before initPlayer is called.
        // Autoplay is turned on here and toggled again in onResume and onStop.
        playerView.setKeepScreenOn(true);
        playerView.setTheme(PlayerTheme.Blue);
        playerView.setAutoPlay(true);
        playerView.setLoop(false);
        //网络状态监听
        playerView.setNetConnectedListener(new NetStateListener(this));
        //播放完成监听
        playerView.setOnCompletionListener(new CompletionListener(this));
        //停止监听
        playerView.setOnStoppedListener(new StopListener(this));
        //屏幕状态监听
        playerView.setOrientationChangeListener(new OrientationListener(this));
        //播放按钮
        playerView.setOnPlayStateBtnClickListener(new PlayStateListener(this));
        //出错监听
        playerView.setOnErrorListener(new ErrorListener(this));

        //信息监听
        playerView.setOnInfoListener(new InfoListener(this));

        playerView.setOnTipClickListener(new TipClickListener(this));
        //返回监听

        playerView.setOnTipsViewBackClickListener(new BackClickListener(this));

        playerView.initPlayer();
        Logger.debug("initAliyunPlayerView");
    }

    /**
     * 获取进度框
     */
    private AlertDialog getLoadingDialog() {
        // The dialog is created lazily on first use and reused afterwards, so show and dismiss
        // always act on the same instance.
        if (loadingDialog == null) {
            loadingDialog = new ThemedAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(Color.TRANSPARENT))
                    .setCancelable(false)
                    .create();

            Display display = getWindowManager().getDefaultDisplay();
            Window dialogWindow = loadingDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is half the display width. For example, a 1080-pixel display gives 540.
            lp.width = (int) (display.getWidth() * 0.5); //宽高可设置具体大小
            Logger.debug("width->%d", lp.width);
            dialogWindow.setAttributes(lp);
        }
        return loadingDialog;
    }

    /**
     * 设置视频源
     */
    private void setupVideoSource() {
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(video.defaultChannelUrl);
        Logger.debug("uri->%s", urlSource.getUri());
        playerView.setLocalSource(urlSource);
        playerView.setTitle(video.title);
    }

    /**
     * The observers are attached before the two requests are fired, so their results reach the
     * handlers. requestCaptcha needs video to be non-null.
     */
    private void observeViewModel() {
        viewModel.getLoadingState().observe(this, this::onLoadingChanged);
        viewModel.getInstructionResult().observe(this, this::onInstructionLoaded);
        viewModel.getCheckResult().observe(this, this::onFinishResult);
        viewModel.getSubmitResult().observe(this, this::onSaveResult);
        viewModel.getFaceDetectResult().observe(this, this::onFaceResult);

        viewModel.fetchInstruction();
        viewModel.requestCaptcha(video.id);
    }

    private void initView() {
        playerView = findViewById(R.id.player_view);
        tipView = findViewById(R.id.tip);
    }

    /**
     * 应用播放器配置
     */
    private void applyPlayerConfig() {
        if (playerView == null) {
            return;
        }
        playerView.setEnableHardwareDecoder(PlayerConfigs.enableHardwareDecoder);
        playerView.setRenderMirrorMode(PlayerConfigs.mirrorMode);
        playerView.setRenderRotate(PlayerConfigs.rotateMode);

        // The current player config is read, changed by PlayerConfigs, and written back. The cache
        // config is built from the application context.
        PlayerConfig config = playerView.getPlayerConfig();
        PlayerConfigs.applyConfig(config);
        playerView.setPlayerConfig(config);

        CacheConfig cacheConfig = PlayerConfigs.createCacheConfig(getApplicationContext());
        playerView.setCacheConfig(cacheConfig);
    }

    /**
     * 判断设备是否是黑名单，既不能设置全屏的
     */
    private boolean isBlackDevice() {
        // Build.DEVICE is matched without regard to case. The last two entries also require a
        // matching manufacturer, because && binds tighter than ||.
        return ("mx5".equalsIgnoreCase(Build.DEVICE)
                || "Redmi Note2".equalsIgnoreCase(Build.DEVICE)
                || "Z00A_1".equalsIgnoreCase(Build.DEVICE)
                || "hwH60-L02".equalsIgnoreCase(Build.DEVICE)
                || "hermes".equalsIgnoreCase(Build.DEVICE)
                || "V4".equalsIgnoreCase(Build.DEVICE) && "Meitu".equalsIgnoreCase(Build.MANUFACTURER)
                || "m1metal".equalsIgnoreCase(Build.DEVICE) && "Meizu".equalsIgnoreCase(Build.MANUFACTURER));
    }

    /**
     * Every ordinary finish() call, including back and closeActivity, lands here. "确定退出" closes
     * with RESULT_CANCELED, while "继续学习" just dismisses the dialog.
     */
    @Override
    public void finish() {
        new ThemedAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage("您一旦退出当前页面，当前学习记录将不会保存")
                .setCancelable(false)
                .setPositiveButton("确定退出", this::onExitConfirmed)
                .setNegativeButton("继续学习", null)
                .create()
                .show();
    }

    /**
     * Calls super.finish(); calling finish() here would open this dialog again.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        setResult(RESULT_CANCELED);
        super.finish();
    }

    private void onLoadingChanged(Boolean isVisible) {
        // The loading state is unboxed directly, so each true shows the shared dialog and each
        // false dismisses it.
        if (isVisible) {
            getLoadingDialog().show();
        } else {
            getLoadingDialog().dismiss();
        }
    }

    private void onInstructionLoaded(Resp resp) {
        if (resp == null) {
            return;
        }

        // The tip text changes only when the instruction and its remark are both non-null. On
        // failure the message shows as a snackbar, followed by the login redirect when the server
        // asks for it.
        if (resp.isSuccess()) {
            Instruction instruction = (Instruction) resp.result;
            if (instruction != null && instruction.remark != null) {
                tipView.setText(instruction.remark);
            }
        } else {
            showSnackbar(resp.resMsg);

            if (resp.isNeedLogin()) {
                viewModel.navigateToLogin(true);
            }
        }
    }

    private void onFinishResult(@Nullable Resp resp) {
        if (resp == null) {
            return;
        }

        // A failed check shows its message and closes at once through super.finish(), with no
        // confirmation dialog. A successful check does nothing here.
        if (!resp.isSuccess()) {
            if (resp.isNeedLogin()) {
                viewModel.navigateToLogin(true);
            }

            Toast.makeText(getApplication(), resp.resMsg, Toast.LENGTH_SHORT).show();
            super.finish();
        }
    }

    /**
     * Success ends the screen with RESULT_OK. Need-login sends the user to login, and a network
     * error shows an exit-only dialog. Too few face photos offers a retake that starts face
     * detection again, and any other failure shows only a snackbar. A null response is treated as
     * a network failure.
     */
    private void onSaveResult(@Nullable Resp resp) {
        if (resp != null) {
            if (resp.isSuccess()) {
                Logger.info("onResponse: %s", resp.resMsg);

                Toast.makeText(getApplication(), resp.resMsg, Toast.LENGTH_SHORT).show();

                setResult(RESULT_OK);
                super.finish();
            } else if (resp.isNeedLogin()) {
                viewModel.navigateToLogin(true);
            } else if (resp.isNetError()) {
                showErrorDialog(resp.resMsg + "，保存学时失败。请网络连接正常时恢复当前学习，点击退出");
            } else if (resp.isPicNotEnough()) {
                new ThemedAlertDialogBuilder(this)
                        .setTitle("温馨提示")
                        .setMessage("检测到您的人脸对比照片不足，请补拍")
                        .setCancelable(false)
                        .setPositiveButton("确定", this::onRetakeConfirmed)
                        .create()
                        .show();
            } else {
                showSnackbar(resp.resMsg);
            }
        } else {
            showErrorDialog("检测到网络故障，保存学时失败。请网络连接正常时恢复当前学习，点击退出");
        }
    }

    private void onRetakeConfirmed(DialogInterface dialog, int which) {
        startFaceDetect();
    }

    /**
     * Success clears the failure count and sends the verify request for this video. Need-login and
     * network errors are handled before any failure is counted.
     */
    private void onFaceResult(Resp resp) {
        if (resp == null) {
            showErrorDialog("检测到网络故障，人脸对比失败。请网络连接正常时恢复当前学习，点击退出");
            return;
        }

        if (resp.isSuccess()) {
            showSnackbar(resp.resMsg);
            failCount = 0;
            viewModel.sendVerifyCode(video.id);
            return;
        }

        if (resp.isNeedLogin()) {
            viewModel.navigateToLogin(true);
        } else if (resp.isNetError()) {
            showErrorDialog(resp.resMsg + ",人脸对比失败。请网络连接正常时恢复当前学习，点击退出");
        } else if (++failCount < maxRetryCount) {
            new ThemedAlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage(resp.resMsg)
                    .setCancelable(false)
                    .setPositiveButton("继续识别", this::onContinueRecognize)
                    .create()
                    .show();
        } else {
            showErrorDialog("您已经连续三次未通过人脸在线检测，点击退出");
        }
    }

    private void onContinueRecognize(DialogInterface dialog, int which) {
        startFaceDetect();
    }

    private void onExitClick(DialogInterface dialog, int which) {
        setResult(RESULT_CANCELED);
        super.finish();
    }

    /**
     * Videos that require a photo start face detection. Other videos send the verify request
     * directly. Nothing is sent once onDestroy has cleared playerView.
     */
    private void onVideoCompleted() {
        Toast.makeText(this, R.string.play_completed, Toast.LENGTH_SHORT)
                .show();

        if (playerView != null) {
            if (video.isTakePhoto()) {
                startFaceDetect();
            } else {
                viewModel.sendVerifyCode(video.id);
            }
        }
    }

    /**
     * 播放器错误回调
     */
    private void onPlayerError(ErrorInfo errorInfo) {
        if (errorInfo.getCode() == ErrorCode.ERROR_SERVER_NO_RESPONSE) {
            // 暂不处理
        }
    }

    /**
     * 播放器信息回调
     */
    private void onPlayerInfo(InfoBean infoBean) {
        InfoCode code = infoBean.getCode();

        // Only the switch to the software video decoder is reported to the user. Every other info
        // code is ignored.
        switch (code) {
            case SwitchToSoftwareVideoDecoder:
                Toast.makeText(this, R.string.switch_to_software_decoder, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Playback is paused and the player view shows its own error tip with a fixed code and a
     * "cannot connect to server" message.
     */
    private void onNetDisconnected() {
        //暂停播放
        playerView.pause();
        //显示无法连接到服务器的错误提示
        playerView.showErrorTip(537198596, Integer.toHexString(537198596), "无法连接到服务器");

        Logger.debug("onNetUnConnected");
    }

    private void onPlayStateChanged(int playerState) {
        if (playerState == IPlayer.started) {
            //开始状态
            Logger.debug("started");
        } else if (playerState == IPlayer.paused) {
            Logger.debug("paused");
        }
    }

    private void onNetReconnected(boolean isMobile) {
        Logger.debug("onReNetConnected->%s", isMobile);
        // Playback is retried only when the restored connection is mobile.
        if (isMobile) {
            playerView.retry();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10 from startFaceDetect is handled. An OK result without both extras is
        // dropped, so face detection stays unsent and nothing else happens. A cancelled detection
        // closes the screen through super.finish(), with no confirmation.
        if (10 == requestCode) {
            if (RESULT_OK == resultCode) {
                String fingers = data.getStringExtra("currentFingers");
                String imgPath = data.getStringExtra("imgPath");
                if (fingers == null || imgPath == null) {
                    return;
                }
                Logger.info("onActivityResult: fingers->%s", fingers);
                viewModel.detectFace(fingers, video.id, imgPath);
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                super.finish();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        viewModel = new ViewModelProvider(this).get(FaceDetectViewModel2.class);

        //获取视频实例
        Intent intent = getIntent();
        // A missing "info" extra ends the screen before any view is set up, so the later steps can
        // rely on video being set.
        if (intent != null) {
            video = intent.getParcelableExtra("info");
            if (video == null) {
                Toast.makeText(getApplication(), "无法播放", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                super.finish();
                return;
            }
        }

        // The views must be bound before the observers and the player setup use tipView and
        // playerView. Listeners are attached and initPlayer called before the config and source
        // are applied.
        initView();
        observeViewModel();
        setupPlayerView();
        applyPlayerConfig();
        setupVideoSource();
    }

    @Override
    protected void onDestroy() {
        // Clearing the field makes later null checks, for example in onResume or onVideoCompleted,
        // skip the destroyed player.
        if (playerView != null) {
            playerView.destroy();
            playerView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the player view reports the key as not handled, the activity returns false and
        // skips the default handling, such as back. Otherwise the superclass handles the key.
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
        updateOrientationLayout();

        //设置自动播放
        if (playerView != null) {
            // Autoplay is turned back on and playback resumes whenever the activity returns to the
            // foreground.
            playerView.setAutoPlay(true);
            playerView.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("onStop");
        //设置不自动播放
        if (playerView != null) {
            // Autoplay is turned off and playback paused while the activity is not visible,
            // matching the resume in onResume.
            playerView.setAutoPlay(false);
            playerView.pause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("onConfigurationChanged");
        updateOrientationLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateOrientationLayout();
    }
}
