/*
 * Checks that starting the application in the main process wires up its start-up pieces: the
 * instance holder, ARouter with its generated routes, SpUtils with the application, and the
 * activity tracker registered for lifecycle callbacks.
 */
package com.brilaza.host.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.edu.common.model.api.service.INewCommonService;
import com.edu.common.ui.activity.ContractActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.SpUtils;
import app.interceptor.ActivityTracker;

@RunWith(RobolectricTestRunner.class)
public class MyTinkerAppTest {

    @Test
    public void mainProcessStartRunsTheStartGlue() {
        Application app = ApplicationProvider.getApplicationContext();
        assertSame(app, MyTinkerApp.getInstance());
        // ARouter was initialised with the generated routes
        assertNotNull(ARouter.getInstance().navigation(INewCommonService.class));
        // SpUtils has the application
        SpUtils.getDefault().putString("probe", "1", true);
        // The tracker receives the activities' lifecycle
        ContractActivity screen = Robolectric.buildActivity(ContractActivity.class).setup().get();
        // Taking the screen through its lifecycle is enough for the tracker to report it as
        // current.
        assertSame(screen, ActivityTracker.getInstance().getCurrentActivity());
    }
}
