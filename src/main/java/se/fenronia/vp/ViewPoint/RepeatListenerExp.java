package se.fenronia.vp.ViewPoint;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that clicks once on press, again after initialInterval, and then keeps repeating
 * with a delay that shrinks by factor each time.
 */
public class RepeatListenerExp implements View.OnTouchListener {
    private Handler handler = new Handler();

    private int initialInterval;
    private final int normalInterval;
    private final int factor;
    private int tempInterval;
    private final View.OnClickListener clickListener;

    private View touchedView;

    private Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // The delay shrinks before it is posted, but never to zero or below. With normalInterval
            // 500 and factor 50, the repeats after the initial one come at 450, 400 and 350 ms.
            if(tempInterval - factor > 0)
            {
                tempInterval -= factor;
            }
            if(touchedView.isEnabled())
            {
                // The next run is queued before the click. If the click disables the view, that
                // next run sees it and stops the chain.
                handler.postDelayed(this, tempInterval);
                clickListener.onClick(touchedView);
            }
            else
            {
                // if the view was disabled by the clickListener, remove the callback
                handler.removeCallbacks(handlerRunnable);
                touchedView.setPressed(false);
                touchedView = null;
            }
            Log.d("tjosan", "run: tempinterval"+tempInterval);
        }
    };
    /**
     * @param initialInterval The interval after first click event
     * @param normalInterval The interval after second and subsequent click events
     * @param factor The amount the interval is shortened by on each repeat
     * @param clickListener The OnClickListener, that will be called periodically
     */
    public RepeatListenerExp(int initialInterval, int normalInterval, int factor, View.OnClickListener clickListener) {
        if (clickListener == null)
            throw new IllegalArgumentException("null runnable");
        if (initialInterval < 0 || normalInterval < 0)
            throw new IllegalArgumentException("negative interval");

        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
        this.factor = factor;
        tempInterval = normalInterval;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Drops any pending repeat from an earlier press, so only one chain runs.
                handler.removeCallbacks(handlerRunnable);
                handler.postDelayed(handlerRunnable, initialInterval);
                touchedView = view;
                touchedView.setPressed(true);
                clickListener.onClick(view);
                return true;

            case MotionEvent.ACTION_UP:
                // Only a release restores the starting delay; a cancel keeps the shortened one for
                // the next press.
                tempInterval = normalInterval;
                // fall through
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(handlerRunnable);
                // the runnable clears touchedView when the view gets disabled
                if (touchedView != null) {
                    touchedView.setPressed(false);
                }
                touchedView = null;
                return true;
        }

        return false;
    }
}
