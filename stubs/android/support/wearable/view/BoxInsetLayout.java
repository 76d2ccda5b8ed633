// Stand-in for the Wear UI support library's BoxInsetLayout, used because no registry serves it.
// On a square screen (and here) it lays out its children as a plain FrameLayout does.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxInsetLayout extends FrameLayout {
    public BoxInsetLayout(Context context) {
        super(context);
    }

    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoxInsetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
