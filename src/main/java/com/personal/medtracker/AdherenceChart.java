/*
 * Draws the Report's Day list as one stacked bar per day, bottom to top on-time, outside, skipped
 * and unlogged, against a three-line scale from zero to the tallest day total. When motion is
 * enabled, attaching to a window animates reveal from 0 to 1 over 700 ms, and each frame redraws
 * with bar heights scaled by it. Detaching cancels the animation.
 */
package com.personal.medtracker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.time.format.DateTimeFormatter;

/** A dependency-free, zero-baselined stacked chart. */
final class AdherenceChart extends View {
    static final int ON_TIME = 0xFF7CAF9C, OUTSIDE = 0xFFA18ADB, SKIPPED = 0xFFE6A397, UNLOGGED = 0xFFCBD0DC;
    private final Adherence.Report report;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * Starts at 1 so bars draw at full height when no animation runs.
     */
    private float reveal = 1f;

    AdherenceChart(Context context, Adherence.Report report, String description) {
        super(context);
        this.report = report;
        setContentDescription(description);
        setMinimumHeight(UiKit.dp(context, 200));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!FloatingNavBar.motionEnabled()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(700);
        animator.addUpdateListener(animation -> {
            reveal = (float) animation.getAnimatedValue();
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
        float left = UiKit.dp(getContext(), 22), top = UiKit.dp(getContext(), 12);
        float bottom = getHeight() - UiKit.dp(getContext(), 28);
        float chartWidth = getWidth() - left - 4f;
        // Starts at 1 so an all-empty range never divides by zero; the scale then reads 0, 1
        // (round of 0.5) and 1.
        int maximum = 1;
        for (Adherence.Day day : report.days) maximum = Math.max(maximum, day.total());
        paint.setTextSize(UiKit.dp(getContext(), 10));
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 2; i++) { // 0, midpoint, maximum: the scale always starts at zero.
            float y = bottom - (bottom - top) * i / 2f;
            paint.setColor(0xFFE2DFEC);
            paint.setStrokeWidth(1f);
            canvas.drawLine(left, y, getWidth(), y, paint);
            paint.setColor(0xFF777184);
            // Gridline labels are rounded, e.g. with a tallest day of 3 the middle label is
            // round(1.5) = 2.
            canvas.drawText(String.valueOf(Math.round(maximum * i / 2f)), left - UiKit.dp(getContext(), 5), y + 3, paint);
        }
        float slot = chartWidth / Math.max(1, report.days.size());
        // Bars take 62% of their slot, capped at 24 dp, so a week view gets wide bars and a month
        // view narrow ones.
        float barWidth = Math.min(UiKit.dp(getContext(), 24), slot * .62f);
        int index = 0;
        for (Adherence.Day day : report.days) {
            float center = left + (index + .5f) * slot;
            int[] values = {day.onTime, day.outside, day.skipped, day.unlogged};
            int[] colors = {ON_TIME, OUTSIDE, SKIPPED, UNLOGGED};
            float cursor = bottom;
            for (int i = 0; i < values.length; i++) {
                // A segment's height is its count over maximum, times reveal; zero counts are
                // skipped so no empty rounded rect is drawn.
                float height = (bottom - top) * values[i] / maximum * reveal;
                if (height <= 0f) continue;
                paint.setColor(colors[i]);
                canvas.drawRoundRect(center - barWidth / 2f, cursor - height, center + barWidth / 2f, cursor,
                        UiKit.dp(getContext(), 3), UiKit.dp(getContext(), 3), paint);
                cursor -= height;
            }
            // Up to 7 days, every bar gets a weekday name; longer ranges label every fifth bar
            // with the day of month, plus the last, e.g. 30 days label indexes 0, 5, 10, 15, 20,
            // 25 and 29.
            int labelEvery = report.days.size() <= 7 ? 1 : 5;
            if (index % labelEvery == 0 || index == report.days.size() - 1) {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xFF777184);
                String label = report.days.size() <= 7
                        ? day.date.format(DateTimeFormatter.ofPattern("EE", AppLocale.locale(getContext())))
                        : String.valueOf(day.date.getDayOfMonth());
                canvas.drawText(label, center, getHeight() - UiKit.dp(getContext(), 7), paint);
            }
            index++;
        }
    }
}
