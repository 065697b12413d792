/*
 * Runs the main screen: a toolbar, a ViewPager of fragment pages and a bottom navigation bar whose
 * tabs come from the user's model list. onCreate requests camera and storage permissions and wires
 * the views in initView. It then runs initData, which reads the user from VideoLearnViewModel,
 * splits modelList on '#', builds one Page per known key and attaches a PageAdapter over that
 * list. The shared pages list is looked up by ViewPager position for tab selection, back handling,
 * the back container and the refresh action. initView must run before initData because buildPages
 * and selectTab use the views it finds.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.brilaza.twohour.mvvm.model.entity.Page;
import com.edu.common.model.entity.OldUser;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import adapter.PageAdapter;
import app.base.BaseFragment;
import app.base.CourseListCallbacks;
import app.base.PageController;
import app.fragment.CourseListFragment;
import app.fragment.ExperienceFragment;
import app.fragment.HomeFragment;
import app.fragment.KnowledgeTestFragment;
import app.fragment.ReserveExamFragment;
import logging.Logger;
import com.brilaza.twohour.R;
import app.config.UiUtils;
import app.viewmodel.VideoLearnViewModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The route path lets this screen be opened through the router library by path as well as by an
 * explicit Intent.
 */
@Route(path = "/twohour/main")
public class MainActivity extends AppCompatActivity implements BaseFragment.OnBackStateListener,
        BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Back area above the pages. It is visible while the current page can go back, and clicking it
     * sends that page back one step.
     */
    private FrameLayout container;
    private TextView titleView;
    /**
     * Tabs in navigation order. Position i here is ViewPager position i because PageAdapter
     * receives this same list. The list is null until initData runs.
     */
    private List<Page> pages;
    private VideoLearnViewModel viewModel;
    private BottomNavigationView bottomNav;
    private ViewPager viewPager;
    private OldUser user;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
     * the first press is far more than two seconds later and cannot exit.
     */
    private long lastBackPressTime;
    /**
     * True while position 0 is selected. onPrepareOptionsMenu uses it to show the settings action
     * there and the refresh action on every other tab.
     */
    private boolean firstTabSelected;

    static {
        // Runs once when the class loads and turns on vector drawables from resources in compat
        // views for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The ViewModel is created first because initData reads the user from it and observes its
        // saved flag.
        viewModel = new ViewModelProvider(this).get(VideoLearnViewModel.class);
        requestCameraPermission();
        initView();
        initData();
    }

    /**
     * Linear search for the first page whose itemId equals the tapped menu item id. It returns -1
     * when nothing matches, and onNavigationItemSelected rejects such an item.
     */
    private int indexOfItemId(int id) {
        int index = -1;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).itemId == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside pages, for example when no key in the
     * model list was recognised and pages is empty.
     */
    private PageController getFragment(int index) {
        Page page = pages.get(index);
        return page.fragment;
    }

    /**
     * Returns the first KnowledgeTestFragment among the pages, or null when the model list had no
     * MODULE_CESHI key.
     */
    private KnowledgeTestFragment findReloadableFragment() {
        KnowledgeTestFragment test = null;
        for (Page p: pages) {
            if (p.fragment instanceof KnowledgeTestFragment) {
                test = (KnowledgeTestFragment) p.fragment;
                break;
            }
        }
        return test;
    }

    /**
     * Only CAMERA is checked, but the request asks for camera and both storage permissions
     * together under request code 10. When a rationale should be shown, a toast is added before
     * the same request is made.
     */
    private void requestCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, perms, 10);
            } else {
                ActivityCompat.requestPermissions(this, perms, 10);
            }
        }
    }

    // A second back press within two seconds exits; otherwise the current page goes back first.
    @Override
    public void onBackPressed() {
        long current = System.currentTimeMillis();
        Logger.debug("%d:%d", lastBackPressTime, current);
        // Example: if the hint was shown at 10000 ms, a press at 11500 ms (1500 < 2000) exits
        // through super. A press at 12500 ms goes through the page-back or hint step again.
        if (current - lastBackPressTime < 2000L) {
            super.onBackPressed();
        } else {
            // The visible page gets the first chance to consume the press. lastBackPressTime is
            // not updated then, so stepping back inside a page does not arm the exit.
            PageController fragment = getFragment(viewPager.getCurrentItem());
            if (fragment.canGoBack()) {
                fragment.goBack();
            } else {
                lastBackPressTime = current;
                Snackbar.make(viewPager, "请再次按返回键退出", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Performs the same page-level back step as onBackPressed, but without the exit timer. It is
     * used when the back container is clicked.
     */
    private void handleFragmentBack() {
        PageController fragment = getFragment(viewPager.getCurrentItem());
        if (fragment.canGoBack()) {
            fragment.goBack();
        }
    }

    private void initData() {
        loadUser();
        // modelList is a '#'-separated list of module keys. For example,
        // "MODULE_KEJIAN#MODULE_CESHI" gives two tabs. Unknown keys are skipped, so pages can end
        // up shorter than models.
        final String[] models = user.modelList.split("#");
        pages = new ArrayList<>(models.length);
        buildPages(models);
        Logger.info("initData:pageList->%s\tmodelList->%s", pages, user.modelList);
        // The adapter is attached only after buildPages has filled the list it receives.
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager(), pages));
        // Updates the title, back container and menu for the first page. It does not move the
        // ViewPager, which starts at position 0 with a new adapter.
        selectTab(0);
        // The observer is registered after pages exist because its callback searches them. It is
        // bound to this activity's lifecycle.
        viewModel.getSavedFlag().observe(this, this::onSavedFlagChanged);
    }

    private void loadUser() {
        // The user must be loaded before buildPages, which passes user.token (and user.userId) to
        // each fragment.
        user = viewModel.getUser();
    }

    private void onSavedFlagChanged(Boolean saved) {
        // A false value does nothing. A true value reloads the test page if one exists.
        if (saved) {
            KnowledgeTestFragment fragment = findReloadableFragment();
            if (fragment != null) {
                fragment.reload();
            }
        }
    }

    private void onContainerClick(View view) {
        handleFragmentBack();
    }

    /**
     * Backs the refresh menu action by reloading the page at the ViewPager's current position.
     */
    private void reloadCurrentPage() {
        PageController fragment = getFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.reload();
        }
    }

    // Sets the item height of the bottom navigation's internal menu view through reflection.
    private void adjustNavItemHeight(BottomNavigationView nav) {
        try {
            // Reads the private menuView field declared on BottomNavigationView's superclass, then
            // that object's private itemHeight field, and writes 72 dp converted to pixels. If
            // either field is missing or inaccessible, the error is only logged and the default
            // height stays.
            Field menuViewField = nav.getClass().getSuperclass().getDeclaredField("menuView");
            menuViewField.setAccessible(true);
            Object menuView = menuViewField.get(nav);
            Field itemHeightField = menuView.getClass().getDeclaredField("itemHeight");
            itemHeightField.setAccessible(true);
            itemHeightField.setInt(menuView, UiUtils.dpToPxWithContext(getApplication(), 72.0F));
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            Logger.error(e);
        }
    }

    // One tab per module key of the user's model list.
    private void buildPages(String[] models) {
        // The listener is set before tabs are added. Each Page receives the menu, and a tapped
        // item is later mapped back to its page through Page.itemId.
        bottomNav.setOnNavigationItemSelectedListener(this);
        Menu menu = bottomNav.getMenu();
        // Tabs follow the order of keys in models. A key that appears twice produces two tabs of
        // the same kind.
        for (String model : models) {
            switch (model) {
                case "MODULE_KEJIAN":
                    // The course list page is the only one that receives the user id in addition
                    // to the token.
                    pages.add(new Page(CourseListFragment.newInstance(user.token, user.userId), "视频中心",
                            R.drawable.ic_video, menu));
                    break;
                case "MODULE_CESHI":
                    pages.add(new Page(KnowledgeTestFragment.newInstance(user.token), "考前测试",
                            R.drawable.ic_test, menu));
                    break;
                case "MODULE_USERCENTER":
                    pages.add(new Page(HomeFragment.newInstance(user.token), "个人中心",
                            R.drawable.ic_user_center, menu));
                    break;
                case "MODULE_YUYUE":
                    pages.add(new Page(ReserveExamFragment.newInstance(user.token), "预约考试",
                            R.drawable.ic_reserve, menu));
                    break;
                case "MODULE_XINDE":
                    pages.add(new Page(ExperienceFragment.newInstance(user.token), "心得交流",
                            R.drawable.ic_experience, menu));
                    break;
                default:
                    break;
            }
        }
    }

    private void selectTab(int position) {
        Logger.debug("setTabSelected:position->%d", position);
        // Both the custom toolbar TextView and the activity title are set, because initView
        // disabled the action bar's own title display.
        titleView.setText(pages.get(position).title);
        setTitle(pages.get(position).title);
        boolean showContainer;
        // The back container follows whether the newly selected page can go back.
        if (getFragment(position).canGoBack()) {
            showContainer = true;
        } else {
            showContainer = false;
        }
        container.setVisibility(showContainer? View.VISIBLE: View.GONE);
        firstTabSelected = (position == 0);
        // Makes onPrepareOptionsMenu run again so the settings and refresh actions follow
        // firstTabSelected.
        invalidateOptionsMenu();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        container = findViewById(R.id.back_layout);
        viewPager = findViewById(R.id.view_pager);
        bottomNav = findViewById(R.id.bottom_navigation);
        adjustNavItemHeight(bottomNav);
        setSupportActionBar(toolbar);
        // This works only after setSupportActionBar, which is why the toolbar is installed on the
        // previous line.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Keeps one page on each side of the current one alive, so neighbouring fragments are not
        // recreated on every switch.
        viewPager.setOffscreenPageLimit(1);
        container.setOnClickListener(this::onContainerClick);
    }

    @Override
    public void setBackVisible(boolean show) {
        // Called by fragments through OnBackStateListener whenever their back state changes while
        // they are shown.
        container.setVisibility(show? View.VISIBLE: View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int i = item.getItemId();
        Logger.debug("onNavigationItemSelected:itemId->%d\tcurrent->%d", i,
                viewPager.getCurrentItem());
        int index = indexOfItemId(i);
        if (index == -1) {
            // Returning false tells the navigation view not to mark the item as selected.
            return false;
        }
        // selectTab runs before the page switch so the title and back container already describe
        // the target page. Pages implementing CourseListCallbacks are also told they were
        // selected.
        selectTab(index);
        BaseFragment fragment = pages.get(index).fragment;
        Logger.info("%s", fragment);
        if (fragment instanceof CourseListCallbacks) {
            ((CourseListCallbacks) fragment).onTabSelected();
        }
        // The false argument switches pages without the scroll animation.
        viewPager.setCurrentItem(index, false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items come from R.menu.menu_main inflated in onCreateOptionsMenu. Their visibility
        // is swapped by firstTabSelected.
        menu.findItem(R.id.action_setting).setVisible(firstTabSelected);
        menu.findItem(R.id.action_refresh).setVisible(!firstTabSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_setting) {
            Intent intent = new Intent(this, SettingActivity.class);
            // SettingActivity reads this "token" extra and forwards it to the H5 pages it opens.
            intent.putExtra("token", user.token);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_refresh) {
            reloadCurrentPage();
            return true;
        }
        // Other items are not handled here.
        return false;
    }
}
