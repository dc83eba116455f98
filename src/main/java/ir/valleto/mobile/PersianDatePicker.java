/*
 * Shows a Persian (Jalali) calendar dialog for form fields described by JSON objects, and writes
 * the chosen date back to the field object and to its EditText. bind decides whether the field's
 * stored value is Gregorian or Persian, fills the input with the Persian form, and makes a tap
 * build and show a picker. The picker keeps its selection in a Persian calendar and clamps it to
 * the field's min and max, and to today for birth fields. It redraws the month grid through render
 * after every navigation or tap. commit converts the selection back to the field's own calendar
 * system and stores it under calendar_value.
 */
package ir.valleto.mobile;

import android.app.AlertDialog;
import android.graphics.Color;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class PersianDatePicker {
    /**
     * Month names in Persian calendar order; the index equals Calendar.MONTH, so render and
     * chooseMonth use month directly as an index.
     */
    static final String[] MONTHS = {
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    };
    /**
     * Weekday initials starting from Saturday, matching the column order that render derives from
     * DAY_OF_WEEK % 7.
     */
    static final String[] DAYS = {"ش", "ی", "د", "س", "چ", "پ", "ج"};

    final KarbaladActivity activity;
    final JSONObject def;
    final EditText input;
    final boolean gregorian;
    /**
     * Captured once per picker; birth fields use it as the upper bound and render highlights it.
     */
    final Calendar today = calendar(true);
    /**
     * Always a Persian-calendar instance whose instant alone is changed, so iso(selected) yields a
     * Persian date.
     */
    final Calendar selected;
    Calendar minimum;
    Calendar maximum;
    /**
     * Persian year and zero-based month of the page currently drawn; they differ from selected
     * until a day is tapped.
     */
    int year;
    int month;
    AlertDialog dialog;
    TextView heading;
    TextView summary;
    LinearLayout grid;
    LinearLayout content;

    /**
     * Every instance uses the Asia/Tehran time zone; local picks the Persian calendar and
     * otherwise the Gregorian one, so the same instant yields different field values.
     */
    static Calendar calendar(boolean local) {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"),
                new ULocale(local ? "fa_IR@calendar=persian" : "en_US@calendar=gregorian"));
    }

    /**
     * Takes a one-based month and fixes the time at noon. Non-lenient mode plus the
     * getTimeInMillis call forces validation now, so an out-of-range value such as month 13 or day
     * 32 throws here instead of rolling into the next month.
     */
    static Calendar date(int year, int month, int day, boolean local) {
        Calendar out = calendar(local);
        out.clear();
        out.setLenient(false);
        out.set(year, month - 1, day, 12, 0, 0);
        out.getTimeInMillis();
        return out;
    }

    /**
     * Formats the date in the calendar system of the given instance, zero-padded: Persian year
     * 1403, month index 0, day 5 gives 1403-01-05. The fixed width lets allowed compare these
     * strings lexicographically.
     */
    static String iso(Calendar value) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                value.get(Calendar.YEAR),
                value.get(Calendar.MONTH) + 1,
                value.get(Calendar.DATE));
    }

    static Calendar parse(String raw, boolean local) {
        try {
            // Digits are normalised by MainActivity.digits before splitting on either a dash or a
            // slash; year, month and day must appear in that order.
            String[] parts = MainActivity.digits(raw.trim()).split("[-/]");
            if (parts.length != 3) return null;
            return date(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), local);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A field counts as a birth date when its name is dob, its name contains birth in any case, or
     * its label contains the Persian word for birth.
     */
    static boolean birth(JSONObject field) {
        String name = field.optString("name").toLowerCase(Locale.ROOT);
        return name.equals("dob")
                || name.contains("birth")
                || field.optString("label").contains("تولد");
    }

    static boolean matches(JSONObject field) {
        String type = field.optString("type");
        String name = field.optString("name").toLowerCase(Locale.ROOT);
        // A hidden field is accepted only when named birth_date; input types other than text, date
        // or an empty type are rejected before any name checks.
        if (type.equals("hidden")) return name.equals("birth_date");
        if (!(type.equals("text") || type.equals("date") || type.equals(""))) return false;
        return type.equals("date")
                || birth(field)
                || name.equals("date")
                || name.endsWith("_date")
                || name.startsWith("date_")
                || field.optString("label").trim().startsWith("تاریخ");
    }

    static boolean gregorian(JSONObject field) {
        String value = MainActivity.digits(field.optString("value"));
        // A value that begins with a four-digit year decides by magnitude: 2020 counts as
        // Gregorian and 1403 as Persian, while exactly 1700 falls through to the type-based rule
        // below.
        if (value.matches("[12][0-9]{3}[-/].*")) {
            int year = Integer.parseInt(value.substring(0, 4));
            if (year > 1700) return true;
            if (year < 1700) return false;
        }
        // Without a decisive value, a field is treated as Gregorian only when it is date-typed, is
        // not a birth field and its label lacks the word for solar.
        return field.optString("type").equals("date") && !birth(field)
                && !field.optString("label").contains("شمسی");
    }

    static void bind(KarbaladActivity activity, JSONObject field, EditText input) {
        boolean gregorian = gregorian(field);
        Calendar value = parse(field.optString("value"), !gregorian);
        if (value != null) {
            // The stored value is re-read through a Persian calendar so the input shows the
            // Persian date, while calendar_value keeps the text in the original system.
            Calendar shown = calendar(true);
            shown.setTimeInMillis(value.getTimeInMillis());
            input.setText(activity.digitsFa(iso(shown).replace('-', '/')));
            try { field.put("calendar_value", iso(value)); } catch (Exception ignored) {}
        }
        input.setHint("انتخاب از تقویم شمسی");
        // Focus and the soft keyboard are disabled so that the text can only be changed through
        // the picker opened by the click listener.
        input.setFocusable(false);
        input.setCursorVisible(false);
        input.setShowSoftInputOnFocus(false);
        input.setContentDescription(field.optString("label") + "، انتخاب از تقویم شمسی");
        input.setOnClickListener(ignored -> new PersianDatePicker(activity, field, input, gregorian).show());
    }

    PersianDatePicker(KarbaladActivity activity, JSONObject def,
            EditText input, boolean gregorian) {
        this.activity = activity;
        this.def = def;
        this.input = input;
        this.gregorian = gregorian;
        // calendar_value, written by bind or commit, takes precedence over the raw value, and both
        // are parsed in the field's own calendar system.
        Calendar value = parse(def.optString("calendar_value", def.optString("value")),
                !gregorian);
        selected = calendar(true);
        if (value != null) selected.setTimeInMillis(value.getTimeInMillis());
        minimum = parse(def.optString("min"), !gregorian);
        maximum = parse(def.optString("max"), !gregorian);
        // Birth fields are capped at today when max is absent or later than today; an earlier max
        // is kept.
        if (birth(def) && (maximum == null
                || maximum.getTimeInMillis() > today.getTimeInMillis())) {
            maximum = today;
        }
        // Clamping happens before year and month are read, so the first page shown contains the
        // clamped selection.
        if (minimum != null && selected.before(minimum)) {
            selected.setTimeInMillis(minimum.getTimeInMillis());
        }
        if (maximum != null && selected.after(maximum)) {
            selected.setTimeInMillis(maximum.getTimeInMillis());
        }
        year = selected.get(Calendar.YEAR);
        month = selected.get(Calendar.MONTH);
    }

    /**
     * Lower bound for year navigation, expressed as a Persian year; 1200 when no minimum is given.
     */
    int minYear() {
        if (minimum == null) return 1200;
        Calendar value = calendar(true);
        value.setTimeInMillis(minimum.getTimeInMillis());
        return value.get(Calendar.YEAR);
    }

    /**
     * Upper bound as a Persian year, or 100 years after the current Persian year when there is no
     * maximum.
     */
    int maxYear() {
        if (maximum == null) return today.get(Calendar.YEAR) + 100;
        Calendar value = calendar(true);
        value.setTimeInMillis(maximum.getTimeInMillis());
        return value.get(Calendar.YEAR);
    }

    /**
     * Compares Persian yyyy-MM-dd strings rather than instants, so a bound such as today, whose
     * time is not noon, still admits the whole bound day.
     */
    boolean allowed(Calendar value) {
        String text = iso(value);
        Calendar bound = calendar(true);
        if (minimum != null) {
            bound.setTimeInMillis(minimum.getTimeInMillis());
            if (text.compareTo(iso(bound)) < 0) return false;
        }
        if (maximum != null) {
            bound.setTimeInMillis(maximum.getTimeInMillis());
            if (text.compareTo(iso(bound)) > 0) return false;
        }
        return true;
    }

    /**
     * The views must be created here before render runs, because render writes into heading,
     * summary and grid.
     */
    void show() {
        content = activity.column();
        content.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        summary = activity.text("", 18, 0xffee741f);
        summary.setGravity(Gravity.CENTER);
        content.addView(summary);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.addView(row);
        row.addView(control("ماه قبل", () -> move(-1)),
                new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        heading = control("", () -> chooseMonth());
        row.addView(heading, new LinearLayout.LayoutParams(0, activity.dp(48), 2));
        row.addView(control("ماه بعد", () -> move(1)),
                new LinearLayout.LayoutParams(0, activity.dp(48), 1));

        TextView year = control("انتخاب سال", this::chooseYear);
        content.addView(year);

        grid = activity.column();
        content.addView(grid);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The positive button runs commit; the negative one only dismisses the dialog.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(birth(def) ? "تاریخ تولد شمسی" : "انتخاب تاریخ شمسی")
                .setView(scroll)
                .setPositiveButton("تأیید تاریخ", (d, w) -> commit())
                .setNegativeButton("انصراف", null)
                .create();
        render();
        dialog.show();
        // getButton returns the buttons only after dialog.show has created them, so the colouring
        // comes last.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xffee741f);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff707783);
    }

    TextView control(String text, Runnable action) {
        TextView button = activity.text(text, 13, 0xffee741f);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(activity.dp(48));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    void move(int direction) {
        int nextYear = year;
        // The month wraps across year edges: from month 11 with direction 1 the page becomes month
        // 0 of the next year.
        int nextMonth = month + direction;
        if (nextMonth < 0) { nextYear--; nextMonth = 11; }
        if (nextMonth > 11) { nextYear++; nextMonth = 0; }
        // Navigation beyond the Persian years of the bounds is ignored; months inside a bound year
        // stay reachable and render greys out their disallowed days.
        if (nextYear < minYear() || nextYear > maxYear()) return;
        year = nextYear;
        month = nextMonth;
        render();
    }

    void chooseMonth() {
        new AlertDialog.Builder(activity)
                .setTitle("انتخاب ماه")
                .setSingleChoiceItems(MONTHS, month, (d, which) -> {
                    month = which;
                    d.dismiss();
                    render();
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    void chooseYear() {
        int high = maxYear();
        // Years are listed newest first, so index i holds high minus i; for example, high 1503 and
        // year 1403 preselect index 100.
        String[] years = new String[high - minYear() + 1];
        for (int i = 0; i < years.length; i++) years[i] = activity.digitsFa(String.valueOf(high - i));
        new AlertDialog.Builder(activity)
                .setTitle("انتخاب سال")
                .setSingleChoiceItems(years, high - year, (d, which) -> {
                    year = high - which;
                    d.dismiss();
                    render();
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    void render() {
        heading.setText(MONTHS[month] + " " + activity.digitsFa(String.valueOf(year)));
        summary.setText(activity.digitsFa(iso(selected).replace('-', '/')));
        // The grid is rebuilt from scratch on every call, so each cell's listener captures its own
        // day instance.
        grid.removeAllViews();
        LinearLayout labels = new LinearLayout(activity);
        grid.addView(labels);
        for (String day : DAYS) {
            TextView label = activity.text(day, 13, 0xff707783);
            label.setGravity(Gravity.CENTER);
            labels.addView(label, new LinearLayout.LayoutParams(0, activity.dp(36), 1));
        }

        Calendar first = date(year, month + 1, 1, true);
        // Weeks start on Saturday: Calendar.SATURDAY (7) maps to the first column.
        int offset = first.get(Calendar.DAY_OF_WEEK) % 7;
        int count = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Six rows of seven cells cover the worst case of offset 6 plus 31 days. A cell's day is
        // row*7+column-offset+1, so with offset 3, row 0 column 3 shows day 1 and the first three
        // cells stay blank.
        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(activity);
            grid.addView(week);
            for (int column = 0; column < 7; column++) {
                int day = row * 7 + column - offset + 1;
                TextView cell = activity.text("", 15, 0xff1d2634);
                cell.setGravity(Gravity.CENTER);
                week.addView(cell, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
                // Blank cells are still added so that the columns stay aligned under the weekday
                // labels.
                if (day < 1 || day > count) continue;
                Calendar value = date(year, month + 1, day, true);
                cell.setText(activity.digitsFa(String.valueOf(day)));
                cell.setContentDescription(activity.digitsFa(String.valueOf(day))
                        + " " + MONTHS[month] + " " + activity.digitsFa(String.valueOf(year)));
                boolean allowed = allowed(value);
                cell.setEnabled(allowed);
                if (!allowed) cell.setAlpha(0.30f);
                // Selection styling wins over the today highlight when both fall on the same date;
                // both checks compare Persian date strings and ignore the time of day.
                if (iso(value).equals(iso(selected))) {
                    cell.setBackground(activity.round(0xffee741f, 22));
                    cell.setTextColor(Color.WHITE);
                } else if (iso(value).equals(iso(today))) {
                    cell.setTextColor(0xffee741f);
                }
                // Tapping a day only changes selected and redraws the grid; nothing is written to
                // the field until commit.
                cell.setOnClickListener(ignored -> {
                    selected.setTimeInMillis(value.getTimeInMillis());
                    render();
                });
            }
        }
    }

    void commit() {
        // A selection outside the bounds is not stored.
        if (!allowed(selected)) return;
        // The stored text is converted back to Gregorian for Gregorian fields, while the input
        // always shows the Persian date.
        Calendar out = calendar(!gregorian);
        out.setTimeInMillis(selected.getTimeInMillis());
        try { def.put("calendar_value", iso(out)); } catch (Exception ignored) {}
        input.setText(activity.digitsFa(iso(selected).replace('-', '/')));
        input.setError(null);
    }
}
