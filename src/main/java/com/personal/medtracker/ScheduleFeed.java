/*
 * The schedule tab: a list that starts with the brand header, the page heading and today's
 * summary, then one date header per day from firstDay to lastDay, each followed by that day's
 * planned doses from the Store in time order. Each dose shows its state and offers the actions
 * that fit it; the feed only reports them through Actions and never writes to the store. Scrolling
 * near the end loads another week.
 */
package com.personal.medtracker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * A list view over an inclusive window of days from first to last. reload() turns the store's
 * plans for that window into the flat rows list, and the adapter builds a fresh view for each row
 * on demand. Scrolling near the end pushes last out a week, and jumpTo can move the whole window.
 */
public final class ScheduleFeed extends ListView {
    /**
     * Callbacks from the host. brand() is called again each time the header row is built, because
     * rows are never recycled.
     */
    interface Actions {
        void undo(Store.Event e);
        void taken(Store.Slot s);
        void skip(Store.Slot s);
        void time(Store.Slot s);
        void add();
        View brand();
        void pickDate();
    }

    /** One list row: the page header, a date header, a dose, a day without doses or the first-run card. */
    private static final class Row {
        /**
         * build() switches on these kinds, and any kind other than the first four falls to its
         * default branch, which draws the first-run card.
         */
        static final int HEADER = 0, DAY = 1, DOSE = 2, EMPTY = 3, FRESH = 4;
        final int kind;
        /**
         * Null for HEADER and FRESH rows; set for DAY, DOSE and EMPTY rows.
         */
        final LocalDate day;
        /**
         * Set only for DOSE rows; jumpTo and the up-next arrow match against it.
         */
        final Store.Slot slot;

        Row(int kind, LocalDate day, Store.Slot slot) {
            this.kind = kind;
            this.day = day;
            this.slot = slot;
        }
    }

    private final Store store;
    private final Actions actions;
    private final Palette colors;
    /**
     * A list position is an index into this list, so jumpTo and the up-next arrow scan it to find
     * the position to pass to setSelectionFromTop.
     */
    private final List<Row> rows = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        // Ids are positions, so they shift whenever reload reshapes the list.
        @Override public long getItemId(int position) { return position; }
        // Rows are built afresh each time, so none is handed back for reuse.
        @Override public int getItemViewType(int position) { return IGNORE_ITEM_VIEW_TYPE; }
        // convertView is ignored, and every call builds a new view tree from the row.
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            return build(rows.get(position));
        }
    };
    /**
     * Both ends are inclusive. Scrolling only moves last; jumpTo replaces both.
     */
    private LocalDate first, last;
    /**
     * Today's slots, whatever the window, refreshed on every reload and read only by the header's
     * summary card.
     */
    private List<Store.Slot> today = new ArrayList<>();
    /**
     * onScroll fires many times while a posted extension waits. This flag keeps the week from
     * being added more than once.
     */
    private boolean loading;

    ScheduleFeed(Context context, Store store, LocalDate first, LocalDate last, Actions actions) {
        super(context);
        this.store = store;
        this.first = first;
        this.last = last;
        this.actions = actions;
        colors = new Palette(context);
        setTag("schedule-feed");
        setDivider(null);
        setSelector(android.R.color.transparent);
        // Rows may draw into the bottom padding, so they scroll underneath the nav bar instead of
        // being cut off above it.
        setClipToPadding(false);
        // Lets the last row clear the floating nav bar, like the bottom padding of the other pages.
        setPadding(0, 0, 0, FloatingNavBar.preferredHeight(context) + dp(36));
        // Rows are filled before the adapter is attached, so the first layout already has content.
        reload();
        setAdapter(adapter);
        setOnScrollListener(new OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
            @Override public void onScroll(AbsListView view, int firstVisible, int visible, int total) {
                // No extension while one is pending, while the list is empty, or when the
                // first-run card is last, since there are no days to add. Otherwise it loads once
                // two or fewer rows remain below the view. With total 40 and visible 7,
                // firstVisible 30 gives 37 < 38 and returns; firstVisible 31 gives 38 and loads.
                if (loading || total == 0 || rows.get(rows.size() - 1).kind == Row.FRESH
                        || firstVisible + visible < total - 2) return;
                loading = true;
                // The reload runs in a later message rather than inside the scroll callback.
                post(() -> {
                    // first stays put, so rows already shown keep their positions and the list
                    // only grows at the end.
                    ScheduleFeed.this.last = ScheduleFeed.this.last.plusDays(7);
                    reload();
                    loading = false;
                });
            }
        });
    }

    LocalDate firstDay() { return first; }
    LocalDate lastDay() { return last; }

    /** Shows the day's header at the top, loading two weeks from it when it lies outside the window. */
    void jumpTo(LocalDate day) {
        // A day inside the window keeps the current rows, and the list only scrolls.
        if (day.isBefore(first) || day.isAfter(last)) {
            first = day;
            // The new window is fourteen days, day through day + 13.
            last = day.plusDays(13);
            reload();
        }
        // A day appears as a DAY row at most once, so at most one position is selected. With the
        // first-run card showing there are no DAY rows, and nothing scrolls.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).kind == Row.DAY && rows.get(i).day.equals(day)) setSelectionFromTop(i, 0);
        }
    }

    private void reload() {
        long now = System.currentTimeMillis();
        LocalDate date = LocalDate.now();
        // Plans always reach at least today, so the summary has today's doses even when the window
        // ends in the past. A window ending ten days ago still plans through today.
        LocalDate through = last.isAfter(date) ? last : date;
        store.ensurePlans(through, now);
        // The store returns these ordered by time, so the header's first open slot is the earliest
        // one.
        today = store.slots(date, date);
        rows.clear();
        rows.add(new Row(Row.HEADER, null, null));
        // With no active medications the window is ignored and only the header and the first-run
        // card are shown.
        if (store.meds().isEmpty()) {
            rows.add(new Row(Row.FRESH, null, null));
        } else {
            // Slots come ordered by ISO day and then time, so one pass with the next cursor hands
            // each day its doses in order. It compares against day.toString() because Slot.day is
            // the ISO string.
            List<Store.Slot> slots = store.slots(first, last);
            int next = 0;
            for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
                rows.add(new Row(Row.DAY, day, null));
                int before = rows.size();
                for (; next < slots.size() && slots.get(next).day.equals(day.toString()); next++) {
                    rows.add(new Row(Row.DOSE, day, slots.get(next)));
                }
                // Nothing was added after the date header, so the day gets a placeholder card
                // instead.
                if (rows.size() == before) rows.add(new Row(Row.EMPTY, day, null));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private View build(Row row) {
        LinearLayout holder = column();
        // Every row has the same side padding; only the header row gets top padding.
        holder.setPadding(dp(22), row.kind == Row.HEADER ? dp(24) : 0, dp(22), 0);
        switch (row.kind) {
            case Row.HEADER -> header(holder);
            case Row.DAY -> {
                LocalDate date = LocalDate.now();
                // Today and tomorrow get words. Other days get a localized date that includes the
                // year only when it differs from the current year.
                String label = row.day.equals(date) ? getContext().getString(R.string.today)
                        : row.day.equals(date.plusDays(1)) ? getContext().getString(R.string.tomorrow)
                        : AppLocale.date(getContext(), row.day, row.day.getYear() != date.getYear());
                space(holder, 8);
                holder.addView(text(label, 14, colors.accentInk, true));
                space(holder, 12);
            }
            // card() has already added the card to holder and returns it for filling.
            case Row.DOSE -> dose(card(holder), row.slot);
            case Row.EMPTY -> card(holder).addView(text(getContext().getString(R.string.no_doses_day),
                    14, colors.muted, false));
            default -> {
                LinearLayout card = card(holder);
                card.addView(text(getContext().getString(R.string.fresh_start), 22, colors.ink, true));
                space(card, 8);
                card.addView(text(getContext().getString(R.string.first_medication_hint), 15, colors.muted, false));
                space(card, 16);
                Button add = new Button(getContext());
                add.setText(getContext().getString(R.string.add_medication_button));
                add.setAllCaps(false);
                add.setTextColor(colors.ink);
                add.setBackground(UiKit.rounded(getContext(), colors.accent, 14));
                add.setMinHeight(dp(48));
                add.setOnClickListener(view -> actions.add());
                card.addView(add, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
        }
        return holder;
    }

    /** The brand view, the page heading with its add and date actions, and today's summary. */
    private void header(LinearLayout holder) {
        Context c = getContext();
        holder.addView(actions.brand());
        space(holder, 28);
        holder.addView(text(c.getString(R.string.your_schedule).toUpperCase(AppLocale.locale(c)),
                12, colors.accentInk, true));
        space(holder, 8);
        LinearLayout titleRow = row();
        titleRow.addView(text(c.getString(R.string.schedule_title), 32, colors.ink, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        UiKit.addAction(titleRow, c, IconGlyph.Kind.ADD, c.getString(R.string.add_short), true, actions::add);
        UiKit.addAction(titleRow, c, IconGlyph.Kind.CALENDAR, c.getString(R.string.choose_calendar_date),
                false, actions::pickDate);
        holder.addView(titleRow);
        space(holder, 8);
        holder.addView(text(c.getString(R.string.routine_subtitle), 14, colors.muted, false));
        space(holder, 24);
        // With no doses today the header ends here, without a summary card.
        if (today.isEmpty()) return;

        int taken = 0, skipped = 0;
        Store.Slot next = null;
        for (Store.Slot slot : today) {
            // today is in time order, so the first slot without an entry becomes next. Any status
            // other than "taken" counts as skipped.
            if (slot.event == null) { if (next == null) next = slot; }
            else if ("taken".equals(slot.event.status)) taken++;
            else skipped++;
        }
        // Five slots with two taken and one skipped leave two pending.
        int open = today.size() - taken - skipped;
        LinearLayout card = card(holder);
        // The plural form is chosen by the total, and the arguments are taken and then total.
        card.addView(text(c.getResources().getQuantityString(R.plurals.taken_progress, today.size(),
                taken, today.size()), 20, colors.ink, true));
        space(card, 6);
        card.addView(text(c.getResources().getQuantityString(R.plurals.pending_count, open, open) + " · "
                + c.getResources().getQuantityString(R.plurals.skipped_count, skipped, skipped),
                14, colors.muted, false));
        space(card, 14);
        // No open slot means every dose today already has an entry.
        if (next == null) {
            card.addView(text(c.getString(R.string.schedule_clear), 16, colors.accentInk, true));
            space(card, 4);
            card.addView(text(c.getString(R.string.schedule_clear_hint), 13, colors.muted, false));
            return;
        }
        card.addView(text(c.getString(R.string.up_next), 12, colors.accentInk, true));
        space(card, 4);
        LinearLayout nextRow = row();
        // Past the scheduled moment the dose reads as due now; otherwise it shows its local time.
        String when = next.scheduledAt <= System.currentTimeMillis() ? c.getString(R.string.due_now)
                : c.getString(R.string.now_at, AppLocale.time(c, next.time));
        nextRow.addView(text(next.name + " · " + when, 16, colors.ink, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // next is reassigned in the loop above, so the lambda needs this unchanging copy.
        Store.Slot target = next;
        UiKit.addAction(nextRow, c, IconGlyph.Kind.ARROW, c.getString(R.string.jump_next), false, () -> {
            // jumpTo may reload the rows first. The loop then finds the dose by medication, day
            // and time, which together name one plan, and leaves it 12dp below the top.
            jumpTo(LocalDate.parse(target.day));
            for (int i = 0; i < rows.size(); i++) {
                Store.Slot slot = rows.get(i).slot;
                if (slot != null && slot.med == target.med && slot.day.equals(target.day)
                        && slot.time.equals(target.time)) setSelectionFromTop(i, dp(12));
            }
        });
        card.addView(nextRow);
    }

    /** A dose: icon, name and dose, its time, its state and the actions that fit it. */
    private void dose(LinearLayout card, Store.Slot slot) {
        Context c = getContext();
        LinearLayout top = row();
        MedIconView icon = new MedIconView(c, slot.iconType, slot.iconColor);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        iconParams.rightMargin = dp(14);
        top.addView(icon, iconParams);
        LinearLayout names = column();
        names.addView(text(slot.name, 20, colors.ink, true));
        space(names, 4);
        names.addView(text(slot.dose, 15, colors.muted, false));
        top.addView(names, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(text(AppLocale.time(c, slot.time), 18, colors.accentInk, true));
        card.addView(top);
        space(card, 10);
        // Open doses use the muted color and logged ones the accent.
        card.addView(text(state(slot), 14, slot.event == null ? colors.muted : colors.accentInk, true));
        space(card, 8);
        LinearLayout buttons = row();
        buttons.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // An open dose can be taken, skipped or logged at another time. A logged one can be
        // undone, and a taken one can also have its time edited.
        if (slot.event == null) {
            UiKit.addAction(buttons, c, IconGlyph.Kind.CHECK, c.getString(R.string.mark_taken), true,
                    () -> actions.taken(slot));
            UiKit.addAction(buttons, c, IconGlyph.Kind.SKIP, c.getString(R.string.skip), false,
                    () -> actions.skip(slot));
            UiKit.addAction(buttons, c, IconGlyph.Kind.CLOCK, c.getString(R.string.log_different_time), false,
                    () -> actions.time(slot));
        } else {
            if ("taken".equals(slot.event.status)) {
                UiKit.addAction(buttons, c, IconGlyph.Kind.CLOCK, c.getString(R.string.edit_taken_time), false,
                        () -> actions.time(slot));
            }
            UiKit.addAction(buttons, c, IconGlyph.Kind.UNDO, c.getString(R.string.undo), false,
                    () -> actions.undo(slot.event));
        }
        card.addView(buttons);
    }

    /** The words for a dose's state: logged with when, or how an open dose stands now. */
    String state(Store.Slot slot) {
        Context c = getContext();
        if (slot.event != null) {
            boolean taken = "taken".equals(slot.event.status);
            // A taken dose shows its intake time and a skip shows when it was recorded. A value of
            // zero or less leaves the badge alone.
            long at = taken ? slot.event.takenAt : slot.event.recorded;
            String badge = c.getString(taken ? R.string.taken_badge : R.string.skipped_badge);
            return at <= 0 ? badge : badge + " · " + AppLocale.time(c,
                    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalTime().withSecond(0).withNano(0).toString());
        }
        long now = System.currentTimeMillis();
        // Untracked plans were recorded after they fell due, so they never read as missed.
        if (!slot.tracked) return c.getString(R.string.untracked_slot);
        // The checks run in order: future, then due within Adherence.WINDOW_MS after the scheduled
        // time, then unlogged. The last case splits into an earlier day or a dose still on today.
        if (slot.scheduledAt > now) return c.getString(R.string.upcoming_unlogged);
        if (slot.scheduledAt + Adherence.WINDOW_MS >= now) return c.getString(R.string.due_now);
        return c.getString(LocalDate.parse(slot.day).isBefore(LocalDate.now())
                ? R.string.earlier_unlogged : R.string.scheduled_unlogged);
    }

    /**
     * Adds a padded surface card with a 12dp bottom gap to holder and returns the card, so callers
     * add their content to it.
     */
    private LinearLayout card(LinearLayout holder) {
        LinearLayout card = column();
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(UiKit.surface(getContext()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(12);
        holder.addView(card, params);
        return card;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * setTextSize with a plain number uses sp units.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setLineSpacing(dp(2), 1f);
        return text;
    }

    /**
     * A 1px-wide empty view whose height in dp gives the vertical gap.
     */
    private void space(LinearLayout parent, int value) {
        parent.addView(new View(getContext()), new LinearLayout.LayoutParams(1, dp(value)));
    }

    /**
     * Converts dp to pixels for this view's context through UiKit.
     */
    private int dp(float value) { return UiKit.dp(getContext(), value); }
}
