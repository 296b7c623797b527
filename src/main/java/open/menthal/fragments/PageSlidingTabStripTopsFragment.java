/*
 * Shows a single-page ViewPager of app usage under a hidden tab strip, with a granularity spinner
 * in the action bar's list navigation. The fragment and its inner adapter share the fancyInterface
 * array: onCreate allocates it, the adapter stores the usage page's refresh interface in slot 0
 * when that page is created or restored, and onResume and onNavigationItemSelected pass the
 * selected spinner index to every non-null slot. The array therefore has to exist before the
 * adapter runs, and refreshes reach the page only once it has been instantiated.
 */
package open.menthal.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import open.menthal.R;
import open.menthal.interfaces.FancyInterface;
import open.menthal.view.helpers.PagerSlidingTabStrip;

import timber.log.Timber;

public class PageSlidingTabStripTopsFragment extends Fragment implements ActionBar.OnNavigationListener {

    ActionBar actionBar;
    /**
     * Refresh targets indexed by page position; only slot 0 is ever filled by the adapter, and
     * both refresh loops skip null slots.
     */
    FancyInterface[] fancyInterface;
    MyPagerAdapter adapter;


    public static PageSlidingTabStripTopsFragment newInstance() {
        return new PageSlidingTabStripTopsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fancyInterface = new FancyInterface[3];
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bound of 3 matches the array size set in onCreate; each page is refreshed with the
        // granularity the spinner shows.
        for (int i = 0; i < 3; i++) {
            if (fancyInterface[i] != null)
                fancyInterface[i].refreshView(actionBar.getSelectedNavigationIndex());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_pageslidingtabstrip, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Any exception here, such as getActionBar returning null, is only logged, and every
            // pager and tab-strip step after the failing line is skipped.
            actionBar = getActivity().getActionBar();
            ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter.createFromResource(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo),
                    R.array.granularity_array, R.layout.row_generic);

            actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
            // The spinner starts on its second entry, and onResume later refreshes the page with
            // whatever index is selected then.
            int startPosition = 1;
            actionBar.setSelectedNavigationItem(startPosition);
            // Give the PagerSlidingTabStrip the ViewPager
            PagerSlidingTabStrip tabsStrip = view.findViewById(R.id.tabs);

            // Get the ViewPager and set its adapter so that it can display items
            ViewPager pager = view.findViewById(R.id.pager);
            adapter = new MyPagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);

            pager.setOffscreenPageLimit(1);

            tabsStrip.setViewPager(pager);
            // The strip is still bound to the pager but hidden, since the adapter supplies just
            // one page.
            tabsStrip.setVisibility(View.GONE);


        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        for (int j = 0; j < 3; j++) {
            if (fancyInterface[j] != null)
                fancyInterface[j].refreshView(itemPosition);
        }
        // Returning false reports the selection as not consumed; the refresh has already been
        // forwarded to the pages by then.
        return false;
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // Get the current "main" segment - usually there is only one actually
            switch (position) {
                case 0:
                    AppUsageFragment appUsageFragment = new AppUsageFragment();
                    // The interface is captured when the page fragment is created, or in
                    // instantiateItem when the pager restores it, so refreshes reach it only after
                    // the pager has asked for position 0.
                    fancyInterface[0] = appUsageFragment.getFancyInterface();
                    return appUsageFragment;
                default:
                    fancyInterface = null;
                    Fragment fragment = new DummySectionFragment();
                    Bundle args = new Bundle();
                    args.putInt("section_number", position + 1);
                    fragment.setArguments(args);
                    return fragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the pager restores from its fragment manager does not pass getItem.
            Object item = super.instantiateItem(container, position);
            if (position == 0)
                fancyInterface[0] = ((AppUsageFragment) item).getFancyInterface();
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.app_top10);

                default:
                    // Positions are 0-based, so position 1 would be titled "Section 2".
                    return "Section " + (position + 1);
            }

        }

        @Override
        public int getCount() {
            // With a count of 1 the pager only requests position 0, so getItem's default branch is
            // not reached through this adapter.
            return 1;
        }
    }


}
