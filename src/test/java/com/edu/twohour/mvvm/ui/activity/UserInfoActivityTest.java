/*
 * Reaches the profile screen the way a user does, from the main screen that ARouter opens. It then
 * edits the name through a text dialog and the sex through a list dialog, checking both the screen
 * and the StandInServer's student record.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Test
    public void changesTheNameAndTheSex() {
        StandInServer server = NewStudent.server();
        NewStudent.signIn(server);
        Application app = ApplicationProvider.getApplicationContext();
        // ARouter starts "/2h/main" on the application; the intent it records is then used to
        // build MainNewActivity.
        ARouter.getInstance().build("/2h/main").navigation(app);
        MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The phone is shown masked, keeping the first three and last four digits of the number.
        TestServer.await(() -> "138****0001".equals(((TextView) main.findViewById(R.id.tv_phone)).getText().toString()));
        ((View) main.findViewById(R.id.iv_avatar).getParent()).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        TextView name = activity.findViewById(R.id.name);
        TextView sex = activity.findViewById(R.id.sex);
        assertEquals("张三", name.getText().toString());

        ((View) name.getParent()).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog's view is the EditText itself; its filter drops the space and the "!" as
        // the text is set.
        EditText input = (EditText) shadowOf(nameDialog).getView();
        input.setText("李 四!");
        assertEquals("李四", input.getText().toString());
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "李四".equals(name.getText().toString()));
        assertEquals("李四", server.newModule.students.get("1001").get("userRealName").getAsString());

        ((View) sex.getParent()).performClick();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.options);
        // The dialog's list is not laid out on its own here, so it is measured and laid out by
        // hand to create its rows; child 1 is stored as sex "2" and shown as "2 >".
        options.measure(0, 0);
        options.layout(0, 0, 400, 400);
        options.getChildAt(1).performClick();
        TestServer.await(() -> "2 >".equals(sex.getText().toString()));
        assertEquals("2", server.newModule.students.get("1001").get("sex").getAsString());
    }
}
