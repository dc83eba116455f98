/*
 * Robolectric tests for what the app does while no server answers at base_url. Every fetch fails,
 * so these tests check the offline fallbacks, the error and retry path, and helpers that need no
 * network. They cover the bundled service catalog and its home tiles, search that folds Arabic
 * letters, the city dialog and its saved choice, the Persian date picker's bounds and the value it
 * sends, service groups and icons, money formatting and spelling, date parsing, the OTP countdown,
 * and how forms split into wizard stages. Each test gets its activity from Ui.start and checks
 * shown text, the activity's fields and toasts.
 */
package ir.valleto.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.icu.util.Calendar;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The jobs that need no backend, run with none listening, and the rules under them.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Adds up how often each catalog entry's text appears on screen. The tests read this as the
     * number of service tiles: 9 on the home, 1 after a matching search, 3 in one group, and 30 on
     * the all-services view.
     */
    static int tiles(KarbaladActivity app) {
        int count = 0;
        for (int i = 0; i < app.catalog.length(); i++) {
            count += Ui.count(Ui.screen(app), app.catalog.optJSONObject(i).optString("text"));
        }
        return count;
    }

    @Test
    public void startShowsIntroThenBundledHomeWithOfflineNotice() {
        KarbaladActivity app = Ui.start();
        assertNotNull(app.intro.layer.getParent());
        assertEquals(30, app.catalog.length());
        assertEquals(9, tiles(app));
        assertTrue(Ui.text(Ui.screen(app)).contains("اتصال برقرار نشد؛ فهرست ذخیره‌شده نمایش داده می‌شود."));
        // Moving the main looper 2.6 s ahead lets the intro's close timer run, after which its
        // layer is detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(app.intro.closed);
        assertNull(app.intro.layer.getParent());
    }

    @Test
    public void searchGroupsAllServicesAndDock() {
        KarbaladActivity app = Ui.start();
        View screen = Ui.screen(app);
        // Arabic Kaf and Yeh are folded into the Persian letters.
        Ui.type(screen, "جست‌وجوی خدمت یا تخصص", "كامپيوتر");
        // The folded query matches exactly one tile.
        assertEquals(1, tiles(app));
        assertNotNull(Ui.find(screen, "تعمیر کامپیوتر و لپ‌تاپ"));
        Ui.type(screen, "جست‌وجوی خدمت یا تخصص", "هواپیما");
        // A query that matches nothing shows the "no service found" hint in place of tiles.
        assertNotNull(Ui.find(screen, "خدمتی با این نام پیدا نشد؛ عنوان دیگری را امتحان کن."));
        // Tapping a group chip limits the tiles to that group's 3 services.
        Ui.tap(screen, "آموزش");
        assertEquals(3, tiles(app));
        Ui.tap(Ui.screen(app), "همه");
        Ui.tap(Ui.screen(app), "مشاهده همه ۳۰ خدمت");
        // The "view all 30" link routes to the all-services page, which must list the whole
        // catalog even offline.
        assertEquals("index.php?page=services&view=all", app.current);
        assertEquals(30, tiles(app));
        // Each dock tab must set current to its target. "app:account" is an in-app route, while
        // the others are backend pages.
        String[] tabs = {"حساب من", "خانه", "ثبت درخواست", "گفت‌وگوها", "خدمات"};
        String[] targets = {"app:account", "index.php?page=services", "index.php?page=request",
                "index.php?page=work-orders", "index.php?page=services&view=all"};
        for (int i = 0; i < tabs.length; i++) {
            Ui.tap(Ui.screen(app), tabs[i]);
            Ui.settle(app);
            assertEquals(targets[i], app.current);
        }
        assertNotNull(Ui.find(Ui.screen(app), "همه خدمات"));
    }

    @Test
    public void cityIsCheckedKeptAndCleared() {
        KarbaladActivity app = Ui.start();
        // A string of 101 letters and a single letter wrapped in spaces must both be refused, with
        // an error on the field and city left empty.
        String tooLong = "ش".repeat(101);
        for (String wrong : new String[] {" ت ", tooLong}) {
            Ui.tap(Ui.screen(app), "انتخاب شهر");
            Ui.type(Ui.dialog(), "نام شهر", wrong);
            Ui.tap(Ui.dialog(), "تأیید شهر");
            assertNotNull(((TextView) Ui.find(Ui.dialog(), wrong)).getError());
            assertEquals("", app.city);
        }
        // Surrounding spaces are trimmed and the Arabic Kaf is folded, so the stored city uses the
        // Persian spelling.
        Ui.type(Ui.dialog(), "نام شهر", " كرمان ");
        Ui.tap(Ui.dialog(), "تأیید شهر");
        assertEquals("کرمان", app.city);
        assertNotNull(Ui.find(Ui.screen(app), "انتخاب متخصص در کرمان"));
        // A second activity starts with the saved city, so the choice outlives the activity.
        KarbaladActivity again = Ui.start();
        assertEquals("کرمان", again.city);
        Ui.tap(Ui.screen(again), "کرمان");
        // The "show all cities" choice clears the city, and the header asks for one again.
        Ui.tap(Ui.dialog(), "نمایش همه شهرها");
        assertEquals("", again.city);
        assertNotNull(Ui.find(Ui.screen(again), "انتخاب شهر"));
    }

    @Test
    public void offlineKeepsCachedCatalogErrorsRetryAndFailedPostKeepsForm() throws Exception {
        // Seeds the catalog cache with a single entry before start. With the server unreachable,
        // the home must use this entry rather than the bundled list.
        RuntimeEnvironment.getApplication().getSharedPreferences("KarbaladActivity", Context.MODE_PRIVATE).edit()
                .putString("public_catalog", "{\"nodes\":[{\"kind\":\"link\",\"text\":\"خدمت ذخیره‌شده\","
                        + "\"target\":\"index.php?page=service&slug=sofa-cleaning\"}]}").commit();
        KarbaladActivity app = Ui.start();
        assertEquals(1, tiles(app));
        assertTrue(app.offlineCatalog);
        // A backend page cannot load, so the error screen appears.
        app.route("index.php?page=privacy");
        Ui.settle(app);
        assertTrue(Ui.text(Ui.screen(app)).contains("ارتباط با کاربلد برقرار نشد"));
        int before = app.sequence;
        // Retry starts exactly one new fetch of the same page, so sequence grows by one and
        // current stays the same.
        Ui.tap(Ui.screen(app), "تلاش دوباره");
        Ui.settle(app);
        assertEquals(before + 1, app.sequence);
        assertEquals("index.php?page=privacy", app.current);
        // A POST form drawn directly, with a hidden action and one required text field.
        app.render(new JSONObject("{\"nodes\":[{\"kind\":\"form\",\"method\":\"POST\",\"target\":\"index.php?page=support\","
                + "\"fields\":[{\"name\":\"action\",\"type\":\"hidden\",\"value\":\"support_ticket\"},"
                + "{\"name\":\"subject\",\"type\":\"text\",\"label\":\"موضوع\",\"required\":true}],"
                + "\"buttons\":[{\"type\":\"submit\",\"label\":\"ارسال\"}]}]}"));
        // Submitting with the required field empty only shows a toast naming the field.
        Ui.tap(Ui.screen(app), "ارسال");
        assertEquals("«موضوع» را تکمیل کن", ShadowToast.getTextOfLatestToast());
        Ui.type(Ui.screen(app), "موضوع", "قطعی آب");
        Ui.tap(Ui.screen(app), "ارسال");
        // The POST fails. posting is cleared once error() has run, and the form stays on screen
        // with the typed subject and a note to check the account before sending again.
        Ui.settle(app);
        assertFalse(app.posting);
        assertNotNull(Ui.find(Ui.screen(app), "قطعی آب"));
        assertNotNull(Ui.find(Ui.screen(app), "اطلاعات فرم حفظ شده است؛ قبل از ارسال دوباره، نتیجه را در حساب بررسی کن."));
    }

    @Test
    public void datePickerPagesBoundsAndStoresTheFieldsCalendar() throws Exception {
        KarbaladActivity app = Ui.start();
        // current is set so that the GET submit has a known page to push onto history.
        app.current = "index.php?page=search";
        app.render(new JSONObject("{\"nodes\":[{\"kind\":\"form\",\"method\":\"GET\",\"target\":\"index.php?page=visits\","
                + "\"fields\":[{\"name\":\"visit\",\"type\":\"date\",\"label\":\"روز مراجعه\",\"value\":\"2025-03-21\","
                + "\"min\":\"2025-03-10\",\"max\":\"2025-04-15\"}],\"buttons\":[{\"type\":\"submit\",\"label\":\"جست‌وجو\"}]}]}"));
        // The field shows its Gregorian value as a Persian date, and tapping that date opens the
        // picker.
        Ui.tap(Ui.screen(app), "۱۴۰۴/۰۱/۰۱");
        View picker = Ui.dialog();
        assertNotNull(Ui.find(picker, "فروردین ۱۴۰۴"));
        // Paging back crosses into the previous Persian year. There, days before min are disabled
        // and the min day itself is enabled.
        Ui.tap(picker, "ماه قبل");
        assertNotNull(Ui.find(picker, "اسفند ۱۴۰۳"));
        assertFalse(Ui.find(picker, "۱۹ اسفند ۱۴۰۳").isEnabled());
        assertTrue(Ui.find(picker, "۲۰ اسفند ۱۴۰۳").isEnabled());
        Ui.tap(picker, "ماه قبل");
        assertNotNull(Ui.find(picker, "بهمن ۱۴۰۳"));
        Ui.tap(picker, "ماه بعد");
        Ui.tap(picker, "ماه بعد");
        // A day past max is disabled.
        assertFalse(Ui.find(picker, "۲۷ فروردین ۱۴۰۴").isEnabled());
        Ui.tap(picker, "انتخاب سال");
        // The year list holds only years inside the min to max range.
        assertNotNull(Ui.find(Ui.dialog(), "۱۴۰۳"));
        assertNull(Ui.find(Ui.dialog(), "۱۴۰۲"));
        Ui.tap(Ui.dialog(), "۱۴۰۴");
        Ui.tap(picker, "فروردین ۱۴۰۴");
        Ui.tap(Ui.dialog(), "اردیبهشت");
        assertNotNull(Ui.find(picker, "اردیبهشت ۱۴۰۴"));
        Ui.tap(picker, "ماه قبل");
        Ui.tap(picker, "۵ فروردین ۱۴۰۴");
        assertNotNull(Ui.find(picker, "۱۴۰۴/۰۱/۰۵"));
        Ui.tap(picker, "تأیید تاریخ");
        assertNotNull(Ui.find(Ui.screen(app), "۱۴۰۴/۰۱/۰۵"));
        // The GET submit sends the Gregorian ISO value of the picked day, not the Persian text
        // shown in the field.
        Ui.tap(Ui.screen(app), "جست‌وجو");
        assertEquals("index.php?page=visits&visit=2025-03-25", app.current);
    }

    @Test
    public void servicesFallIntoGroupsAndIcons() {
        KarbaladActivity app = Ui.start();
        // Groups come from the service slug. Tiling and carpentry share the building group, and
        // plumbing falls into the technical and other services group.
        String[][] groups = {{"carpet-washing", "نظافت"}, {"home-beauty", "سلامت و زیبایی"},
                {"private-tutor", "آموزش"}, {"auto-repair", "خودرو و حمل‌ونقل"},
                {"tiling", "ساختمان"}, {"carpentry", "ساختمان"}, {"plumbing", "فنی و سایر خدمات"}};
        for (String[] group : groups) {
            JSONObject node = new JSONObject();
            try {
                node.put("target", "index.php?page=service&slug=" + group[0]);
            } catch (Exception ignored) {
            }
            assertEquals(group[0], group[1], app.category(node));
        }
        // glyphFor picks an icon name from words in the title. A title with no known word gets
        // "work".
        assertEquals("paint", app.glyphFor("نقاشی ساختمان"));
        assertEquals("bolt", app.glyphFor("برق‌کاری ساختمان"));
        assertEquals("build", app.glyphFor("بنایی و بازسازی ساختمان"));
        assertEquals("work", app.glyphFor("سم‌پاشی"));
    }

    @Test
    public void moneyGroupsDigitsAndSpellsAmounts() {
        // raw keeps only digits, converting the Persian and Arabic-Indic ones. grouped writes
        // Persian digits with thousands separators and returns "" when there are no digits.
        assertEquals("123", MoneyText.raw("۱۲٣ تومان"));
        assertEquals("۱٬۲۳۴٬۵۶۷", MoneyText.grouped("1234567"));
        assertEquals("", MoneyText.grouped("abc"));
        // words spells the amount in Persian, skipping commas and spelling zero. An empty amount
        // gives a prompt, and 17 digits a too-large notice.
        assertEquals("دو میلیون و پانزده تومان", MoneyText.words("2,000,015"));
        assertEquals("صد و بیست و یک هزار و نهصد و نوزده تومان", MoneyText.words("121919"));
        assertEquals("صفر تومان", MoneyText.words("0"));
        assertEquals("مبلغ را به تومان وارد کن", MoneyText.words(""));
        assertEquals("مبلغ بیش از حد بزرگ است", MoneyText.words("12345678901234567"));
        KarbaladActivity app = Ui.start();
        EditText field = new EditText(app);
        LinearLayout parent = new LinearLayout(app);
        // Once bound, the field is reformatted as the user types.
        MoneyText.bind(field, parent, app);
        field.append("12345678901234567");
        // Only 16 of the 17 typed digits are kept. With 5 separators that makes 21 characters, and
        // the cursor ends after the last one.
        assertEquals("۱٬۲۳۴٬۵۶۷٬۸۹۰٬۱۲۳٬۴۵۶", field.getText().toString());
        assertEquals(21, field.getSelectionStart());
    }

    @Test
    public void datesParseMatchAndPickTheirCalendar() throws Exception {
        // parse accepts Persian digits and slashes, and iso writes ASCII digits with dashes. Month
        // 13 and a missing day both give null.
        assertEquals("1403-02-11", PersianDatePicker.iso(PersianDatePicker.parse("۱۴۰۳/۰۲/۱۱", true)));
        assertNull(PersianDatePicker.parse("1403-13-01", true));
        assertNull(PersianDatePicker.parse("1403-01", true));
        // matches accepts a hidden field only when it is named birth_date, a text field by a
        // date-like name or label, and a number field never.
        assertTrue(PersianDatePicker.matches(new JSONObject("{\"type\":\"hidden\",\"name\":\"birth_date\"}")));
        assertFalse(PersianDatePicker.matches(new JSONObject("{\"type\":\"hidden\",\"name\":\"start_date\"}")));
        assertTrue(PersianDatePicker.matches(new JSONObject("{\"type\":\"text\",\"name\":\"start_date\"}")));
        assertTrue(PersianDatePicker.matches(new JSONObject("{\"type\":\"text\",\"label\":\"تاریخ شروع\"}")));
        assertFalse(PersianDatePicker.matches(new JSONObject("{\"type\":\"number\",\"name\":\"date\"}")));
        // gregorian is true for a Gregorian-looking value or a date input without a value. It is
        // false for a Persian value or a birth_date field.
        assertTrue(PersianDatePicker.gregorian(new JSONObject("{\"type\":\"text\",\"value\":\"2024-05-01\"}")));
        assertFalse(PersianDatePicker.gregorian(new JSONObject("{\"type\":\"date\",\"value\":\"1403/02/11\"}")));
        assertTrue(PersianDatePicker.gregorian(new JSONObject("{\"type\":\"date\"}")));
        assertFalse(PersianDatePicker.gregorian(new JSONObject("{\"type\":\"date\",\"name\":\"birth_date\"}")));
        KarbaladActivity app = Ui.start();
        // Even with a max far in the future, a birth date may be today but not tomorrow.
        PersianDatePicker birth = new PersianDatePicker(app,
                new JSONObject("{\"name\":\"birth_date\",\"max\":\"1500-01-01\"}"), new EditText(app), false);
        assertTrue(birth.allowed(birth.today));
        Calendar tomorrow = PersianDatePicker.calendar(true);
        // One day is 86,400,000 ms.
        tomorrow.setTimeInMillis(birth.today.getTimeInMillis() + 86400000L);
        assertFalse(birth.allowed(tomorrow));
    }

    @Test
    public void otpSecondsRoundUpAndStopAtZero() {
        KarbaladActivity app = Ui.start();
        // 1001 ms left counts as 2 seconds because part of a second rounds up. A deadline 499 ms
        // in the past gives 0, not a negative number.
        app.otpDeadline = SystemClock.elapsedRealtime() + 1001;
        assertEquals(2, app.otpSeconds());
        app.otpDeadline = SystemClock.elapsedRealtime() - 499;
        assertEquals(0, app.otpSeconds());
    }

    @Test
    public void formsChooseWizardAndStages() throws Exception {
        KarbaladActivity app = Ui.start();
        // Each case reads "method action text-field-count". A wizard is expected for a POST
        // create_order and for a POST support with 9 fields, but not for an invoice or a GET form.
        String[] cases = {"POST create_order 2", "POST kw_invoice 12", "GET create_order 2", "POST support 9"};
        boolean[] wizard = {true, false, false, true};
        for (int i = 0; i < cases.length; i++) {
            String[] parts = cases[i].split(" ");
            JSONArray fields = new JSONArray().put(new JSONObject().put("name", "action").put("type", "hidden")
                    .put("value", parts[1]));
            for (int j = 0; j < Integer.parseInt(parts[2]); j++) {
                fields.put(new JSONObject().put("name", "field" + j).put("type", "text"));
            }
            NativeForm form = new NativeForm(app, new JSONObject().put("method", parts[0]).put("fields", fields));
            form.render(app.body);
            assertEquals(cases[i], wizard[i], form.wizard);
            if (parts[1].equals("support")) {
                // Nine visible fields split into thirds: 0-2, 3-5, 6-8, hidden ones in stage 0.
                assertEquals(4, form.stages.get(0).size());
                assertEquals(3, form.stages.get(2).size());
            }
        }
        NativeForm order = new NativeForm(app, new JSONObject().put("method", "POST"));
        order.action = "create_order";
        // For create_order the stage comes from the field's name or type, not its position. city
        // stays in stage 0 even as field 5 of 6, description and service_ids[] go to stage 1, and
        // a file field goes to stage 2.
        assertEquals(0, order.stageFor(new JSONObject().put("name", "city"), 5, 6));
        assertEquals(1, order.stageFor(new JSONObject().put("name", "description"), 0, 6));
        assertEquals(2, order.stageFor(new JSONObject().put("name", "photo").put("type", "file"), 1, 6));
        assertEquals(1, order.stageFor(new JSONObject().put("name", "service_ids[]"), 0, 6));
    }
}
