package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout: the first child is the content, a child with a
 * horizontal layout_gravity is a drawer that openDrawer(gravity) shows over it and
 * closeDrawer(gravity) hides again.
 */
public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the drawer on that side. */
    public void openDrawer(int gravity) {
        setDrawerVisibility(gravity, View.VISIBLE);
    }

    /** Closes the drawer on that side. */
    public void closeDrawer(int gravity) {
        setDrawerVisibility(gravity, View.GONE);
    }

    /**
     * A gravity no drawer has does nothing here, whereas DrawerLayout throws.
     */
    private void setDrawerVisibility(int gravity, int visibility) {
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == gravity) {
                child.setVisibility(visibility);
            }
        }
    }
}
