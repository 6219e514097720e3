/*
 * Moves a view vertically in step with a Rebound spring, mapping the spring's value onto a range
 * of Y positions. Each rest, end-state and update callback brings the view to the front. In legacy
 * mode, each callback also requests a fresh layout and redraw.
 */
package com.renratia.utils;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.renratia.Logging;

public class TileAnimationSpring extends SimpleSpringListener {

    private static final String TAG = TileAnimationSpring.class.getSimpleName();

    private View _View;
    private int _Floor;
    private int _Roof;
    private float _Factor;
    private Boolean isLegacy;

    /**
     * Only the smaller and the larger Y are kept, so argument order does not set the direction: a
     * spring value of 0 always maps to the smaller Y. legacyLayout must not be null, because it is
     * unboxed in the callbacks.
     */
    public TileAnimationSpring(final View view, final int startY, final int endY, final Boolean legacyLayout) {
        _View = view;
        _Floor = Math.min(startY, endY);
        _Roof = Math.max(startY, endY);
        _Factor = _Roof - _Floor;
        Logging.log(TAG, "TileAnimationSpring created");
        isLegacy = legacyLayout;
    }

    @Override
    public void onSpringActivate(final Spring spring) {
        super.onSpringActivate(spring);
    }

    @Override
    public void onSpringAtRest(final Spring spring) {
        super.onSpringAtRest(spring);
        _View.bringToFront();
        if (isLegacy) {
            _View.requestLayout();
            _View.invalidate();
        }
    }

    @Override
    public void onSpringEndStateChange(final Spring spring) {
        super.onSpringEndStateChange(spring);
        _View.bringToFront();
        if (isLegacy) {
            _View.requestLayout();
            _View.invalidate();
        }
    }

    @Override
    public void onSpringUpdate(final Spring spring) {
        // Maps the spring value to Y linearly. Example: Ys of 300 and 100 give floor 100 and
        // factor 200, so a value of 0.5 places the view at 200.
        final float value = (float) (_Floor + spring.getCurrentValue() * _Factor);
        _View.setY(value);
        _View.bringToFront();
        if (isLegacy) {
            _View.requestLayout();
            _View.invalidate();
        }
    }

    public void setStartAndEndY(final int startY, final int endY) {
        _Floor = Math.min(startY, endY);
        _Roof = Math.max(startY, endY);
        _Factor = _Roof - _Floor;
    }
}
