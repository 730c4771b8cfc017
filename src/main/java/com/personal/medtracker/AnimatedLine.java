/*
 * Horizontal progress pill: a gray track with a gradient fill whose width follows value. On
 * attach, value animates from 0 to the clamped target over 800 ms, or jumps straight there when
 * motion is disabled; detaching cancels the animation.
 */
package com.personal.medtracker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/** A bar that grows to its fraction when attached.
 *  Also exposes itself to accessibility as a progress bar carrying its fraction. */
final class AnimatedLine extends View {
    private final float target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float value;

    AnimatedLine(Context context, float target) {
        super(context);
        // Clamps the input, e.g. 1.3 draws a full bar and -0.2 an empty one.
        this.target = Math.max(0f, Math.min(1f, target));
        setMinimumHeight(UiKit.dp(context, 8));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!FloatingNavBar.motionEnabled()) {
            value = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, target);
        animator.setDuration(800);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            value = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height turns both ends into semicircles.
        float radius = getHeight() / 2f;
        paint.setShader(null);
        paint.setColor(0xFFE4E2EE);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        if (value > 0) {
            // The gradient spans the full width, not just the filled part, so a short fill shows
            // only the first colors; the 1-pixel minimum covers a view not yet laid out.
            paint.setShader(new LinearGradient(0, 0, Math.max(1, getWidth()), 0,
                    new int[]{0xFFA88BE4, 0xFFB6C5F5, 0xFFF5B39A}, null, Shader.TileMode.CLAMP));
            // The fill is never narrower than its height, so a tiny fraction still shows a round
            // dot, e.g. 0.01 of 300 px at 8 px high draws 8 px wide.
            canvas.drawRoundRect(0, 0, Math.max(getHeight(), getWidth() * value), getHeight(),
                    radius, radius, paint);
        }
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports target rather than the animated value, so accessibility services get the final
        // fraction from the start.
        info.setClassName(ProgressBar.class.getName());
        // Reports the fraction on a fixed 0..1 range.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0, 1, target));
    }
}
