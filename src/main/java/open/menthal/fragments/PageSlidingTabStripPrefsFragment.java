package open.menthal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import open.menthal.R;
import open.menthal.view.helpers.PagerSlidingTabStrip;

/**
 * Tabbed host of the app preferences: the filtered apps and the app limits.
 */
public class PageSlidingTabStripPrefsFragment extends Fragment {

    public static PageSlidingTabStripPrefsFragment newInstance() {
        return new PageSlidingTabStripPrefsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pageslidingtabstrip, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(new PrefsPagerAdapter(getChildFragmentManager()));
        PagerSlidingTabStrip tabsStrip = view.findViewById(R.id.tabs);
        tabsStrip.setViewPager(pager);
    }

    public class PrefsPagerAdapter extends FragmentPagerAdapter {

        public PrefsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new AppFilterFragment() : new AppLimitFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.app_filtered_title : R.string.app_limit_title);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
