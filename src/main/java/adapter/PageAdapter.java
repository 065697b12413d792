/*
 * Supplies a FragmentPagerAdapter with the fragments held by a list of Page entries, one pager
 * page per entry in list order. The list is used by reference, so the page count follows its
 * current size.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brilaza.twohour.mvvm.model.entity.Page;

import java.util.List;

import androidx.fragment.app.FragmentPagerAdapter;

public class PageAdapter extends FragmentPagerAdapter {

    private List<Page> pages;

    public PageAdapter(FragmentManager fm, List<Page> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.pages.get(position).fragment;
    }

}
