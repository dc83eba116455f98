/*
 * Robolectric tests that take the app through whole user journeys against a running backend,
 * brought up once for the class and shut down after it. Each test starts with an empty cookie
 * store, so it begins signed out. The helpers tap a label and then settle the app, sign in with
 * the one-time code read from the screen, and gather the screen's text. The journeys cover catalog
 * caching, the service sheet and city filter, specialist profiles and the saved list, code sign-in
 * with its countdown, each role's home and dock, the order wizard, invoices, registering a
 * specialist, wallet top-up, further account pages, and the dropping of a stale answer.
 */
package ir.valleto.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The jobs that load pages, run against the backend stand-in as a user would.
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // One backend serves every test of the class.
        Ui.startBackend();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        Ui.stopBackend();
    }

    @Before
    public void newSession() {
        // onCreate keeps any CookieManager already set as the default, so only replacing it here
        // drops the previous test's session cookie.
        CookieHandler.setDefault(new CookieManager());
    }

    static String shown(KarbaladActivity app) {
        // All text on screen, including the dock and header.
        return Ui.text(Ui.screen(app));
    }

    // Taps label in the page's content.
    static void press(KarbaladActivity app, String label) {
        Ui.tap(app.body, label);
        Ui.settle(app);
    }

    // Taps label in the dock or header.
    static void tab(KarbaladActivity app, String label) {
        Ui.tap(Ui.screen(app), label);
        Ui.settle(app);
    }

    /**
     * Signs in through the given login page: it enters the phone number, asks for the code, reads
     * the code from the screen and confirms it. The returned app is on whatever page the backend
     * redirected to.
     */
    static KarbaladActivity signIn(String page, String phone) {
        KarbaladActivity app = Ui.start();
        app.route("index.php?page=" + page);
        Ui.settle(app);
        Ui.type(app.body, "شماره موبایل", phone);
        press(app, "دریافت کد ورود");
        Ui.type(app.body, "کد تأیید", code(app));
        press(app, "تأیید و ورود");
        return app;
    }

    // The code the stand-in shows on the code page as its text message.
    static String code(KarbaladActivity app) {
        // The code is the five digits that follow the "your login code" text on the code page.
        Matcher code = Pattern.compile("کد ورود شما (\\d{5})").matcher(shown(app));
        assertTrue(code.find());
        return code.group(1);
    }

    @Test
    public void startRefreshesAndCachesTheCatalog() throws Exception {
        // With the backend up, start refreshes the catalog: there is no offline flag or notice,
        // and the cached copy holds all 30 entries with subtitles.
        KarbaladActivity app = Ui.start();
        assertFalse(app.offlineCatalog);
        assertFalse(shown(app).contains("اتصال برقرار نشد"));
        JSONObject cached = new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("KarbaladActivity", Context.MODE_PRIVATE).getString("public_catalog", ""));
        assertEquals(30, cached.getJSONArray("nodes").length());
        assertTrue(cached.getJSONArray("nodes").getJSONObject(0).has("subtitle"));
    }

    @Test
    public void serviceSheetOpensItsSpecialistsInTheCityAndItsPage() {
        KarbaladActivity app = Ui.start();
        tab(app, "انتخاب شهر");
        Ui.type(Ui.dialog(), "نام شهر", "شاهرود");
        Ui.tap(Ui.dialog(), "تأیید شهر");
        // A city chosen before opening the service sheet ends up encoded in the specialists URL.
        press(app, "لوله‌کشی و تأسیسات");
        Ui.tap(Ui.dialog(), "متخصصان این خدمت");
        Ui.settle(app);
        assertEquals("index.php?page=specialists&service=plumbing&city=" + Uri.encode("شاهرود"), app.current);
        // Only specialists for that service in that city are listed.
        assertTrue(shown(app).contains("علی رضایی") && shown(app).contains("حسین نوری"));
        assertFalse(shown(app).contains("رضا کریمی"));
        // The specialists page was pushed, so back returns to the services home.
        app.onBackPressed();
        Ui.settle(app);
        assertEquals("index.php?page=services", app.current);
        press(app, "لوله‌کشی و تأسیسات");
        Ui.tap(Ui.dialog(), "درباره خدمت و نکات انتخاب");
        Ui.settle(app);
        assertEquals("index.php?page=service&slug=plumbing", app.current);
        assertNotNull(Ui.find(app.body, "متخصصان این خدمت"));
    }

    @Test
    public void specialistsByCityProfileAndSavedList() throws Exception {
        KarbaladActivity app = Ui.start();
        // With no city chosen, the list covers every city.
        press(app, "مشاهده متخصصان");
        assertTrue(shown(app).contains("متخصصان همه شهرها") && shown(app).contains("رضا کریمی"));
        press(app, "تغییر شهر و محدودکردن نتایج");
        Ui.type(Ui.dialog(), "نام شهر", "تهران");
        Ui.tap(Ui.dialog(), "تأیید شهر");
        Ui.settle(app);
        assertTrue(shown(app).contains("متخصصان تهران"));
        assertFalse(shown(app).contains("رضا کریمی"));
        press(app, "مریم احمدی");
        assertEquals("index.php?page=specialist&id=2", app.current);
        ImageView photo = (ImageView) Ui.find(app.body, "عکس مریم احمدی");
        // The photo loads on image()'s own thread, so the test polls up to 100 times, 20 ms apart,
        // running the main looper each time.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(photo.getDrawable());
        press(app, "تماس با مریم احمدی");
        // The call button hands a tel: link to another app through external().
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:09121110002", call.getDataString());
        // Saving turns the button into "remove from saved", and removing turns it back.
        press(app, "ذخیره متخصص");
        assertNotNull(Ui.find(app.body, "حذف از ذخیره‌شده‌ها"));
        tab(app, "حساب من");
        press(app, "متخصصان ذخیره‌شده");
        press(app, "مریم احمدی");
        assertEquals("index.php?page=specialist&id=2", app.current);
        press(app, "حذف از ذخیره‌شده‌ها");
        assertNotNull(Ui.find(app.body, "ذخیره متخصص"));
        // app:saved is drawn without a request, so no settling is needed, and the list is now
        // empty.
        app.route("app:saved");
        assertTrue(shown(app).contains("هنوز متخصصی ذخیره نکرده‌ای"));
    }

    @Test
    public void signInByCodeThenAccountRowsAndSignOut() {
        KarbaladActivity app = Ui.start();
        tab(app, "حساب من");
        press(app, "ورود یا ثبت‌نام");
        for (String choice : new String[] {"متخصص • ارائه خدمات", "کارشناس فروش", "حساب کاربری نداری؟ ثبت‌نام"}) {
            assertNotNull(Ui.find(Ui.dialog(), choice));
        }
        Ui.tap(Ui.dialog(), "کاربر • دریافت خدمات");
        Ui.settle(app);
        Ui.type(app.body, "شماره موبایل", "09120000001");
        press(app, "دریافت کد ورود");
        // Asking for a code redirects to the OTP page, where verify is enabled and resend is not
        // yet.
        assertEquals("index.php?page=otp", app.current);
        TextView verify = (TextView) Ui.find(app.body, "تأیید و ورود");
        TextView resend = (TextView) Ui.find(app.body, "ارسال دوباره کد");
        assertTrue(verify.isEnabled());
        assertFalse(resend.isEnabled());
        // 121 s on the main looper runs past the code's lifetime: verify turns off, resend turns
        // on, and the timer reads zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(verify.isEnabled());
        assertTrue(resend.isEnabled());
        assertTrue(shown(app).contains("۰۰:۰۰ • زمان کد به پایان رسید"));
        // Refreshing reloads the page, which enables verify again.
        tab(app, "تازه‌سازی");
        assertTrue(((TextView) Ui.find(app.body, "تأیید و ورود")).isEnabled());
        // A wrong code shows an error and leaves user null.
        Ui.type(app.body, "کد تأیید", "00000");
        press(app, "تأیید و ورود");
        assertTrue(shown(app).contains("کد واردشده درست نیست"));
        assertNull(app.user);
        Ui.type(app.body, "کد تأیید", code(app));
        press(app, "تأیید و ورود");
        // The right code sets user from the answer and redirects to the dashboard.
        assertEquals("نرگس امینی", app.user.optString("name"));
        assertEquals("index.php?page=dashboard", app.current);
        tab(app, "حساب من");
        // A customer's account shows profile completion but no subscription row.
        assertNotNull(Ui.find(app.body, "تکمیل اطلاعات و احراز هویت"));
        assertNull(Ui.find(app.body, "اشتراک و عضویت"));
        press(app, "خروج از حساب");
        // Confirming sign-out clears user and lands on the services home.
        Ui.tap(Ui.dialog(), "خروج");
        Ui.settle(app);
        assertNull(app.user);
        assertEquals("index.php?page=services", app.current);
    }

    @Test
    public void roleHomesDocksAndTheBlockedAccount() {
        KarbaladActivity specialist = signIn("specialist-login", "09120000002");
        assertTrue(shown(specialist).contains("سلام، علی رضایی") && shown(specialist).contains("درخواست‌های کاری"));
        tab(specialist, "درخواست‌ها");
        assertEquals("index.php?page=work-orders", specialist.current);
        // Cookies are reset between sign-ins, so each role starts signed out.
        newSession();
        KarbaladActivity marketer = signIn("marketer-login", "09120000003");
        assertTrue(shown(marketer).contains("پیگیری پرونده‌ها"));
        tab(marketer, "گفت‌وگوها");
        assertEquals("index.php?page=support", marketer.current);
        tab(marketer, "ثبت متخصص");
        assertEquals("index.php?page=new-specialist", marketer.current);
        newSession();
        KarbaladActivity blocked = signIn("login", "09120000004");
        // A blocked account is sent to the blocked page. The home still opens, but the request tab
        // redirects back to the blocked page.
        assertEquals("index.php?page=blocked", blocked.current);
        assertTrue(shown(blocked).contains("حساب مسدود است"));
        tab(blocked, "خانه");
        assertTrue(shown(blocked).contains("کارت رو بسپار به کاربلد"));
        tab(blocked, "ثبت درخواست");
        assertEquals("index.php?page=blocked", blocked.current);
    }

    @Test
    public void requestWizardChecksStagesAndSendsTheOrder() {
        KarbaladActivity app = signIn("login", "09120000001");
        tab(app, "خدمات");
        press(app, "نقاشی ساختمان");
        Ui.tap(Ui.dialog(), "ثبت درخواست نقاشی ساختمان");
        Ui.settle(app);
        // Opening the order from a service's sheet preselects that service in the spinner of the
        // third field.
        assertEquals("نقاشی ساختمان", ((Spinner) app.activeForm.fields.get(2).view).getSelectedItem());
        press(app, "مرحله بعد");
        // Stage 1 cannot be left while the required title is empty.
        assertEquals("«عنوان درخواست» را تکمیل کن", ShadowToast.getTextOfLatestToast());
        Ui.type(app.body, "عنوان درخواست", "رنگ دو اتاق");
        press(app, "مرحله بعد");
        // The header reads "2 of 4 • details".
        assertTrue(shown(app).contains("۲ از ۴ • جزئیات"));
        press(app, "بازگشت به مرحله قبل");
        assertTrue(shown(app).contains("۱ از ۴ • اطلاعات اصلی"));
        press(app, "مرحله بعد");
        // Back from stage 2 returns to stage 1 on the same page, with no request to settle.
        app.onBackPressed();
        assertTrue(shown(app).contains("۱ از ۴ • اطلاعات اصلی"));
        press(app, "مرحله بعد");
        Ui.type(app.body, "شرح کار", "دیوارها سفید شوند");
        // Confirming the picker without choosing keeps today's date, which later appears on the
        // order.
        press(app, "انتخاب از تقویم شمسی");
        Ui.tap(Ui.dialog(), "تأیید تاریخ");
        press(app, "مرحله بعد");
        press(app, "انتخاب عکس یا فایل");
        // One picked file changes the field's label to "1 file selected".
        Ui.pick(app, "room.jpg");
        assertNotNull(Ui.find(app.body, "۱ فایل انتخاب شد"));
        press(app, "مرحله بعد");
        // The last stage sums up the entered values before sending.
        assertTrue(shown(app).contains("عنوان درخواست: رنگ دو اتاق") && shown(app).contains("عکس محل کار: ۱ فایل"));
        press(app, "ثبت درخواست");
        // The POST redirects to the orders list, which carries its one-time notice.
        assertEquals("index.php?page=work-orders", app.current);
        assertTrue(shown(app).contains("درخواست ثبت شد"));
        press(app, "رنگ دو اتاق");
        String today = PersianDatePicker.iso(PersianDatePicker.calendar(false));
        assertTrue(shown(app).contains("تاریخ مراجعه: " + today));
        assertTrue(shown(app).contains("عکس‌های پیوست: ۱ فایل"));
    }

    @Test
    public void specialistFiltersOrdersAndSendsAnInvoice() {
        KarbaladActivity app = signIn("specialist-login", "09120000002");
        tab(app, "درخواست‌ها");
        press(app, "جدید");
        // The "new" filter adds status=new to the list's URL.
        assertEquals("index.php?page=work-orders&status=new", app.current);
        press(app, "تعویض شیر آشپزخانه");
        Ui.type(app.body, "شرح اجرت", "تعویض شیر");
        Ui.type(app.body, "مبلغ اجرت (تومان)", "300000");
        press(app, "+ افزودن ردیف اجرت");
        // The new row's fields are taken to be the first two empty EditTexts in the page.
        EditText[] rows = new EditText[2];
        int found = 0;
        for (View view : Ui.views(app.body)) {
            if (view instanceof EditText && ((EditText) view).getText().length() == 0 && found < 2) {
                rows[found++] = (EditText) view;
            }
        }
        rows[0].setText("باز کردن کابینت");
        rows[1].setText("50000");
        press(app, "ارسال فاکتور");
        assertTrue(shown(app).contains("فاکتور ارسال شد"));
        // 300,000 + 50,000 = 350,000 toman in total.
        assertTrue(shown(app).contains("جمع فاکتور: ۳۵۰٬۰۰۰ تومان"));
        app.onBackPressed();
        Ui.settle(app);
        // After back, the "in progress" filter lists the order the invoice was sent for.
        press(app, "در حال انجام");
        assertTrue(shown(app).contains("تعویض شیر آشپزخانه"));
    }

    @Test
    public void marketerRegistersASpecialistWithServicesAndBirthDate() {
        KarbaladActivity app = signIn("marketer-login", "09120000003");
        tab(app, "ثبت متخصص");
        Ui.type(app.body, "نام", "نیما");
        Ui.type(app.body, "نام خانوادگی", "فرهادی");
        Ui.type(app.body, "شماره موبایل", "09121234567");
        Ui.type(app.body, "کد ملی", "0012345678");
        Ui.type(app.body, "شهر", "سمنان");
        press(app, "مرحله بعد");
        // Next is refused until between 1 and 7 services are chosen.
        assertEquals("بین ۱ تا ۷ عنوان خدماتی را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        Calendar today = PersianDatePicker.calendar(true);
        press(app, "تاریخ تولد شمسی، انتخاب از تقویم شمسی");
        View picker = Ui.dialog();
        Ui.tap(picker, "انتخاب سال");
        // The year is chosen by its distance from the current Persian year.
        Ui.choose(today.get(Calendar.YEAR) - 1370);
        Ui.tap(picker, "۱ " + PersianDatePicker.MONTHS[today.get(Calendar.MONTH)] + " ۱۳۷۰");
        Ui.tap(picker, "تأیید تاریخ");
        press(app, "انتخاب عنوان تخصص • حداکثر ۷ خدمت");
        // Eight services are tried. The eighth is refused with a toast, which leaves 7.
        for (int i = 21; i < 29; i++) {
            Ui.choose(i);
        }
        assertEquals("حداکثر ۷ خدمت را می‌توانید انتخاب کنید", ShadowToast.getTextOfLatestToast());
        Ui.tap(Ui.dialog(), "تأیید");
        press(app, "مرحله بعد");
        assertTrue(shown(app).contains("۷ از ۷ خدمت • ویرایش"));
        press(app, "مرحله بعد");
        press(app, "مرحله بعد");
        press(app, "ثبت متخصص");
        assertEquals("index.php?page=marketer-cases", app.current);
        press(app, "نیما فرهادی");
        // The case page shows the chosen birth date in ISO form with ASCII digits, on day 1 of the
        // current Persian month.
        assertTrue(shown(app).contains("متولد 1370-" + String.format("%02d", today.get(Calendar.MONTH) + 1) + "-01"));
        assertTrue(shown(app).contains("کاشی و سرامیک"));
    }

    @Test
    public void walletTopUpSpellsTheAmountAndSendsPlainDigits() {
        KarbaladActivity app = signIn("login", "09120000001");
        tab(app, "حساب من");
        press(app, "کیف پول و سوابق");
        // Persian digits are typed. The field shows them grouped and the amount spelled out in
        // words.
        Ui.type(app.body, "مبلغ (تومان)", "۱۲۵۰۰۰۰");
        assertNotNull(Ui.find(app.body, "۱٬۲۵۰٬۰۰۰"));
        assertNotNull(Ui.find(app.body, "یک میلیون و دویست و پنجاه هزار تومان"));
        // submit sends the amount as plain digits through MoneyText.raw, and the new balance is
        // shown grouped.
        press(app, "افزایش موجودی");
        assertTrue(shown(app).contains("موجودی کیف پول افزایش یافت"));
        assertTrue(shown(app).contains("موجودی: ۱٬۲۵۰٬۰۰۰ تومان"));
    }

    @Test
    public void otherPagesFormsLinksMessageRefreshAndBack() {
        KarbaladActivity app = signIn("specialist-login", "09120000002");
        assertTrue(shown(app).contains("نام: علی رضایی"));
        tab(app, "حساب من");
        press(app, "مدیریت نمونه‌کارها");
        assertTrue(shown(app).contains("خوش آمدی، علی رضایی"));
        Ui.type(app.body, "عنوان نمونه‌کار", "کاشی حمام");
        press(app, "انتخاب عکس یا فایل");
        Ui.pick(app, "bath.png");
        press(app, "افزودن نمونه‌کار");
        // The new portfolio entry lists its title and its file count.
        assertTrue(shown(app).contains("عنوان نمونه‌کار: کاشی حمام • عکس‌ها: ۱ فایل"));
        // Refreshing shows the page again without the one-time notice that the item was added.
        tab(app, "تازه‌سازی");
        assertFalse(shown(app).contains("نمونه‌کار ثبت شد"));
        tab(app, "حساب من");
        press(app, "اشتراک و عضویت");
        for (View view : Ui.views(app.body)) {
            if (view instanceof Spinner) {
                ((Spinner) view).setSelection(2);
            }
        }
        press(app, "ثبت اشتراک");
        assertTrue(shown(app).contains("طرح اشتراک: سالانه • ۱٬۸۰۰٬۰۰۰ تومان"));
        tab(app, "حساب من");
        press(app, "اعلان‌ها");
        // The notifications list earlier events of this session, such as the added portfolio item
        // and the sign-in.
        assertTrue(shown(app).contains("نمونه‌کار ثبت شد") && shown(app).contains("ورود به حساب"));
        tab(app, "حساب من");
        press(app, "تماس با ما");
        press(app, "ایمیل پشتیبانی");
        // The email link is handed to another app as a mailto: link.
        assertEquals("mailto:support@example.com", shadowOf(app).getNextStartedActivity().getDataString());
        // The contact page was pushed over app:account, so back returns there without a request.
        // The next back reaches notifications, which needs settling.
        app.onBackPressed();
        assertEquals("app:account", app.current);
        app.onBackPressed();
        Ui.settle(app);
        assertEquals("index.php?page=notifications", app.current);
        tab(app, "حساب من");
        press(app, "قوانین و حریم خصوصی");
        assertTrue(shown(app).contains("شماره موبایل و اطلاعات حساب فقط برای ورود و پیگیری سفارش‌ها به کار می‌رود."));
    }

    @Test
    public void aStaleAnswerIsDropped() throws Exception {
        KarbaladActivity app = Ui.start();
        // Two routes in a row. The privacy answer, arriving during the 500 ms sleep, must not
        // replace the account screen, because fetch applies an answer only while its ticket is
        // still the latest sequence.
        app.route("index.php?page=privacy");
        app.route("app:account");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app:account", app.current);
        assertNotNull(Ui.find(app.body, "ورود یا ثبت‌نام"));
    }
}
