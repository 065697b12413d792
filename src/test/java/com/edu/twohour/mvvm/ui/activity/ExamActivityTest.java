/*
 * Tests the exam screen for a signed-in student whose record "1001" collects "answers" and
 * "examResult". openExam waits until the pager holds three questions and the current page has
 * option rows. page() finds the current page's view through ViewPager2's inner RecyclerView.
 * tapOption and confirmLatestDialog each click and then idle the main looper, so the work the
 * click posts runs before the next check. The tests cover answering one question of each kind and
 * handing in, stopping at both ends with jumping from the answer sheet, and handing in when the
 * timer runs out.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

    private StandInServer server;
    private JsonObject student;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
        student = server.newModule.students.get("1001");
    }

    private ExamActivity openExam() {
        ExamActivity exam = Robolectric.buildActivity(ExamActivity.class).setup().get();
        ViewPager2 pager = exam.findViewById(R.id.view_pager);
        // Pages bind asynchronously, so page() can be null, or its option list empty, until layout
        // has run.
        TestServer.await(() -> pager.getAdapter().getItemCount() == 3 && page(exam) != null
                && ((RecyclerView) page(exam).findViewById(R.id.optionList)).getChildCount() > 0);
        return exam;
    }

    private static View page(ExamActivity exam) {
        // ViewPager2's first child is its internal RecyclerView. findViewByPosition returns null
        // when the current item is not laid out, which is why the waits also check page(exam) !=
        // null.
        RecyclerView pages = (RecyclerView) ((ViewPager2) exam.findViewById(R.id.view_pager)).getChildAt(0);
        return pages.getLayoutManager().findViewByPosition(((ViewPager2) exam.findViewById(R.id.view_pager)).getCurrentItem());
    }

    private static void tapOption(ExamActivity exam, int index) {
        RecyclerView options = page(exam).findViewById(R.id.optionList);
        options.getChildAt(index).performClick();
        // Idling runs the click's posted updates before the caller reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmLatestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Falls back to the negative button when the positive one is absent or hidden, so one
        // helper can confirm either dialog.
        if (button == null || button.getVisibility() != View.VISIBLE) {
            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersEachKindAndHandsIn() {
        ExamActivity exam = openExam();
        // On question 1 a single tap on row 2 is enough to record "q1", and it counts as correct.
        tapOption(exam, 2);
        TestServer.await(() -> student.has("answers") && student.getAsJsonObject("answers").has("q1"));
        TextView result = page(exam).findViewById(R.id.resultView);
        assertEquals("回答正确", result.getText().toString());
        // the chosen row stands out from the plain ones, and each row's text reads on its colour
        RecyclerView options = page(exam).findViewById(R.id.optionList);
        // The chosen row 2 must differ in background colour from the unchosen row 0.
        assertNotEquals(((ColorDrawable) options.getChildAt(0).getBackground()).getColor(), ((ColorDrawable) options.getChildAt(2).getBackground()).getColor());
        for (int i = 0; i < options.getChildCount(); i++) {
            int text = ((TextView) options.getChildAt(i).findViewById(R.id.descView)).getCurrentTextColor();
            // Every row's text must reach a contrast ratio of at least 4.5 against its own
            // background.
            assertTrue(ColorUtils.calculateContrast(text, ((ColorDrawable) options.getChildAt(i).getBackground()).getColor()) >= 4.5);
        }

        page(exam).findViewById(R.id.nextView).performClick();
        TestServer.await(() -> ((ViewPager2) exam.findViewById(R.id.view_pager)).getCurrentItem() == 1 && page(exam) != null);
        // Question 2 takes two taps and then an explicit submit before "q2" is recorded.
        tapOption(exam, 0);
        tapOption(exam, 2);
        page(exam).findViewById(R.id.submitView).performClick();
        TestServer.await(() -> student.getAsJsonObject("answers").has("q2"));

        page(exam).findViewById(R.id.nextView).performClick();
        TestServer.await(() -> ((ViewPager2) exam.findViewById(R.id.view_pager)).getCurrentItem() == 2 && page(exam) != null);
        // Row 0 on question 3 is wrong. Answering the last question also brings up a dialog, which
        // the wait requires to be showing.
        tapOption(exam, 0);
        TestServer.await(() -> student.getAsJsonObject("answers").has("q3")
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("回答错误，正确答案是B", ((TextView) page(exam).findViewById(R.id.resultView)).getText().toString());

        // Confirming the first dialog hands in the exam, and the server records a mark of 80 for
        // these answers.
        confirmLatestDialog();
        TestServer.await(() -> student.has("examResult"));
        assertEquals(80.0, student.getAsJsonObject("examResult").get("mark").getAsDouble(), 0.001);
        // A second dialog follows. Confirming it opens ScoreActivity with "showAd" set to true.
        TestServer.await(() -> ShadowDialog.getLatestDialog().isShowing());
        confirmLatestDialog();
        Intent score = shadowOf(exam).getNextStartedActivity();
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        assertEquals(true, score.getBooleanExtra("showAd", false));
    }

    @Test
    public void previousAndNextStopAtTheEndsAndTheAnswerSheetJumps() {
        ExamActivity exam = openExam();
        // On the first question, "previous" only shows a toast.
        page(exam).findViewById(R.id.previousView).performClick();
        assertEquals("前面没有题目了", ShadowToast.getTextOfLatestToast());

        // The progress button opens a PopupWindow whose content is a RecyclerView of question
        // numbers. Tapping the third number jumps to item 2, closes the sheet and sets the label
        // to "3/3".
        exam.findViewById(R.id.btn_progress).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow sheet = shadowOf(exam.getApplication()).getLatestPopupWindow();
        RecyclerView numbers = (RecyclerView) sheet.getContentView();
        numbers.getChildAt(2).performClick();
        ViewPager2 pager = exam.findViewById(R.id.view_pager);
        TestServer.await(() -> pager.getCurrentItem() == 2 && page(exam) != null);
        assertFalse(sheet.isShowing());
        assertEquals("3/3", ((TextView) exam.findViewById(R.id.btn_progress)).getText().toString());
        // On the last question, "next" only shows a toast.
        page(exam).findViewById(R.id.nextView).performClick();
        assertEquals("后面没有题目了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handsInWhenTimeIsUp() {
        ExamActivity exam = openExam();
        // Advancing the main looper by 30 minutes runs the exam timer out. The hand-in dialog
        // appears and, with nothing answered, the server records a mark of 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirmLatestDialog();
        TestServer.await(() -> student.has("examResult"));
        assertEquals(0.0, student.getAsJsonObject("examResult").get("mark").getAsDouble(), 0.001);
    }
}
