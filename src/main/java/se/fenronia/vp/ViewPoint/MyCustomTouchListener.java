/*
 * Touch listener that returns true, consuming every touch event on its view, whatever the action.
 */
package se.fenronia.vp.ViewPoint;

import android.view.MotionEvent;
import android.view.View;

class MyCustomTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getAction();
        return true;
    }
}
