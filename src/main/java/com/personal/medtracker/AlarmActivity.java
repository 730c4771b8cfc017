/*
 * Full-screen alarm screen built in code. It wakes the display, shows over the lock screen and
 * points the volume keys at the alarm stream. It offers two buttons that stop AlarmService, one of
 * which also brings MainActivity to the front. While resumed it polls the service every 500 ms and
 * closes itself once nothing rings, so stopping the alarm from the notification also dismisses the
 * screen.
 */
package com.personal.medtracker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Back only moves the task away; the screen stays on and shows over the lock screen. */
public final class AlarmActivity extends LocalizedActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Palette colors;
    private long opened;
    /**
     * Keeps the screen open while AlarmService rings, and for 2000 ms after onCreate even when it
     * does not; after that, the first poll that finds nothing ringing finishes the activity.
     */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (AlarmService.ringing() || SystemClock.elapsedRealtime() - opened <= 2000) {
                handler.postDelayed(this, 500);
            } else finish();
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        colors = new Palette(this);
        opened = SystemClock.elapsedRealtime();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // On API 27 and up the activity methods are used as well as the window flags above; older
        // versions rely on the flags alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        // Volume keys then adjust the alarm stream the service plays on, not media volume.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackground(new AmbientBackground());
        int padding = dp(28);
        root.setPadding(padding, padding, padding, padding);
        // Adds the system bar insets on top of the base padding so the buttons stay clear of the
        // bars; requestApplyInsets after setContentView triggers the first pass.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(
                padding + insets.getSystemWindowInsetLeft(), padding + insets.getSystemWindowInsetTop(),
                padding + insets.getSystemWindowInsetRight(), padding + insets.getSystemWindowInsetBottom());
            return insets; });
        label(root, getString(R.string.app_name).toUpperCase(AppLocale.locale(this)), 14, colors.accentInk);
        space(root, 24);
        label(root, getString(R.string.alarm_title), 32, colors.ink);
        space(root, 16);
        label(root, getString(R.string.alarm_due), 19, colors.muted);
        space(root, 36);
        button(root, getString(R.string.stop_alarm), true, () -> { AlarmService.stop(this); finish(); });
        space(root, 14);
        button(root, getString(R.string.stop_open_tracker), false, () -> {
            AlarmService.stop(this);
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        space(root, 22);
        label(root, getString(R.string.alarm_stop_hint), 14, colors.muted);
        // A muted alarm stream gets an extra warning line, since the service's sound would be
        // inaudible.
        if (getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
            space(root, 20);
            label(root, getString(R.string.alarm_muted), 15, 0xFF8F4C10);
        }
        setContentView(root);
        root.requestApplyInsets();
    }

    /**
     * Polling runs only between onResume and onPause, so a hidden screen never finishes itself
     * from the background.
     */
    @Override protected void onResume() { super.onResume(); handler.post(watch); }
    @Override protected void onPause() { handler.removeCallbacks(watch); super.onPause(); }
    /**
     * Back leaves the alarm and this activity alive and only sends the task behind.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }

    /**
     * Rounds to the nearest pixel, e.g. 28 dp at density 2.75 is 77 + 0.5, truncated to 77.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private void space(LinearLayout root, int value) { root.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value))); }
    private void label(LinearLayout root, String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER);
        // Of the sizes used here, only the 32 sp title reaches the threshold and turns bold.
        if (size >= 30) view.setTypeface(null, Typeface.BOLD);
        root.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void button(LinearLayout root, String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(text); button.setTextSize(18); button.setAllCaps(false);
        button.setTextColor(primary ? colors.ink : colors.accentInk);
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? colors.accent : colors.pale);
        background.setCornerRadius(dp(18)); button.setBackground(background);
        button.setPadding(dp(12), dp(12), dp(12), dp(12)); button.setMinHeight(dp(68));
        button.setOnClickListener(view -> action.run());
        root.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
}
