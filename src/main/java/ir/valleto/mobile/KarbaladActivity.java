/*
 * Runs a right-to-left Persian service app on top of an inherited page loader. "app:" pseudo URLs
 * are drawn natively, while index.php page URLs go to the inherited load and return through
 * render, which rebuilds them as native cards, forms, grids and chips. Each screen starts with
 * frame, which replaces the whole window with a header, a scrolling body and a five-tab dock and
 * drops any OTP timer state; the other methods then append views to body. The service catalog is
 * taken from the services page, cached in preferences and reused while loading or after a failed
 * read, and city and saved specialists persist there too. waitForWrite blocks navigation during a
 * busy post, and pendingServiceSpecialists carries one request across a load so render can forward
 * to a specialists list.
 */
package ir.valleto.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the inherited screen hooks, so the inherited request flow draws through the styled
 * versions below.
 */
public class KarbaladActivity extends MainActivity {
    Typeface font;
    ScrollView scroll;
    StartupIntro intro;
    /**
     * Cleared on every load; onBackPressed gives it the first chance to consume a back press.
     */
    NativeForm activeForm;
    /**
     * Read only by error, which moves its box back into the new body after a failed post.
     */
    NativeForm pendingForm;
    TextView otpClock;
    /**
     * Measured on the elapsedRealtime clock, so changing the wall clock does not shift the
     * countdown.
     */
    long otpDeadline;
    Runnable otpTick;
    /**
     * Buttons whose enabled state follows the OTP countdown; frame clears both lists because their
     * views belong to the discarded root.
     */
    final ArrayList<TextView> otpResendButtons = new ArrayList<>();
    final ArrayList<TextView> otpVerifyButtons = new ArrayList<>();
    /**
     * After homeGrid or render this holds only service link nodes as kept by serviceItems;
     * loadCatalog may leave the raw cached or bundled list until then.
     */
    JSONArray catalog = new JSONArray();
    String selectedService = "";
    String city = "";
    /**
     * Active filter chip; the default equals the first chip label, which turns off the category
     * test in drawServices.
     */
    String group = "همه";
    /**
     * Set by serviceSheet and cleared by the next render of a service page.
     */
    boolean pendingServiceSpecialists = false;
    /**
     * True for the full services list, false for the home variant with its banner, nine-tile cap
     * and extra cards.
     */
    boolean allServices = false;
    boolean offlineCatalog = false;
    /**
     * Index 0 to 4 into the dock tabs built by frame; the matching tab is tinted, so it must be
     * set before frame runs.
     */
    int selectedNav = 0;
    /**
     * Maps a specialist profile URL to the name shown on the saved screen; persisted as a JSON
     * string under the saved key.
     */
    JSONObject saved = new JSONObject();
    /**
     * Tied to the main looper, so the OTP ticker updates views on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle state) {
        // If the asset cannot be read, the default sans-serif face is used, so font is set before
        // any view is styled.
        try {
            font = Typeface.createFromAsset(getAssets(), "fonts/Vazirmatn-Regular.ttf");
        } catch (Exception ignored) {
            font = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        // City, saved and catalog are loaded before super.onCreate, so any screen drawn during it
        // through the overridden methods already sees them.
        city = getPreferences(MODE_PRIVATE).getString("city", "");
        try {
            // A corrupt stored value leaves the empty object from the field initializer in place.
            saved = new JSONObject(getPreferences(MODE_PRIVATE).getString("saved", "{}"));
        } catch (Exception ignored) {
        }
        loadCatalog();
        super.onCreate(state);
        // The intro is shown only on a fresh start, not when the activity is recreated from saved
        // state.
        if (state == null) {
            intro = new StartupIntro(this);
            intro.show((ViewGroup) getWindow().getDecorView());
        }
    }

    @Override
    public void onDestroy() {
        if (intro != null) {
            intro.close();
        }
        // Removing the ticker keeps it from posting to the handler after the activity is
        // destroyed.
        if (otpTick != null) {
            handler.removeCallbacks(otpTick);
        }
        super.onDestroy();
    }

    /**
     * Keeps link nodes whose target contains "page=service&": "index.php?page=service&slug=x"
     * passes, while "index.php?page=services" fails because an s, not &, follows "service". Run on
     * an already filtered array it keeps the same nodes, so homeGrid(catalog) can repeat without
     * shrinking the list.
     */
    JSONArray serviceItems(JSONArray nodes) {
        JSONArray out = new JSONArray();
        if (nodes == null) {
            return out;
        }
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node != null && node.optString("kind").equals("link")
                    && node.optString("target").contains("page=service&")) {
                out.put(node);
            }
        }
        return out;
    }

    // Uses the last cached catalog, falling back to the bundled asset.
    void loadCatalog() {
        try {
            String json = getPreferences(MODE_PRIVATE).getString("public_catalog", "");
            // An empty cached string means render has not stored a catalog yet, so the bundled
            // asset is parsed instead.
            if (json.isEmpty()) {
                json = new String(bytes(getAssets().open("catalog.json")), "UTF-8");
            }
            catalog = new JSONObject(json).optJSONArray("nodes");
            // optJSONArray returns null for a document without nodes; that case and any read or
            // parse failure end with an empty array, so later code can call length() without null
            // checks.
            if (catalog == null) {
                catalog = new JSONArray();
            }
        } catch (Exception ignored) {
            catalog = new JSONArray();
        }
    }

    @Override
    TextView text(String value, int sp, int color) {
        // Every label built through text, including calls from inherited code, passes through here
        // and gets the app font; disabling font padding trims the extra space above and below the
        // glyphs.
        TextView view = super.text(value, sp, color);
        if (font != null) {
            view.setTypeface(font);
        }
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * The radius is given in dp and converted; each call returns a new drawable, so backgrounds
     * never share one instance.
     */
    GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * White rounded box with a 1dp light stroke, used for cards, inputs and inactive chips.
     */
    GradientDrawable outlined() {
        GradientDrawable drawable = round(Color.WHITE, 14);
        drawable.setStroke(dp(1), 0xffe7e9ed);
        return drawable;
    }

    /**
     * Horizontal layout laid out right to left, so the first child added sits at the right edge.
     */
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Square icon sized in dp on each side; callers may replace the layout params, as the center
     * dock tab does.
     */
    AppIcon icon(String name, int color, int size) {
        AppIcon icon = new AppIcon(this, name, color);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return icon;
    }

    /**
     * Gives the page query parameter of current, or an empty string for app: screens and URLs
     * without one; "index.php?page=work-orders&status=new" gives "work-orders". Most screen
     * decisions compare this value.
     */
    String page() {
        return current.startsWith("app:") ? "" : Uri.parse(current).getQueryParameter("page") != null
                ? Uri.parse(current).getQueryParameter("page") : "";
    }

    /**
     * With no user loaded this is false; otherwise the status field must be exactly "blocked".
     */
    boolean blocked() {
        return user != null && user.optString("status").equals("blocked");
    }

    // Blocks navigation while a form submission is still in flight.
    boolean waitForWrite() {
        // Both flags must be set; either one alone lets navigation through. The toast asks the
        // user to wait for the result.
        if (posting && busy) {
            Toast.makeText(this, "در حال ثبت اطلاعات؛ تا دریافت نتیجه صبر کن", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Navigation entry for buttons and cards: checks the write guard, then loads with history
     * push.
     */
    void route(String target) {
        if (waitForWrite()) {
            return;
        }
        load(target, true);
    }

    @Override
    void load(String url, boolean push) {
        if (waitForWrite()) {
            return;
        }
        // A form from the previous screen stops handling back presses once navigation starts.
        activeForm = null;
        if (url.startsWith("app:")) {
            // History receives the previous current only when pushing and only if the URL actually
            // changes.
            if (push && !current.equals(url)) {
                history.push(current);
            }
            current = url;
            sequence++;
            busy = false;
            posting = false;
            String next;
            // Home and services map to the real services URL and draw the grid; account and saved
            // draw directly and keep their app: URL; any other app: URL draws nothing.
            switch (url) {
                case "app:home" -> {
                    allServices = false;
                    selectedNav = 0;
                    next = "index.php?page=services";
                }
                case "app:services" -> {
                    allServices = true;
                    selectedNav = 1;
                    next = "index.php?page=services&view=all";
                }
                case "app:account" -> {
                    account();
                    return;
                }
                case "app:saved" -> {
                    savedScreen();
                    return;
                }
                default -> {
                    return;
                }
            }
            // Replacing current with the real URL makes page() report "services", so frame,
            // loading, error and chooseCity treat these screens as the services page.
            current = next;
            homeGrid(catalog);
            return;
        }
        // For real URLs the dock highlight follows the page name: services 0 or 1, request and
        // new-specialist 2, work-orders and support 3.
        if (url.contains("page=services")) {
            allServices = url.contains("view=all");
            selectedNav = allServices ? 1 : 0;
        }
        if (url.contains("page=request") || url.contains("page=new-specialist")) {
            selectedNav = 2;
        }
        if (url.contains("page=work-orders")) {
            selectedNav = 3;
        }
        if (url.contains("page=support")) {
            selectedNav = 3;
        }
        super.load(url, push);
    }

    @Override
    void loading(String url, boolean posting) {
        // Show the cached catalog right away instead of a skeleton.
        if (!posting && url.contains("page=services") && catalog.length() > 0) {
            offlineCatalog = true;
            homeGrid(catalog);
            // The note goes in at index 0 so it sits above the grid homeGrid has just built.
            body.addView(text("در حال بررسی تازه‌ترین اطلاعات…", 12, 0xff707783), 0);
            return;
        }
        // Other reads and every post get a skeleton: three rounded boxes, the first 22dp tall and
        // the others 90dp, followed by a waiting line.
        frame(posting ? "در حال ثبت" : "کاربلد");
        LinearLayout skeleton = column();
        skeleton.setPadding(dp(18), dp(20), dp(18), dp(20));
        for (int i = 0; i < 3; i++) {
            View box = new View(this);
            box.setBackground(round(0xffeaedf0, 14));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT,
                    dp(i == 0 ? 22 : 90));
            params.bottomMargin = dp(20);
            skeleton.addView(box, params);
        }
        body.addView(skeleton);
        body.addView(text(posting ? "منتظر نتیجه ثبت باش…" : "اطلاعات حسابت را دریافت می‌کنیم…",
                14, 0xff707783));
    }

    @Override
    void error(String problem) {
        // Only a failed read of the services page with a cached catalog falls back to the cached
        // grid; failed posts and other pages go to the inherited error screen.
        if (!posting && page().equals("services") && catalog.length() > 0) {
            offlineCatalog = true;
            homeGrid(catalog);
            TextView notice = text("اتصال برقرار نشد؛ فهرست ذخیره‌شده نمایش داده می‌شود.", 12, 0xff9b641e);
            body.addView(notice, 0);
            return;
        }
        super.error(problem);
        // Keep the unsent form on screen so its input is not lost.
        if (posting && pendingForm != null) {
            body.addView(text("اطلاعات فرم حفظ شده است؛ قبل از ارسال دوباره، نتیجه را در حساب بررسی کن.",
                    13, 0xff707783));
            // A view can have only one parent, so the form box is detached from the old layout
            // before it joins the new body; activeForm then lets back presses reach it again.
            ViewGroup parent = (ViewGroup) pendingForm.box.getParent();
            if (parent != null) {
                parent.removeView(pendingForm.box);
            }
            body.addView(pendingForm.box);
            activeForm = pendingForm;
        }
    }

    @Override
    void frame(String title) {
        // The ticker and the OTP button lists point at views of the old root, so they are cleared
        // before that root is replaced.
        if (otpTick != null) {
            handler.removeCallbacks(otpTick);
        }
        otpClock = null;
        otpResendButtons.clear();
        otpVerifyButtons.clear();
        root = column();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xfffafaf9);
        // Giving focus to the root keeps an input field from taking focus first on a new screen.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        setContentView(root);
        getWindow().setStatusBarColor(0xfffafaf9);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // System bar insets become root padding so content stays clear of the status and
        // navigation bars; requestApplyInsets asks for them again for this new root.
        root.setOnApplyWindowInsetsListener((view, windows) -> {
            root.setPadding(windows.getSystemWindowInsetLeft(), windows.getSystemWindowInsetTop(),
                    windows.getSystemWindowInsetRight(), windows.getSystemWindowInsetBottom());
            return windows;
        });
        root.requestApplyInsets();
        LinearLayout header = row();
        header.setPadding(dp(18), dp(14), dp(18), dp(12));
        // Real pages other than services get the back arrow and the refresh icon; services and
        // every app: screen get the city chooser instead.
        boolean back = !page().equals("services") && !current.startsWith("app:");
        if (back) {
            AppIcon home = icon("back", 0xff1d2634, 28);
            home.setContentDescription("بازگشت");
            home.setOnClickListener(view -> onBackPressed());
            header.addView(home);
            gapHorizontal(header, 10);
        }
        ImageView logo = new ImageView(this);
        // The logo drawable is looked up by name at run time rather than through a resource
        // constant.
        logo.setImageResource(getResources().getIdentifier("brand_logo", "drawable", getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("لوگوی کاربلد");
        header.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(40)));
        gapHorizontal(header, 9);
        TextView heading = text(title, back ? 19 : 25, back ? 0xff1d2634 : 0xffee741f);
        heading.setTypeface(font, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        View action;
        if (!back) {
            TextView cityButton = text(city.isEmpty() ? "انتخاب شهر" : city, 12, 0xff1d2634);
            action = cityButton;
            cityButton.setPadding(dp(12), dp(9), dp(12), dp(9));
            cityButton.setBackground(outlined());
            cityButton.setCompoundDrawablePadding(dp(4));
            cityButton.setOnClickListener(view -> chooseCity());
        } else {
            AppIcon reload = icon("refresh", 0xff707783, 26);
            action = reload;
            reload.setContentDescription("تازه‌سازی");
            reload.setOnClickListener(view -> load(current, false));
        }
        header.addView(action);
        root.addView(header);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        body = column();
        body.setPadding(dp(18), dp(5), dp(18), dp(24));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        View separator = new View(this);
        separator.setBackgroundColor(0xffeceef1);
        root.addView(separator, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        LinearLayout dock = row();
        dock.setBackgroundColor(Color.WHITE);
        dock.setPadding(dp(3), dp(8), dp(3), dp(6));
        // The center tab label and icon depend on role(); navigateTab picks its destination the
        // same way.
        String service = role().equals("marketer") ? "ثبت متخصص"
                : role().equals("specialist") ? "درخواست‌ها" : "ثبت درخواست";
        String[] labels = {"خانه", "خدمات", service, "گفت‌وگوها", "حساب من"};
        String[] names = {"home", "grid", role().equals("specialist") ? "work" : "plus",
                "chat", "user"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            int color = i == selectedNav ? 0xffee741f : 0xff707783;
            AppIcon itemIcon = icon(names[i], color, 25);
            if (i == 2) {
                itemIcon.setPadding(dp(5), dp(5), dp(5), dp(5));
                itemIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(38)));
                itemIcon.setBackground(round(0xffffe9d8, 14));
            }
            item.addView(itemIcon);
            TextView caption = text(labels[i], 10, color);
            caption.setGravity(Gravity.CENTER);
            item.addView(caption);
            item.setMinimumHeight(dp(58));
            // Copied into an effectively final local so each listener captures its own index.
            int tab = i;
            item.setOnClickListener(view -> navigateTab(tab));
            item.setContentDescription(labels[i]);
            // Equal weights split the dock width five ways.
            dock.addView(item, new LinearLayout.LayoutParams(0, dp(66), 1));
        }
        root.addView(dock);
    }

    void gapHorizontal(LinearLayout parent, int width) {
        // The spacer is dp wide and 1 pixel tall.
        parent.addView(new View(this), new LinearLayout.LayoutParams(dp(width), 1));
    }

    /**
     * Dock positions map to 0 home, 1 all services, 2 the role's main action, 3 support for
     * marketers or work orders otherwise, and 4 account.
     */
    void navigateTab(int index) {
        if (waitForWrite()) {
            return;
        }
        selectedNav = index;
        if (index == 0) {
            allServices = false;
            route("app:home");
        }
        if (index == 1) {
            allServices = true;
            route("app:services");
        }
        if (index == 2) {
            // A blocked user's action tab always leads to the blocked page, whatever the role.
            if (blocked()) {
                route("index.php?page=blocked");
                return;
            }
            route(role().equals("marketer")
                    ? "index.php?page=new-specialist"
                    : role().equals("specialist")
                    ? "index.php?page=work-orders"
                    : "index.php?page=request");
        }
        if (index == 3) {
            if (role().equals("marketer")) {
                route("index.php?page=support");
            } else {
                route("index.php?page=work-orders");
            }
        }
        if (index == 4) {
            route("app:account");
        }
    }

    @Override
    void card(String title, String subtitle, Runnable action) {
        LinearLayout card = row();
        card.setPadding(dp(14), dp(13), dp(14), dp(13));
        card.setBackground(outlined());
        LinearLayout copy = column();
        TextView heading = text(title, 15, 0xff1d2634);
        heading.setTypeface(font, Typeface.BOLD);
        copy.addView(heading);
        // An empty subtitle drops the second line; longer ones are cut at three lines.
        if (!subtitle.isEmpty()) {
            TextView detail = text(subtitle, 12, 0xff707783);
            detail.setMaxLines(3);
            copy.addView(detail);
        }
        card.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (action != null) {
            card.addView(icon("arrow", 0xff9aa1ad, 20));
            card.setOnClickListener(view -> action.run());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(10);
        body.addView(card, params);
    }

    /**
     * action must not be null, because the click listener runs it without a check.
     */
    TextView pill(String value, boolean active, Runnable action) {
        TextView chip = text(value, 12, active ? 0xffee741f : 0xff707783);
        chip.setPadding(dp(14), dp(8), dp(14), dp(8));
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(active ? round(0xffffecdf, 20) : outlined());
        chip.setOnClickListener(view -> action.run());
        return chip;
    }

    void heading(String title, String action, Runnable target) {
        LinearLayout row = row();
        TextView copy = text(title, 17, 0xff1d2634);
        copy.setTypeface(font, Typeface.BOLD);
        row.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // With an empty action no link is added and target is never run, which is why callers pass
        // empty lambdas.
        if (!action.isEmpty()) {
            TextView link = text(action, 12, 0xffee741f);
            link.setOnClickListener(view -> target.run());
            row.addView(link);
        }
        body.addView(row);
        gap(body, 10);
    }

    // Maps a service to its filter group by keywords in its slug.
    String category(JSONObject node) {
        String slug = Uri.parse(node.optString("target")).getQueryParameter("slug");
        if (slug == null) {
            slug = "";
        }
        // Groups are tested in order and the first match wins, so "carpet-cleaning" lands in
        // cleaning, and "carpet", though it holds "car", never reaches the vehicle test. A missing
        // slug becomes empty, matches no keyword and falls to the last group.
        if (Arrays.asList("cleaning", "carpet", "sofa", "pest", "laundry")
                .stream().anyMatch(slug::contains)) {
            return "نظافت";
        }
        if (Arrays.asList("beauty", "nurs", "health", "massage")
                .stream().anyMatch(slug::contains)) {
            return "سلامت و زیبایی";
        }
        if (Arrays.asList("teach", "education", "tutor", "language")
                .stream().anyMatch(slug::contains)) {
            return "آموزش";
        }
        // "carpentry" holds "car" but belongs to the building group below.
        if (!slug.contains("carpentry") && Arrays.asList("car", "auto", "vehicle", "moving", "motorcycle")
                .stream().anyMatch(slug::contains)) {
            return "خودرو و حمل‌ونقل";
        }
        if (Arrays.asList("paint", "build", "til", "mason", "wood", "glass", "weld",
                "upvc", "construction", "plaster", "floor", "carpentry")
                .stream().anyMatch(slug::contains)) {
            return "ساختمان";
        }
        // Every returned label is also a chip label in homeGrid, which lets drawServices compare
        // it with group.
        return "فنی و سایر خدمات";
    }

    /**
     * Picks an icon name from words in the title; tests run in order, the first match wins, and
     * unmatched titles get "work".
     */
    String glyphFor(String title) {
        if (title.contains("لوله")) return "water";
        if (title.contains("سرمایش")) return "snow";
        if (title.contains("نقاشی")) return "paint";
        if (title.contains("لوازم خانگی")) return "appliance";
        if (title.contains("کامپیوتر")) return "screen";
        if (title.contains("موبایل")) return "phone";
        if (title.contains("برق")) return "bolt";
        if (title.contains("نظافت") || title.contains("شست")) return "clean";
        if (title.contains("زیبایی") || title.contains("پرستار") || title.contains("سلامت")) return "health";
        if (title.contains("تدریس") || title.contains("آموزش")) return "learn";
        if (title.contains("خودرو") || title.contains("حمل")) return "car";
        if (title.contains("ساختمان")) return "build";
        return "work";
    }

    @Override
    void homeGrid(JSONArray nodes) {
        // Filtering here keeps catalog equal to what the grid lists, whether nodes come from
        // render or from the cached catalog itself.
        catalog = serviceItems(nodes);
        frame("کاربلد");
        // Signed-in, unblocked users on home get the role dashboard instead of the grid; the
        // all-services view shows the grid to everyone.
        if (!allServices && !role().isEmpty() && !blocked()) {
            roleHome();
            return;
        }
        if (!allServices) {
            // The home variant gets a gradient banner with a request button; the all-services
            // variant gets a plain heading instead.
            LinearLayout banner = column();
            banner.setPadding(dp(18), dp(18), dp(18), dp(18));
            GradientDrawable backdrop = new GradientDrawable(
                    GradientDrawable.Orientation.RIGHT_LEFT,
                    new int[] {0xffffefe0, 0xfffff8f0});
            backdrop.setCornerRadius(dp(22));
            banner.setBackground(backdrop);
            TextView title = text("کارت رو بسپار به کاربلد", 23, 0xff1d2634);
            title.setTypeface(font, Typeface.BOLD);
            banner.addView(title);
            banner.addView(text("خدمت را انتخاب کن، پیشنهادها را مقایسه کن.",
                    13, 0xff707783));
            gap(banner, 12);
            banner.addView(button("ثبت درخواست خدمت", () -> route("index.php?page=request")));
            body.addView(banner);
            gap(body, 20);
        } else {
            heading("همه خدمات", "",
                    () -> {
                    });
        }
        body.addView(text("جست‌وجوی خدمت یا تخصص", 13, 0xff707783));
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTypeface(font);
        search.setTextColor(0xff1d2634);
        search.setHintTextColor(0xff707783);
        search.setHint("جست‌وجوی خدمت یا تخصص");
        search.setPadding(dp(15), dp(13), dp(15), dp(13));
        search.setBackground(outlined());
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        body.addView(search);
        gap(body, 14);
        HorizontalScrollView groups = new HorizontalScrollView(this);
        groups.setHorizontalScrollBarEnabled(false);
        groups.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout groupRow = row();
        String[] names = {"همه", "فنی و سایر خدمات", "نظافت", "ساختمان",
                "سلامت و زیبایی", "آموزش", "خودرو و حمل‌ونقل"};
        LinearLayout listBox = column();
        for (String name : names) {
            // Choosing a chip stores the group and rebuilds the screen, which also creates a new,
            // empty search field.
            TextView chip = pill(name, group.equals(name), () -> {
                group = name;
                homeGrid(catalog);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.leftMargin = dp(6);
            groupRow.addView(chip, params);
        }
        groups.addView(groupRow);
        body.addView(groups);
        gap(body, 14);
        body.addView(listBox);
        // The first draw uses the new empty field; after that every keystroke redraws only
        // listBox.
        drawServices(listBox, search.getText().toString());
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                drawServices(listBox, value.toString());
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        // The search key only hides the keyboard, since results already update while typing;
        // returning true consumes the action.
        search.setOnEditorActionListener((view, action, event) -> {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        });
        // The specialists heading, step row and support card appear only on home.
        if (!allServices) {
            gap(body, 16);
            heading("متخصص مناسب تو", "مشاهده متخصصان", () -> specialists(""));
            card("انتخاب متخصص در " + (city.isEmpty() ? "شهر شما" : city),
                    "پروفایل، مهارت‌ها و نظر کاربران را بررسی کن.", () -> specialists(""));
            LinearLayout process = row();
            String[] steps = {"۱  ثبت درخواست", "۲  مقایسه پیشنهادها", "۳  انتخاب متخصص"};
            for (String step : steps) {
                TextView item = text(step, 11, 0xff707783);
                item.setGravity(Gravity.CENTER);
                process.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            body.addView(process);
            gap(body, 15);
            card("پشتیبانی کاربلد", "تیکت‌ها، راه‌های تماس و پیگیری مشکلات", () -> route("index.php?page=support"));
        }
    }

    void drawServices(LinearLayout listBox, String query) {
        listBox.removeAllViews();
        // Normalize Arabic Yeh and Kaf to their Persian forms before matching.
        String needle = query.trim().replace('ي', 'ی').replace('ك', 'ک');
        ArrayList<JSONObject> filtered = new ArrayList<>();
        for (int j = 0; j < catalog.length(); j++) {
            JSONObject item = catalog.optJSONObject(j);
            if (item == null) {
                continue;
            }
            String candidate = item.optString("text").replace('ي', 'ی').replace('ك', 'ک');
            // An empty needle is contained in every title, so an empty query keeps all services.
            if (!candidate.contains(needle)) {
                continue;
            }
            // A service must match both the query and the chosen group.
            if (!group.equals("همه") && !category(item).equals(group)) {
                continue;
            }
            filtered.add(item);
        }
        // The home screen shows only the first nine services unless filtered.
        int shown = !allServices && needle.isEmpty() && group.equals("همه")
                ? Math.min(9, filtered.size()) : filtered.size();
        LinearLayout row = null;
        // Tiles go three per row, with a new row at j = 0, 3, 6; with 30 services on home, 9 show
        // in three full rows and the view-all pill follows.
        for (int j = 0; j < shown; j++) {
            JSONObject item = filtered.get(j);
            if (j % 3 == 0) {
                row = row();
                listBox.addView(row);
            }
            LinearLayout option = column();
            option.setGravity(Gravity.CENTER);
            option.setPadding(dp(5), dp(12), dp(5), dp(8));
            option.setBackground(round(Color.WHITE, 16));
            option.addView(icon(glyphFor(item.optString("text")), 0xffee741f, 35));
            TextView name = text(item.optString("text"), 11, 0xff1d2634);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            option.addView(name);
            option.setContentDescription(item.optString("text"));
            option.setOnClickListener(view -> serviceSheet(item));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(108), 1);
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            row.addView(option, params);
        }
        // Pad the last row so its tiles keep the grid width.
        int filler = shown % 3;
        // With 7 tiles, shown % 3 is 1, so the loop adds two empty weighted views; a count
        // divisible by three, zero included, adds none, so a null row is never touched.
        if (filler != 0) {
            for (; filler < 3; filler++) {
                row.addView(new View(this), new LinearLayout.LayoutParams(0, dp(108), 1));
            }
        }
        if (filtered.isEmpty()) {
            listBox.addView(text("خدمتی با این نام پیدا نشد؛ عنوان دیگری را امتحان کن.", 14, 0xff707783));
        }
        // True only under the nine-tile cap, so the pill counts the whole catalog.
        if (shown < filtered.size()) {
            TextView allButton = pill("مشاهده همه " + digitsFa(String.valueOf(catalog.length())) + " خدمت",
                    true, () -> route("app:services"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(14);
            listBox.addView(allButton, params);
        }
    }

    /**
     * The dialog is created before its buttons so their listeners can dismiss it; each option
     * closes it before navigating.
     */
    void serviceSheet(JSONObject node) {
        String title = node.optString("text");
        LinearLayout sheet = column();
        sheet.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sheet.setPadding(dp(22), dp(12), dp(22), dp(22));
        sheet.addView(text(title, 22, 0xff1d2634));
        sheet.addView(text(node.optString("subtitle", "برای این خدمت درخواست ثبت کن یا متخصصان را ببین."),
                14, 0xff707783));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(sheet).create();
        sheet.addView(button("ثبت درخواست " + title, () -> {
            dialog.dismiss();
            // The chosen title is kept in selectedService before the request page loads.
            selectedService = title;
            route("index.php?page=request");
        }));
        gap(sheet, 10);
        sheet.addView(button("متخصصان این خدمت", () -> {
            dialog.dismiss();
            // The flag makes the next render of this service page forward to its specialists link.
            pendingServiceSpecialists = true;
            route(node.optString("target"));
        }));
        gap(sheet, 10);
        TextView details = text("درباره خدمت و نکات انتخاب", 14, 0xffee741f);
        details.setOnClickListener(view -> {
            dialog.dismiss();
            // Opens the service page without the flag, so render draws it normally.
            route(node.optString("target"));
        });
        sheet.addView(details);
        showBottom(dialog);
    }

    /**
     * Adds optional city and query parameters, percent-encoded by Uri.encode; with no city and an
     * empty filter the URL is just "index.php?page=specialists".
     */
    void specialists(String filter) {
        String target = "index.php?page=specialists";
        if (!city.isEmpty()) {
            target += "&city=" + Uri.encode(city);
        }
        if (!filter.isEmpty()) {
            target += "&q=" + Uri.encode(filter);
        }
        route(target);
    }

    void showBottom(AlertDialog dialog) {
        // The window is styled after show(), full width and pinned to the bottom.
        dialog.show();
        // getWindow may be null, in which case the dialog keeps its default look.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(round(Color.WHITE, 22));
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
    }

    /**
     * Free-text city field; the dropdown suggests a fixed list, but any name may be typed.
     */
    void chooseCity() {
        if (waitForWrite()) {
            return;
        }
        LinearLayout sheet = column();
        sheet.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sheet.setPadding(dp(22), dp(16), dp(22), dp(22));
        sheet.addView(text("کدام شهر هستی؟", 21, 0xff1d2634));
        sheet.addView(text("نام هر شهر ایران را می‌توانی وارد کنی.", 13, 0xff707783));
        AutoCompleteTextView input = new AutoCompleteTextView(this);
        input.setTypeface(font);
        input.setText(city);
        input.setTextSize(16);
        input.setSingleLine();
        input.setHint("نام شهر");
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setBackground(outlined());
        input.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                new String[] {"شاهرود", "سمنان", "دامغان", "گرمسار", "تهران", "مشهد", "اصفهان",
                        "شیراز", "تبریز", "کرج", "قم", "رشت", "یزد", "اهواز", "کرمان", "بندرعباس"}));
        sheet.addView(input);
        gap(sheet, 18);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(sheet).create();
        sheet.addView(button("تأیید شهر", () -> {
            // The name is trimmed and normalized like search text, then must be 2 to 100
            // characters; otherwise the error shows and the sheet stays open.
            String name = input.getText().toString().trim().replace('ي', 'ی').replace('ك', 'ک');
            if (name.length() < 2 || name.length() > 100) {
                input.setError("نام شهر را درست وارد کن");
                return;
            }
            city = name;
            // Stored under the same city key that onCreate reads.
            getPreferences(MODE_PRIVATE).edit().putString("city", city).apply();
            dialog.dismiss();
            // City-dependent pages redraw at once: specialists reloads with the new parameter and
            // services rebuilds its cards; elsewhere a toast confirms the choice.
            if (page().equals("specialists")) {
                specialists("");
            } else if (page().equals("services")) {
                homeGrid(catalog);
            } else {
                Toast.makeText(this, "شهر انتخاب شد: " + city, Toast.LENGTH_SHORT).show();
            }
        }));
        gap(sheet, 10);
        TextView all = text("نمایش همه شهرها", 14, 0xffee741f);
        all.setOnClickListener(view -> {
            // Clearing also removes the stored key, so the next launch starts without a city.
            city = "";
            getPreferences(MODE_PRIVATE).edit().remove("city").apply();
            dialog.dismiss();
            if (page().equals("specialists")) {
                specialists("");
            } else if (page().equals("services")) {
                homeGrid(catalog);
            }
        });
        sheet.addView(all);
        showBottom(dialog);
    }

    void roleHome() {
        // This reads user directly, so it expects a signed-in user.
        String role = role();
        TextView hello = text("سلام، " + user.optString("name"), 22, 0xff1d2634);
        hello.setTypeface(font, Typeface.BOLD);
        body.addView(hello);
        body.addView(text(role.equals("specialist") ? "فرصت‌های تازه و کارهای جاری را از اینجا دنبال کن."
                : role.equals("marketer")
                ? "پرونده‌ها و ثبت متخصص، یک‌جا در دسترس توست."
                : "امروز چه کاری را به کاربلد می‌سپاری؟", 14, 0xff707783));
        gap(body, 18);
        // Each role gets its own first card and three quick tiles; all roles then share the
        // services and notifications cards.
        if (role.equals("specialist")) {
            card("درخواست‌های کاری", "بررسی پرونده‌ها، گفت‌وگو و ارسال پیشنهاد",
                    () -> route("index.php?page=work-orders"));
            // Quick tile targets are page names that quickRows expands into index.php URLs.
            quickRows(new String[] {"اشتراک و عضویت", "نمونه‌کارها", "کیف پول"},
                    new String[] {"shield", "work", "wallet"},
                    new String[] {"subscriptions", "portfolio", "wallet"});
            card("وضعیت حساب و احراز هویت", "تأیید پرونده و شرایط دریافت سفارش",
                    () -> route("index.php?page=dashboard"));
        } else if (role.equals("marketer")) {
            card("ثبت متخصص جدید", "ثبت مشخصات و مهارت‌ها به‌صورت مرحله‌ای",
                    () -> route("index.php?page=new-specialist"));
            quickRows(new String[] {"پیگیری پرونده‌ها", "احراز هویت", "کیف پول"},
                    new String[] {"work", "shield", "wallet"},
                    new String[] {"marketer-cases", "marketer-identity", "wallet"});
        } else {
            card("ثبت درخواست جدید", "خدمت را انتخاب کن و جزئیات کار را بنویس.",
                    () -> route("index.php?page=request"));
            // app: targets pass through quickRows unchanged.
            quickRows(new String[] {"سفارش‌های من", "ذخیره‌شده‌ها", "حساب کاربری"},
                    new String[] {"work", "save", "user"},
                    new String[] {"work-orders", "app:saved", "app:account"});
            card("پیداکردن متخصص در " + (city.isEmpty() ? "شهر شما" : city),
                    "پروفایل‌ها را بررسی کن و متخصص دلخواهت را انتخاب کن.", () -> specialists(""));
        }
        gap(body, 12);
        card("همه خدمات کاربلد", "جست‌وجو در ۳۰ عنوان خدماتی", () -> route("app:services"));
        card("اعلان‌های حساب", "آخرین رویدادهای ثبت‌شده در سامانه", () -> route("index.php?page=notifications"));
    }

    /**
     * The three arrays are parallel and names sets the count, so icons and targets need at least
     * as many entries; the tiles share the row width equally.
     */
    void quickRows(String[] names, String[] icons, String[] targets) {
        LinearLayout row = row();
        for (int i = 0; i < names.length; i++) {
            String target = targets[i];
            LinearLayout tile = column();
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(dp(4), dp(16), dp(4), dp(12));
            tile.setBackground(round(0xfffff1e6, 14));
            tile.addView(icon(icons[i], 0xffee741f, 26));
            TextView caption = text(names[i], 11, 0xff1d2634);
            caption.setGravity(Gravity.CENTER);
            tile.addView(caption);
            tile.setOnClickListener(view -> route(target.startsWith("app:") ? target
                    : "index.php?page=" + target));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(100), 1);
            params.setMargins(dp(3), 0, dp(3), dp(12));
            row.addView(tile, params);
        }
        body.addView(row);
    }

    /**
     * Appends one tappable row with a 1dp divider below it; target is routed as given, so app:
     * screens work too.
     */
    void accountRow(String icon, String label, String target) {
        LinearLayout option = row();
        option.setPadding(dp(12), dp(12), dp(12), dp(12));
        option.setBackgroundColor(Color.WHITE);
        option.addView(icon(icon, 0xff707783, 24));
        gapHorizontal(option, 12);
        option.addView(text(label, 14, 0xff1d2634), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        option.addView(icon("arrow", 0xffaab0ba, 17));
        option.setOnClickListener(view -> route(target));
        body.addView(option);
        View divider = new View(this);
        divider.setBackgroundColor(0xffeff0f2);
        body.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
    }

    @Override
    void account() {
        if (waitForWrite()) {
            return;
        }
        // Set before frame so the account tab is tinted.
        selectedNav = 4;
        frame("حساب من");
        LinearLayout profile = row();
        profile.setPadding(dp(16), dp(20), dp(16), dp(20));
        profile.setBackground(round(0xffffede0, 18));
        profile.addView(icon("user", 0xffee741f, 48));
        gapHorizontal(profile, 14);
        LinearLayout copy = column();
        TextView name = text(user == null ? "به کاربلد خوش آمدی" : user.optString("name"), 20, 0xff1d2634);
        name.setTypeface(font, Typeface.BOLD);
        copy.addView(name);
        copy.addView(text(user == null ? "برای پیگیری کارها وارد حساب شو."
                : role().equals("specialist") ? "متخصص کاربلد"
                : role().equals("marketer") ? "کارشناس فروش" : "حساب کاربری", 12, 0xff707783));
        profile.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        body.addView(profile);
        gap(body, 18);
        // Guests get a single sign-in button; signed-in users get rows that vary by role.
        if (user == null) {
            body.addView(button("ورود یا ثبت‌نام", () -> loginSheet()));
        } else {
            heading("کارهای من", "", () -> {
            });
            accountRow("work", role().equals("marketer") ? "پرونده‌های متخصصان" : "سفارش‌ها و گفت‌وگوها",
                    "index.php?page=" + (role().equals("marketer") ? "marketer-cases" : "work-orders"));
            accountRow("shield", "اطلاعات و وضعیت حساب", "index.php?page=dashboard");
            if (role().equals("customer")) {
                accountRow("user", "تکمیل اطلاعات و احراز هویت", "index.php?page=identity");
            }
            if (role().equals("specialist")) {
                accountRow("shield", "اشتراک و عضویت", "index.php?page=subscriptions");
                accountRow("work", "مدیریت نمونه‌کارها", "index.php?page=portfolio");
            }
            accountRow("wallet", "کیف پول و سوابق", "index.php?page=wallet");
            accountRow("bell", "اعلان‌ها", "index.php?page=notifications");
        }
        gap(body, 18);
        heading("دسترسی‌های دیگر", "", () -> {
        });
        accountRow("save", "متخصصان ذخیره‌شده", "app:saved");
        accountRow("support", "پشتیبانی و تیکت‌ها", "index.php?page=support");
        accountRow("city", "تماس با ما", "index.php?page=contact");
        accountRow("shield", "قوانین و حریم خصوصی", "index.php?page=privacy");
        if (user != null) {
            gap(body, 20);
            TextView logout = text("خروج از حساب", 14, 0xffb33b34);
            // Logout asks for confirmation, then posts action=logout with the csrf token to the
            // dashboard page through the inherited fetch.
            logout.setOnClickListener(view -> new AlertDialog.Builder(this)
                    .setMessage("از حساب خارج می‌شوی؟")
                    .setPositiveButton("خروج", (dialog, which) -> {
                        ArrayList<Pair> post = new ArrayList<>();
                        post.add(new Pair("action", "logout"));
                        post.add(new Pair("csrf", csrf));
                        fetch("index.php?page=dashboard", post, null, 0);
                    })
                    .setNegativeButton("بازگشت", null)
                    .show());
            body.addView(logout);
        }
        gap(body, 12);
        body.addView(text("کاربلد • نسخه آزمایشی ۰٫۸", 11, 0xff707783));
    }

    void loginSheet() {
        LinearLayout sheet = column();
        sheet.setPadding(dp(22), dp(16), dp(22), dp(22));
        sheet.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sheet.addView(text("با چه نقشی وارد می‌شوی؟", 21, 0xff1d2634));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(sheet).create();
        // labels and routes are parallel; each button closes the sheet and routes to the matching
        // login page.
        String[] labels = {"کاربر • دریافت خدمات", "متخصص • ارائه خدمات", "کارشناس فروش"};
        String[] routes = {"login", "specialist-login", "marketer-login"};
        for (int i = 0; i < labels.length; i++) {
            String target = routes[i];
            sheet.addView(button(labels[i], () -> {
                dialog.dismiss();
                route("index.php?page=" + target);
            }));
            gap(sheet, 10);
        }
        TextView register = text("حساب کاربری نداری؟ ثبت‌نام", 14, 0xffee741f);
        register.setOnClickListener(view -> {
            dialog.dismiss();
            route("index.php?page=register");
        });
        sheet.addView(register);
        showBottom(dialog);
    }

    /**
     * Reached through load, which has already checked waitForWrite, so no guard is repeated here.
     */
    void savedScreen() {
        selectedNav = 4;
        frame("ذخیره‌شده‌ها");
        if (saved.length() == 0) {
            empty("هنوز متخصصی ذخیره نکرده‌ای", "در پروفایل متخصص، گزینه ذخیره را بزن.",
                    "جست‌وجوی متخصص", () -> specialists(""));
            return;
        }
        // Saved entries map a profile URL to the specialist's name.
        Iterator<String> keys = saved.keys();
        while (keys.hasNext()) {
            String target = keys.next();
            card(saved.optString(target), "مشاهده پروفایل", () -> route(target));
        }
    }

    /**
     * Centered empty state with a large icon; an empty action label leaves out the button.
     */
    void empty(String title, String detail, String action, Runnable target) {
        gap(body, 35);
        AppIcon mark = icon("work", 0xffbec4ce, 60);
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        box.addView(mark);
        TextView heading = text(title, 19, 0xff1d2634);
        heading.setGravity(Gravity.CENTER);
        box.addView(heading);
        TextView copy = text(detail, 14, 0xff707783);
        copy.setGravity(Gravity.CENTER);
        box.addView(copy);
        gap(box, 18);
        if (!action.isEmpty()) {
            box.addView(button(action, target));
        }
        body.addView(box);
    }

    @Override
    void render(JSONObject document) {
        JSONArray nodes = document.optJSONArray("nodes");
        // After opening a service page for its specialists, jump straight to the specialists link.
        if (pendingServiceSpecialists && page().equals("service") && nodes != null) {
            // The flag is cleared before the search, so it covers one service page; without a
            // specialists link the page renders normally.
            pendingServiceSpecialists = false;
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node != null && node.optString("target").contains("page=specialists")) {
                    String target = node.optString("target");
                    // The chosen city is appended so the list opens already filtered.
                    if (!city.isEmpty()) {
                        target += "&city=" + Uri.encode(city);
                    }
                    // Loaded without push, and render returns, so the service page itself is never
                    // drawn.
                    load(target, false);
                    return;
                }
            }
        }
        // Documents without nodes are left to the inherited renderer.
        if (nodes == null) {
            super.render(document);
            return;
        }
        if (page().equals("services")) {
            // A fresh services page replaces the catalog and is cached under public_catalog in the
            // same nodes shape that loadCatalog parses.
            catalog = serviceItems(nodes);
            offlineCatalog = false;
            try {
                JSONObject snapshot = new JSONObject();
                snapshot.put("nodes", catalog);
                getPreferences(MODE_PRIVATE).edit()
                        .putString("public_catalog", snapshot.toString()).apply();
            } catch (Exception ignored) {
            }
            homeGrid(nodes);
            return;
        }
        // Dashboard for an unblocked signed-in user reuses the role home, then appends the page
        // nodes under a heading.
        if (page().equals("dashboard") && user != null && !blocked()) {
            frame("پنل " + (role().equals("specialist") ? "متخصص"
                    : role().equals("marketer") ? "کارشناس" : "کاربر"));
            roleHome();
            heading("اطلاعات و امکانات حساب", "", () -> {
            });
            renderNodes(nodes);
            return;
        }
        frame(screenTitle());
        if (!message.isEmpty()) {
            TextView notice = text(message, 14, 0xffa33128);
            notice.setPadding(dp(12), dp(12), dp(12), dp(12));
            notice.setBackground(round(0xffffeee7, 12));
            body.addView(notice);
            gap(body, 14);
            // Cleared after display so the message appears on one screen only.
            message = "";
        }
        if (page().equals("work-orders")) {
            orderTabs();
        }
        if (page().equals("specialists")) {
            card(city.isEmpty() ? "متخصصان همه شهرها" : "متخصصان " + city,
                    "تغییر شهر و محدودکردن نتایج", () -> chooseCity());
        }
        // A specialist profile gets a save toggle; the name comes from the first h1 node, with a
        // generic label if there is none.
        if (page().equals("specialist")) {
            String name = "متخصص";
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node != null && node.optString("level").equals("h1")) {
                    name = node.optString("text");
                    break;
                }
            }
            String finalName = name;
            TextView save = pill(saved.has(current) ? "حذف از ذخیره‌شده‌ها" : "ذخیره متخصص",
                    saved.has(current), () -> {
                        // saved is keyed by current, the profile URL: the toggle adds or removes
                        // that key, writes the whole object to preferences and reloads without
                        // push to redraw the pill.
                        if (saved.has(current)) {
                            saved.remove(current);
                        } else {
                            try {
                                saved.put(current, finalName);
                            } catch (Exception ignored) {
                            }
                        }
                        getPreferences(MODE_PRIVATE).edit().putString("saved", saved.toString()).apply();
                        load(current, false);
                    });
            body.addView(save);
            gap(body, 12);
        }
        renderNodes(nodes);
    }

    String screenTitle() {
        String value = page();
        // Any page whose name contains login, such as specialist-login, shares the sign-in title
        // with register and otp; unknown pages fall back to the app name.
        if (value.contains("login") || value.equals("register") || value.equals("otp")) return "ورود به کاربلد";
        if (value.equals("work-orders")) return "سفارش‌ها و گفت‌وگوها";
        if (value.equals("request")) return "ثبت درخواست";
        if (value.equals("specialists")) return "متخصصان";
        if (value.equals("specialist")) return "پروفایل متخصص";
        if (value.equals("support")) return "پشتیبانی";
        if (value.equals("new-specialist")) return "ثبت متخصص";
        return "کاربلد";
    }

    void renderNodes(JSONArray nodes) {
        // Dispatches each node by kind; headings and any unrecognized kind are drawn as text,
        // headings larger and bold.
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null) {
                continue;
            }
            String kind = node.optString("kind");
            String value = node.optString("text");
            if (kind.equals("otp_clock")) {
                showOtpClock(node.optInt("remaining"));
            } else if (kind.equals("form")) {
                form(node);
            } else if (kind.equals("link")) {
                if (value.equals("بازگشت به پنل")) {
                    continue;
                }
                String target = node.optString("target");
                card(value, node.optString("subtitle", "مشاهده جزئیات"), () -> {
                    // The external flag is read when the card is tapped, sending the target to
                    // external instead of route.
                    if (node.optBoolean("external")) {
                        external(target);
                    } else {
                        route(target);
                    }
                });
            } else if (kind.equals("image")) {
                image(node.optString("src"), node.optString("label"));
            } else {
                TextView line = text(value, kind.equals("heading") ? 19 : 14,
                        kind.equals("heading") ? 0xff1d2634 : 0xff707783);
                if (kind.equals("heading")) line.setTypeface(font, Typeface.BOLD);
                body.addView(line);
            }
        }
    }

    void orderTabs() {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row();
        String[] labels = {"همه", "جدید", "در حال انجام", "پایان‌یافته", "لغوشده"};
        String[] statuses = {"", "new", "in_progress", "completed", "cancelled"};
        // The status query of current picks the active chip; a missing status matches the first
        // chip, whose status is empty, and that chip routes without the parameter.
        String active = Uri.parse(current).getQueryParameter("status");
        if (active == null) {
            active = "";
        }
        for (int i = 0; i < labels.length; i++) {
            String status = statuses[i];
            TextView chip = pill(labels[i], active.equals(status),
                    () -> route("index.php?page=work-orders" + (status.isEmpty() ? "" : "&status=" + status)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.leftMargin = dp(6);
            row.addView(chip, params);
        }
        scroller.addView(row);
        body.addView(scroller);
        gap(body, 14);
    }

    @Override
    void form(JSONObject node) {
        // Each form node builds a new NativeForm that draws itself into body.
        new NativeForm(this, node).render(body);
    }

    // Remaining OTP seconds, rounded up.
    int otpSeconds() {
        // Adding 999 ms before dividing rounds up: 1500 ms left gives 2 and 1 ms gives 1; at or
        // past the deadline the quotient is 0 or negative and max clamps it to 0.
        return (int) Math.max(0, (otpDeadline - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    void updateOtp() {
        int seconds = otpSeconds();
        if (otpClock != null) {
            // 95 seconds shows "01:35" in Persian digits; at 0 the expiry note is appended.
            otpClock.setText(digitsFa(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60))
                    + (seconds == 0 ? " • زمان کد به پایان رسید" : ""));
        }
        // Resend is only possible after expiry; verify only before it.
        for (TextView button : otpResendButtons) {
            button.setEnabled(seconds == 0);
            button.setAlpha(seconds == 0 ? 1f : .45f);
        }
        for (TextView button : otpVerifyButtons) {
            button.setEnabled(seconds > 0);
            button.setAlpha(seconds > 0 ? 1f : .45f);
        }
    }

    void bindOtpButton(TextView button, boolean resend) {
        (resend ? otpResendButtons : otpVerifyButtons).add(button);
        updateOtp();
    }

    void showOtpClock(int remaining) {
        // remaining is clamped to 0..120 seconds: 300 becomes 120, and a negative value becomes 0,
        // which shows as expired at once.
        otpDeadline = SystemClock.elapsedRealtime() + Math.max(0, Math.min(remaining, 120)) * 1000L;
        otpClock = text("", 27, 0xffee741f);
        otpClock.setGravity(Gravity.CENTER);
        otpClock.setTextDirection(View.TEXT_DIRECTION_LTR);
        body.addView(otpClock);
        updateOtp();
        // Any earlier ticker is removed so two runnables never drive the same clock.
        if (otpTick != null) {
            handler.removeCallbacks(otpTick);
        }
        otpTick = new Runnable() {
            @Override
            public void run() {
                updateOtp();
                // Reposts every 250 ms until the code expires or frame drops the clock, so the
                // display lags the true second by at most a quarter second.
                if (otpSeconds() > 0 && otpClock != null) {
                    handler.postDelayed(this, 250);
                }
            }
        };
        handler.postDelayed(otpTick, 250);
    }

    // Converts ASCII digits to Persian digits.
    String digitsFa(String value) {
        StringBuilder output = new StringBuilder();
        for (char item : value.toCharArray()) {
            // Persian digits are contiguous, so adding the offset from '0' to the Persian zero
            // maps '7' to the Persian seven; other characters pass through.
            output.append(item >= '0' && item <= '9' ? (char) ('۰' + item - '0') : item);
        }
        return output.toString();
    }

    @Override
    public void onBackPressed() {
        // An open multi-step form handles back first; goBack returning true means it consumed the
        // press.
        if (activeForm != null && activeForm.goBack()) {
            return;
        }
        // An app: screen with empty history returns to the home grid instead of passing the press
        // to the inherited handler.
        if (current.startsWith("app:") && history.isEmpty()) {
            allServices = false;
            selectedNav = 0;
            current = "index.php?page=services";
            homeGrid(catalog);
            return;
        }
        super.onBackPressed();
    }

}
