/*
 * Builds the whole tracker interface in code and keeps it in step with the Store database and the
 * reminder scheduler. Every render() rebuilds the current page inside a frame, under a floating
 * nav bar. The page is the schedule feed, medications, dashboard or history, or a welcome page
 * while both alarm permissions are missing and it has not been dismissed. Edit, icon, taken-time,
 * settings and language dialogs keep their views in fields that save handlers and
 * onSaveInstanceState read. Per-tab scroll positions, the schedule range, the dashboard range,
 * welcome state and an open editor form go into the instance bundle and are replayed in onCreate.
 * Editor restoration waits until the welcome page is gone.
 */
package com.personal.medtracker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** Main screen with Schedule, Medications, Dashboard and History pages. */
public final class MainActivity extends LocalizedActivity {
    /**
     * Taken once when the class loads in a process and saved with the welcome state. A bundle
     * written by an earlier process carries a different value, so onCreate can tell a rotation in
     * the same process from a restart after the process was killed.
     */
    private static final long PROCESS_TOKEN = SystemClock.elapsedRealtimeNanos();

    private Palette palette;
    /**
     * Copied from the palette in onCreate before the first render(), because every view builder
     * below reads these colors.
     */
    private int BG, INK, MUTED, ACCENT, ACCENT_INK, PALE, LINE;

    private FrameLayout root, pageHost;
    private LinearLayout content;
    private FloatingNavBar nav;
    /**
     * The page view currently shown in pageHost: the schedule feed on tab 0, otherwise a
     * ScrollView. capturePosition, the reselect-to-top gesture and the date jump all read it.
     */
    private View scroll;
    /**
     * Refreshed by render() and switchTab(). settingsButton() reads it while the page is being
     * built, so it must be read before buildPage() runs.
     */
    private AlarmPermissions.State alarmAccess;
    private Store store;
    /**
     * welcomeDismissed is set by the Continue button and cleared again in onStart on a fresh
     * visit. welcomeVisible is recomputed on every render from it and from the permission state.
     */
    private boolean welcomeDismissed, welcomeVisible;
    private int welcomeOffset;
    /**
     * Indexed by tab (0 to 3): the pixel offset, which is scrollY for scroll pages or the top of
     * the first visible child for list pages.
     */
    private final int[] pageOffsets = new int[4];
    /**
     * Indexed by tab: the first visible adapter position, used only when the page is a ListView.
     */
    private final int[] pagePositions = new int[4];
    /**
     * Either 7 or 30; the dashboard range buttons set it.
     */
    private int dashboardDays = 7;
    /**
     * The schedule feed's loaded window, which defaults to today through 13 days later (14 days in
     * all). capturePosition updates it from the feed so that a rebuilt feed shows the same days.
     */
    private LocalDate scheduleFirst = LocalDate.now();
    private LocalDate scheduleThrough = LocalDate.now().plusDays(13);

    /**
     * 0 is the schedule feed, 1 medications, 2 dashboard, and any other value the history page, as
     * buildPage chooses.
     */
    private int tab = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilds only the schedule and dashboard pages, whose content depends on the current time,
     * and then reposts itself every 30 seconds. onResume starts the loop and onPause removes it,
     * so it never runs while the activity is in the background.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (tab == 0 || tab == 2) render();
            handler.postDelayed(this, 30_000);
        }
    };

    // Editor state.
    private long editingId;
    /**
     * Dose times as zero-padded "HH:mm" strings. The TreeSet keeps them sorted, and for this
     * format string order equals clock order. Adding a time that is already present changes
     * nothing. On save they are joined with commas.
     */
    private final TreeSet<String> formTimes = new TreeSet<>();
    private AlertDialog editor;
    private LinearLayout timesBox;
    private EditText formName, formDose, formNotes, formDays;
    private Button formStart;
    private Switch formReminders;
    /**
     * An ISO date string such as 2024-03-05, parsed back with LocalDate.parse wherever it is
     * displayed.
     */
    private String formStartDay;
    private String formIconType = "capsule";
    private String formIconColor = "default";
    private MedIconView formIconPreview;
    private TextView formIconLabel;
    private AlertDialog languageDialog, timeEditor, settingsDialog;
    private AlertDialog iconPicker;
    private LinearLayout iconPickerContent;
    /**
     * The selection inside the open icon picker. It is copied into formIconType and formIconColor
     * only when the user confirms, so cancelling leaves the form unchanged.
     */
    private String pickerIconType, pickerIconColor;
    /**
     * restoreVisit is true between onCreate and onStart when the bundle came from this same
     * process. returningFromChild is set just before this activity launches a settings page, the
     * export picker or the alarm screen. Either flag stops onStart from bringing the welcome page
     * back.
     */
    private boolean restoreVisit, returningFromChild;
    /**
     * An editor form saved while the welcome page covered the screen. render() replays it once the
     * welcome page hides.
     */
    private Bundle pendingEditor;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);

        // The palette colors must be set before render(), because the shell and pages are built
        // with them.
        palette = new Palette(this);
        BG = palette.background;
        INK = palette.ink;
        MUTED = palette.muted;
        ACCENT = palette.accent;
        ACCENT_INK = palette.accentInk;
        PALE = palette.pale;
        LINE = palette.line;

        store = new Store(this);
        // The notification channel is set up before anything can post to it or open its settings
        // page.
        Reminders.channel(this);
        if (saved != null) {
            tab = saved.getInt("tab", 0);
            int[] savedPageOffsets = saved.getIntArray("pageOffsets");
            // The length check keeps a malformed bundle from overwriting only part of the arrays.
            // Without a valid array the positions stay at zero, which is the top of each page.
            if (savedPageOffsets != null && savedPageOffsets.length == 4) {
                System.arraycopy(savedPageOffsets, 0, pageOffsets, 0, 4);
            }
            int[] savedPagePositions = saved.getIntArray("pagePositions");
            if (savedPagePositions != null && savedPagePositions.length == 4) {
                System.arraycopy(savedPagePositions, 0, pagePositions, 0, 4);
            }
            dashboardDays = saved.getInt("dashboardDays", 7);
            // Dates are stored as ISO strings in onSaveInstanceState; if a key is missing the
            // default is the same window a fresh start would use.
            scheduleFirst = LocalDate.parse(saved.getString("scheduleFirst", LocalDate.now().toString()));
            scheduleThrough = LocalDate.parse(saved.getString("scheduleThrough",
                                                              LocalDate.now().plusDays(13).toString()));
        }
        // Welcome state is restored only when the saved state comes from this same process.
        restoreVisit = saved != null && saved.getLong("welcomeProcess", -1L) == PROCESS_TOKEN;
        if (restoreVisit) {
            welcomeDismissed = saved.getBoolean("welcomeDismissed", false);
            returningFromChild = saved.getBoolean("returningFromChild", false);
            welcomeOffset = saved.getInt("welcomeOffset", 0);
        }

        // The first render builds the shell and decides welcomeVisible, which the next lines need
        // to know whether the editor can be shown now.
        render();
        // Editor state can arrive in two forms: nested under "pendingEditor" when it was still
        // waiting behind the welcome page, or as top-level keys when the editor was open at save
        // time.
        Bundle savedEditor = saved == null ? null : saved.getBundle("pendingEditor");
        if (savedEditor == null && saved != null && saved.getBoolean("editor", false)) {
            savedEditor = saved;
        }
        if (savedEditor != null) {
            // Copying detaches the pending form from the framework's saved bundle. render() picks
            // it up as soon as the welcome page is dismissed.
            if (welcomeVisible) pendingEditor = new Bundle(savedEditor);
            else restoreEditor(savedEditor);
        }
    }

    /**
     * Reopens the medication editor from saved keys. edit() first builds the dialog with the
     * stored values, and then every field is overwritten with what the user had typed.
     */
    private void restoreEditor(Bundle saved) {
        // Both bundle shapes carry the "editor" flag; without it there is nothing to restore.
        if (saved == null || !saved.getBoolean("editor", false)) return;

        long id = saved.getLong("editingId");
        Store.Med med = id == 0 ? null : store.med(id);
        // An id of 0 means a new medication. A non-zero id whose medication no longer exists in
        // the store abandons the restore instead of editing a missing record.
        if (id != 0 && med == null) return;

        edit(med);
        formName.setText(saved.getString("name", ""));
        formDose.setText(saved.getString("dose", ""));
        formNotes.setText(saved.getString("notes", ""));
        formStartDay = saved.getString("startDay", formStartDay);
        formStart.setText(AppLocale.date(this, LocalDate.parse(formStartDay), true));
        formDays.setText(saved.getString("durationDays", ""));
        formReminders.setChecked(saved.getBoolean("reminders", true));
        formTimes.clear();
        // This replaces the default times that edit() loaded with the saved selection;
        // rebuildTimes then redraws the rows.
        formTimes.addAll(saved.getStringArrayList("times"));
        rebuildTimes();
        // Saved names pass through MedAppearance.type and MedAppearance.color before use, just as
        // the picker does with its input.
        formIconType = MedAppearance.type(saved.getString("iconType", formIconType));
        formIconColor = MedAppearance.color(saved.getString("iconColor", formIconColor));
        refreshIconForm();
        // If the icon picker was open, it reopens with its unconfirmed selection rather than with
        // the form's current icon.
        if (saved.getBoolean("iconPicker", false)) {
            chooseIcon(saved.getString("pickerType", formIconType),
                       saved.getString("pickerColor", formIconColor));
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // A plain return to the app brings the welcome page back if permissions are still both
        // missing. A restore or a return from a page this activity opened keeps the earlier
        // dismissal.
        if (!restoreVisit && !returningFromChild) welcomeDismissed = false;
        // Consumed once, so a later onStart in the same activity counts as a fresh visit.
        restoreVisit = false;
    }

    @Override protected void onResume() {
        super.onResume();

        boolean welcomeWasVisible = welcomeVisible;
        // An open settings dialog is closed and rebuilt after the render below, so its permission
        // summary matches any change made in system settings while the app was away.
        boolean reopenSettings = settingsDialog != null && settingsDialog.isShowing();
        if (reopenSettings) settingsDialog.dismiss();
        // Cleared here because the child activity has already returned; only the next launch
        // should set it again.
        returningFromChild = false;

        // Alarms are rescheduled on every resume, so time or permission changes made while the app
        // was away take effect.
        Reminders.reschedule(this);
        render();
        // Settings also opens on its own when the welcome page was up before this render and has
        // now hidden while a permission still needs attention, unless the editor is open. For
        // example, a user grants exact alarms from the welcome page and comes back: the
        // permissions are no longer both missing, so the welcome page hides, and settings shows
        // the full-screen permission that is still missing.
        if (reopenSettings
            || (welcomeWasVisible && !welcomeVisible && alarmAccess.needsAttention()
                && (editor == null || !editor.isShowing()))) {
            settings();
        }
        // Removing first prevents a second copy of the tick loop when onResume runs without a
        // matching onPause.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 30_000);
    }

    @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }

    @Override protected void onDestroy() {
        // All dialogs are dismissed before the activity goes away so none keeps a window attached
        // to it. The store is closed last, after nothing can query it.
        if (timeEditor != null) timeEditor.dismiss();
        if (languageDialog != null) languageDialog.dismiss();
        if (settingsDialog != null) settingsDialog.dismiss();
        if (iconPicker != null) iconPicker.dismiss();
        if (editor != null) editor.dismiss();
        store.close();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch intent always brings the user to the schedule page; on tab 0 the page is
        // rebuilt so it shows fresh data.
        if (tab != 0) switchTab(0);
        else render();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // This stamp lets onCreate accept the welcome flags only if the same process restores
        // them.
        out.putLong("welcomeProcess", PROCESS_TOKEN);
        out.putBoolean("welcomeDismissed", welcomeDismissed);
        out.putBoolean("returningFromChild", returningFromChild);
        // Captures the live scroll position before the offsets and schedule range are written,
        // because the fields are otherwise updated only on render or tab switch.
        capturePosition();
        out.putInt("welcomeOffset", welcomeOffset);
        // A form still waiting behind the welcome page is carried over again, so a second
        // configuration change does not lose it.
        if (pendingEditor != null) out.putBundle("pendingEditor", pendingEditor);
        out.putInt("tab", tab);
        out.putIntArray("pageOffsets", pageOffsets);
        out.putIntArray("pagePositions", pagePositions);
        out.putInt("dashboardDays", dashboardDays);
        out.putString("scheduleFirst", scheduleFirst.toString());
        out.putString("scheduleThrough", scheduleThrough.toString());
        // Form values are saved only while the editor is actually showing; their keys double as
        // the top-level editor format that onCreate recognises.
        if (editor != null && editor.isShowing()) {
            out.putBoolean("editor", true);
            out.putLong("editingId", editingId);
            out.putString("name", formName.getText().toString());
            out.putString("dose", formDose.getText().toString());
            out.putString("notes", formNotes.getText().toString());
            out.putString("startDay", formStartDay);
            out.putString("durationDays", formDays.getText().toString());
            out.putBoolean("reminders", formReminders.isChecked());
            out.putStringArrayList("times", new ArrayList<>(formTimes));
            out.putString("iconType", formIconType);
            out.putString("iconColor", formIconColor);
            // Picker keys are written only while the picker is open, because its dismiss listener
            // clears the iconPicker field.
            if (iconPicker != null && iconPicker.isShowing()) {
                out.putBoolean("iconPicker", true);
                out.putString("pickerType", pickerIconType);
                out.putString("pickerColor", pickerIconColor);
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel. For example,
     * at density 2.75, 16dp gives 44.0 + 0.5, which truncates to 44, and 15dp gives 41.25 + 0.5,
     * which truncates to 41.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A filled rounded rectangle whose radius is given in dp.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Every label in the activity comes from here. sp is the text size, and bold switches to the
     * medium sans-serif face; 2dp is added to the line spacing.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setFontFeatureSettings("kern");
        if (bold) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setLineSpacing(dp(2), 1f);
        return text;
    }

    private void space(LinearLayout parent, int dp) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp)));
    }

    /**
     * A filled button gets the accent background with ink text, the other kind the pale background
     * with accent ink text. Both minimum-height setters are set to 48dp, because TextView and View
     * each keep their own minimum.
     */
    private Button button(String label, boolean filled, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14f);
        button.setAllCaps(false);
        button.setTextColor(filled ? INK : ACCENT_INK);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(6), dp(16), dp(6));
        button.setBackground(shape(filled ? ACCENT : PALE, 14));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Adds the button at full parent width with its content height.
     */
    private void fullButton(LinearLayout parent, String label, boolean filled, Runnable action) {
        parent.addView(button(label, filled, action),
                       new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Creates a padded surface column, appends it to the parent with a 12dp gap below, and returns
     * it so the caller can fill it.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(UiKit.surface(this));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(12);
        parent.addView(card, params);
        return card;
    }

    /**
     * A square icon of iconDp on the left, then a column with the name and the muted dose line
     * that takes the remaining width through weight 1.
     */
    private void medicationHeader(LinearLayout parent, String name, String dose, String type,
                                  String color, int iconDp, int nameSp) {
        LinearLayout layout = row();
        MedIconView icon = new MedIconView(this, type, color);
        icon.setTag("medication-icon");
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(iconDp), dp(iconDp));
        iconParams.rightMargin = dp(14);
        layout.addView(icon, iconParams);
        LinearLayout text = column();
        text.addView(text(name, nameSp, INK, true));
        space(text, 4);
        text.addView(text(dose, 15, MUTED, false));
        layout.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        parent.addView(layout);
    }

    /**
     * The single refresh path. It saves the current scroll position, rereads the permission state,
     * decides between the welcome page and the tabs, and rebuilds the page without animation.
     */
    private void render() {
        // The shell is built only once per activity; later calls only replace the page inside
        // pageHost.
        if (root == null) createShell();
        capturePosition();
        alarmAccess = AlarmPermissions.read(this);
        // The welcome page appears only when both alarm permissions are missing and the user has
        // not pressed Continue during this visit.
        welcomeVisible = !welcomeDismissed && alarmAccess.bothMissing();
        nav.setVisibility(welcomeVisible ? View.GONE : View.VISIBLE);
        showPage(false, 0);
        nav.select(tab, false);
        // The pending form is cleared before it is restored, so it can be replayed only once.
        if (!welcomeVisible && pendingEditor != null) {
            Bundle bundle = pendingEditor;
            pendingEditor = null;
            restoreEditor(bundle);
        }
    }

    private void createShell() {
        root = new FrameLayout(this);
        root.setBackground(new AmbientBackground());
        // System bar insets become padding on the root, so the pages and the bottom-anchored nav
        // bar stay clear of the status and navigation bars. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        pageHost = new FrameLayout(this);
        pageHost.setTag("page-host");
        root.addView(pageHost, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The nav bar reports taps through switchTab. It floats over the page at the bottom with
        // 22dp side margins and a 16dp bottom margin.
        nav = new FloatingNavBar(this, this::switchTab);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
            MATCH_PARENT, FloatingNavBar.preferredHeight(this), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        navParams.leftMargin = dp(22);
        navParams.rightMargin = dp(22);
        navParams.bottomMargin = dp(16);
        root.addView(nav, navParams);

        setContentView(root);
        // Requests a fresh insets pass, so the listener above runs for the new content view.
        root.requestApplyInsets();
    }

    private void switchTab(int next) {
        // Tabs are locked while the welcome page is shown, because the nav bar is hidden then.
        if (welcomeVisible) return;
        alarmAccess = AlarmPermissions.read(this);
        // Tapping the current tab smoothly scrolls its page back to the top instead of rebuilding
        // it.
        if (next == tab) {
            if (scroll instanceof ListView) ((ListView) scroll).smoothScrollToPosition(0);
            else if (scroll instanceof ScrollView) ((ScrollView) scroll).smoothScrollTo(0, 0);
            return;
        }
        capturePosition();
        // Direction is +1 when moving to a higher tab index and -1 when moving to a lower one;
        // showPage uses it to slide pages the matching way.
        int direction = next > tab ? 1 : -1;
        tab = next;
        showPage(true, direction);
        nav.select(tab, true);
    }

    /**
     * Replaces the page in pageHost, restores the saved scroll for the new page, and, when asked
     * and motion is enabled, cross-fades from the old page.
     */
    private void showPage(boolean animate, int direction) {
        View previous = scroll;
        // Any page still fading out from an earlier switch is removed at once. Only the page being
        // replaced now is kept, so it can animate out.
        for (int i = pageHost.getChildCount() - 1; i >= 0; i--) {
            View child = pageHost.getChildAt(i);
            child.animate().cancel();
            if (child != previous) pageHost.removeViewAt(i);
        }

        View next = buildPage();
        scroll = next;
        pageHost.addView(next, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The position is read before posting, because the lambda must restore this page's values,
        // not whatever the fields hold later.
        int offset = welcomeVisible ? welcomeOffset : pageOffsets[tab];
        int list = pagePositions[tab];
        // Posted so it runs after the new view has been laid out. Scrolling before layout would
        // have no content to scroll.
        next.post(() -> {
            if (next instanceof ListView) ((ListView) next).setSelectionFromTop(list, offset);
            else next.scrollTo(0, offset);
        });

        if (animate && previous != null && FloatingNavBar.motionEnabled()) {
            // The outgoing page is hidden from accessibility services while it fades, so they only
            // see the new page.
            previous.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // The old page fades and moves 12dp against the travel direction over 150ms, then
            // removes itself if it is still attached. The new page starts invisible, 16dp to the
            // travel side, and eases in over 260ms.
            previous.animate().alpha(0f).translationX(-direction * dp(12)).setDuration(150L)
                .withEndAction(() -> { if (previous.getParent() == pageHost) pageHost.removeView(previous); })
                .start();
            next.setAlpha(0f);
            next.setTranslationX(direction * dp(16));
            next.animate().alpha(1f).translationX(0f).setDuration(260L)
                .setInterpolator(new PathInterpolator(.22f, 1f, .36f, 1f)).start();
        } else if (previous != null) {
            pageHost.removeView(previous);
        }
    }

    /**
     * Copies the visible page's scroll state into fields: the welcome offset while the welcome
     * page shows, otherwise the current tab's slot. A page not laid out yet has not scrolled, so
     * the fields keep the position it is still to restore.
     */
    private void capturePosition() {
        if (scroll == null || !scroll.isLaidOut()) return;
        if (welcomeVisible) welcomeOffset = scroll.getScrollY();
        else {
            // The feed's loaded date range is recorded, so a rebuilt feed loads the same days and
            // the saved list position still points at the same rows.
            if (scroll instanceof ScheduleFeed) {
                scheduleFirst = ((ScheduleFeed) scroll).firstDay();
                scheduleThrough = ((ScheduleFeed) scroll).lastDay();
            }
            if (scroll instanceof ListView) {
                ListView list = (ListView) scroll;
                pagePositions[tab] = list.getFirstVisiblePosition();
                // Together with the first visible position, the first child's top (zero or
                // negative when partly scrolled off) lets setSelectionFromTop restore the exact
                // pixel position. An empty list records 0.
                pageOffsets[tab] = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            } else {
                pageOffsets[tab] = scroll.getScrollY();
            }
        }
    }

    /**
     * Tab 0 outside the welcome page gets the schedule feed, wired to this activity through
     * callbacks. Every other page is a ScrollView holding a padded column that the page builders
     * fill through the content field.
     */
    private View buildPage() {
        if (!welcomeVisible && tab == 0) {
            return new ScheduleFeed(this, store, scheduleFirst, scheduleThrough, new ScheduleFeed.Actions() {
                @Override public void undo(Store.Event event) { MainActivity.this.undo(event); }
                @Override public void taken(Store.Slot slot) { markSlot(slot, "taken"); }
                @Override public void skip(Store.Slot slot) { markSlot(slot, "skipped"); }
                @Override public void time(Store.Slot slot) { takenTime(slot, slot.event); }
                @Override public void add() { edit(null); }
                @Override public View brand() { return brandHeader(); }
                // Opens a date picker starting at today. The chosen day is passed to the feed's
                // jumpTo only if the feed is still the current page.
                @Override public void pickDate() {
                    LocalDate today = LocalDate.now();
                    DatePickerDialog picker = new DatePickerDialog(MainActivity.this, (view, year,
                                                                                       month, day) -> {
                        if (scroll instanceof ScheduleFeed) {
                            ((ScheduleFeed) scroll).jumpTo(LocalDate.of(year, month + 1, day));
                        }
                    }, today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
                    // Dates are limited to ten years either side of today, converted to epoch
                    // milliseconds at local midnight.
                    picker.getDatePicker().setMinDate(
                        today.minusYears(10).atStartOfDay(ZoneId.systemDefault())
                            .toInstant().toEpochMilli());
                    picker.getDatePicker().setMaxDate(
                        today.plusYears(10).atStartOfDay(ZoneId.systemDefault())
                            .toInstant().toEpochMilli());
                    picker.show();
                }
            });
        }

        ScrollView page = new ScrollView(this);
        // fillViewport lets short pages stretch to the full height. clipToPadding false lets cards
        // draw into the bottom padding area.
        page.setFillViewport(true);
        page.setClipToPadding(false);
        // The bottom padding equals the nav bar height plus 36dp, so the last card can scroll
        // above the floating bar; the welcome page has no bar and needs only 24dp.
        int bottomPadding = welcomeVisible ? dp(24) : FloatingNavBar.preferredHeight(this) + dp(36);
        page.setPadding(0, 0, 0, bottomPadding);
        // content must be reassigned before the page builders below run, because they all append
        // to this field.
        content = column();
        content.setPadding(dp(22), dp(24), dp(22), dp(24));
        page.addView(content);

        content.addView(brandHeader());
        space(content, 28);

        if (welcomeVisible) welcomePage();
        else if (tab == 1) medications(); else if (tab == 2) dashboard();
        else history();
        return page;
    }

    /**
     * App mark, name and settings button on one row. Below it go a stop button while an alarm is
     * ringing and an enable-reminders button while notifications are not allowed; the welcome page
     * shows neither.
     */
    private View brandHeader() {
        LinearLayout header = column();
        LinearLayout row = row();
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_app);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mark.setBackground(UiKit.rounded(this, ACCENT, 12));
        mark.setClipToOutline(true);
        row.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView brand = text(getString(R.string.app_name), 19, INK, true);
        brand.setPadding(dp(8), 0, 0, 0);
        row.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(settingsButton(), new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(row);

        if (!welcomeVisible && AlarmService.ringing()) {
            space(header, 12);
            fullButton(header, getString(R.string.stop_ringing), true,
                       () -> { AlarmService.stop(this); render(); });
        }
        if (!welcomeVisible && !Reminders.allowed(this)) {
            space(header, 10);
            fullButton(header, getString(R.string.enable_reminders), false,
                       this::requestNotifications);
        }
        return header;
    }

    /**
     * The gear button from UiKit, cast to FrameLayout so a warning badge can be layered in its
     * top-right corner. While permissions need attention, the badge is added and the spoken label
     * changes to the alert text.
     */
    private View settingsButton() {
        FrameLayout button = (FrameLayout) UiKit.iconButton(this, IconGlyph.Kind.SETTINGS,
                                       getString(R.string.settings), false, this::settings);
        button.setTag("settings-entry");
        if (alarmAccess.needsAttention()) {
            ImageView indicator = new ImageView(this);
            indicator.setImageResource(R.drawable.ic_permission_warning);
            indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            button.addView(indicator, new FrameLayout.LayoutParams(
                dp(17), dp(17), Gravity.TOP | Gravity.RIGHT));
            button.setContentDescription(getString(R.string.settings_permission_alert));
        }
        return button;
    }

    /**
     * Shows one card per alarm permission, each with its own settings shortcut, and a Continue
     * button. Continue sets welcomeDismissed and renders, which hides the welcome page until the
     * next fresh visit.
     */
    private void welcomePage() {
        content.setTag("alarm-welcome");
        content.addView(text(getString(R.string.welcome_title), 30, INK, true));
        space(content, 10);
        content.addView(text(getString(R.string.welcome_subtitle), 18, ACCENT_INK, true));
        space(content, 8);
        content.addView(text(getString(R.string.welcome_body), 15, MUTED, false));
        space(content, 22);

        permissionIntro(content, R.drawable.ic_permission_clock,
                        R.string.welcome_precise_title, R.string.welcome_precise_body,
                        R.string.enable_precise_access, this::alarmSettings);
        permissionIntro(content, R.drawable.ic_permission_screen,
                        R.string.welcome_screen_title, R.string.welcome_screen_body,
                        R.string.enable_screen_access, this::fullScreenSettings);
        space(content, 8);
        content.addView(text(getString(R.string.welcome_later_hint), 13, MUTED, false));
        space(content, 14);
        fullButton(content, getString(R.string.welcome_continue), false,
                   () -> { welcomeDismissed = true; render(); });
    }

    /**
     * A card with an icon and title row, body text and one filled action button; the text
     * arguments are string resource ids.
     */
    private void permissionIntro(LinearLayout parent, int iconRes, int title, int body,
                                 int action, Runnable onClick) {
        LinearLayout card = card(parent);
        LinearLayout titleRow = row();
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        iconParams.rightMargin = dp(12);
        titleRow.addView(icon, iconParams);
        titleRow.addView(text(getString(title), 18, INK, true),
                         new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(titleRow);
        space(card, 10);
        card.addView(text(getString(body), 14, MUTED, false));
        space(card, 16);
        fullButton(card, getString(action), true, onClick);
    }

    /**
     * The warning card at the top of settings. It adds a text and button pair only for each
     * permission the state reports missing, so with one missing only that section appears.
     */
    private void permissionProblem(LinearLayout parent, AlarmPermissions.State state) {
        LinearLayout card = card(parent);
        card.setTag("alarm-permission-problem");
        card.setBackground(shape(0xfffff5e5, 18));
        LinearLayout title = row();
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_permission_warning);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        iconParams.rightMargin = dp(10);
        title.addView(icon, iconParams);
        title.addView(text(getString(R.string.permission_attention_title), 18, INK, true),
                      new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(title);
        space(card, 12);
        if (!state.precise) {
            card.addView(text(getString(R.string.permission_precise_missing), 14, MUTED, false));
            space(card, 12);
            fullButton(card, getString(R.string.enable_precise_access), true,
                       this::alarmSettings);
            space(card, 12);
        }
        if (!state.fullScreen) {
            card.addView(text(getString(R.string.permission_screen_missing), 14, MUTED, false));
            space(card, 12);
            fullButton(card, getString(R.string.enable_screen_access), true,
                       this::fullScreenSettings);
        }
    }

    private String timeLabel(String stored) { return AppLocale.time(this, stored); }

    private void heading(String eyebrow, String title, String subtitle) {
        heading(eyebrow, title, subtitle, null, null, null);
    }

    /**
     * The eyebrow is upper-cased with the app's chosen locale rather than the device default, so
     * case rules follow the selected language. The action icon on the title row is added only when
     * icon is non-null.
     */
    private void heading(String eyebrow, String title, String subtitle, IconGlyph.Kind icon,
                         String label, Runnable action) {
        TextView mark = text(eyebrow.toUpperCase(AppLocale.locale(this)), 12, ACCENT_INK, true);
        content.addView(mark);
        space(content, 8);
        LinearLayout titleRow = row();
        TextView headline = text(title, 32, INK, true);
        titleRow.addView(headline, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (icon != null) UiKit.addAction(titleRow, this, icon, label, true, action);
        content.addView(titleRow);
        space(content, 8);
        content.addView(text(subtitle, 14, MUTED, false));
        space(content, 24);
    }

    /**
     * Logging a skip always asks for confirmation. Marking as taken asks only when the scheduled
     * time is still in the future. A due or past dose is saved at once.
     */
    private void markSlot(Store.Slot slot, String status) {
        // The time is read when the lambda runs, so a confirmed dose is stamped with the moment of
        // confirmation, not of the first tap.
        Runnable save = () -> saveSlot(slot, status, System.currentTimeMillis());
        if (status.equals("skipped")) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.skip_confirm_title))
                .setMessage(getString(R.string.skip_confirm_text, slot.name,
                                      timeLabel(slot.time)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.log_skipped, (dialog, which) -> save.run()).show();
        } else if (slot.scheduledAt > System.currentTimeMillis()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.upcoming_confirm_title)
                .setMessage(getString(R.string.upcoming_confirm_text, timeLabel(slot.time)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.already_taken, (dialog, which) -> save.run()).show();
        } else {
            save.run();
        }
    }

    private void saveSlot(Store.Slot slot, String status, long at) {
        // A dose on a future day is refused outright; the upcoming confirmation above only covers
        // later times on today.
        if (LocalDate.parse(slot.day).isAfter(LocalDate.now())) {
            toast(getString(R.string.future_dose));
            return;
        }
        // The slot is fetched again by medication, day and time, because the schedule may have
        // changed since the page was built. If it is gone, the page is refreshed and the user is
        // told instead of writing a stale slot.
        Store.Slot current = store.slot(slot.med, slot.day, slot.time);
        if (current == null) {
            render();
            toast(getString(R.string.schedule_changed));
            return;
        }
        // recordSlot reports whether a new entry was written. false means the dose was already
        // logged, which gives the "already logged" toast.
        boolean inserted = store.recordSlot(current, status, at);
        // The dose's reminder is dismissed whether or not a new entry was written.
        Reminders.dismiss(this, slot.med, slot.time);
        render();
        toast(inserted
                  ? getString(status.equals("taken")
                                  ? R.string.logged_taken : R.string.logged_skipped)
                  : getString(R.string.already_logged));
    }

    /**
     * Edits the actual intake time. From the schedule, slot is given and existing may be null.
     * From history, slot is null and existing is the logged event.
     */
    private void takenTime(Store.Slot slot, Store.Event existing) {
        // Starts from the recorded intake time when one is stored (greater than 0), otherwise from
        // now, truncated to the whole minute.
        long initialAt = existing != null && existing.takenAt > 0
            ? existing.takenAt : System.currentTimeMillis();
        // A one-element array, so the picker lambdas can replace the chosen date-time; lambdas can
        // only capture effectively final locals.
        LocalDateTime[] selected = {
            Instant.ofEpochMilli(initialAt).atZone(ZoneId.systemDefault())
                .withSecond(0).withNano(0).toLocalDateTime()
        };
        LinearLayout panel = column();
        panel.setPadding(dp(24), dp(12), dp(24), dp(20));
        panel.addView(text(getString(R.string.actual_time_hint), 14, MUTED, false));
        space(panel, 16);
        Button date = button(AppLocale.date(this, selected[0].toLocalDate(), true), false,
                             () -> {});
        Button time = button(AppLocale.time(this, selected[0].toLocalTime().toString()),
                             false, () -> {});
        panel.addView(date);
        space(panel, 12);
        panel.addView(time);
        date.setOnClickListener(view -> {
            DatePickerDialog picker = new DatePickerDialog(this, (dialogView, year, month,
                                                                  day) -> {
                selected[0] = LocalDateTime.of(LocalDate.of(year, month + 1, day),
                                               selected[0].toLocalTime());
                date.setText(AppLocale.date(this, selected[0].toLocalDate(), true));
            }, selected[0].getYear(), selected[0].getMonthValue() - 1,
                                                   selected[0].getDayOfMonth());
            // The date picker cannot go past today. A later time on today is still caught by the
            // future check on save.
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.show();
        });
        time.setOnClickListener(view -> new TimePickerDialog(this, (dialogView, hour, minute) -> {
            selected[0] = LocalDateTime.of(selected[0].toLocalDate(), LocalTime.of(hour, minute));
            time.setText(AppLocale.time(this, selected[0].toLocalTime().toString()));
        }, selected[0].getHour(), selected[0].getMinute(),
                                                              DateFormat.is24HourFormat(this)).show());
        timeEditor = new AlertDialog.Builder(this)
            .setTitle(R.string.edit_taken_time)
            .setView(panel)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null).create();
        // The Save handler is attached after the dialog is shown. Replacing the default click
        // listener keeps the dialog open when validation fails, because a builder-set button
        // always dismisses.
        timeEditor.setOnShowListener(dialog -> timeEditor.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                long at = selected[0].atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (at > System.currentTimeMillis()) {
                    toast(getString(R.string.actual_future_error));
                    return;
                }
                // An existing entry gets its time updated in place. Otherwise the slot is logged
                // as taken with the chosen time through the same checks as a normal tap.
                if (existing != null) {
                    store.updateTakenTime(existing, at);
                    render();
                } else saveSlot(slot, "taken", at);
                timeEditor.dismiss();
            }));
        timeEditor.show();
    }

    /**
     * Asks for confirmation with the medication, day, time and status, then removes the entry and
     * rebuilds the page.
     */
    private void undo(Store.Event event) {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.remove_log_title))
            .setMessage(getString(R.string.remove_log_text, event.name,
                                  AppLocale.date(this, LocalDate.parse(event.day), true),
                                  timeLabel(event.time), statusLabel(event.status)))
            .setNegativeButton(getString(R.string.keep_entry), null)
            .setPositiveButton(getString(R.string.remove_entry), (dialog, which) -> {
                store.undo(event.id);
                render();
            }).show();
    }

    /**
     * Lists the active medications. The header count uses a plural resource, and an empty list
     * shows a hint card instead.
     */
    private void medications() {
        List<Store.Med> meds = store.meds();
        heading(getString(R.string.your_collection), getString(R.string.medications),
                getResources().getQuantityString(R.plurals.active_medications, meds.size(),
                                                 meds.size()),
                IconGlyph.Kind.ADD, getString(R.string.add_medication), () -> edit(null));

        if (meds.isEmpty()) {
            LinearLayout card = card(content);
            card.addView(text(getString(R.string.make_your_own), 22, INK, true));
            space(card, 8);
            card.addView(text(getString(R.string.medications_empty_hint), 15, MUTED, false));
        }
        for (Store.Med med : meds) {
            LinearLayout card = card(content);
            medicationHeader(card, med.name, med.dose, med.iconType, med.iconColor, 76, 22);
            space(card, 16);
            List<String> labels = new ArrayList<>();
            // Stored times are parsed back from the comma list and formatted for the user's locale
            // before being joined for display.
            for (String time : Schedule.parseTimes(med.times)) labels.add(timeLabel(time));
            card.addView(text(getString(R.string.daily_times, String.join(", ", labels)),
                              14, ACCENT_INK, true));
            space(card, 8);
            card.addView(text(getString(med.reminders ? R.string.reminders_on
                                                       : R.string.reminders_off),
                              13, MUTED, false));
            if (!med.notes.isEmpty()) {
                space(card, 10);
                card.addView(text(med.notes, 14, MUTED, false));
            }
            space(card, 14);
            String treatment;
            // A duration of zero or less means there is no end date, so the card skips the
            // lifecycle line and the progress bar.
            if (med.durationDays <= 0) {
                treatment = getString(R.string.no_end_date);
            } else {
                LocalDate start = LocalDate.parse(med.startDay);
                LocalDate end = Treatment.end(med.startDay, med.durationDays);
                LocalDate today = LocalDate.now();
                String lifecycle;
                // Before the start date the card shows when treatment begins, after the end date
                // it shows completion, and otherwise "day N of M" with N from Treatment.dayNumber.
                if (today.isBefore(start)) {
                    lifecycle = getString(R.string.treatment_starts, AppLocale.date(this, start, true));
                } else if (today.isAfter(end)) {
                    lifecycle = getString(R.string.treatment_complete);
                } else {
                    lifecycle = getString(R.string.treatment_day,
                                          Treatment.dayNumber(med.startDay, med.durationDays, today),
                                          med.durationDays);
                }
                card.addView(text(lifecycle, 14, INK, true));
                space(card, 10);
                // The progress bar takes its value from Treatment.progress for today, and the
                // lifecycle text becomes its accessibility description.
                AnimatedLine progress = new AnimatedLine(this,
                    Treatment.progress(med.startDay, med.durationDays, today));
                progress.setContentDescription(lifecycle);
                card.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(8)));
                space(card, 8);
                treatment = getString(R.string.treatment_ends, AppLocale.date(this, end, true));
            }
            card.addView(text(treatment, 12, MUTED, false));
            LinearLayout actions = row();
            actions.setGravity(Gravity.RIGHT);
            UiKit.addAction(actions, this, IconGlyph.Kind.EDIT, getString(R.string.edit_medication),
                            false, () -> edit(med));
            card.addView(actions);
        }
    }

    /**
     * Lists every logged dose with a date header per group. Taken entries show the logged and
     * actual time and the timing difference, plus actions to edit the time or undo.
     */
    private void history() {
        heading(getString(R.string.your_record), getString(R.string.dose_history),
                getString(R.string.history_subtitle), IconGlyph.Kind.EXPORT,
                getString(R.string.export_csv), this::export);
        // An empty history shows a hint card and returns early, so no date headers are built.
        List<Store.Event> events = store.events(null);
        if (events.isEmpty()) {
            LinearLayout card = card(content);
            card.addView(text(getString(R.string.history_empty_title), 22, INK, true));
            space(card, 10);
            card.addView(text(getString(R.string.history_empty_hint), 15, MUTED, false));
            return;
        }

        String lastDay = "";
        for (Store.Event event : events) {
            // A header is added whenever an event's day differs from the one before it, so
            // grouping follows the order that store.events returns.
            if (!lastDay.equals(event.day)) {
                space(content, 8);
                content.addView(text(AppLocale.date(this, LocalDate.parse(event.day), true),
                                    14, ACCENT_INK, true));
                space(content, 12);
                lastDay = event.day;
            }

            LinearLayout card = card(content);
            medicationHeader(card, event.name, event.dose, event.iconType, event.iconColor, 48, 20);
            space(card, 10);
            card.addView(text(getString(R.string.scheduled_time, timeLabel(event.time)),
                              14, MUTED, false));
            space(card, 10);
            boolean taken = event.status.equals("taken");
            card.addView(text(getString(taken ? R.string.taken_badge : R.string.skipped_badge),
                              15, taken ? ACCENT_INK : MUTED, true));
            space(card, 5);
            card.addView(text(getString(R.string.logged_time, AppLocale.timestamp(this, event.recorded)),
                              12, MUTED, false));
            if (taken) {
                space(card, 7);
                // The actual-time line appears only when a positive intake time is stored; the
                // timing difference text is shown for every taken entry.
                if (event.takenAt > 0) {
                    card.addView(text(getString(R.string.actual_at,
                                                AppLocale.timestamp(this, event.takenAt)),
                                      14, INK, true));
                }
                card.addView(text(TimingText.difference(this, event), 13, MUTED, false));
            }
            space(card, 12);
            LinearLayout actions = row();
            actions.setGravity(Gravity.RIGHT);
            if (taken) {
                // The time editor is opened with no slot, so saving always takes its
                // update-existing-event path.
                UiKit.addAction(actions, this, IconGlyph.Kind.CLOCK,
                                getString(R.string.edit_taken_time), false, () -> takenTime(null, event));
            }
            UiKit.addAction(actions, this, IconGlyph.Kind.UNDO, getString(R.string.undo_log),
                            false, () -> undo(event));
            card.addView(actions);
        }
    }

    /**
     * Summarises the last dashboardDays days, today included: oldest is today minus (days - 1), so
     * 7 covers today and the six days before.
     */
    private void dashboard() {
        LocalDate today = LocalDate.now();
        LocalDate oldest = today.minusDays(dashboardDays - 1);
        // Plans up to today are ensured before samples are read, so the report has planned doses
        // to compare against.
        store.ensurePlans(today, System.currentTimeMillis());
        Adherence.Report report = Adherence.summarize(
            store.samples(oldest, today), oldest, today, System.currentTimeMillis());

        content.addView(text(getString(R.string.dashboard), 30, INK, true));
        space(content, 6);
        content.addView(text(getString(R.string.accuracy_subtitle), 14, MUTED, false));
        space(content, 18);

        LinearLayout ranges = row();
        for (int option : new int[]{7, 30}) {
            // The selected range is drawn as the filled button. Tapping a range stores it and
            // re-renders.
            Button range = button(getString(R.string.days_range, option), dashboardDays == option,
                                  () -> { dashboardDays = option; render(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(0, 0, dp(8), 0);
            ranges.addView(range, params);
        }
        content.addView(ranges);
        space(content, 18);

        LinearLayout accuracyCard = card(content);
        accuracyCard.setBackground(UiKit.glowCard(this));
        accuracyCard.addView(text(getString(R.string.on_time_accuracy), 12, ACCENT_INK, true));
        space(accuracyCard, 6);
        LinearLayout accuracyRow = row();
        // A negative accuracy is shown as a dash, which is how the report is treated when it has
        // no value to show.
        TextView accuracy = text(report.accuracy() < 0 ? "—"
                                                       : getString(R.string.percent_value, report.accuracy()),
                                  40, INK, true);
        LinearLayout.LayoutParams accuracyParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        accuracyParams.rightMargin = dp(18);
        accuracyRow.addView(accuracy, accuracyParams);
        LinearLayout explanation = column();
        explanation.addView(text(getString(R.string.timing_sample, report.onTime, report.knownTiming),
                                 13, MUTED, false));
        space(explanation, 4);
        explanation.addView(text(getString(R.string.on_time_window), 12, ACCENT_INK, true));
        accuracyRow.addView(explanation, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        accuracyCard.addView(accuracyRow);

        LinearLayout chartCard = card(content);
        chartCard.addView(text(getString(R.string.daily_consistency), 20, INK, true));
        space(chartCard, 12);
        String chartDescription = getString(R.string.chart_summary, report.onTime,
                                            report.outside, report.skipped, report.unlogged);
        chartCard.addView(new AdherenceChart(this, report, chartDescription),
                          new LinearLayout.LayoutParams(MATCH_PARENT, dp(170)));
        space(chartCard, 12);
        // These three arrays line up by index: each legend row takes its dot color, label and
        // count from the same position, in the same order as the chart description arguments.
        int[] segmentColors = {AdherenceChart.ON_TIME, AdherenceChart.OUTSIDE, AdherenceChart.SKIPPED,
                               AdherenceChart.UNLOGGED};
        int[] labels = {R.string.on_time, R.string.outside_window, R.string.status_skipped,
                        R.string.not_logged};
        int[] values = {report.onTime, report.outside, report.skipped, report.unlogged};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout legend = row();
            TextView dot = text("●", 13, segmentColors[i], true);
            legend.addView(dot, new LinearLayout.LayoutParams(dp(22), WRAP_CONTENT));
            legend.addView(text(getString(labels[i]), 13, MUTED, false),
                           new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            legend.addView(text(Integer.toString(values[i]), 14, INK, true));
            chartCard.addView(legend);
            space(chartCard, 7);
        }

        LinearLayout varianceCard = card(content);
        varianceCard.addView(text(getString(R.string.average_difference), 14, MUTED, false));
        space(varianceCard, 5);
        // A negative average difference is shown as a dash, like accuracy above.
        varianceCard.addView(text(report.averageDifferenceMinutes() < 0 ? "—"
                                      : getString(R.string.minutes_value, report.averageDifferenceMinutes()),
                                  28, INK, true));
        space(varianceCard, 14);
        varianceCard.addView(text(getString(R.string.logged_total, report.taken, report.skipped),
                                  14, MUTED, false));

        LinearLayout notes = card(content);
        notes.addView(text(getString(R.string.window_explanation), 13, MUTED, false));
        space(notes, 9);
        notes.addView(text(getString(R.string.tracking_coverage,
                                     AppLocale.timestamp(this, store.trackingStarted())), 13, MUTED, false));
        space(notes, 9);
        notes.addView(text(getString(R.string.missing_explanation), 13, MUTED, false));
        space(notes, 9);
        notes.addView(text(getString(R.string.legacy_explanation), 13, MUTED, false));
    }

    /**
     * Builds the add or edit dialog. A null med means a new entry with id 0, one 08:00 dose, the
     * capsule icon and the default color. Otherwise the form is seeded from the record, and the id
     * is kept for the save.
     */
    private void edit(Store.Med med) {
        editingId = med == null ? 0 : med.id;
        formTimes.clear();
        // Form state is reset on every call, so nothing carries over from a previous editor.
        formTimes.addAll(Schedule.parseTimes(med == null ? "08:00" : med.times));
        formIconType = med == null ? "capsule" : med.iconType;
        formIconColor = med == null ? "default" : med.iconColor;

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = column();
        box.setPadding(dp(24), dp(10), dp(24), dp(16));
        scroll.addView(box);

        box.addView(text(getString(R.string.prescription_hint), 14, MUTED, false));
        space(box, 16);
        formName = field(box, getString(R.string.medication_name), med == null ? "" : med.name,
                         getString(R.string.medication_name_hint), false);
        formName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The length filters cap each field as typed: 100 characters for the name, 150 for the
        // dose, 1000 for the notes.
        formName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        formDose = field(box, getString(R.string.dose), med == null ? "" : med.dose,
                         getString(R.string.dose_hint), false);
        formDose.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});

        box.addView(text(getString(R.string.medication_icon), 14, INK, true));
        space(box, 10);
        LinearLayout iconRow = row();
        formIconPreview = new MedIconView(this, formIconType, formIconColor);
        formIconPreview.setTag("med-icon-preview");
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(80), dp(80));
        previewParams.rightMargin = dp(14);
        iconRow.addView(formIconPreview, previewParams);
        LinearLayout iconMeta = column();
        formIconLabel = text("", 15, INK, true);
        iconMeta.addView(formIconLabel);
        space(iconMeta, 10);
        fullButton(iconMeta, getString(R.string.choose_icon), false,
                   () -> chooseIcon(formIconType, formIconColor));
        iconRow.addView(iconMeta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        box.addView(iconRow);
        refreshIconForm();
        space(box, 10);
        box.addView(text(getString(R.string.icon_hint), 12, MUTED, false));
        space(box, 20);

        box.addView(text(getString(R.string.dose_times), 14, INK, true));
        space(box, 8);
        timesBox = column();
        box.addView(timesBox);
        rebuildTimes();
        fullButton(box, getString(R.string.add_time), false, () -> {
            // At most 12 daily times. Adding a time that is already listed is a no-op, because
            // formTimes is a set.
            if (formTimes.size() >= 12) { toast(getString(R.string.times_limit)); return; }
            new TimePickerDialog(this, (dialogView, selectedHour, selectedMinute) -> {
                // Locale.US keeps the digits ASCII and zero-padded, such as 08:05, in every app
                // language, so the stored value keeps the "HH:mm" format the set's ordering relies
                // on.
                formTimes.add(String.format(Locale.US, "%02d:%02d", selectedHour, selectedMinute));
                rebuildTimes();
            }, 8, 0, DateFormat.is24HourFormat(this)).show();
        });

        space(box, 18);
        // A new medication starts today. The button shows the date localised, while formStartDay
        // keeps the ISO string.
        formStartDay = med == null ? LocalDate.now().toString() : med.startDay;
        box.addView(text(getString(R.string.treatment_start), 14, INK, true));
        space(box, 8);
        formStart = button(AppLocale.date(this, LocalDate.parse(formStartDay), true), false, () -> {
            LocalDate current = LocalDate.parse(formStartDay);
            new DatePickerDialog(this, (dialogView, year, month, day) -> {
                formStartDay = LocalDate.of(year, month + 1, day).toString();
                formStart.setText(AppLocale.date(this, LocalDate.parse(formStartDay), true));
            }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
        });
        box.addView(formStart);

        space(box, 16);
        // A zero duration is shown as an empty field, which the hint presents as having no end.
        formDays = field(box, getString(R.string.treatment_days),
                         med == null || med.durationDays == 0 ? "" : Integer.toString(med.durationDays),
                         getString(R.string.undefined_duration), false);
        formDays.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Four digits allow up to 9999 to be typed; the save handler still enforces 1 to 3650.
        formDays.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        box.addView(text(getString(R.string.duration_hint), 12, MUTED, false));

        space(box, 18);
        formNotes = field(box, getString(R.string.instructions), med == null ? "" : med.notes,
                          getString(R.string.instructions_hint), true);
        formNotes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        formReminders = new Switch(this);
        formReminders.setText(getString(R.string.remind_me));
        formReminders.setTextColor(INK);
        formReminders.setTextSize(15f);
        formReminders.setChecked(med == null || med.reminders);
        formReminders.setPadding(0, dp(8), 0, dp(8));
        formReminders.setMinHeight(dp(48));
        box.addView(formReminders);
        space(box, 8);
        box.addView(text(getString(R.string.alarm_schedule_hint), 12, MUTED, false));

        // Only an existing medication can be archived from here.
        if (med != null) {
            space(box, 22);
            fullButton(box, getString(R.string.archive_medication), false, () -> archive(med));
        }

        editor = new AlertDialog.Builder(this)
            .setTitle(getString(med == null ? R.string.add_medication : R.string.edit_medication))
            .setView(scroll)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.save), null).create();
        // As with the time editor, Save gets its own listener after show, so validation errors
        // keep the dialog open.
        editor.setOnShowListener(dialog -> editor.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                String name = formName.getText().toString().trim();
                String dose = formDose.getText().toString().trim();
                // Checks run in order, and the first failure marks its field or shows a toast and
                // stops: name, dose, at least one time, then duration.
                if (name.isEmpty()) {
                    formName.setError(getString(R.string.name_required));
                    formName.requestFocus();
                    return;
                }
                if (dose.isEmpty()) {
                    formDose.setError(getString(R.string.dose_required));
                    formDose.requestFocus();
                    return;
                }
                if (formTimes.isEmpty()) { toast(getString(R.string.time_required)); return; }

                Store.Med saved = new Store.Med();
                saved.id = editingId;
                saved.name = name;
                saved.dose = dose;
                saved.notes = formNotes.getText().toString().trim();
                // Stored as a comma-joined list in sorted order, for example "08:00,20:00".
                saved.times = String.join(",", formTimes);
                saved.reminders = formReminders.isChecked();
                saved.iconType = formIconType;
                saved.iconColor = formIconColor;
                saved.startDay = formStartDay;
                String days = formDays.getText().toString().trim();
                // An empty duration leaves durationDays at its default. Text that does not parse
                // becomes -1 so it fails the range check: 0, 3651 and "abc" are all rejected, 1
                // and 3650 accepted.
                if (!days.isEmpty()) {
                    try { saved.durationDays = Integer.parseInt(days); }
                    catch (NumberFormatException invalid) { saved.durationDays = -1; }
                    if (saved.durationDays < 1 || saved.durationDays > 3650) {
                        formDays.setError(getString(R.string.duration_error));
                        formDays.requestFocus();
                        return;
                    }
                }

                // A database failure keeps the editor open with the user's input and shows a
                // toast.
                try {
                    store.save(saved);
                } catch (SQLException failure) {
                    toast(getString(R.string.save_failed));
                    return;
                }
                // Reminders for the old version are cancelled before everything is rescheduled
                // from the saved data, so an edit that drops a time also drops its alarm.
                if (med != null) Reminders.cancel(this, med);
                Reminders.reschedule(this);
                editor.dismiss();
                render();
                toast(getString(R.string.medication_saved));
                // If reminders are on but notifications are not allowed, the permission request or
                // settings page follows the save.
                if (saved.reminders && !Reminders.allowed(this)) requestNotifications();
            }));
        editor.show();
        // Set after show, when the dialog has a window, so the keyboard does not pop up for the
        // first field.
        editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Pushes the committed icon choice into the editor preview and label; the null checks make it
     * a no-op before any editor has been built.
     */
    private void refreshIconForm() {
        if (formIconPreview != null) formIconPreview.setAppearance(formIconType, formIconColor);
        if (formIconLabel != null) {
            formIconLabel.setText(getString(R.string.icon_choice_label,
                                            MedAppearance.typeLabel(this, formIconType),
                                            MedAppearance.colorLabel(this, formIconColor)));
        }
    }

    /**
     * Opens the icon picker seeded with normalised values. Taps change only the picker fields and
     * redraw it; the confirm button copies them into the form.
     */
    private void chooseIcon(String type, String color) {
        pickerIconType = MedAppearance.type(type);
        pickerIconColor = MedAppearance.color(color);
        ScrollView scroll = new ScrollView(this);
        iconPickerContent = column();
        iconPickerContent.setPadding(dp(18), dp(8), dp(18), dp(20));
        scroll.addView(iconPickerContent);
        renderIconPicker();
        iconPicker = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.choose_icon_title))
            .setView(scroll)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.use_icon), (dialog, which) -> {
                formIconType = pickerIconType;
                formIconColor = pickerIconColor;
                refreshIconForm();
            }).create();
        // Clearing the field on any dismissal means onSaveInstanceState records the picker only
        // while it is actually open.
        iconPicker.setOnDismissListener(dialog -> iconPicker = null);
        iconPicker.show();
        iconPicker.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Redraws the whole picker from pickerIconType and pickerIconColor; each tap calls it again to
     * move the selection highlight.
     */
    private void renderIconPicker() {
        iconPickerContent.removeAllViews();
        LinearLayout preview = row();
        MedIconView previewIcon = new MedIconView(this, pickerIconType, pickerIconColor);
        previewIcon.setTag("picker-preview");
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(88), dp(88));
        previewParams.rightMargin = dp(16);
        preview.addView(previewIcon, previewParams);
        LinearLayout previewText = column();
        previewText.addView(text(MedAppearance.typeLabel(this, pickerIconType), 22, INK, true));
        space(previewText, 5);
        previewText.addView(text(MedAppearance.colorLabel(this, pickerIconColor), 14, MUTED, false));
        preview.addView(previewText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        iconPickerContent.addView(preview);

        space(iconPickerContent, 20);
        iconPickerContent.addView(text(getString(R.string.icon_type), 12, ACCENT_INK, true));
        space(iconPickerContent, 8);
        // Lays the choices out three per row, with the last row holding the remainder: eight types
        // would give rows of 3, 3 and 2.
        for (int start = 0; start < MedAppearance.TYPES.length; start += 3) {
            LinearLayout line = row();
            for (int index = start; index < Math.min(start + 3, MedAppearance.TYPES.length); index++) {
                String type = MedAppearance.TYPES[index];
                boolean selected = type.equals(pickerIconType);
                LinearLayout choice = column();
                choice.setGravity(Gravity.CENTER);
                choice.setPadding(dp(4), dp(8), dp(4), dp(7));
                choice.setTag("icon-type-" + type);
                choice.setSelected(selected);
                // The selected choice gets the pale fill and a 2dp accent-ink border; the others
                // get a 1dp line border.
                GradientDrawable background = shape(selected ? PALE : 0xffffffff, 14);
                background.setStroke(dp(selected ? 2 : 1), selected ? ACCENT_INK : LINE);
                choice.setBackground(background);
                MedIconView icon = new MedIconView(this, type, pickerIconColor);
                // The icon and caption are hidden from accessibility; the choice itself carries
                // one combined description, marked as selected when it is.
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                choice.addView(icon, new LinearLayout.LayoutParams(dp(50), dp(50)));
                space(choice, 5);
                TextView label = text(MedAppearance.typeLabel(this, type), 11, INK, selected);
                label.setGravity(Gravity.CENTER);
                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                choice.addView(label);
                String description = getString(R.string.icon_type_description,
                                               MedAppearance.typeLabel(this, type));
                choice.setContentDescription(selected
                                                 ? getString(R.string.selected_description, description)
                                                 : description);
                choice.setFocusable(true);
                choice.setClickable(true);
                choice.setOnClickListener(view -> {
                    pickerIconType = type;
                    renderIconPicker();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(dp(3), dp(3), dp(3), dp(3));
                line.addView(choice, params);
            }
            iconPickerContent.addView(line);
        }

        space(iconPickerContent, 18);
        iconPickerContent.addView(text(getString(R.string.icon_color), 12, ACCENT_INK, true));
        space(iconPickerContent, 8);
        // Color swatches follow the same three-per-row grid as the types.
        for (int start = 0; start < MedAppearance.COLORS.length; start += 3) {
            LinearLayout line = row();
            for (int index = start; index < Math.min(start + 3, MedAppearance.COLORS.length); index++) {
                String color = MedAppearance.COLORS[index];
                boolean selected = color.equals(pickerIconColor);
                LinearLayout choice = column();
                choice.setGravity(Gravity.CENTER);
                choice.setPadding(dp(4), dp(8), dp(4), dp(7));
                choice.setTag("icon-color-" + color);
                choice.setSelected(selected);
                GradientDrawable background = shape(selected ? PALE : 0xffffffff, 12);
                background.setStroke(dp(selected ? 2 : 1), selected ? ACCENT_INK : LINE);
                choice.setBackground(background);
                // Each swatch is tinted by MedAppearance.tint for the type currently chosen in the
                // picker, so it previews that pairing; the selected swatch shows a check mark.
                TextView swatch = text(selected ? "✓" : "", 18, 0xffffffff, true);
                swatch.setGravity(Gravity.CENTER);
                swatch.setBackground(shape(MedAppearance.tint(pickerIconType, color), 18));
                swatch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                choice.addView(swatch, new LinearLayout.LayoutParams(dp(30), dp(30)));
                space(choice, 5);
                TextView label = text(MedAppearance.colorLabel(this, color), 11, INK, selected);
                label.setGravity(Gravity.CENTER);
                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                choice.addView(label);
                String description = getString(R.string.icon_color_description,
                                               MedAppearance.colorLabel(this, color));
                choice.setContentDescription(selected
                                                 ? getString(R.string.selected_description, description)
                                                 : description);
                choice.setFocusable(true);
                choice.setClickable(true);
                choice.setOnClickListener(view -> {
                    pickerIconColor = color;
                    renderIconPicker();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(dp(3), dp(3), dp(3), dp(3));
                line.addView(choice, params);
            }
            iconPickerContent.addView(line);
        }
    }

    /**
     * Adds a bold label, the input and an 18dp gap, and returns the input so the caller can adjust
     * its type and filters. Multiline fields grow from 2 to 5 lines.
     */
    private EditText field(LinearLayout parent, String label, String value, String hint,
                           boolean multiline) {
        parent.addView(text(label, 14, INK, true));
        space(parent, 6);
        EditText field = new EditText(this);
        field.setText(value);
        field.setHint(hint);
        field.setTextSize(16f);
        field.setTextColor(INK);
        field.setSingleLine(!multiline);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                           | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable background = shape(BG, 10);
        background.setStroke(dp(1), LINE);
        field.setBackground(background);
        field.setMinHeight(dp(50));
        if (multiline) { field.setMinLines(2); field.setMaxLines(5); }
        parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        space(parent, 18);
        return field;
    }

    /**
     * Redraws one row per chosen time, each with a remove button that deletes the time from
     * formTimes and redraws again. It does nothing before an editor has created timesBox.
     */
    private void rebuildTimes() {
        if (timesBox == null) return;
        timesBox.removeAllViews();
        for (String time : new ArrayList<>(formTimes)) {
            LinearLayout line = row();
            line.setPadding(0, dp(4), 0, dp(4));
            line.addView(text(timeLabel(time), 17, ACCENT_INK, true),
                         new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button remove = button(getString(R.string.remove), false, () -> {
                formTimes.remove(time);
                rebuildTimes();
            });
            // The remove button's spoken label names its time, so screen reader users can tell the
            // buttons apart.
            remove.setContentDescription(getString(R.string.remove_time_description,
                                                  timeLabel(time)));
            line.addView(remove);
            timesBox.addView(line);
        }
    }

    /**
     * After confirmation, archives the medication, cancels its reminders, and also closes the
     * editor it was opened from.
     */
    private void archive(Store.Med med) {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.archive_title, med.name))
            .setMessage(getString(R.string.archive_hint))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.archive), (dialog, which) -> {
                store.archive(med.id);
                Reminders.cancel(this, med);
                editor.dismiss();
                render();
                toast(getString(R.string.medication_archived));
            }).show();
    }

    /**
     * On API 33 and later, while the notification permission is not granted, the runtime prompt is
     * shown once. The "notificationAsked" preference records that it was shown, so every later
     * call opens the channel's system settings page instead, as does every call on older versions.
     */
    private void requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
               != PackageManager.PERMISSION_GRANTED
            && !getPreferences(MODE_PRIVATE).getBoolean("notificationAsked", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
        } else {
            // The page is opened for the ringing channel, the same channel the test notification
            // uses.
            openSettings(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, Reminders.ALARM_CHANNEL));
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Re-renders so the enable-reminders button and the permission badge reflect the answer.
        render();
    }

    /**
     * Exact alarm access has its own settings page only from API 31; below that, a toast is shown
     * instead.
     */
    private void alarmSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            openSettings(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + getPackageName())));
        } else toast(getString(R.string.precise_available));
    }

    /**
     * Full-screen intent access has its own settings page only from API 34; below that, a toast is
     * shown.
     */
    private void fullScreenSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            openSettings(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getPackageName())));
        } else toast(getString(R.string.full_screen_available));
    }

    private void openSettings(Intent intent) {
        // Set before launching, so onStart on return does not bring back a welcome page the user
        // already left.
        returningFromChild = true;
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException unresolved) {
                toast(getString(R.string.open_app_settings));
            }
        }
    }

    /**
     * Builds the settings dialog: permission warnings when needed, language, reminder status and
     * shortcuts, test alarm and notification, and privacy and version text.
     */
    private void settings() {
        LinearLayout box = column();
        box.setPadding(dp(24), dp(12), dp(24), dp(16));

        AlarmPermissions.State access = AlarmPermissions.read(this);
        if (access.needsAttention()) {
            permissionProblem(box, access);
        }

        String[] tags = getResources().getStringArray(R.array.language_tags);
        String[] names = getResources().getStringArray(R.array.language_names);
        // The current language name falls back to the first entry when no tag matches the active
        // one; the tag and name arrays are read as parallel lists.
        String currentLanguage = names[0];
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equals(AppLocale.tag(this))) currentLanguage = names[i];
        }
        fullButton(box, getString(R.string.language_setting, currentLanguage), false,
                   this::chooseLanguage);
        space(box, 10);
        box.addView(text(getString(R.string.language_hint), 13, MUTED, false));
        space(box, 22);
        box.addView(text(getString(R.string.reminders_heading), 12, ACCENT_INK, true));
        space(box, 10);
        box.addView(text(getString(R.string.permission_summary,
            getString(Reminders.allowed(this) ? R.string.permission_allowed : R.string.permission_off),
            getString(Reminders.precise(this) ? R.string.permission_allowed
                                              : R.string.permission_not_allowed),
            getString(Reminders.fullScreen(this) ? R.string.permission_allowed
                                                 : R.string.permission_not_allowed)), 15, INK, false));
        space(box, 14);
        fullButton(box, getString(R.string.notification_settings), false, this::requestNotifications);
        space(box, 10);
        // Shortcut buttons appear only on API levels where the matching settings page exists,
        // matching the guards in alarmSettings and fullScreenSettings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fullButton(box, getString(R.string.precise_settings), false, this::alarmSettings);
            space(box, 10);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            fullButton(box, getString(R.string.full_screen_settings), false,
                       this::fullScreenSettings);
            space(box, 10);
        }
        fullButton(box, getString(R.string.start_test_alarm), true, this::testAlarm);
        space(box, 10);
        box.addView(text(getString(R.string.test_alarm_hint), 13, MUTED, false));
        space(box, 12);
        fullButton(box, getString(R.string.send_test_notification), false, this::testNotification);

        space(box, 22);
        box.addView(text(getString(R.string.on_this_phone), 12, ACCENT_INK, true));
        space(box, 10);
        box.addView(text(getString(R.string.privacy_text), 14, MUTED, false));
        space(box, 16);
        box.addView(text(getString(R.string.alarm_behavior_text), 13, MUTED, false));
        space(box, 16);
        box.addView(text(getString(R.string.version_label, getString(R.string.app_name),
                                  getString(R.string.version_name)), 12, MUTED, false));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        settingsDialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_privacy)).setView(scroll)
            .setPositiveButton(getString(R.string.done), (dialog, which) -> render()).create();
        settingsDialog.show();
    }

    /**
     * Lists the languages with the active one checked. Choosing the active language only closes
     * the list.
     */
    private void chooseLanguage() {
        String[] tags = getResources().getStringArray(R.array.language_tags);
        String[] names = getResources().getStringArray(R.array.language_names);
        int checked = 0;
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equals(AppLocale.tag(this))) checked = i;
        }
        languageDialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.choose_language))
            .setSingleChoiceItems(names, checked, (dialog, which) -> {
                dialog.dismiss();
                if (tags[which].equals(AppLocale.tag(this))) return;
                // After a new language is stored, the notification channel is set up again, the
                // alarm service is told, and the activity is recreated. The saved state path then
                // keeps the tab, positions and welcome state, because it is the same process.
                AppLocale.set(this, tags[which]);
                Reminders.channel(this);
                AlarmService.refreshLocale();
                recreate();
            }).setNegativeButton(getString(R.string.cancel), null).create();
        languageDialog.show();
    }

    private String statusLabel(String status) {
        return getString("taken".equals(status) ? R.string.status_taken : R.string.status_skipped);
    }

    /**
     * Notifications must be allowed first, otherwise this falls back to the permission flow. The
     * test alarm starts with id -1, today's date and "test", and the alarm screen opens only if
     * the start succeeded.
     */
    private void testAlarm() {
        if (!Reminders.allowed(this)) { requestNotifications(); return; }
        if (!AlarmService.start(this, -1L, LocalDate.now().toString(), "test", true)) {
            toast(getString(R.string.alarm_start_failed));
            return;
        }
        // Marked as a child return, so coming back from the alarm screen does not reset the
        // welcome state.
        returningFromChild = true;
        startActivity(new Intent(this, AlarmActivity.class)
                          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void testNotification() {
        if (!Reminders.allowed(this)) { requestNotifications(); return; }
        // A tap on the test notification opens the tracker and clears it. Private visibility hides
        // its content on a secure lock screen.
        PendingIntent open = Reminders.openTracker(this);
        Notification notification = new Notification.Builder(this, Reminders.ALARM_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.test_notification_title))
            .setContentText(getString(R.string.test_notification_text))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(open).setAutoCancel(true).build();
        try {
            // Posted with tag "test" and id 2, so repeated tests replace one another. If posting
            // throws SecurityException, the permission flow runs instead.
            getSystemService(NotificationManager.class).notify("test", 2, notification);
            toast(getString(R.string.test_notification_sent));
        } catch (SecurityException denied) {
            requestNotifications();
        }
    }

    /**
     * Asks the system document picker for a CSV file named with today's date. The result arrives
     * in onActivityResult under request code 201.
     */
    private void export() {
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("text/csv").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, getString(R.string.csv_filename, LocalDate.now().toString()));
        try {
            returningFromChild = true;
            startActivityForResult(save, 201);
        } catch (ActivityNotFoundException unavailable) {
            toast(getString(R.string.no_document_provider));
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Only a successful result for this request that carries a target URI leads to a write.
        if (code != 201 || result != RESULT_OK || data == null || data.getData() == null) return;
        // "wt" truncates the file, so overwriting a longer existing file leaves no old bytes at
        // its end. A null stream is treated like an I/O failure.
        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
            if (output == null) throw new IOException("No output stream");
            // The full history is written as UTF-8 CSV in one pass; any I/O or permission failure
            // ends in the same toast.
            output.write(HistoryExport.csv(this, store.events(null))
                             .getBytes(StandardCharsets.UTF_8));
            toast(getString(R.string.history_exported));
        } catch (IOException | SecurityException failure) {
            toast(getString(R.string.export_failed));
        }
    }

    /**
     * A short toast; every user message in the activity goes through here.
     */
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
