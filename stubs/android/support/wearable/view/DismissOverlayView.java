// Stand-in for the Wear UI support library's DismissOverlayView, used because no registry serves it.
// Hidden until show(); shown, it darkens the screen and offers a button that finishes the
// activity it lives in. A tap anywhere else hides it and goes to its OnClickListener.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DismissOverlayView extends FrameLayout {
    private final Button mExitButton;
    private final TextView mIntroView;
    private CharSequence mIntroText;
    private boolean mIntroShown;

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DismissOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xCC000000);

        mIntroView = new TextView(context);
        mIntroView.setTextColor(Color.WHITE);
        mIntroView.setGravity(Gravity.CENTER);
        mIntroView.setVisibility(GONE);
        addView(mIntroView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        mExitButton = new Button(context);
        mExitButton.setText("Exit");
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        addView(mExitButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        setVisibility(GONE);
        setClickable(false);
    }

    public void setIntroText(CharSequence text) {
        mIntroText = text;
        mIntroView.setText(text);
    }

    /** Shows the intro text once, when there is one; a tap then hides it. */
    public void showIntroIfNecessary() {
        if (mIntroShown || TextUtils.isEmpty(mIntroText)) {
            return;
        }
        mIntroShown = true;
        mExitButton.setVisibility(GONE);
        mIntroView.setVisibility(VISIBLE);
        reveal();
    }

    /** Shows the overlay with its exit button. */
    public void show() {
        mIntroView.setVisibility(GONE);
        mExitButton.setVisibility(VISIBLE);
        reveal();
    }

    @Override
    public boolean performClick() {
        hide();
        return super.performClick();
    }

    private void reveal() {
        setClickable(true);
        setVisibility(VISIBLE);
        bringToFront();
    }

    private void hide() {
        setVisibility(GONE);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
