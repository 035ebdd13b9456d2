package com.sellenia.wamp.interfaces;

import android.view.animation.Animation;

/**
 * An AnimationListener whose callbacks do nothing, so a subclass overrides only the ones it needs.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
