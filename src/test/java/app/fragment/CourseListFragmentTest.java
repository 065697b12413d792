/*
 * Drives the main screen's video list against the local server that setUp starts before each test.
 * A student signs in and MainActivity is built. The list helper waits for the expected row count
 * and forces a layout so that rows have views, and row reads one view inside a laid-out row.
 * Server state is changed through server.old either before the screen is built or between steps,
 * so the order of sign-in, server change and screen build decides what the list shows. The tests
 * cover row states, the hardware check before playing, a refreshed pass state, the review dialog
 * when all videos are passed, and a lapsed token leading to login.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.brilaza.twohour.mvvm.model.entity.Video;
import com.brilaza.twohour.mvvm.ui.activity.HardwareCheckActivity;
import com.brilaza.twohour.mvvm.ui.activity.InstructionsActivity;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.brilaza.twohour.mvvm.ui.activity.MainActivity;
import com.brilaza.twohour.mvvm.ui.activity.VideoActivity;
import com.edu.common.model.entity.OldUser;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import app.legacy.OldUserCache;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CourseListFragmentTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    /**
     * Waits until the adapter holds exactly the given number of items, then measures and lays out
     * at a fixed 1080 by 4000 so that view holders are bound; without the layout,
     * findViewHolderForAdapterPosition finds no holder for unbound positions.
     */
    private static RecyclerView list(MainActivity main, int rows) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        TestServer.await(() -> list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        // Positions count from 0, and the tests read the header views from position 0; a position
        // with no bound holder throws NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void videosShowTheirStatesAndAnOpenVideoPlaysAfterTheHardwareCheck() {
        OldStudent.signInNew();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(main, 4);
        assertEquals("已解锁", ((TextView) row(list, 1, R.id.video_status)).getText().toString());
        assertEquals("未观看", ((TextView) row(list, 2, R.id.video_status)).getText().toString());
        assertEquals(View.GONE, row(list, 0, R.id.header_action).getVisibility());

        // Drops activities started during creation, so the null check that follows only sees what
        // the click starts.
        shadowOf(main).clearNextStartedActivities();
        row(list, 2, R.id.video_open).performClick();
        // Row 2 shows the not-watched state, and opening it starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Row 1 is unlocked, but its first open goes to the hardware check rather than the video.
        row(list, 1, R.id.video_open).performClick();
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals(HardwareCheckActivity.class.getName(), check.getComponent().getClassName());

        // the voice and camera checks pass on the screen that the list opened
        HardwareCheckActivity hardware = Robolectric.buildActivity(HardwareCheckActivity.class, check).setup().get();
        // Each row click starts a check screen, and feeding RESULT_OK back passes that check:
        // first voice, then camera.
        for (int row : new int[]{R.id.voice_row, R.id.camera_row}) {
            hardware.findViewById(row).performClick();
            shadowOf(hardware).receiveResult(shadowOf(hardware).getNextStartedActivity(), Activity.RESULT_OK, null);
        }
        // Once both checks have passed, the same row opens VideoActivity and passes the row's
        // Video, id v1, as the info extra.
        row(list, 1, R.id.video_open).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("v1", ((Video) play.getParcelableExtra("info")).id);

        row(list, 0, R.id.video_notice).performClick();
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("KJXZ", notice.getStringExtra("key"));
        InstructionsActivity page = Robolectric.buildActivity(InstructionsActivity.class, notice).setup().get();
        TextView remark = page.findViewById(R.id.tv_remark);
        // The instructions text arrives from the server later, so the test polls for it instead of
        // reading it once.
        TestServer.await(() -> remark.getText().toString().startsWith("视频须按顺序观看"));
    }

    @Test
    public void pullToRefreshShowsTheNewPassState() {
        OldUser user = OldStudent.signInNew();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(main, 4);
        // v1 is marked passed only after the first load, so the new state can only appear if the
        // list fetches again.
        server.old.passedOf(user.userId).add("v1");
        ((SmartRefreshLayout) main.findViewById(R.id.refresh_layout)).autoRefresh();
        // Lets the refresh layout's delayed work run on the main looper for one simulated second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Measures again inside each poll so that rows are rebound with the latest data before
        // being read.
        TestServer.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return "已学完".equals(((TextView) row(list, 1, R.id.video_status)).getText().toString());
        });
        // Row 2 changes from not watched to unlocked once the row 1 video, v1, is passed.
        assertEquals("已解锁", ((TextView) row(list, 2, R.id.video_status)).getText().toString());
    }

    @Test
    public void allPassedOffersToSubmitForReviewAndSubmits() {
        OldUser user = OldStudent.signInNew();
        // Three ids are passed before the screen opens, so the list loads in the all-passed state
        // and header_action is shown.
        server.old.passedOf(user.userId).addAll(Arrays.asList("v1", "v2", "v3"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(main, 4);
        assertEquals(View.VISIBLE, row(list, 0, R.id.header_action).getVisibility());
        // The review dialog appears only after loading, so the test waits for it.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您已经学完所有课件，是否提交审核？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation toast depends on the server's answer to the submit, so it is polled.
        TestServer.await(() -> "已提交审核".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aLapsedLoginClearsTheUserAndOpensLogin() {
        OldUser user = OldStudent.signIn();
        // The server rejects this token, and the screen then clears the cached user.
        user.token = "lapsed";
        OldUserCache.getInstance().saveOldUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.await(() -> OldUserCache.getInstance().getOldUser() == null);
        Intent next;
        // Other screens may be started before login, so started intents are drained until
        // LoginActivity appears or none are left.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(next != null);
    }
}
