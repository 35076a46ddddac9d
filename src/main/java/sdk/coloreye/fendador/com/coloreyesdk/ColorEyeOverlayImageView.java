/*
 * An ImageView that, each time it is attached to a window, hides itself and centres itself in its
 * parent. It does this by changing its layout params to match the parent's layout type.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Defaults to an invisible ImageView centered in its parent.
 */
public class ColorEyeOverlayImageView extends ImageView {
    public ColorEyeOverlayImageView(Context context) {
        super(context);
    }

    public ColorEyeOverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorEyeOverlayImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so any visibility set before the view was attached is reset to
        // invisible.
        assignDefaultAttributes();
    }

    private void assignDefaultAttributes() {
        setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams layout = getLayoutParams();

        // Handles RelativeLayout and CoordinatorLayout params; params of any other kind are left
        // unchanged.
        if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layout).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        } else if (getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) layout).gravity = Gravity.CENTER;
        }
        // This is a separate check rather than an else branch, so FrameLayout params are centred
        // whatever the checks above found.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layout).gravity = Gravity.CENTER;
        }
        // Setting the params again requests a new layout, so the changed rule or gravity takes
        // effect.
        setLayoutParams(layout);
    }
}
