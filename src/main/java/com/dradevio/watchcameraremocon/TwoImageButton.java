/*
 * An image button with two looks. setButtonState maps state 1 to the custom select_one
 * drawable-state attribute and any other value to none, then asks for a redraw.
 * onCreateDrawableState adds the attribute when it is set, so a state-list drawable can switch
 * images.
 */
package com.dradevio.watchcameraremocon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TwoImageButton extends ImageButton {
    private static final int[] SELECT_ONE = {R.attr.select_one};

    private boolean mIsSelectOne = false;
    private int mButtonState = 0;
    /**
     * Fixed at 2 and only reported through getMaxButton.
     */
    private final int mButtonMax = 2;

    public TwoImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxButton() {
        return mButtonMax;
    }

    public int getButtonState() {
        return mButtonState;
    }

    /**
     * Only 1 turns select_one on. Values such as 0, 2 or -1 are stored but leave it off. The same
     * value twice skips the redraw.
     */
    public void setButtonState(int buttonstate) {
        if(mButtonState != buttonstate) {
            mButtonState = buttonstate;
            switch(buttonstate) {
                case 1:
                    mIsSelectOne = true;
                    break;
                default:
                    // Equal to Case 0.
                    mIsSelectOne = false;
            }
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is enough for the single attribute.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (mIsSelectOne) {
            mergeDrawableStates(drawableState, SELECT_ONE);
        }
        return drawableState;
    }
}
