// Stand-in for the Aliyun demo player widget (no served build, no video decoder on a JVM): it plays
// a source by the clock. The position advances with the main looper's time while playing, moves on
// seek (told to the info listener afterwards, never inside the seek), and playback completes at the
// media's length. The length is the source address's "duration" query parameter in seconds, 60 s
// if absent (as on the seeded course addresses). Nothing is decoded or drawn but a line of text:
// the title, the position or a tip. A loss or return of the device's network is told to the
// network listener.
package com.tr.player.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;

import java.util.Locale;

import callback.StopListener;
import control.VideoPlayerListeners;
import screen.ScreenMode;
import theme.PlayerTheme;
import tips.FinishCallback;
import tips.TipClickHandler;

/**
 * Plays a source by the clock and shows one line of text, unlike the Aliyun widget, which decodes
 * and draws the video with its own controls. The state goes from idle to prepared, then started,
 * paused or completion. setLocalSource prepares at once and calls the listeners synchronously.
 * start schedules tick every second on the main looper, and advance adds the elapsed uptime to the
 * position, never past the length.
 */
public class AliyunVodPlayerView extends FrameLayout {
    private static final int idle = 0;
    private static final long TICK_MS = 1000;
    private static final long DEFAULT_DURATION_MS = 60_000;

    /** The network state as the widget reports it; both versions' names are called. */
    public interface NetConnectedListener {
        default void onReNetConnected(boolean isMobile) {
        }

        default void onNetUnConnected() {
        }

        default void onNetReconnected(boolean isMobile) {
        }

        default void onNetDisconnected() {
        }
    }

    public interface OrientationChangeListener {
        default void orientationChange(boolean isLandscape, ScreenMode mode) {
        }

        default void onOrientationChanged(boolean isLandscape, ScreenMode mode) {
        }
    }

    public interface OnPlayStateBtnClickListener {
        void onPlayBtnClick(int playerState);
    }

    public interface PlayStateListener {
        void onPlayStateChanged(int playerState);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    private final Runnable ticker = this::tick;
    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetChanged();
        }
    };
    private boolean netUp = true;

    /**
     * Kept only so getPlayerConfig can return it; its timeout and retry count are never read,
     * because nothing here loads over the network, unlike the SDK's player, which applies them.
     */
    private PlayerConfig playerConfig = new PlayerConfig();
    private boolean hardwareDecoder;
    private boolean fullScreenEnabled = true;
    private boolean autoPlay;
    private boolean loop;
    private UrlSource source;
    private String title;

    private int state = idle;
    private long duration;
    private long position;
    private long lastTickAt;
    private int errorCode;

    private IPlayer.OnPreparedListener preparedListener;
    private IPlayer.OnCompletionListener completionListener;
    private IPlayer.OnErrorListener errorListener;
    private IPlayer.OnInfoListener infoListener;
    private StopListener stopListener;
    private NetConnectedListener netConnectedListener;
    private OrientationChangeListener orientationChangeListener;
    private OnPlayStateBtnClickListener playStateBtnClickListener;
    private PlayStateListener playStateListener;
    private TipClickHandler.TipClickListener tipClickListener;

    public AliyunVodPlayerView(Context context) {
        this(context, null);
    }

    public AliyunVodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        addView(textView);
        // a tap on a shown tip is the tip's button; otherwise it toggles play and pause
        setOnClickListener(v -> onViewClick());
    }

    /**
     * Themes, mirror and rotate modes, cache settings and the tip-back and data-change listeners
     * are taken and dropped in this stub; the Aliyun widget applies them to its player and
     * controls.
     */
    public void setTheme(PlayerTheme theme) {
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setFullScreenEnabled(boolean enabled) {
        this.fullScreenEnabled = enabled;
    }

    public void setEnableHardwareDecoder(boolean enable) {
        this.hardwareDecoder = enable;
    }

    public void setRenderMirrorMode(IPlayer.MirrorMode mode) {
    }

    public void setRenderRotate(IPlayer.RotateMode mode) {
    }

    public PlayerConfig getPlayerConfig() {
        return playerConfig;
    }

    public void setPlayerConfig(PlayerConfig config) {
        this.playerConfig = config;
    }

    public void setCacheConfig(CacheConfig config) {
    }

    public void setTitle(String title) {
        this.title = title;
        show(title);
    }

    public void setNetConnectedListener(NetConnectedListener l) {
        netConnectedListener = l;
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnStoppedListener(StopListener l) {
        stopListener = l;
    }

    public void setOrientationChangeListener(OrientationChangeListener l) {
        orientationChangeListener = l;
    }

    public void setOnPlayStateBtnClickListener(OnPlayStateBtnClickListener l) {
        playStateBtnClickListener = l;
    }

    public void setOnPlayStateBtnClickListener(PlayStateListener l) {
        playStateListener = l;
    }

    public void setOnErrorListener(IPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void setOnInfoListener(IPlayer.OnInfoListener l) {
        infoListener = l;
    }

    public void setOnTipClickListener(TipClickHandler.TipClickListener l) {
        tipClickListener = l;
    }

    public void setOnTipsViewBackClickListener(FinishCallback l) {
    }

    public void setOnChangeDataListener(VideoPlayerListeners.OnDataChangeListener l) {
    }

    /** The player is made; a source set later is prepared at once. */
    public void initPlayer() {
        state = idle;
    }

    public void prepare() {
        initPlayer();
    }

    public void setLocalSource(UrlSource source) {
        this.source = source;
        stopTicking();
        position = 0;
        errorCode = 0;
        String uri = source == null ? null : source.getUri();
        if (uri == null || uri.isEmpty()) {
            fail(ErrorCode.ERROR_DATASOURCE_EMPTYURL, "empty url");
            return;
        }
        String seconds = Uri.parse(uri).getQueryParameter("duration");
        duration = seconds == null ? DEFAULT_DURATION_MS : (long) (Double.parseDouble(seconds) * 1000);
        state = IPlayer.prepared;
        if (hardwareDecoder && infoListener != null) {
            // a JVM has no hardware decoder: the player falls back at once, as on such a device
            infoListener.onInfo(new InfoBean(InfoCode.SwitchToSoftwareVideoDecoder, 0));
        }
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
        if (autoPlay) {
            start();
        }
    }

    public long getDuration() {
        return state == idle ? 0 : duration;
    }

    public void seekTo(long ms) {
        if (state == idle) {
            return;
        }
        position = Math.max(0, Math.min(ms, duration));
        lastTickAt = SystemClock.uptimeMillis();
        if (state == IPlayer.completion && position < duration) {
            state = IPlayer.paused;
        }
        // the new position is told after the call, as a player does from its own thread
        handler.post(this::report);
    }

    public void pause() {
        if (state == IPlayer.started) {
            advance();
            stopTicking();
            setState(IPlayer.paused);
        }
    }

    /** Pause for a capture; resume() goes on. */
    public void pauseOnShot() {
        pause();
    }

    public void resume() {
        if (state == IPlayer.prepared || state == IPlayer.paused) {
            start();
        }
    }

    /** Loads the source again and goes on from where it was. */
    public void retry() {
        long at = position;
        boolean play = autoPlay;
        autoPlay = true;
        setLocalSource(source);
        autoPlay = play;
        if (state != idle) {
            seekTo(at);
        }
    }

    public void showErrorTip(int code, String codeText, String message) {
        pause();
        errorCode = code;
        show(message + " (" + codeText + ")");
    }

    public void showError(int code, String codeText, String message) {
        showErrorTip(code, codeText, message);
    }

    public void showTip(String tip) {
        show(tip);
    }

    public void destroy() {
        stopTicking();
        boolean wasPlaying = state == IPlayer.started || state == IPlayer.paused;
        state = idle;
        if (wasPlaying && stopListener != null) {
            stopListener.onStop();
        }
        stopListener = null;
        completionListener = null;
        infoListener = null;
        errorListener = null;
        preparedListener = null;
    }

    public void release() {
        destroy();
    }

    /** Returns false when the widget took the key: back leaves full screen first. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && fullScreenEnabled
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        ScreenMode mode = landscape && fullScreenEnabled ? ScreenMode.Full : ScreenMode.Small;
        if (orientationChangeListener != null) {
            orientationChangeListener.orientationChange(landscape, mode);
            orientationChangeListener.onOrientationChanged(landscape, mode);
        }
    }

    // The widget follows the device's network while it is shown, and tells each loss and return.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(netReceiver);
        super.onDetachedFromWindow();
    }

    private void onNetChanged() {
        NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean up = info != null && info.isConnected();
        if (up == netUp) {
            return;
        }
        netUp = up;
        if (netConnectedListener == null) {
            return;
        }
        if (up) {
            boolean mobile = info.getType() == ConnectivityManager.TYPE_MOBILE;
            netConnectedListener.onReNetConnected(mobile);
            netConnectedListener.onNetReconnected(mobile);
        } else {
            netConnectedListener.onNetUnConnected();
            netConnectedListener.onNetDisconnected();
        }
    }

    /**
     * A tap on the view does the work of the widget's play button and tip buttons, which this
     * text-only view does not draw.
     */
    private void onViewClick() {
        if (errorCode != 0) {
            int code = errorCode;
            errorCode = 0;
            if (tipClickListener != null) {
                tipClickListener.onRetryPlay(code);
                tipClickListener.onTipClick(code);
            }
            return;
        }
        if (state == IPlayer.started) {
            pause();
        } else {
            resume();
        }
        if (playStateBtnClickListener != null) {
            playStateBtnClickListener.onPlayBtnClick(state);
        }
        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(state);
        }
    }

    private void start() {
        lastTickAt = SystemClock.uptimeMillis();
        setState(IPlayer.started);
        stopTicking();
        handler.postDelayed(ticker, TICK_MS);
    }

    private void tick() {
        if (state != IPlayer.started) {
            return;
        }
        advance();
        report();
        if (position >= duration) {
            if (loop) {
                position = 0;
            } else {
                stopTicking();
                setState(IPlayer.completion);
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
                return;
            }
        }
        handler.postDelayed(ticker, TICK_MS);
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        position = Math.min(duration, position + now - lastTickAt);
        lastTickAt = now;
    }

    private void report() {
        show(String.format(Locale.ROOT, "%s %d:%02d / %d:%02d", title == null ? "" : title,
                position / 60000, position / 1000 % 60, duration / 60000, duration / 1000 % 60));
        if (infoListener != null) {
            infoListener.onInfo(new InfoBean(InfoCode.CurrentPosition, position));
        }
    }

    private void fail(ErrorCode code, String message) {
        state = idle;
        errorCode = code.getValue();
        show(message);
        if (errorListener != null) {
            errorListener.onError(new ErrorInfo(code));
        }
    }

    private void setState(int newState) {
        state = newState;
    }

    private void stopTicking() {
        handler.removeCallbacks(ticker);
    }

    private void show(String text) {
        textView.setText(text);
    }
}
