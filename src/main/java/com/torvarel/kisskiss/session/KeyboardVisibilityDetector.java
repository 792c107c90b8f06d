/*
 * Infers whether the soft keyboard is showing from layout changes of a root view, and tells
 * registered listeners when it appears or disappears. Each constructor registers the detector as a
 * global layout listener at once, so checks start with the next layout pass. The keyboardOpen flag
 * makes listeners fire only when the state changes.
 */
package com.torvarel.kisskiss.session;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View rootView;
    private boolean keyboardOpen;
    private int keyboardHeight;

    private final List<Listener> listeners = new LinkedList<>();

    public interface Listener {
        void onKeyboardShown( int height );
        void onKeyboardHidden();
    }

    public KeyboardVisibilityDetector(View rootView) {
        this(rootView, false);
    }

    /**
     * isOpen seeds the state for a view created while the keyboard is already up, so the first
     * layout does not report it as shown again.
     */
    public KeyboardVisibilityDetector(View rootView, boolean isOpen) {
        this.rootView = rootView;
        this.keyboardOpen = isOpen;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // The hidden height is the root view's height minus the visible window frame. Example: a
        // 2000 px root with a 1200 px visible frame gives 800, above the 500 px threshold of one
        // quarter, so the keyboard counts as shown with height 800. A difference exactly equal to
        // the threshold changes neither state.
        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
        int minKeyboardSize = rootView.getRootView().getHeight() / 4;

        if ( !keyboardOpen && heightDiff > minKeyboardSize ) {
            keyboardOpen = true;
            notifyKeyboardShown(heightDiff);
        } else if ( keyboardOpen && heightDiff < minKeyboardSize ) {
            keyboardOpen = false;
            notifyKeyboardHidden();
        }
    }

    public void addListener( Listener listener ) {
        listeners.add( listener );
    }


    private void notifyKeyboardShown(int height) {
        keyboardHeight = height;
        for ( Listener listener : listeners) {
            if ( listener != null )
                listener.onKeyboardShown(height);
        }
    }

    private void notifyKeyboardHidden() {
        for ( Listener listener : listeners) {
            if ( listener != null )
                listener.onKeyboardHidden();
        }
    }
}
