/*
 * Notified when a watched view is touched; no event details are passed.
 */
package com.sellenia.wamp.interfaces;

public interface OnTouchViewListener {
    void onViewTouched();
}
