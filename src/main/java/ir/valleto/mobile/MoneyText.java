/*
 * Turns typed amounts into Persian-digit text grouped in threes and into a spoken-style Persian
 * phrase followed by the currency word. The raw method reduces any input to ASCII digits, and both
 * grouped and words begin from it. The bind method attaches a watcher to an EditText so each edit
 * re-groups the digits, restores the caret and refreshes a word label added under the field.
 * Amounts are capped at 16 digits, which keeps them within a long and within the SCALE table.
 */
package ir.valleto.mobile;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class MoneyText {
    /**
     * Word arrays are indexed directly by digit value; the empty entries let small skip zero units
     * and the tens slots covered by SMALL.
     */
    static final String[] SMALL = {"", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه", "ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده"};
    static final String[] TENS = {"", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود"};
    static final String[] HUNDREDS = {"", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد"};
    static final String[] SCALE = {"", "هزار", "میلیون", "میلیارد", "تریلیون", "هزار تریلیون"};

    // Keeps only digits, converting Persian and Arabic-Indic digits to ASCII
    static String raw(String value) {
        StringBuilder builder = new StringBuilder();
        // Every other character, including separators, spaces and signs, is dropped, so input with
        // no digits yields an empty string.
        for (char character : value.toCharArray()) {
            if (character >= '0' && character <= '9') builder.append(character);
            else if (character >= '۰' && character <= '۹') builder.append((char) (character - '۰' + '0'));
            else if (character >= '٠' && character <= '٩') builder.append((char) (character - '٠' + '0'));
        }
        return builder.toString();
    }

    static String grouped(String value) {
        String digits = raw(value);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before position i when the digits left from i onward are a multiple
            // of three. For "1234567" it fires at i = 1 (6 left) and i = 4 (3 left), giving
            // 1٬234٬567 in Persian digits.
            if (i > 0 && (digits.length() - i) % 3 == 0) builder.append('٬');
            builder.append((char) (digits.charAt(i) - '0' + '۰'));
        }
        return builder.toString();
    }

    /**
     * Expects 0 to 999. For 345 it adds HUNDREDS[3], leaves 45, adds TENS[4], leaves 5 and adds
     * SMALL[5], then joins the parts with the conjunction; 15 skips the tens step, and 0 gives an
     * empty string.
     */
    static String small(int value) {
        ArrayList<String> parts = new ArrayList<>();
        if (value >= 100) { parts.add(HUNDREDS[value / 100]); value %= 100; }
        if (value >= 20) { parts.add(TENS[value / 10]); value %= 10; }
        if (value > 0) parts.add(SMALL[value]);
        return String.join(" و ", parts);
    }

    static String words(String value) {
        String digits = raw(value);
        if (digits.isEmpty()) return "مبلغ را به تومان وارد کن";
        // Sixteen digits stay far below the long maximum and split into at most six chunks,
        // matching the six SCALE entries.
        if (digits.length() > 16) return "مبلغ بیش از حد بزرگ است";
        long number = Long.parseLong(digits); if (number == 0) return "صفر تومان";
        ArrayList<String> parts = new ArrayList<>();
        // Chunks come from the low end and are inserted at the front, so the largest scale reads
        // first. For 2005000 the units chunk 0 is skipped, then 5 thousand and 2 million are
        // added.
        for (int scale = 0; number > 0; scale++, number /= 1000) {
            int chunk = (int) (number % 1000);
            if (chunk > 0) parts.add(0, small(chunk) + (scale == 0 ? "" : " " + SCALE[scale]));
        }
        return String.join(" و ", parts) + " تومان";
    }

    static void bind(EditText field, LinearLayout parent, KarbaladActivity activity) {
        TextView wordField = activity.text("", 13, 0xffee741f);
        wordField.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); parent.addView(wordField);
        // Allows ASCII, Persian and Arabic-Indic digits plus both separator forms, so grouped text
        // can be typed or pasted without being rejected.
        field.setKeyListener(DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩٬,"));
        // Twenty-one characters is 16 digits plus the 5 separators grouped inserts.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(21)});
        field.addTextChangedListener(new TextWatcher() {
            boolean changing;
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                // The flag blocks the re-entry caused by setText inside this callback, which would
                // otherwise reformat recursively.
                if (changing) return; changing = true;
                // Counts only the digits before the caret, clamping a -1 selection to 0, so the
                // position survives separators being added or removed.
                int cursor = raw(editable.subSequence(0, Math.max(0, field.getSelectionStart())).toString()).length();
                // Pasted plain digits carry no separators past the length filter, so only the
                // first 16 are kept and the grouped text fits its 21 characters.
                String typed = raw(editable.toString());
                String formatted = grouped(typed.substring(0, Math.min(16, typed.length())));
                // The caret walks the new text until it has passed as many digits as before. For
                // "۱۲۳۴" with the caret at the end, the count is 4, and the result "۱٬۲۳۴" places
                // the caret at 5.
                if (!formatted.equals(editable.toString())) { field.setText(formatted); int caret = 0; int digits = 0; while (caret < formatted.length() && digits < cursor) { if (Character.isDigit(formatted.charAt(caret))) digits++; caret++; } field.setSelection(caret); }
                wordField.setText(words(formatted)); changing = false;
            }
        });
        // Formats any starting text; the setText call fires the watcher, which also fills the word
        // label.
        field.setText(grouped(field.getText().toString()));
    }
}
