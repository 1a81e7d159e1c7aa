package se.fenronia.vp.ViewPoint;

import android.view.View;

/**
 * Touch listener that clicks once on press, again after initialInterval, and then keeps repeating
 * every normalInterval: RepeatListenerExp with a delay that does not shrink.
 */
public class RepeatListener extends RepeatListenerExp {
    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        super(initialInterval, normalInterval, 0, clickListener);
    }
}
