/*
 * Foreground service that rings for one or more due doses. onStartCommand promotes the service to
 * the foreground, checks each dose against Store unless it is a test, and records it in slots. The
 * first accepted dose requests transient audio focus, plays the default alarm sound on a loop with
 * a bundled fallback, and starts vibration; later doses only join slots. The static current
 * reference lets other code ask whether it rings, refresh the notification or dismiss doses.
 * onDestroy releases sound, vibration and focus together.
 */
package com.personal.medtracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

/** The runtime alarm owner: starts its own sound even if the Activity is not mounted. */
public final class AlarmService extends Service {
    static final int NOTIFICATION_ID = 71;
    private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance;
     * volatile so readers on other threads see the latest value.
     */
    private static volatile AlarmService current;
    /**
     * Keys of the doses this loop rings for, plus "test"; changed only in onStartCommand and in
     * handler posts, both on the main thread.
     */
    private final Set<String> slots = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private Vibrator vibrator;
    private boolean hasFocus, usingFallback;

    static boolean start(Context context, long medId, String day, String time, boolean test) {
        Intent intent = new Intent(context, AlarmService.class)
                .putExtra("med", medId).putExtra("day", day).putExtra("time", time).putExtra("test", test);
        // Returns false when the system refuses the foreground start instead of throwing.
        try { context.startForegroundService(intent); return true; }
        catch (IllegalStateException | SecurityException denied) { return false; }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, AlarmService.class));
    }

    static boolean ringing() { return current != null; }

    /** Re-creates the button titles of an already-visible emergency notification. */
    static void refreshLocale() {
        AlarmService service = current;
        // Posted to the main thread; the current == service check skips the rebuild if the service
        // was destroyed before the post ran.
        if (service != null) service.handler.post(() -> {
            if (current == service) service.getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION_ID, service.notification());
        });
    }

    /** True only when live audio is actually playing, not merely registered. */
    static boolean playing() {
        AlarmService service = current;
        return service != null && service.player != null && service.player.isPlaying();
    }

    /** Another action on the same dose cannot leave its old alarm ringing in the background. */
    static void dismissDose(long medId, String day) {
        AlarmService service = current;
        if (service == null) return;
        service.handler.post(() -> {
            String suffix = "/" + day;
            String prefix = medId + "/";
            // The "test" key never matches the medId prefix, so a test alarm survives this call;
            // the service stops only when no slot remains.
            service.slots.removeIf(key -> key.startsWith(prefix) && key.endsWith(suffix));
            if (service.slots.isEmpty()) service.stopSelf();
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        current = this;
        audio = getSystemService(AudioManager.class);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no dose, so the service stops at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        Reminders.channel(this);
        Notification notification = notification();
        // Foreground is entered before any validation, because a service started with
        // startForegroundService must call startForeground promptly even if it then rejects the
        // dose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFICATION_ID, notification);
        long medId = intent.getLongExtra("med", -1);
        String day = intent.getStringExtra("day"), time = intent.getStringExtra("time");
        boolean test = intent.getBooleanExtra("test", false);
        if (!test) {
            // Only a still-scheduled, unhandled dose with reminders on may ring.
            try (Store store = new Store(this)) {
                Store.Med med = store.med(medId);
                if (med == null || !med.reminders || time == null || day == null
                        || !Treatment.includes(med.startDay, med.durationDays, LocalDate.parse(day))
                        || !Schedule.parseTimes(med.times).contains(time)
                        || store.handled(medId, day, time)) {
                    // A rejected dose stops the service only when nothing else is ringing, so a
                    // stale intent never silences a live alarm.
                    if (slots.isEmpty()) stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }
        // Because slots is a set, a repeated intent for the same dose adds nothing new.
        slots.add(test ? "test" : Schedule.key(medId, day, time));
        // focus doubles as the marker that sound and vibration were already started by an earlier
        // intent.
        if (focus != null) return START_NOT_STICKY; // additional missed doses share one alarm loop
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(ATTRS).setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(change -> {
                    // Only a full gain starts or resumes playback; any loss, transient or not,
                    // pauses the looping player.
                    hasFocus = change == AudioManager.AUDIOFOCUS_GAIN;
                    if (hasFocus) { if (player == null) playDefault(); else if (!player.isPlaying()) player.start(); }
                    else if (player != null && player.isPlaying()) player.pause();
                }, handler).build();
        // If focus is delayed, hasFocus stays false and the listener starts the sound when focus
        // arrives; vibration starts either way.
        hasFocus = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (hasFocus) playDefault();
        vibrator = getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator())
            vibrator.vibrate(VibrationEffect.createWaveform(new long[] {0, 450, 650}, 0), ATTRS);
        return START_NOT_STICKY;
    }

    /** Ongoing alarm notification with a full-screen intent and a stop action. */
    private Notification notification() {
        // Both the tap and the full-screen intent open AlarmActivity; FLAG_UPDATE_CURRENT reuses
        // one pending intent per request code.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getBroadcast(this, NOTIFICATION_ID,
                new Intent(this, AlarmActions.class).setAction("com.personal.medtracker.STOP_ALARM"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Swiping the notification away fires the same stop broadcast as the action button;
        // setOnlyAlertOnce keeps refreshLocale updates from alerting again.
        Notification.Builder builder = new Notification.Builder(this, Reminders.ALARM_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(AppLocale.text(this, R.string.alarm_title))
                .setContentText(AppLocale.text(this, R.string.alarm_notification_text))
                .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open).setDeleteIntent(stop)
                .setFullScreenIntent(open, true)
                .addAction(new Notification.Action.Builder(null, AppLocale.text(this, R.string.stop_alarm), stop).build());
        // On API 31 and up, shows the notification without the usual delay for foreground
        // services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    private void playDefault() {
        usingFallback = false;
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        if (uri == null) { playFallback(); return; }      // an OEM with no default must not go mute
        try { prepare(uri); } catch (Exception unavailable) { playFallback(); }
    }

    private void prepare(Uri uri) throws Exception {
        // Releases any earlier player first, so a switch to the fallback never leaves two players
        // looping.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(ATTRS);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnErrorListener((mediaPlayer, type, code) -> {
            // Switches to the bundled sound once; usingFallback keeps a failing fallback from looping.
            handler.post(() -> { if (current == this && !usingFallback) playFallback(); });
            return true;
        });
        player.setDataSource(this, uri);
        player.setLooping(true);
        player.prepare();
        // Without focus the player stays prepared but silent until the focus listener starts it.
        if (hasFocus) player.start();
    }

    /** Plays the sound bundled with the app. */
    private void playFallback() {
        // Set before preparing, so an error callback from this player does not retry the fallback.
        usingFallback = true;
        try {
            prepare(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.med_alarm));
        } catch (Exception unavailable) {
            releasePlayer();
            Log.e("MedTrackerAlarm", "Alarm audio unavailable; vibration and stop notification remain active");
        }
    }

    private void releasePlayer() {
        if (player != null) { player.release(); player = null; }
    }

    @Override public void onDestroy() {
        // The check keeps an older instance's late destroy from clearing a newer instance's
        // reference.
        if (current == this) current = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (vibrator != null) vibrator.cancel();
        // Focus is abandoned only on an instance that requested it.
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
