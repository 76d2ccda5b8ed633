/*
 * Serves the fragments to the wearable grid pager as a fixed three-by-three grid, with the same
 * dark background for every row. The fragment array is read in row-major order and must hold at
 * least nine entries.
 */
package com.dradevio.watchcameraremocon;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.util.Log;

public class RemoconAdapter extends FragmentGridPagerAdapter {

    private Fragment[] mFragments;
    private Drawable mBackground;

    public RemoconAdapter(Context context, FragmentManager fm, Fragment[] fragments) {
        super(fm);
        mFragments = fragments;
        mBackground = context.getDrawable(android.R.drawable.screen_background_dark);
    }

    @Override
    public Fragment getFragment(int row, int col) {

        Log.d("RemoconAdapter","getFragment : row = "+row+" , col = "+col);

        // The row count serves as the stride, and it equals the column count of 3. For example,
        // row 1, column 2 gives index 5.
        return mFragments[getRowCount() * row + col];
    }

    @Override
    public Drawable getBackgroundForRow(int row) {
        return mBackground;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public int getColumnCount(int row) {
        return 3;
    }

   @Override
    public int getCurrentColumnForRow(int row, int currentColumn) {
        // Keeps the pager on its current column when the row changes.
        return currentColumn;
    }
}
