// Stand-in for support-v13's FragmentStatePagerAdapter (support-v13 is not served by any registry): a
// support-v4 PagerAdapter whose pages are framework android.app.Fragments. Each page's fragment is added
// into the pager (container id) when instantiated and removed when destroyed; the transaction is committed
// when the update finishes. A fragment handed out again after its removal is added again; one that is
// still added is not added twice. No per-page state is saved. When the pager leaves the window (its host
// fragment was replaced), the pages still added are removed, so they do not outlive the pager.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fm;
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private final Set<Fragment> removing = new HashSet<>(); // removed in the open transaction
    private FragmentTransaction tx;
    private Fragment primary;
    private View watched;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fm = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) throw new IllegalStateException("ViewPager needs a view id");
        if (watched != container) {
            watched = container;
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    removeAll();
                }
            });
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = pages.get(position);
        if (f != null) return f;
        f = getItem(position);
        if (f == null) return null;
        if (tx == null) tx = fm.beginTransaction();
        f.setMenuVisibility(false);
        f.setUserVisibleHint(false);
        if (removing.remove(f) || !f.isAdded()) tx.add(container.getId(), f);
        pages.put(position, f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (pages.get(position) == f) pages.remove(position);
        if (primary == f) primary = null;
        if (f == null || !f.isAdded()) return;
        if (tx == null) tx = fm.beginTransaction();
        tx.remove(f);
        removing.add(f);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f == primary) return;
        if (primary != null) {
            primary.setMenuVisibility(false);
            primary.setUserVisibleHint(false);
        }
        if (f != null) {
            f.setMenuVisibility(true);
            f.setUserVisibleHint(true);
        }
        primary = f;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (tx == null) return;
        tx.commitAllowingStateLoss();
        tx = null;
        removing.clear();
        fm.executePendingTransactions();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private void removeAll() {
        if (pages.size() == 0 || fm.isDestroyed()) return;
        FragmentTransaction t = fm.beginTransaction();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.valueAt(i).isAdded()) t.remove(pages.valueAt(i));
        }
        pages.clear();
        primary = null;
        t.commitAllowingStateLoss(); // may run inside the host's own transaction: executes right after it
    }
}
