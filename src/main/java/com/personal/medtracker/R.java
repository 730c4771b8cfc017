package com.personal.medtracker;

public final class R {
    public static final class drawable {
        public static final int ic_app = 0x7f030000;
        public static final int ic_brand_mark = 0x7f030001;
        public static final int ic_notification = 0x7f030002;
        public static final int ic_permission_clock = 0x7f030003;
        public static final int ic_permission_screen = 0x7f030004;
        public static final int ic_permission_warning = 0x7f030005;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class color {
        public static final int accent = 0x7f020000;
        public static final int accent_control = 0x7f020001;
        public static final int accent_ink = 0x7f020002;
        public static final int background = 0x7f020003;
        public static final int ink = 0x7f020004;
        public static final int line = 0x7f020005;
        public static final int muted = 0x7f020006;
        public static final int nav_selection = 0x7f020007;
        public static final int nav_surface = 0x7f020008;
        public static final int pale = 0x7f020009;
        public static final int progress_track = 0x7f02000a;
    }

    public static final class plurals {
        public static final int active_medications = 0x7f050000;
        public static final int pending_count = 0x7f050001;
        public static final int skipped_count = 0x7f050002;
        public static final int taken_progress = 0x7f050003;
    }

    public static final class string {
        public static final int accuracy_subtitle = 0x7f070000;
        public static final int actual_at = 0x7f070001;
        public static final int actual_future_error = 0x7f070002;
        public static final int actual_time_hint = 0x7f070003;
        public static final int actual_unknown = 0x7f070004;
        public static final int add_medication = 0x7f070005;
        public static final int add_medication_button = 0x7f070006;
        public static final int add_short = 0x7f070007;
        public static final int add_time = 0x7f070008;
        public static final int alarm_behavior_text = 0x7f070009;
        public static final int alarm_channel = 0x7f07000a;
        public static final int alarm_channel_description = 0x7f07000b;
        public static final int alarm_due = 0x7f07000c;
        public static final int alarm_muted = 0x7f07000d;
        public static final int alarm_notification_text = 0x7f07000e;
        public static final int alarm_schedule_hint = 0x7f07000f;
        public static final int alarm_start_failed = 0x7f070010;
        public static final int alarm_stop_hint = 0x7f070011;
        public static final int alarm_stopped = 0x7f070012;
        public static final int alarm_title = 0x7f070013;
        public static final int allow_alarm_screen = 0x7f070014;
        public static final int allow_precise = 0x7f070015;
        public static final int already_logged = 0x7f070016;
        public static final int already_taken = 0x7f070017;
        public static final int app_name = 0x7f070018;
        public static final int archive = 0x7f070019;
        public static final int archive_hint = 0x7f07001a;
        public static final int archive_medication = 0x7f07001b;
        public static final int archive_title = 0x7f07001c;
        public static final int at_scheduled_time = 0x7f07001d;
        public static final int average_difference = 0x7f07001e;
        public static final int cancel = 0x7f07001f;
        public static final int chart_summary = 0x7f070020;
        public static final int choose_calendar_date = 0x7f070021;
        public static final int choose_icon = 0x7f070022;
        public static final int choose_icon_title = 0x7f070023;
        public static final int choose_language = 0x7f070024;
        public static final int color_amber = 0x7f070025;
        public static final int color_blue = 0x7f070026;
        public static final int color_coral = 0x7f070027;
        public static final int color_default = 0x7f070028;
        public static final int color_mint = 0x7f070029;
        public static final int color_purple = 0x7f07002a;
        public static final int color_rose = 0x7f07002b;
        public static final int color_slate = 0x7f07002c;
        public static final int color_teal = 0x7f07002d;
        public static final int csv_date = 0x7f07002e;
        public static final int csv_difference = 0x7f07002f;
        public static final int csv_dose = 0x7f070030;
        public static final int csv_filename = 0x7f070031;
        public static final int csv_medication = 0x7f070032;
        public static final int csv_recorded = 0x7f070033;
        public static final int csv_scheduled_at = 0x7f070034;
        public static final int csv_status = 0x7f070035;
        public static final int csv_taken_at = 0x7f070036;
        public static final int csv_time = 0x7f070037;
        public static final int csv_timezone = 0x7f070038;
        public static final int daily_consistency = 0x7f070039;
        public static final int daily_rhythm = 0x7f07003a;
        public static final int daily_times = 0x7f07003b;
        public static final int dashboard = 0x7f07003c;
        public static final int days_range = 0x7f07003d;
        public static final int done = 0x7f07003e;
        public static final int dose = 0x7f07003f;
        public static final int dose_due_fallback = 0x7f070040;
        public static final int dose_due_title = 0x7f070041;
        public static final int dose_hint = 0x7f070042;
        public static final int dose_history = 0x7f070043;
        public static final int dose_required = 0x7f070044;
        public static final int dose_times = 0x7f070045;
        public static final int due_now = 0x7f070046;
        public static final int duration_error = 0x7f070047;
        public static final int duration_hint = 0x7f070048;
        public static final int earlier_unlogged = 0x7f070049;
        public static final int edit_medication = 0x7f07004a;
        public static final int edit_taken_time = 0x7f07004b;
        public static final int enable_notifications = 0x7f07004c;
        public static final int enable_precise_access = 0x7f07004d;
        public static final int enable_reminders = 0x7f07004e;
        public static final int enable_screen_access = 0x7f07004f;
        public static final int export_csv = 0x7f070050;
        public static final int export_failed = 0x7f070051;
        public static final int first_medication_hint = 0x7f070052;
        public static final int fresh_start = 0x7f070053;
        public static final int full_screen_available = 0x7f070054;
        public static final int full_screen_hint = 0x7f070055;
        public static final int full_screen_settings = 0x7f070056;
        public static final int future_dose = 0x7f070057;
        public static final int history = 0x7f070058;
        public static final int history_empty_hint = 0x7f070059;
        public static final int history_empty_title = 0x7f07005a;
        public static final int history_exported = 0x7f07005b;
        public static final int history_subtitle = 0x7f07005c;
        public static final int icon_blister = 0x7f07005d;
        public static final int icon_capsule = 0x7f07005e;
        public static final int icon_choice_label = 0x7f07005f;
        public static final int icon_color = 0x7f070060;
        public static final int icon_color_description = 0x7f070061;
        public static final int icon_description = 0x7f070062;
        public static final int icon_drops = 0x7f070063;
        public static final int icon_hint = 0x7f070064;
        public static final int icon_package = 0x7f070065;
        public static final int icon_syrup = 0x7f070066;
        public static final int icon_tablet = 0x7f070067;
        public static final int icon_type = 0x7f070068;
        public static final int icon_type_description = 0x7f070069;
        public static final int instructions = 0x7f07006a;
        public static final int instructions_hint = 0x7f07006b;
        public static final int jump_next = 0x7f07006c;
        public static final int keep_entry = 0x7f07006d;
        public static final int language = 0x7f07006e;
        public static final int language_hint = 0x7f07006f;
        public static final int language_setting = 0x7f070070;
        public static final int legacy_explanation = 0x7f070071;
        public static final int log_different_time = 0x7f070072;
        public static final int log_skipped = 0x7f070073;
        public static final int log_taken_now = 0x7f070074;
        public static final int logged_skipped = 0x7f070075;
        public static final int logged_taken = 0x7f070076;
        public static final int logged_time = 0x7f070077;
        public static final int logged_total = 0x7f070078;
        public static final int make_your_own = 0x7f070079;
        public static final int mark_taken = 0x7f07007a;
        public static final int medication_archived = 0x7f07007b;
        public static final int medication_icon = 0x7f07007c;
        public static final int medication_name = 0x7f07007d;
        public static final int medication_name_hint = 0x7f07007e;
        public static final int medication_saved = 0x7f07007f;
        public static final int medications = 0x7f070080;
        public static final int medications_empty_hint = 0x7f070081;
        public static final int minutes_early = 0x7f070082;
        public static final int minutes_late = 0x7f070083;
        public static final int minutes_value = 0x7f070084;
        public static final int missing_explanation = 0x7f070085;
        public static final int name_required = 0x7f070086;
        public static final int no_document_provider = 0x7f070087;
        public static final int no_doses_day = 0x7f070088;
        public static final int no_end_date = 0x7f070089;
        public static final int not_logged = 0x7f07008a;
        public static final int notification_settings = 0x7f07008b;
        public static final int notifications_off_hint = 0x7f07008c;
        public static final int now_at = 0x7f07008d;
        public static final int on_this_phone = 0x7f07008e;
        public static final int on_time = 0x7f07008f;
        public static final int on_time_accuracy = 0x7f070090;
        public static final int on_time_window = 0x7f070091;
        public static final int open_alarm_settings = 0x7f070092;
        public static final int open_app_settings = 0x7f070093;
        public static final int outside_window = 0x7f070094;
        public static final int pending_summary = 0x7f070095;
        public static final int percent_value = 0x7f070096;
        public static final int permission_allowed = 0x7f070097;
        public static final int permission_attention_title = 0x7f070098;
        public static final int permission_not_allowed = 0x7f070099;
        public static final int permission_off = 0x7f07009a;
        public static final int permission_precise_missing = 0x7f07009b;
        public static final int permission_screen_missing = 0x7f07009c;
        public static final int permission_summary = 0x7f07009d;
        public static final int precise_available = 0x7f07009e;
        public static final int precise_hint = 0x7f07009f;
        public static final int precise_settings = 0x7f0700a0;
        public static final int prescription_hint = 0x7f0700a1;
        public static final int privacy_text = 0x7f0700a2;
        public static final int private_hint = 0x7f0700a3;
        public static final int remind_me = 0x7f0700a4;
        public static final int reminder_channel = 0x7f0700a5;
        public static final int reminder_channel_description = 0x7f0700a6;
        public static final int reminders_heading = 0x7f0700a7;
        public static final int reminders_off = 0x7f0700a8;
        public static final int reminders_on = 0x7f0700a9;
        public static final int remove = 0x7f0700aa;
        public static final int remove_entry = 0x7f0700ab;
        public static final int remove_log_text = 0x7f0700ac;
        public static final int remove_log_title = 0x7f0700ad;
        public static final int remove_time_description = 0x7f0700ae;
        public static final int routine_subtitle = 0x7f0700af;
        public static final int save = 0x7f0700b0;
        public static final int save_failed = 0x7f0700b1;
        public static final int schedule_changed = 0x7f0700b2;
        public static final int schedule_clear = 0x7f0700b3;
        public static final int schedule_clear_hint = 0x7f0700b4;
        public static final int schedule_title = 0x7f0700b5;
        public static final int scheduled_time = 0x7f0700b6;
        public static final int scheduled_unlogged = 0x7f0700b7;
        public static final int selected_description = 0x7f0700b8;
        public static final int send_test_notification = 0x7f0700b9;
        public static final int settings = 0x7f0700ba;
        public static final int settings_permission_alert = 0x7f0700bb;
        public static final int settings_privacy = 0x7f0700bc;
        public static final int skip = 0x7f0700bd;
        public static final int skip_confirm_text = 0x7f0700be;
        public static final int skip_confirm_title = 0x7f0700bf;
        public static final int skipped_badge = 0x7f0700c0;
        public static final int start_test_alarm = 0x7f0700c1;
        public static final int status_skipped = 0x7f0700c2;
        public static final int status_taken = 0x7f0700c3;
        public static final int stop_alarm = 0x7f0700c4;
        public static final int stop_open_tracker = 0x7f0700c5;
        public static final int stop_ringing = 0x7f0700c6;
        public static final int taken_badge = 0x7f0700c7;
        public static final int test_alarm_hint = 0x7f0700c8;
        public static final int test_notification_sent = 0x7f0700c9;
        public static final int test_notification_text = 0x7f0700ca;
        public static final int test_notification_title = 0x7f0700cb;
        public static final int time_required = 0x7f0700cc;
        public static final int times_limit = 0x7f0700cd;
        public static final int timing_sample = 0x7f0700ce;
        public static final int today = 0x7f0700cf;
        public static final int today_doses = 0x7f0700d0;
        public static final int tomorrow = 0x7f0700d1;
        public static final int tracking_coverage = 0x7f0700d2;
        public static final int treatment_complete = 0x7f0700d3;
        public static final int treatment_day = 0x7f0700d4;
        public static final int treatment_days = 0x7f0700d5;
        public static final int treatment_ends = 0x7f0700d6;
        public static final int treatment_start = 0x7f0700d7;
        public static final int treatment_starts = 0x7f0700d8;
        public static final int undefined_duration = 0x7f0700d9;
        public static final int undo = 0x7f0700da;
        public static final int undo_log = 0x7f0700db;
        public static final int untracked_slot = 0x7f0700dc;
        public static final int up_next = 0x7f0700dd;
        public static final int upcoming_confirm_text = 0x7f0700de;
        public static final int upcoming_confirm_title = 0x7f0700df;
        public static final int upcoming_unlogged = 0x7f0700e0;
        public static final int use_icon = 0x7f0700e1;
        public static final int version_label = 0x7f0700e2;
        public static final int version_name = 0x7f0700e3;
        public static final int welcome_body = 0x7f0700e4;
        public static final int welcome_continue = 0x7f0700e5;
        public static final int welcome_later_hint = 0x7f0700e6;
        public static final int welcome_precise_body = 0x7f0700e7;
        public static final int welcome_precise_title = 0x7f0700e8;
        public static final int welcome_screen_body = 0x7f0700e9;
        public static final int welcome_screen_title = 0x7f0700ea;
        public static final int welcome_subtitle = 0x7f0700eb;
        public static final int welcome_title = 0x7f0700ec;
        public static final int window_explanation = 0x7f0700ed;
        public static final int your_collection = 0x7f0700ee;
        public static final int your_insights = 0x7f0700ef;
        public static final int your_record = 0x7f0700f0;
        public static final int your_schedule = 0x7f0700f1;
    }

    public static final class array {
        public static final int language_names = 0x7f010000;
        public static final int language_tags = 0x7f010001;
    }

    public static final class xml {
        public static final int locales_config = 0x7f090000;
    }

    public static final class raw {
        public static final int med_alarm = 0x7f060000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f080000;
    }
}
