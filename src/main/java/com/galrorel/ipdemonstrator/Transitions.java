package com.galrorel.ipdemonstrator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view open to its wrap-content height or shut to zero height, then runs the callback.
 */
class Transitions {

    private static final int DURATION = 300;

    /**
     * Shows the view, growing its height from 0 to its wrap-content height.
     */
    static void expand(View view, Runnable onEnd) {
        int width = ((View) view.getParent()).getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), () -> {
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.requestLayout();
            onEnd.run();
        });
    }

    /**
     * Shrinks the view's height to 0, then hides it.
     */
    static void collapse(View view, Runnable onEnd) {
        animateHeight(view, view.getVisibility() == View.GONE ? 0 : view.getHeight(), 0, () -> {
            view.setVisibility(View.GONE);
            onEnd.run();
        });
    }

    /**
     * An animation still running on the view is cancelled first, without its end callback.
     */
    private static void animateHeight(View view, int from, int to, Runnable onEnd) {
        if (view.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) view.getTag()).removeAllListeners();
            ((ValueAnimator) view.getTag()).cancel();
        }
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        view.setTag(animator);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.run();
            }
        });
        animator.start();
    }
}
