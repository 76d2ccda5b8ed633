/*
 * Shows one of up to four images by turning an integer state into two custom drawable state flags,
 * select_one and select_two, which the view's drawable can match. setImageState wraps the index by
 * the maximum, sets the flags and refreshes the drawable state; onCreateDrawableState then adds
 * whichever flags are set. Call setMaxImage before setImageState, because the wrap depends on it.
 */
package com.dradevio.watchcameraremocon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FourImageView extends ImageView {

    private boolean mIsSelectOne = false;
    private boolean mIsSelectTwo = false;
    private int mImageState = 0;
    /**
     * Must not be zero, because setImageState takes the remainder by it and would throw.
     */
    private int mImageMax = 4;

    private final static int[] SELECT_ONE = new int[]{R.attr.select_one};
    private final static int[] SELECT_TWO = new int[]{R.attr.select_two};

    public FourImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public int getMaxImage() {
        return mImageMax;
    }

    public void setMaxImage(int max) {
        mImageMax = max;
    }

    public int getImageState() {
        return mImageState;
    }

    public void setImageState(int i) {
        // Four-image
        mImageState = i % mImageMax;

        // Example of wrapping: with max 3, an index of 4 gives state 1, which sets select_two
        // only. State 3 sets both flags and can only be reached with max 4.
        switch (mImageState) {
            case 1:
                mIsSelectOne = false;
                mIsSelectTwo = true;
                break;
            case 2:
                mIsSelectOne = true;
                mIsSelectTwo = false;
                break;
            case 3:
                mIsSelectOne = true;
                mIsSelectTwo = true;
                break;
            case 0:
            default:
                mIsSelectOne = false;
                mIsSelectTwo = false;
                break;
        }
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {

        // Two extra slots are requested so that both custom flags fit when merged. Without them,
        // mergeDrawableStates would have no room to add them.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (mIsSelectOne) {
            mergeDrawableStates(drawableState, SELECT_ONE);
        }
        if (mIsSelectTwo) {
            mergeDrawableStates(drawableState, SELECT_TWO);
        }

        return drawableState;
    }
}
