/*
 * Shows a short in-app message at the bottom centre of an activity, with an optional OK or FAIL
 * icon, as one shared overlay that fades in, stays about two seconds and fades out. toastMessage
 * either builds a new overlay and adds it to the activity's root container or, while one is
 * already showing, rewrites its text and icon and restarts its two-second timer. The shared fields
 * _context, _container and _isShowing tie these calls to the outAnimator runnable, and every timer
 * is posted to it through one main-thread Handler.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ViewUtil;

public class TocaToast {

    public enum ToastIcon { OK, FAIL, NONE}

    private final static String TAG = TocaToast.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static TocaToast _instance;

    public static TocaToast getInstance() {
        if(_instance == null) {
            _instance = new TocaToast();
        }
        return _instance;
    }

    /**
     * Set true only once the overlay has been laid out and starts fading in, and false as soon as
     * the fade-out begins, so a message that arrives during fade-out builds a fresh overlay.
     */
    private boolean _isShowing = false;

    /**
     * Bound to the main looper so postDelayed timers run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Activity _context = null;

    private ViewGroup _container = null;


    /**
     * Any value other than OK, including NONE, loads the fail drawable; callers hide the view for
     * NONE. Newer APIs read the drawable through the application context, older ones through
     * Resources.
     */
    private void setIcon(Activity activity, ImageView iconView, ToastIcon which) {
        int id = R.drawable.toast_fail;
        if(which == ToastIcon.OK)
            id = R.drawable.toast_ok;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            iconView.setImageDrawable(activity.getApplicationContext().getDrawable(id));
        else
            iconView.setImageDrawable(activity.getResources().getDrawable(id));
    }

    /**
     * Fades the current overlay to transparent over 300 ms. It captures the container in fading so
     * that a toast which replaces _container during the fade isn't the one removed.
     */
    private Runnable outAnimator = new Runnable() {
        @Override
        public void run() {
            if (_context != null && _container != null) {
                _isShowing = false;
                final ViewGroup fading = _container;
                _container.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // After the fade, the faded view is detached. Both references are cleared
                        // only if no new toast has taken them during the fade, so the next toast
                        // starts from scratch.
                        _context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewGroup) fading.getParent()).removeView(fading);
                                if (_container == fading) {
                                    _container = null;
                                    _context = null;
                                }
                            }
                        });
                    }
                }).start();
            } else{
                Logging.log(TAG, "Cant perform out animation, context or container is null....");
            }
        }
    };


    public void toastMessage(final Activity context, final String message, final ToastIcon icon, int delayMillis) {

                // Refresh path: reuses the visible overlay instead of stacking a second one.
                if(_isShowing && _context != null && _container != null) {
                    // Clears every pending callback on the handler, including the scheduled
                    // fade-out, so the timer posted below counts two seconds from now.
                    handler.removeCallbacksAndMessages(null);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView text = _container.findViewById(R.id.toca_toast_message);
                            text.setText(message);
                            ImageView iconView = _container.findViewById(R.id.toca_toast_icon);
                            setIcon(context, iconView, icon);
                            // Hides the icon again for NONE, since setIcon has just loaded the
                            // fail drawable.
                            iconView.setVisibility(icon == ToastIcon.NONE ? View.GONE : View.VISIBLE);
                            // Do out animator stuff
                            Logging.log(TAG, "Will call Animate out in two seconds.");
                            handler.postDelayed(outAnimator, 2000);
                        }
                    });
                } else {
                    // Do in animator stuff
                    _context = context;
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logging.log(TAG, "Now on UI thread, will post toast message: "+message);
                            // Inflated with no parent, so the layout params set below decide its
                            // placement.
                            _container = (ViewGroup) context.getLayoutInflater().inflate(R.layout.toca_toast, null, false);

                            ImageView iconView = _container.findViewById(R.id.toca_toast_icon);
                            TextView text = _container.findViewById(R.id.toca_toast_message);
                            switch (icon) {
                                case OK:
                                case FAIL:
                                    setIcon(context, iconView, icon);
                                    break;
                                case NONE:
                                    iconView.setVisibility(View.GONE);
                                    break;
                            }
                            // The typeface is applied only when the overlay is created; the
                            // refresh path keeps it.
                            text.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/vag_rounded_bold.ttf"));
                            text.setText(message);

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            int margins = (int) context.getResources().getDimension(R.dimen.toast_margins);
                            params.setMargins(margins, 0, margins, margins);
                            _container.setLayoutParams(params);
                            _container.setVisibility(View.VISIBLE);
                            // Starts transparent so the overlay stays invisible until the fade-in.
                            _container.setAlpha(0f);
                            ViewUtil.getRootContainer(_context).addView(_container);
                            // Waits for the first layout pass before fading in; the listener
                            // removes itself so later layouts don't restart the animation or post
                            // extra timers.
                            _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    _container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    _isShowing = true;
                                    _container.animate().alpha(1f).setDuration(300).start();
                                    Logging.log(TAG, "Will animate in TocaToast");
                                    // The fade-out is scheduled 2000 ms after the 300 ms fade-in
                                    // starts.
                                    handler.postDelayed(outAnimator, 2000);
                                }
                            });
                        }
                    });
                }



    }

}
