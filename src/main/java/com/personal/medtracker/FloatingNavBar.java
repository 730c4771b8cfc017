/*
 * Draws a floating four-tab bottom navigation bar in which each tab is a clickable cell holding a
 * drawn icon and a label, with a rounded indicator view sliding behind the selected cell. A click
 * only reports the tab index to the Listener; the look changes only when select is called. select
 * cancels running animations, then either animates or directly sets the indicator's horizontal
 * translation, the icons' lift, scale and tint, and the labels' fade. onMeasure caps the width and
 * sizes the indicator, position places it for both select and onSizeChanged, and
 * onDetachedFromWindow stops all animators.
 */
package com.personal.medtracker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FloatingNavBar extends FrameLayout {
    /**
     * Receives 0 to 3 from a tap on a cell or its label.
     */
    interface Listener { void onTab(int tab); }

    /**
     * Ease-out curve shared by the indicator, icon and label animations.
     */
    private static final PathInterpolator EASE = new PathInterpolator(.22f, 1f, .36f, 1f);
    private final Listener listener;
    private final Palette colors;
    /**
     * These arrays are indexed by tab 0 to 3, in the same order as titles and NavIcon kinds.
     */
    private final FrameLayout[] items = new FrameLayout[4];
    private final NavIcon[] icons = new NavIcon[4];
    private final TextView[] labels = new TextView[4];
    /**
     * Holds each icon's latest tint animator so the next select or a detach can cancel it.
     */
    private final ValueAnimator[] tintAnimations = new ValueAnimator[4];
    private final View indicator;
    private final String[] titles;
    /**
     * Set by select and read by onSizeChanged to place the indicator again after a resize.
     */
    private int selected;
    /**
     * Null until the first animated select.
     */
    private ObjectAnimator movement;

    public FloatingNavBar(Context c, Listener listener) {
        super(c);
        this.listener = listener;
        colors = new Palette(c);
        setTag("floating-navigation");
        // This order fixes the tab indices: 0 schedule, 1 medications, 2 dashboard, 3 history.
        titles = new String[]{c.getString(R.string.schedule_title), c.getString(R.string.medications),
            c.getString(R.string.dashboard), c.getString(R.string.history)};
        GradientDrawable surface = rounded(colors.navSurface, 36);
        surface.setStroke(dp(1), colors.line);
        setBackground(surface);
        setElevation(dp(10));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(0x227096B3);
            setOutlineSpotShadowColor(0x337096B3);
        }
        // Lets children draw past their own bounds, such as the scaled icons.
        setClipChildren(false);
        setClipToPadding(false);

        indicator = new View(c);
        indicator.setTag("nav-selection");
        indicator.setBackground(rounded(colors.navSelection, 27));
        indicator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 1×1 is only a placeholder, because onMeasure resets the width and height before each
        // layout. Adding the indicator first draws it beneath the row.
        addView(indicator, new LayoutParams(1, 1));

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The 7dp side padding is why position adds dp(7) and onMeasure subtracts dp(14).
        row.setPadding(dp(7), 0, dp(7), 0);
        addView(row, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        for (int i = 0; i < 4; i++) {
            final int tab = i;
            FrameLayout item = new FrameLayout(c);
            items[i] = item;
            item.setTag("nav-tab-" + tab);
            item.setFocusable(true);
            item.setClickable(true);
            item.setTooltipText(titles[tab]);
            // Only reports the index; the cell stays unselected until the listener calls select.
            item.setOnClickListener(_v -> listener.onTab(tab));
            item.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x223D8CBD), null, rounded(0xffffffff, 28)));
            // Zero width with weight 1 splits the row into four equal cells.
            row.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

            NavIcon icon = new NavIcon(c, i);
            icons[i] = icon;
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams iconLayout = new LayoutParams(dp(25), dp(25), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The icon rests 25dp from the top, and select lifts the active icon 10dp so the label
            // below has room.
            iconLayout.topMargin = dp(25);
            item.addView(icon, iconLayout);

            TextView label = new TextView(c);
            labels[i] = label;
            label.setText(titles[tab]);
            label.setTextSize(12);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setTextColor(colors.accentInk);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            // The label is hidden from accessibility because the cell's content description
            // already carries the title.
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Taps landing on the label report the same tab as the cell.
            label.setOnClickListener(_v -> listener.onTab(tab));
            LayoutParams labelLayout = new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            labelLayout.bottomMargin = dp(7);
            labelLayout.leftMargin = dp(3);
            labelLayout.rightMargin = dp(3);
            item.addView(label, labelLayout);
        }
        // Starts on tab 0 with no animation.
        select(0, false);
    }

    /**
     * False when the system animator duration scale is 0, in which case select always jumps.
     */
    public static boolean motionEnabled() { return ValueAnimator.areAnimatorsEnabled(); }
    static int preferredHeight(Context c) {
        TextView measure = new TextView(c);
        measure.setTextSize(12);
        measure.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        Paint.FontMetricsInt metrics = measure.getPaint().getFontMetricsInt();
        // Grows past 76dp only when the 12sp label's line is taller than 21dp. At density 1, a
        // 17px line gives max(76, 72) = 76, and a 24px line gives 79.
        return Math.max(UiKit.dp(c, 76), UiKit.dp(c, 55) + metrics.bottom - metrics.top);
    }
    public int selectedTab() { return selected; }
    /**
     * Counts only the indicator slide, not the icon or label animations.
     */
    public boolean animating() { return movement != null && movement.isRunning(); }

    void select(int tab, boolean animated) {
        selected = tab;
        // Before the first layout the width is 0, so it jumps instead, and onSizeChanged places
        // the indicator again once the real width is known.
        boolean animate = animated && motionEnabled() && getWidth() > 0;
        // ofFloat with one value starts from the current translation, so a cancelled slide
        // continues from where it stopped.
        if (movement != null) movement.cancel();
        float target = position(tab);
        if (animate) {
            movement = ObjectAnimator.ofFloat(indicator, View.TRANSLATION_X, target);
            movement.setDuration(300);
            movement.setInterpolator(EASE);
            movement.start();
        } else {
            indicator.setTranslationX(target);
        }
        for (int i = 0; i < 4; i++) {
            boolean active = i == tab;
            items[i].setSelected(active);
            // The active cell announces its title through the selected_description format.
            items[i].setContentDescription(active ? getContext().getString(R.string.selected_description, titles[i]) : titles[i]);
            // Cancels first so a running animation can't overwrite the values set below.
            icons[i].animate().cancel();
            labels[i].animate().cancel();
            if (tintAnimations[i] != null) tintAnimations[i].cancel();
            // Active tab: icon raised 10dp at scale 1.04 and label shown at rest. Others: icon at
            // rest, and label 5dp lower and fully transparent.
            float translation = active ? -dp(10) : 0;
            float labelTranslation = active ? 0 : dp(5);
            float labelAlpha = active ? 1f : 0f;
            float scale = active ? 1.04f : 1f;
            if (animate) {
                icons[i].animate().translationY(translation).scaleX(scale).scaleY(scale)
                    .setDuration(260).setInterpolator(EASE).start();
                labels[i].animate().alpha(labelAlpha).translationY(labelTranslation)
                    .setDuration(200).setInterpolator(EASE).start();
                NavIcon icon = icons[i];
                // Starts from the icon's current activation, so an interrupted tint resumes
                // without a colour jump.
                float from = icon.activation;
                float to = active ? 1f : 0f;
                ValueAnimator tint = ValueAnimator.ofFloat(from, to);
                tintAnimations[i] = tint;
                tint.setDuration(230);
                tint.addUpdateListener(a -> icon.activate((Float) a.getAnimatedValue()));
                tint.start();
            } else {
                icons[i].setTranslationY(translation);
                icons[i].setScaleX(scale);
                icons[i].setScaleY(scale);
                icons[i].activate(active ? 1f : 0f);
                labels[i].setAlpha(labelAlpha);
                labels[i].setTranslationY(labelTranslation);
            }
        }
    }

    private float position(int tab) {
        // This is the left padding, plus one quarter of the inner width per tab, plus a 2dp inset.
        // At density 1 and width 400, tab 2 gives 7 + 2×386/4 + 2 = 202.
        return dp(7) + tab * (getWidth() - dp(14)) / 4f + dp(2);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps the bar at 420dp and forces that width exactly, whatever the parent offers.
        int width = Math.min(MeasureSpec.getSize(widthSpec), dp(420));
        LayoutParams indicatorLayout = (LayoutParams) indicator.getLayoutParams();
        // The width is one cell minus 4dp, so the 2dp inset in position centres it. At width 400,
        // round(96.5) − 4 = 93.
        indicatorLayout.width = Math.max(1, Math.round((width - dp(14)) / 4f) - dp(4));
        // The 6dp top margin together with the 12dp subtraction leaves a 6dp gap above and below.
        // max(1) keeps the size positive when the spec size is 0.
        indicatorLayout.height = Math.max(1, MeasureSpec.getSize(heightSpec) - dp(12));
        indicatorLayout.topMargin = dp(6);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The old target was computed for the old width, so the slide is stopped and the indicator
        // snaps to the new spot.
        if (movement != null) movement.cancel();
        indicator.setTranslationX(position(selected));
    }

    @Override protected void onDetachedFromWindow() {
        // Stops every animator so none keeps updating views after detach.
        if (movement != null) movement.cancel();
        for (int i = 0; i < 4; i++) {
            icons[i].animate().cancel();
            labels[i].animate().cancel();
            if (tintAnimations[i] != null) tintAnimations[i].cancel();
        }
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, for example dp(7) at density 2.75 is (int)(19.25 + 0.5) =
        // 19.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * kind is the tab index and picks the drawing. activation runs from 0 to 1 and blends the
     * stroke from colors.muted to colors.accentInk.
     */
    private final class NavIcon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int kind;
        private float activation;

        NavIcon(Context ctx, int kind) { super(ctx); this.kind = kind; }

        void activate(float value) { activation = value; invalidate(); }

        /**
         * Blends each channel linearly and drops alpha, since Color.rgb is opaque. Halfway between
         * red 0 and 200 gives 100.
         */
        private int mix(int from, int to, float value) {
            float keep = 1f - value;
            return Color.rgb((int) (Color.red(from) * keep + Color.red(to) * value),
                (int) (Color.green(from) * keep + Color.green(to) * value),
                (int) (Color.blue(from) * keep + Color.blue(to) * value));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Draws on a 24-unit grid scaled to the view, so the 1.8 stroke width scales with it.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.8f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(mix(colors.muted, colors.accentInk, activation));
            if (kind == 0) {
                canvas.drawRoundRect(3.5f, 5f, 20.5f, 21f, 4f, 4f, p);
                canvas.drawLine(8, 3, 8, 7, p); canvas.drawLine(16, 3, 16, 7, p);
                canvas.drawLine(4, 10, 20, 10, p);
                Path check = new Path(); check.moveTo(8, 15); check.lineTo(11, 18); check.lineTo(16, 13);
                canvas.drawPath(check, p);
            } else if (kind == 1) {
                canvas.rotate(-42, 12, 12);
                canvas.drawRoundRect(2.5f, 6.5f, 21.5f, 17.5f, 5.5f, 5.5f, p);
                canvas.drawLine(12, 7, 12, 17, p);
            } else if (kind == 2) {
                canvas.drawLine(4, 20, 20, 20, p); canvas.drawLine(7, 15, 7, 18, p);
                canvas.drawLine(12, 10, 12, 18, p); canvas.drawLine(17, 5, 17, 18, p);
            } else {
                canvas.drawArc(3.5f, 3.5f, 20.5f, 20.5f, -130, 310, false, p);
                Path arrow = new Path(); arrow.moveTo(3, 3); arrow.lineTo(3, 8); arrow.lineTo(8, 8);
                canvas.drawPath(arrow, p);
                canvas.drawLine(12, 7.5f, 12, 12, p); canvas.drawLine(12, 12, 16, 14, p);
            }
            canvas.restore();
        }
    }
}
