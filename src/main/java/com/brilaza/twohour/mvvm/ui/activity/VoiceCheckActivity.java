/*
 * Runs a listening check: after a prompt sound, four random digits from 0 to 9 are spoken one per
 * second while an animation plays, and the user types them back. loadSounds fills soundIds with
 * sample ids keyed by digit, with key 10 for the prompt. When the prompt sample reports loaded,
 * startPlayback picks a new sequence and schedules playTask on the main-thread handler. Tapping
 * the animation replays a fresh sequence only when none is playing. A correct entry sets RESULT_OK
 * and finishes, while anything else shows a snackbar and lets the user retry.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;


public class VoiceCheckActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText inputView;
    private AnimationDrawable animation;
    /**
     * Holds the digits of the current round. It is replaced on every startPlayback, so the check
     * always compares against the most recent playback.
     */
    private int[] sequence;
    /**
     * Stays true from startPlayback until the last digit has played, which keeps a tap on the
     * animation from starting an overlapping playback.
     */
    private boolean playing;
    /**
     * Index of the next digit that playTask will play.
     */
    private int playIndex;
    private Handler handler = new Handler();
    private SoundPool soundPool;
    // 数字 -> 音效 ID
    private Map<Integer, Integer> soundIds = new HashMap<>();
    // 播放任务
    private Runnable playTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("count->%d", playIndex);
            // Plays the digit at full volume on both channels, with priority 0, no loop and normal
            // rate, then advances the index. For the sequence [3,7,0,5], the digits sound at 2.5,
            // 3.5, 4.5 and 5.5 seconds after the prompt. After the fourth, playIndex equals 4 and
            // the chain stops.
            soundPool.play(soundIds.get(sequence[playIndex++]), 1, 1, 0, 0, 1);
            if (playIndex == sequence.length) {
                animation.stop();
                playing = false;
                handler.removeCallbacks(playTask);
            } else {
                handler.postDelayed(playTask, 1000);
            }
        }
    };

    static {
        // Lets AppCompat inflate vector drawables referenced from resources on older platforms.
        // This runs once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * 生成音效序列
     */
    private int[] generateSequence(int len) {
        int[] arr = new int[len];
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            arr[i] = random.nextInt(10);
        }
        // Logs the first four entries, so len must be at least 4.
        Logger.log("arr->[%d, %d, %d, %d]", arr[0], arr[1], arr[2], arr[3]);
        return arr;
    }

    private void loadSounds() {
        // Allows up to 20 streams to play at once.
        soundPool = new SoundPool(20, AudioManager.STREAM_SYSTEM, 5); // 构建声音播放池
        soundIds.put(0, soundPool.load(this, R.raw.digit_0, 1));
        soundIds.put(1, soundPool.load(this, R.raw.digit_1, 1));
        soundIds.put(2, soundPool.load(this, R.raw.digit_2, 1));
        soundIds.put(3, soundPool.load(this, R.raw.digit_3, 1));
        soundIds.put(4, soundPool.load(this, R.raw.digit_4, 1));
        soundIds.put(5, soundPool.load(this, R.raw.digit_5, 1));
        soundIds.put(6, soundPool.load(this, R.raw.digit_6, 1));
        soundIds.put(7, soundPool.load(this, R.raw.digit_7, 1));
        soundIds.put(8, soundPool.load(this, R.raw.digit_8, 1));
        soundIds.put(9, soundPool.load(this, R.raw.digit_9, 1));
        soundIds.put(10, soundPool.load(this, R.raw.prompt, 1));
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Logger.log("soundPool->%s\tsampleId->%d\tsatus->%d\tsoundMap%s", soundPool, sampleId, status, soundIds);

                // The listener fires once for each loaded sample, and only the prompt's id (key
                // 10) starts playback.
                if (sampleId == soundIds.get(10)) {
                    startPlayback();
                }
            }
        });
    }

    private void onBackClick(View v) {
        finish();
    }

    private void startPlayback() {
        playIndex = 0;
        sequence = generateSequence(4);
        playing = true;
        animation.start();
        soundPool.play(soundIds.get(10), 1, 1, 0, 0, 1);
        // The first digit waits 2500 ms so that it does not overlap the prompt.
        handler.postDelayed(playTask, 2500);
    }

    private void showMessage(String message) {
        Snackbar.make(inputView, message, Snackbar.LENGTH_SHORT).show();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        View animView = findViewById(R.id.voice_anim); // 动效区域
        View checkButton = findViewById(R.id.check_button);
        inputView = findViewById(R.id.input_edit);

        // The animation view's background must be an AnimationDrawable, or this cast fails.
        animation = (AnimationDrawable) animView.getBackground();
        // 绑定事件监听器
        animView.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.voice_anim) {
            if (!playing) {
                startPlayback();
            }
        } else if (id == R.id.check_button) {
            String input = inputView.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                showMessage("请输入您听到的语音数字");
                return;
            }
            // Splitting on the empty string yields single characters, and empty pieces are
            // dropped, so "3705" becomes [3, 7, 0, 5]. Inner spaces count as characters, so "37
            // 05" has five entries and fails the length check.
            String[] arr = input.split("");
            List<String> list = new ArrayList<>();
            for (String e : arr) {
                if (TextUtils.isEmpty(e)) {
                    continue;
                }
                list.add(e);
            }
            if (list.size() != 4) {
                showMessage("语音数字错误，检测失败");
                return;
            }
            // Each typed character must equal the digit at the same position, in order.
            for (int i = 0; i < list.size(); i++) {
                String expected = String.valueOf(sequence[i]);
                String actual = list.get(i);
                if (!expected.equals(actual)) {
                    showMessage("语音数字错误，检测失败");
                    return;
                }
            }
            showMessage("语音检测成功！");
            // RESULT_OK tells the calling activity that the check passed. The failure paths set no
            // result and keep the screen open.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_check);
        initView();
        loadSounds();
    }

    @Override
    protected void onDestroy() {
        playing = false;
        soundPool.release();
        soundPool = null;
        soundIds = null;
        // Removing pending callbacks keeps playTask from running after the pool has been released.
        handler.removeCallbacks(playTask);
        super.onDestroy();
    }
}
