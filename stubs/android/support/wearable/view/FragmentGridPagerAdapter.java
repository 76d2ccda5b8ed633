// Stand-in for the Wear UI support library's FragmentGridPagerAdapter, used because no registry
// serves it. It supplies a GridViewPager with one Fragment per page, rows by columns, and the
// FragmentManager that puts them into the pager's pages.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager mFragmentManager;
    private GridViewPager mPager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int col);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** The row's background; the pager here paints none, so whatever lies behind it shows. */
    public Drawable getBackgroundForRow(int row) {
        return null;
    }

    /** The column shown when the user moves into this row from currentColumn. */
    public int getCurrentColumnForRow(int row, int currentColumn) {
        return currentColumn;
    }

    /** Makes the pager fetch the pages again. */
    public void notifyDataSetChanged() {
        if (mPager != null) {
            mPager.onDataSetChanged();
        }
    }

    FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    void setPager(GridViewPager pager) {
        mPager = pager;
    }
}
