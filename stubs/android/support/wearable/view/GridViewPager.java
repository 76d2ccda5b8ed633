// Stand-in for the Wear UI support library's GridViewPager, used because no registry serves it.
// A grid of pager-sized pages, one Fragment each (from a FragmentGridPagerAdapter), paged by
// dragging along one axis at a time. Row backgrounds are not painted: what lies behind shows.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        /** (row, column) is the page at the top-left of the view, the offsets how far past it. */
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private static final int AXIS_NONE = 0;
    private static final int AXIS_COLUMNS = 1;
    private static final int AXIS_ROWS = 2;

    /** One cell of the grid: its container view and the fragment put into it. */
    private static final class Page {
        final int row;
        final int col;
        final FrameLayout container;
        Fragment fragment;

        Page(int row, int col, FrameLayout container) {
            this.row = row;
            this.col = col;
            this.container = container;
        }
    }

    private final List<Page> mPages = new ArrayList<>();
    private final int mTouchSlop;
    private FragmentGridPagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mRow;
    private int mCol;
    private int mScrollState = SCROLL_STATE_IDLE;
    private float mDownX;
    private float mDownY;
    private int mAxis = AXIS_NONE;
    private int mDragX;
    private int mDragY;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Puts each page's fragment into a container of its own, at once (the fragments get their
     * views as soon as their activity is created, or at once if it already is).
     */
    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        adapter.setPager(this);
        populate();
        requestLayout();
    }

    public FragmentGridPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /** The current page as (column, row). */
    public Point getCurrentItem() {
        return new Point(mCol, mRow);
    }

    /** Moves to the page at once (there is no animation, smooth or not). */
    public void setCurrentItem(int row, int col, boolean smoothScroll) {
        mAxis = AXIS_NONE;
        mDragX = 0;
        mDragY = 0;
        moveTo(clampRow(row), col);
    }

    void onDataSetChanged() {
        populate();
        moveTo(clampRow(mRow), mCol);
        requestLayout();
    }

    /** Gives each cell of the adapter's grid a container, and each container its fragment. */
    private void populate() {
        FragmentTransaction ft = mAdapter.getFragmentManager().beginTransaction();
        for (int r = 0; r < mAdapter.getRowCount(); r++) {
            for (int c = 0; c < mAdapter.getColumnCount(r); c++) {
                Page page = findPage(r, c);
                if (page == null) {
                    FrameLayout container = new FrameLayout(getContext());
                    container.setId(View.generateViewId());
                    addView(container);
                    page = new Page(r, c, container);
                    mPages.add(page);
                }
                Fragment fragment = mAdapter.getFragment(r, c);
                if (page.fragment != fragment) {
                    if (page.fragment != null) {
                        ft.remove(page.fragment);
                    }
                    ft.add(page.container.getId(), fragment);
                    page.fragment = fragment;
                }
            }
        }
        ft.commitNowAllowingStateLoss();
    }

    private Page findPage(int row, int col) {
        for (Page page : mPages) {
            if (page.row == row && page.col == col) {
                return page;
            }
        }
        return null;
    }

    private int rowCount() {
        return mAdapter == null ? 0 : mAdapter.getRowCount();
    }

    private int columnCount(int row) {
        return (mAdapter == null || row < 0 || row >= rowCount()) ? 0 : mAdapter.getColumnCount(row);
    }

    private int clampRow(int row) {
        return Math.max(0, Math.min(row, rowCount() - 1));
    }

    private int clampCol(int row, int col) {
        return Math.max(0, Math.min(col, columnCount(row) - 1));
    }

    private void moveTo(int row, int col) {
        col = clampCol(row, col);
        boolean changed = row != mRow || col != mCol;
        mRow = row;
        mCol = col;
        applyScroll();
        if (changed && mListener != null) {
            mListener.onPageSelected(row, col);
        }
    }

    // ---- layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (Page page : mPages) {
            int left = page.col * width;
            int top = page.row * height;
            page.container.layout(left, top, left + width, top + height);
        }
        applyScroll();
    }

    /** The current page fills the view, moved by the drag. */
    private void applyScroll() {
        scrollTo(mCol * getWidth() - mDragX, mRow * getHeight() - mDragY);
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A page's view took the touch: take it back once it becomes a drag.
                return pastSlop(ev.getX() - mDownX, ev.getY() - mDownY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (mAxis == AXIS_NONE) {
                    if (!pastSlop(dx, dy)) {
                        return true;
                    }
                    mAxis = Math.abs(dx) >= Math.abs(dy) ? AXIS_COLUMNS : AXIS_ROWS;
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                drag(dx, dy);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mAxis != AXIS_NONE) {
                    settle();
                }
                mAxis = AXIS_NONE;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mAxis = AXIS_NONE;
        mDragX = 0;
        mDragY = 0;
    }

    private boolean pastSlop(float dx, float dy) {
        return Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop;
    }

    /** Moves the pages with the finger along the locked axis, within the grid. */
    private void drag(float dx, float dy) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mAxis == AXIS_COLUMNS) {
            int max = mCol > 0 ? width : 0;
            int min = mCol < columnCount(mRow) - 1 ? -width : 0;
            int px = Math.max(min, Math.min(max, Math.round(dx)));
            mDragX = px;
            mDragY = 0;
            applyScroll();
            if (mListener != null) {
                if (px > 0) {
                    mListener.onPageScrolled(mRow, mCol - 1, 0f, 1f - px / (float) width,
                            0, width - px);
                } else {
                    mListener.onPageScrolled(mRow, mCol, 0f, -px / (float) width, 0, -px);
                }
            }
        } else {
            int max = mRow > 0 ? height : 0;
            int min = mRow < rowCount() - 1 ? -height : 0;
            int py = Math.max(min, Math.min(max, Math.round(dy)));
            mDragX = 0;
            mDragY = py;
            applyScroll();
            if (mListener != null) {
                if (py > 0) {
                    mListener.onPageScrolled(mRow - 1, mCol, 1f - py / (float) height, 0f,
                            height - py, 0);
                } else {
                    mListener.onPageScrolled(mRow, mCol, -py / (float) height, 0f, -py, 0);
                }
            }
        }
    }

    /** After a drag: goes to the page passed half-way, or back to the current one. */
    private void settle() {
        // Unlike the library's pager, which animates the settle, this stub jumps to the chosen
        // page in one call, passing through SETTLING and back to IDLE before it returns, and only
        // the drag distance picks the page.
        setScrollState(SCROLL_STATE_SETTLING);
        int row = mRow;
        int col = mCol;
        if (mAxis == AXIS_COLUMNS) {
            if (2 * mDragX > getWidth()) {
                col--;
            } else if (2 * mDragX < -getWidth()) {
                col++;
            }
        } else {
            if (2 * mDragY > getHeight()) {
                row--;
            } else if (2 * mDragY < -getHeight()) {
                row++;
            }
            if (row != mRow) {
                col = mAdapter.getCurrentColumnForRow(row, mCol);
            }
        }
        mDragX = 0;
        mDragY = 0;
        moveTo(clampRow(row), col);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }
}
