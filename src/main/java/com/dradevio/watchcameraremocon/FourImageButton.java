/*
 * An image button whose drawable can show four looks, chosen by an integer state that turns two
 * custom drawable-state attributes, select_one and select_two, on or off. setButtonState maps the
 * state to two flags and asks for the drawable state to be rebuilt; onCreateDrawableState then
 * adds the attributes whose flags are set, so a state-list drawable can pick a different image for
 * each combination.
 */
package com.dradevio.watchcameraremocon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FourImageButton extends ImageButton {
    private static final int[] SELECT_ONE = {R.attr.select_one};
    private static final int[] SELECT_TWO = {R.attr.select_two};

    private boolean mIsSelectOne = false;
    private boolean mIsSelectTwo = false;
    private int mButtonState = 0;
    /**
     * Starts at 4 and is only stored and returned; setButtonState does not check states against
     * it.
     */
    private int mButtonMax = 4;

    public FourImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxButton() {
        return mButtonMax;
    }
    public void setMaxButton(int maxbutton) {
        mButtonMax = maxbutton;
    }

    public int getButtonState() {
        return mButtonState;
    }

    /**
     * Mapping: 0 sets neither attribute, 1 sets only select_two, 2 only select_one, 3 both. Any
     * other value, such as 7, is stored as the state but sets neither attribute. Passing the
     * current state returns early without a redraw.
     */
    public void setButtonState(int buttonstate) {
        if(mButtonState != buttonstate) {
            mButtonState = buttonstate;
            switch(buttonstate) {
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
                default:
                    // Equal to Case 0.
                    mIsSelectOne = false;
                    mIsSelectTwo = false;
            }
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves two extra slots so both attributes fit when states 1, 2 and 3 merge them.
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
