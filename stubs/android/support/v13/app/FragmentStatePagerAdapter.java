/*
 * Stand-in for support-v13's FragmentStatePagerAdapter, which no registry serves: a PagerAdapter
 * whose pages are android.app.Fragments, created through getItem and removed when they leave the
 * pager. The fragments shown are kept through saveState/restoreState, so a recreated activity
 * gets its pages back instead of duplicates.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;

    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private FragmentTransaction transaction;

    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        Fragment fragment = getItem(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    /**
     * When a page leaves, the support library saves the fragment's instance state, and when that
     * page returns it gives the saved state to the new fragment from getItem. This stub saves
     * nothing here, so a page that comes back starts from a fresh fragment.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
        transaction().remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Only attached fragments are written, under keys "f" plus the position. Unlike the support
     * library, this stub writes no saved states of removed pages.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded()) {
                fragmentManager.putFragment(state, "f" + i, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        fragments.clear();
        for (String key : bundle.keySet()) {
            Fragment f = fragmentManager.getFragment(bundle, key);
            if (f != null) {
                int index = Integer.parseInt(key.substring(1));
                while (fragments.size() <= index) {
                    fragments.add(null);
                }
                f.setMenuVisibility(false);
                fragments.set(index, f);
            }
        }
    }
}
