/*
 * Builds one cell of the watch remote's grid: an icon with a caption, laid out and filled
 * according to the key the cell stands for. TOP cycles four camera and video modes, BOTTOM cycles
 * three flash modes, LEFT and RIGHT show zoom text, and CENTER and NONE hide both views.
 * onCreateView must run before the other methods, since they use the views it finds. changeValue
 * and the flash branches read static fields of WearActivity. The cycling state lives in the
 * FourImageView, and that state is the index into the caption list.
 */
package com.dradevio.watchcameraremocon;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageFragment extends Fragment {
    /**
     * Set by newInstance before the view is created; onCreateView and every later method branch on
     * it.
     */
    public REMOCONKEY mRemoconKey = REMOCONKEY.NONE;
    public enum REMOCONKEY {NONE, LEFT, TOP, CENTER, BOTTOM, RIGHT };
    /**
     * Holds one caption per image state. It is built only for TOP (four entries) and BOTTOM
     * (three), so it stays null for the other keys, whose branches never read it.
     */
    private ArrayList<String> mResName = null;
    private TextView mText   = null;
    private FourImageView mImage = null;

    /**
     * The Layout argument is not read, so the fragment keeps key NONE and shows nothing.
     */
    public static ImageFragment newInstance(Layout l) {
        ImageFragment frag = new ImageFragment();
        return frag;
    }

    public static ImageFragment newInstance(REMOCONKEY remoKey) {
        ImageFragment frag = new ImageFragment();
        frag.mRemoconKey = remoKey;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout.
        final View frameLayout = inflater.inflate( R.layout.fragment_image, container, false);

        mText = (TextView) frameLayout.findViewById(R.id.text);
        mImage = (FourImageView) frameLayout.findViewById(R.id.icon);
        RelativeLayout.LayoutParams lp;

        // The caption sits at the bottom with the icon above it; the ABOVE rule uses the caption's
        // id from the inflated layout. A freshly inflated icon is in state 0, so the first caption
        // is shown.
        if (mRemoconKey == REMOCONKEY.TOP) {
            mResName = new ArrayList<String>();
            mResName.add(getString(R.string.rear_camera));
            mResName.add(getString(R.string.rear_video));
            mResName.add(getString(R.string.front_camera));
            mResName.add(getString(R.string.front_video));

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            mText.setLayoutParams(lp);

            mImage.setImageResource(R.drawable.up_images);
            // Four states match the four captions, so every wrapped state is a valid index into
            // the list.
            mImage.setMaxImage(4);
            mText.setText(mResName.get(mImage.getImageState()));

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ABOVE,mText.getId());
            mImage.setLayoutParams(lp);

        } else if (mRemoconKey == REMOCONKEY.LEFT) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            mImage.setLayoutParams(lp);

            mImage.setImageResource(R.drawable.ic_zoom_in_white_36dp);
            // With one state, any index wraps to 0, so the icon stays fixed and only the caption
            // text changes.
            mImage.setMaxImage(1);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.BELOW,mImage.getId());
            mText.setLayoutParams(lp);
            // The doubled backslash prints a single one, the same shape changeValue uses for this
            // key.
            mText.setText(" 60 \\ 1 ");

        } else if (mRemoconKey == REMOCONKEY.RIGHT) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            mImage.setLayoutParams(lp);

            mImage.setImageResource(R.drawable.ic_zoom_out_white_36dp);
            mImage.setMaxImage(1);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.BELOW,mImage.getId());
            mText.setLayoutParams(lp);
            mText.setText(" 1 / 60 ");

        } else if (mRemoconKey == REMOCONKEY.BOTTOM) {
            // set flash icon
            mResName = new ArrayList<String>();
            mResName.add(getString(R.string.flash_auto));
            mResName.add(getString(R.string.flash_on));
            mResName.add(getString(R.string.flash_off));

            // Mirror of TOP: the caption is pinned to the top and the icon is placed below it.
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            mText.setLayoutParams(lp);

            mImage.setImageResource(R.drawable.down_images);

            // Three states for three flash captions, so state 3 (both flags set) never occurs for
            // this key.
            mImage.setMaxImage(3);

            mText.setText(mResName.get(mImage.getImageState()));

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            lp1.addRule(RelativeLayout.BELOW,mText.getId());
            mImage.setLayoutParams(lp1);
        } else if (mRemoconKey == REMOCONKEY.CENTER) {
            // CENTER shows neither view, the same as NONE.
            mText.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);

        } else if (mRemoconKey == REMOCONKEY.NONE) {
            mText.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
        }
        return frameLayout;
    }

    /**
     * Refreshes the zoom caption from WearActivity's static zoom fields. It does nothing while
     * detached from the activity or before the activity holds camera parameters. A max zoom of 0
     * blanks the caption. Example: max 60 and current 10 give "60 \ 10" for LEFT and "10 / 60" for
     * RIGHT.
     */
    public void changeValue() {
        WearActivity mActivity = (WearActivity)getActivity();
        if (mActivity == null) return;
        if (mActivity.mPeerCameraParameter == null) return;

        if (mRemoconKey == REMOCONKEY.LEFT) {
            if (WearActivity.mMaxZoom != 0) {
                mText.setText(String.format("%d \\ %d", WearActivity.mMaxZoom, WearActivity.mCurrentZoom));
            } else {
                mText.setText("");
            }
            mText.invalidate();

        } else if (mRemoconKey == REMOCONKEY.RIGHT) {
            if (WearActivity.mMaxZoom != 0) {
                mText.setText(String.format("%d / %d", WearActivity.mCurrentZoom, WearActivity.mMaxZoom));
            } else {
                mText.setText("");
            }
            mText.invalidate();
        }
    }
    /**
     * Sets the state from an absolute index instead of stepping it. The index is wrapped by the
     * key's maximum: for BOTTOM, an index of 4 becomes 1 and shows the second flash caption. Keys
     * other than TOP and BOTTOM are ignored.
     */
    public void setControlIndex(int index) {
        if (mRemoconKey == REMOCONKEY.TOP) {
            mImage.setImageState(index);
            mImage.invalidate();

            mText.setText(mResName.get(mImage.getImageState()));
            mText.invalidate();

        } else if (mRemoconKey == REMOCONKEY.BOTTOM) {
            if (WearActivity.mFlashSupport) {
                if (mImage != null) {
                    // Restores the flash images in case an earlier call replaced them with the
                    // lock icon.
                    mImage.setImageResource(R.drawable.down_images);
                    mImage.setImageState(index);
                    mImage.invalidate();
                }
                if (mText != null) {
                    mText.setText(mResName.get(mImage.getImageState()));
                    mText.invalidate();
                }
            } else {
                if (mImage != null) {
                    // Without flash support, the lock icon is shown and the image state is left
                    // unchanged.
                    mImage.setImageResource(R.drawable.ic_lock_outline_white_36dp);
                    mImage.invalidate();
                }
                if (mText != null) {
                    mText.setText("");
                    mText.invalidate();
                }
            }
        }
    }

    /**
     * Steps to the next state, wrapping to 0 after the last (for TOP, 3 goes to 0), and updates
     * the icon and caption. It returns the new caption, prefixed "Flash " for BOTTOM. It returns
     * null for other keys, and for BOTTOM when flash is unsupported.
     */
    public String changeImage() {
        String mResult = null;
        if (mRemoconKey == REMOCONKEY.TOP) {
            mImage.setImageState(mImage.getImageState() + 1);
            mImage.invalidate();

            mText.setText(mResName.get(mImage.getImageState()));
            mText.invalidate();

            mResult = mResName.get(mImage.getImageState());

        } else if (mRemoconKey == REMOCONKEY.BOTTOM) {
            if (WearActivity.mFlashSupport) {
                if (mImage != null) mImage.setImageState(mImage.getImageState() + 1);
                if (mImage != null) mImage.invalidate();

                if (mText != null) mText.setText(mResName.get(mImage.getImageState()));
                if (mText != null) mText.invalidate();

                mResult = "Flash " + mResName.get(mImage.getImageState());
            }
        }
        return mResult;
    }

    /**
     * Returns the current state index. The value -1, which no real state takes, marks BOTTOM
     * without flash support.
     */
    public int getCurrentId() {
        int mResult = 0;
        if (mRemoconKey == REMOCONKEY.BOTTOM) {
            if (WearActivity.mFlashSupport) {
                mResult = mImage.getImageState();
            } else {
                mResult = -1;
            }
        } else {
            mResult = mImage.getImageState();
        }
        return mResult;
    }
}
