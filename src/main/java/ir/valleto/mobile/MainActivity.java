/*
 * Runs an Android app whose screens are JSON documents fetched over HTTP, with every URL relative
 * to the base_url string resource. Page changes go through load and then fetch. fetch runs the
 * request on a background thread, follows redirects itself, and hands the parsed answer back to
 * the UI thread. There it updates the session fields before render or error draws the page through
 * the abstract hooks. Forms come back through submit, which turns widget values into name/value
 * pairs and either POSTs them through send or appends them to the URL. Back navigation and the
 * dropping of stale answers only work because every page goes through load and fetch.
 */
package ir.valleto.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the backend's pages (base_url + "index.php?page=…"), follows its redirects and keeps the
 * session's user, csrf token and one-time message. Subclasses draw the screens.
 */
public abstract class MainActivity extends Activity {
    /**
     * Relative URL of the page being shown or requested, such as "index.php?page=services". Retry
     * and a form without a target reuse it.
     */
    String current = "";
    /**
     * Stack of earlier values of current. load pushes onto it only when asked, and onBackPressed
     * pops it.
     */
    final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * Each fetch increments this. A background answer is applied only if the ticket it captured
     * still equals this value, so the newest request always wins.
     */
    int sequence;
    /**
     * Set from the start of a fetch until its answer or error is handled on the UI thread. A
     * redirect leaves it set, because the follow-up fetch sets it again.
     */
    boolean busy;
    boolean posting;
    /**
     * Replaced by the "user" object of every answer, so an answer without one signs the app out.
     * role() reads it.
     */
    JSONObject user;
    /**
     * Kept from the previous answer when an answer has no "csrf" key.
     */
    String csrf = "";
    /**
     * One-time notice. It survives answers that lack "message" and is cleared by render once
     * shown.
     */
    String message = "";
    LinearLayout root;
    /**
     * Container that render and error append the page content to.
     */
    LinearLayout body;
    // The file field whose picker (request code 42) is open.
    Field selecting;

    /**
     * Pairs a form field's JSON definition with the widget built for it. submit picks the value by
     * the widget's class, and a null view marks a hidden field whose value comes from the
     * definition.
     */
    static final class Field {
        final JSONObject definition;
        final View view;
        /**
         * Documents picked for a file field. onActivityResult replaces them on each pick, and send
         * uploads them.
         */
        final ArrayList<Uri> files = new ArrayList<>();

        Field(JSONObject definition, View view) {
            this.definition = definition;
            this.view = view;
        }
    }

    /**
     * One form value. Lists of these keep the field order in both URL-encoded and multipart
     * bodies.
     */
    static final class Pair {
        final String name;
        final String value;

        Pair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Called on the UI thread at the start of every fetch, each redirect hop included, before the
     * network thread starts.
     */
    abstract void loading(String url, boolean posting);

    abstract void frame(String title);

    abstract void card(String title, String subtitle, Runnable action);

    abstract void homeGrid(JSONArray nodes);

    abstract void account();

    abstract void form(JSONObject node);

    abstract String digitsFa(String value);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The session rides on the backend's cookie. A recreated activity keeps the same store.
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            CookieHandler.setDefault(new CookieManager());
        }
        // The first page is loaded without pushing, so history starts empty and pressing back on
        // it leaves the activity.
        load("index.php?page=services", false);
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Converts density-independent pixels to pixels with rounding. At density 1.5, dp(13) =
     * round(19.5) = 20.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    void gap(LinearLayout parent, int height) {
        // Invisible spacer, one pixel wide, with its height given in dp.
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Orange, rounded, clickable label used as a button. Its padding and corner radius are scaled
     * through dp.
     */
    TextView button(String label, Runnable action) {
        TextView button = text(label, 15, Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), dp(13), dp(16), dp(13));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffee741f);
        background.setCornerRadius(dp(14));
        button.setBackground(background);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    // "" when signed out.
    String role() {
        return user == null ? "" : user.optString("role");
    }

    // Converts Persian and Arabic-Indic digits to ASCII. Other characters pass through unchanged.
    static String digits(String value) {
        StringBuilder output = new StringBuilder();
        for (char item : value.toCharArray()) {
            if (item >= '۰' && item <= '۹') {
                // Both digit blocks are contiguous, so the offset from the block's zero gives the
                // ASCII digit: '۵' - '۰' is 5, and '0' + 5 is '5'.
                output.append((char) ('0' + item - '۰'));
            } else if (item >= '٠' && item <= '٩') {
                output.append((char) ('0' + item - '٠'));
            } else {
                output.append(item);
            }
        }
        return output.toString();
    }

    /**
     * current is set before the request, so a retry after a failure reloads the new page. push
     * saves the previous page for back.
     */
    void load(String url, boolean push) {
        if (push) {
            history.push(current);
        }
        current = url;
        fetch(url, null, null, 0);
    }

    /**
     * GETs url, or POSTs post (multipart when files hold picked documents). Redirects are followed
     * here, counted by redirects, so current ends on the page the backend lands on. Only the answer
     * to the latest request is drawn.
     */
    void fetch(String url, ArrayList<Pair> post, ArrayList<Field> files, int redirects) {
        // Captured by every lambda below and compared with sequence before anything is applied.
        int ticket = ++sequence;
        busy = true;
        // A non-null post makes this a POST. Redirect hops pass null, so they are always GETs.
        posting = post != null;
        loading(url, posting);
        // Read on the UI thread before the worker starts. Every URL passed here is appended to it.
        String base = getString(R.string.base_url);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + url).openConnection();
                // Redirects are handled by hand, so that current can follow the landing page and
                // the number of hops stays limited.
                connection.setInstanceFollowRedirects(false);
                // 15 s to connect and 30 s per read. A timeout throws and ends on the error
                // screen.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (post != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    send(connection, post, files);
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx answer without a Location header falls through and is read as an ordinary
                // body.
                if (code >= 300 && code < 400 && location != null) {
                    // redirects counts hops already followed, so the sixth redirect in a row fails
                    // instead of looping.
                    if (redirects >= 5) {
                        throw new IOException("too many redirects");
                    }
                    // Location is resolved against the request URL, so relative targets work. A
                    // target under base loses the prefix, so base + "index.php?page=dashboard"
                    // becomes "index.php?page=dashboard" and current keeps its relative form.
                    String target = new URL(new URL(base + url), location).toString();
                    String next = target.startsWith(base) ? target.substring(base.length()) : target;
                    runOnUiThread(() -> {
                        // The next hop starts only if no other request began in the meantime.
                        // current is updated first, so retry and back use the landing page.
                        if (ticket == sequence) {
                            current = next;
                            fetch(next, null, null, redirects + 1);
                        }
                    });
                    return;
                }
                // Statuses of 400 and up are still read, from the error stream, as a JSON page. A
                // body that is not a JSON object throws and leads to the error screen.
                JSONObject document = new JSONObject(new String(bytes(code < 400
                        ? connection.getInputStream() : connection.getErrorStream()), "UTF-8"));
                runOnUiThread(() -> {
                    if (ticket != sequence) {
                        return;
                    }
                    busy = false;
                    posting = false;
                    user = document.optJSONObject("user");
                    csrf = document.optString("csrf", csrf);
                    message = document.optString("message", message);
                    render(document);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (ticket != sequence) {
                        return;
                    }
                    // posting stays set until error() has run, so it can keep an unsent form.
                    busy = false;
                    // The message asks the user to check the internet connection and try again.
                    // error() then offers a retry of current.
                    error("ارتباط با کاربلد برقرار نشد؛ اتصال اینترنت را بررسی کن و دوباره تلاش کن.");
                    posting = false;
                });
            }
        }).start();
    }

    /**
     * Picks the body format and writes the body. The connection must already be a POST with output
     * enabled, and closing the stream here finishes the request body.
     */
    void send(HttpURLConnection connection, ArrayList<Pair> post, ArrayList<Field> files)
            throws IOException {
        boolean multipart = false;
        if (files != null) {
            for (Field field : files) {
                // Multipart is used only when at least one file field has a picked document.
                // Otherwise the body is URL-encoded.
                multipart |= !field.files.isEmpty();
            }
        }
        // nanoTime makes the boundary differ from one request to the next.
        String boundary = "karbalad" + System.nanoTime();
        connection.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
                : "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream output = connection.getOutputStream()) {
            if (!multipart) {
                StringBuilder form = new StringBuilder();
                for (Pair pair : post) {
                    // Pairs (a, "x y") and (b, "1") give "a=x+y&b=1". The separator is left out
                    // before the first pair.
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.name, "UTF-8"))
                            .append('=').append(URLEncoder.encode(pair.value, "UTF-8"));
                }
                output.write(form.toString().getBytes("UTF-8"));
                return;
            }
            // Text parts come first, each a form-data part holding the value as UTF-8.
            for (Pair pair : post) {
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.name
                        + "\"\r\n\r\n" + pair.value + "\r\n").getBytes("UTF-8"));
            }
            for (Field field : files) {
                for (Uri file : field.files) {
                    // ContentResolver may not know the MIME type, and octet-stream is used then.
                    // Each file is read fully into memory before it is written.
                    String type = getContentResolver().getType(file);
                    output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + field.definition.optString("name") + "\"; filename=\"" + file.getLastPathSegment()
                            + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                            + "\r\n\r\n").getBytes("UTF-8"));
                    output.write(bytes(getContentResolver().openInputStream(file)));
                    output.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing delimiter, with its trailing "--", ends the multipart body.
            output.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
    }

    /**
     * Reads a stream to its end and closes it, even when reading throws. read returns -1 at the
     * end, which stops the loop.
     */
    static byte[] bytes(InputStream input) throws IOException {
        try (InputStream stream = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int read;
            while ((read = stream.read(block)) > 0) {
                output.write(block, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Sends a form's fields: hidden values, typed text (raw digits for money, the stored calendar
     * value for dates), the chosen option, checked boxes, the pressed button and picked files.
     */
    void submit(JSONObject definition, ArrayList<Field> fields, JSONObject button) {
        ArrayList<Pair> values = new ArrayList<>();
        ArrayList<Field> files = new ArrayList<>();
        for (Field field : fields) {
            String name = field.definition.optString("name");
            // Hidden fields have no widget, and their fixed value is sent as given.
            if (field.view == null) {
                values.add(new Pair(name, field.definition.optString("value")));
            } else if (field.definition.optString("type").equals("file")) {
                files.add(field);
            } else if (field.view instanceof CheckBox) {
                // An unchecked box sends nothing. A checked one sends its defined value, or "on"
                // when it has none.
                if (((CheckBox) field.view).isChecked()) {
                    values.add(new Pair(name, field.definition.optString("value", "on")));
                }
            } else if (field.view instanceof Spinner) {
                JSONArray options = field.definition.optJSONArray("options");
                JSONObject option = options == null ? null
                        : options.optJSONObject(((Spinner) field.view).getSelectedItemPosition());
                values.add(new Pair(name, option == null ? "" : option.optString("value")));
            } else if (field.view instanceof EditText) {
                String value = ((EditText) field.view).getText().toString();
                if (field.definition.optBoolean("money")) {
                    // Digits are kept and the rest dropped, so "۱۲٣ تومان" becomes "123".
                    value = MoneyText.raw(value);
                } else if (field.definition.has("calendar_value")) {
                    // Date fields show a localized date, while calendar_value holds the value to
                    // send, so the shown text is ignored.
                    value = field.definition.optString("calendar_value");
                }
                values.add(new Pair(name, value));
            }
        }
        // The pressed button's name and value go last, and only when the button has a name.
        if (button != null && !button.optString("name").isEmpty()) {
            values.add(new Pair(button.optString("name"), button.optString("value")));
        }
        String target = definition.optString("target");
        // A form without a target submits to the current page.
        if (target.isEmpty()) {
            target = current;
        }
        if (definition.optString("method").equalsIgnoreCase("POST")) {
            // POST goes straight to fetch without touching history, so the page it lands on
            // replaces current without a back entry.
            fetch(target, values, files, 0);
            return;
        }
        StringBuilder url = new StringBuilder(target);
        // Each value becomes a query parameter, with '?' only when the target has none yet.
        // "index.php?page=visits" plus visit=V gives "index.php?page=visits&visit=V".
        for (Pair pair : values) {
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(Uri.encode(pair.name)).append('=')
                    .append(Uri.encode(pair.value));
        }
        // A GET submit is pushed like a link, so back returns to the form's page.
        load(url.toString(), true);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only picker results (request 42) for a field that is still selected are used. A cancel
        // leaves the earlier picks in place.
        if (request != 42 || result != RESULT_OK || data == null || selecting == null) {
            return;
        }
        // A new pick replaces the earlier ones.
        selecting.files.clear();
        // A multiple selection arrives as ClipData, a single pick through getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                selecting.files.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            selecting.files.add(data.getData());
        }
        ((TextView) selecting.view).setText(digitsFa(String.valueOf(selecting.files.size())) + " فایل انتخاب شد");
    }

    // A document without nodes shows only its message.
    void render(JSONObject document) {
        frame("کاربلد");
        body.addView(text(message.isEmpty() ? "این صفحه محتوایی برای نمایش ندارد." : message, 14, 0xff707783));
        // Clearing it makes the message one-time. The next page that brings none shows the
        // fallback text instead.
        message = "";
    }

    void error(String problem) {
        frame("خطا در ارتباط");
        body.addView(text(problem, 14, 0xffa33128));
        gap(body, 16);
        // Retry reloads current without pushing, so history is left as it was.
        body.addView(button("تلاش دوباره", () -> load(current, false)));
    }

    /**
     * Hands a link, such as tel: or mailto:, to another app. When no app can open it, a toast says
     * so.
     */
    void external(String target) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "برنامه‌ای برای باز کردن این پیوند پیدا نشد", Toast.LENGTH_SHORT).show();
        }
    }

    // The picture is fetched from the backend in the background; label is its description.
    void image(String src, String label) {
        ImageView view = new ImageView(this);
        view.setContentDescription(label);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, dp(200)));
        // Relative sources are prefixed with base_url. Anything starting with "http" is used as
        // given.
        String address = src.startsWith("http") ? src : getString(R.string.base_url) + src;
        new Thread(() -> {
            // Runs on its own thread, outside fetch's sequence check, so the picture can arrive
            // after the page has changed.
            try (InputStream input = new URL(address).openStream()) {
                Bitmap picture = BitmapFactory.decodeStream(input);
                runOnUiThread(() -> view.setImageBitmap(picture));
            } catch (Exception ignored) {
                // Without the picture the view stays empty and keeps its description.
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // With no history, the platform default runs and finishes the activity.
        if (history.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // Loading the popped page without push goes one step back without adding it again.
        load(history.pop(), false);
    }
}
