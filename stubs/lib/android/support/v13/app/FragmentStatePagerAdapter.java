// Stand-in for support-v13's FragmentStatePagerAdapter (support-v13 is not served): a PagerAdapter
// whose pages are framework Fragments; a page that leaves the pager's window is removed and its
// state saved, and is rebuilt with that state when it comes back.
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

/**
 * Pages are added and removed through one shared transaction that instantiateItem and destroyItem
 * open and finishUpdate commits, with each removed page's saved state kept at its position.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
  private final FragmentManager mFragmentManager;
  private FragmentTransaction mCurTransaction = null;

  private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
  private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
  private Fragment mCurrentPrimaryItem = null;

  public FragmentStatePagerAdapter(FragmentManager fm) {
    mFragmentManager = fm;
  }

  /** The fragment for a page; called only when the page has no live fragment. */
  public abstract Fragment getItem(int position);

  @Override
  public void startUpdate(ViewGroup container) {
    if (container.getId() == View.NO_ID) {
      throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    if (mFragments.size() > position) {
      Fragment f = mFragments.get(position);
      if (f != null) {
        return f;
      }
    }
    if (mCurTransaction == null) {
      mCurTransaction = mFragmentManager.beginTransaction();
    }
    Fragment fragment = getItem(position);
    if (mSavedState.size() > position) {
      Fragment.SavedState fss = mSavedState.get(position);
      if (fss != null) {
        fragment.setInitialSavedState(fss);
      }
    }
    while (mFragments.size() <= position) {
      mFragments.add(null);
    }
    fragment.setMenuVisibility(false);
    fragment.setUserVisibleHint(false);
    mFragments.set(position, fragment);
    mCurTransaction.add(container.getId(), fragment);
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    Fragment fragment = (Fragment) object;
    if (mCurTransaction == null) {
      mCurTransaction = mFragmentManager.beginTransaction();
    }
    while (mSavedState.size() <= position) {
      mSavedState.add(null);
    }
    mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
    // The support library sets this slot with no bounds check, so a position past the list throws
    // there; this stub skips the call instead.
    if (position < mFragments.size()) {
      mFragments.set(position, null);
    }
    mCurTransaction.remove(fragment);
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    Fragment fragment = (Fragment) object;
    if (fragment != mCurrentPrimaryItem) {
      if (mCurrentPrimaryItem != null) {
        mCurrentPrimaryItem.setMenuVisibility(false);
        mCurrentPrimaryItem.setUserVisibleHint(false);
      }
      if (fragment != null) {
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
      }
      mCurrentPrimaryItem = fragment;
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
    if (mCurTransaction != null) {
      mCurTransaction.commitNowAllowingStateLoss();
      mCurTransaction = null;
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }

  /** Saved states of removed pages ("states") and the live fragments ("f" + position). */
  @Override
  public Parcelable saveState() {
    Bundle state = null;
    if (mSavedState.size() > 0) {
      state = new Bundle();
      Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
      mSavedState.toArray(fss);
      state.putParcelableArray("states", fss);
    }
    for (int i = 0; i < mFragments.size(); i++) {
      Fragment f = mFragments.get(i);
      if (f != null && f.isAdded()) {
        if (state == null) {
          state = new Bundle();
        }
        mFragmentManager.putFragment(state, "f" + i, f);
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
    Parcelable[] fss = bundle.getParcelableArray("states");
    mSavedState.clear();
    mFragments.clear();
    if (fss != null) {
      for (Parcelable p : fss) {
        mSavedState.add((Fragment.SavedState) p);
      }
    }
    for (String key : bundle.keySet()) {
      if (key.startsWith("f")) {
        int index = Integer.parseInt(key.substring(1));
        Fragment f = mFragmentManager.getFragment(bundle, key);
        // A key whose fragment is not found is skipped silently here, while the support library
        // logs a warning for it.
        if (f != null) {
          while (mFragments.size() <= index) {
            mFragments.add(null);
          }
          f.setMenuVisibility(false);
          mFragments.set(index, f);
        }
      }
    }
  }
}
