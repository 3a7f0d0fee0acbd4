/*
 * Shows two phones' specifications side by side as one HTML table in a WebView. The two phone ids
 * arrive as intent extras in onCreate, loadComparison reads one row per id from the phones table,
 * and buildComparisonHtml turns the two rows into the page, passing each cell through formatValue.
 * That method swaps exact Yes and No for icon images and rewrites known English phrases into
 * Persian. The ids and the selections made on the previous screen are kept in fields so that
 * onBackPressed can hand them back to ComparePhones and that screen can restore its state.
 */
package com.android.mobank;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mobank.classes.DatabaseHelper;
import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

/**
 * Both the hardware back key and the toolbar back image go through onBackPressed, which reopens
 * ComparePhones instead of just closing this screen.
 */
public class ComparePhonesResult extends AppCompatActivity {

    /**
     * Opened in loadComparison and closed in its finally block, so it is not open outside that
     * call.
     */
    SQLiteDatabase database;
    /**
     * Filled from intent extras in onCreate. The ids pick the two rows to compare, and all six
     * values are sent back unchanged in onBackPressed.
     */
    String phoneId1, phoneId2, selectedPhone1, selectedPhone2, selectedCat1, selectedCat2;

    /**
     * Both cursors must already be positioned on a row. The page is the style head, then a row of
     * two images, then a right-to-left table of label rows, each followed by a row holding the two
     * phones' values.
     */
    private String buildComparisonHtml(Cursor cursor1, Cursor cursor2) {
        // Collects the table rows, and the table close tag is added at the end of the method.
        String info = "";
        // Indexed by cursor column, so entry i labels column i of the phones row. With 54 entries,
        // 0 through 53, the table covers cursor columns up to 53.
        String[] columnName = {"id",
                "نام مدل", "category", "image",
                "باند شبکه 2G", "باند شبکه 3G", "باند شبکه 4G",
                "نوع سیم کارت",
                "تاریخ معرفی", "وضعیت",
                "ابعاد", "وزن",
                "نوع LCD", "اندازه صفحه", "مولتی تاچ", "قابلیت های صفحه", "نوع هشدار", "بلندگو", "جک هدفون",
                "کارت حافظه", "دفترچه تلفن", "ضبط تماس", "حافظه داخلی",
                "GPRS", "EDGE", "سرعت", "وایرلس", "بلوتوث", "NFC", "اینفرارد", "USB",
                "دوربین اصلی", "جزئیات دوربین", "ویدئو", "دوربین جلو",
                "سیستم عامل", "چیپ ست", "پردازنده", "گرافیک",
                "سنسورها", "نوع پیام ها", "مرورگر", "رادیو",
                "بازی ها", "ساعت", "آلارم", "GPS", "جاوا", "رنگ بندی",
                "باتری", "حالت انتظار", "حالت تماس",
                "مشخصات بدنه", "جزئیات دیگر"};
        String pageHead = "<html><meta http-equiv='Content-Type' content='text/html; charset=utf-8'><meta " +
                "name='viewport' content='width=device-width, initial-scale=1.0 ,maximum-scale=1' />" +
                "<style>@font-face{ font-family: myface; font-weight:normal; font-style:normal; " +
                "src:url('file:///android_asset/font/iransans.ttf') format('truetype'); }" +
                "html, body { margin: 0; padding: 0; font-size: small; font-family: myface; background: #d0d0d0; }" +
                "div img { padding: 6px 0; max-height: 140px; }ul,li { margin: 0; padding: 0; }" +
                ".colorful th { overflow: hidden; }.colorful div { width: 20%; height: 5px; " +
                "float: right;  }.red { background: #e74c3c; }.blue { background: #2980b9; }" +
                ".aqua { background: #3498db; }.green { background: #2ecc71; }.yellow" +
                " { background: #f1c40f; }.normal th { padding: 12px 8px 8px; background: #34495e; " +
                "color: #fff; border-bottom: 1px solid #2c3e50; }" +
                "td { background: #fafafa; border-top: 1px solid #fff; border-bottom: " +
                "1px solid #e0e0e0; padding: 6px; color: #34495e; text-shadow: 1px 1px 0 #fff; }" +
                "td:first-child { border-left: 2px solid #bbb; }" +
                "tr:nth-child(odd) td { background: #ecf0f1; }" +
                "td img { width: 24px; display: block; margin: 0 auto; }</style><body>";

        String imageSection = (cursor1.getString(3).contains("http://")) ? "<div style='text-align: center; " +
                "width: 50%; float: right; padding: 3px 0; background: #fff;'><img src='" +
                cursor1.getString(3) + "' alt='تصویر موجود نیست' /></div>" : "<div style='text-align: center; " +
                "width: 50%; float: right; padding: 3px 0; background: #fff;'><img src='phones/" +
                cursor1.getString(3) + "' alt='تصویر موجود نیست' /></div>";
        // The trailing clear div ends the two floats, so the table starts below both images.
        imageSection += (cursor2.getString(3).contains("http://")) ? "<div style='text-align: center; " +
                "width: 50%; float: right; padding: 3px 0; background: #fff;'><img src='" +
                cursor2.getString(3) + "' alt='تصویر موجود نیست' /></div><div style='clear:both'></div>" :
                "<div style='text-align: center; " +
                "width: 50%; float: right; padding: 3px 0; background: #fff;'><img src='phones/" +
                cursor2.getString(3) + "' alt='تصویر موجود نیست' /></div><div style='clear:both'></div>";

        // The loop walks columns 1 through 53.
        info += "<table dir='rtl' border='0' cellpadding='0' cellspacing='0' style='background: #d0d0d0; color: #545454; width: 100%;'>";
        for (int i = 1; i <= 53; i++) {
            // Columns 2 and 3 hold the category and the image, which are not shown as table rows.
            // The image is already in imageSection.
            if (i != 2) {
                if (i != 3) {
                    // Only the first phone's value decides whether a column is shown at all. A
                    // null there skips the row and any section header planned for that index, even
                    // when the second phone has a value.
                    if (cursor1.getString(i) != null) {
                        String line1 = "", line2 = "";
                        // Each header check comes before the value row, so a header such as the
                        // one at 10 appears just above the row for column 10. The headers start at
                        // columns 1, 10, 12, 16, 19, 23, 31, 35, 49 and 52.
                        if (i == 1)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>مشخصات اصلی</th></tr>";

                        if (i == 10)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>مشخصات بدنه</th></tr>";

                        if (i == 12)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>صفحه نمایش</th></tr>";

                        if (i == 16)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>صدا</th></tr>";

                        if (i == 19)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>حافظه</th></tr>";

                        if (i == 23)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>شبکه های ارتباطی</th></tr>";

                        if (i == 31)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>دوربین</th></tr>";

                        if (i == 35)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>سایر مشخصات</th></tr>";

                        if (i == 49)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>باتری</th></tr>";

                        if (i == 52)
                            info += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div>" +
                                    "<div class='aqua'></div><div class='blue'></div></th></tr>" +
                                    "<tr class='normal'><th colspan='2'>دیگر مشخصات</th></tr>";

                        // These columns hold mostly Latin text or numbers, so their cells switch
                        // to left-to-right and left alignment inside the right-to-left table.
                        String style = (i == 1 || i == 4 || i == 5 || i == 6 || i == 10 || i == 12 || i == 13 ||
                                i == 15 || i == 25 || i == 31
                                        || i == 32 || i == 33 || i == 34 || i == 35 || i == 36 || i == 37 || i == 38
                                        || i == 40 || i == 41 || i == 48 ||
                                        i == 49 || i == 52 || i == 53) ? "style='direction: ltr; text-align: left;'" : "";
                        // Each side is formatted in its own try, so a failure on one phone leaves
                        // only that cell empty. For example, a null value for the second phone
                        // makes formatValue throw on equals, which is logged, and line2 stays
                        // empty.
                        try {
                            line1 = formatValue(cursor1.getString(i), i);
                        } catch (Exception e) {
                            Log.e("Fail 1", e.toString());
                        }
                        try {
                            line2 = formatValue(cursor2.getString(i), i);
                        } catch (Exception e) {
                            Log.e("Fail 1", e.toString());
                        }
                        // A row is written when at least one side is non-empty. A value that
                        // formatValue reduces to an empty string, such as a literal NULL, can
                        // still hide a row when the other side is empty too.
                        if (!line1.equals("") || !line2.equals(""))
                            info += "<tr><td colspan='2'>" + columnName[i] + "</td></tr>" +
                                    "<tr><td width='50%' " + style + ">" + line1 + "</td>" + "<td width='50%' " + style + ">" + line2 + "</td></tr>";
                    }
                }
            }
        }

        // The head opens html and body, and this closes the table, body and html.
        return pageHead + imageSection + info + "</table></body></html>";
    }

    /**
     * Expects a non-null value and throws otherwise, which the callers catch. Column-specific
     * rewrites run after the shared ones, so they see text that has already been translated.
     */
    private String formatValue(String value, Integer col) {
        // Only an exact match is swapped for an icon. A longer text that merely contains Yes or No
        // passes on to the replacements below.
        if (value.equals("Yes"))
            value = "<img src='images/check.png' alt='' />";
        else if (value.equals("No"))
            value = "<img src='images/uncheck.png' alt='' />";

        // Each replace acts on every occurrence, in this order. Because the month names are plain
        // substrings, a value like "2016, May" becomes "2016, مه".
        value = value.replace("Micro-SIM", "میکرو سیم")
                .replace("Nano-SIM", "نانو سیم")
                .replace("Dual SIM", "دو سیم کارت")
                .replace("Mini-SIM", "مینی سیم")
                .replace("Optional ", "اختیاری ")
                .replace("Triple SIM ", "سه سیم کارت")
                .replace("dual call ", "دو تماس همزمان")
                .replace("dual stand-by", "حالت انتظار همزمان")
                .replace("triple stand-by", "حالت انتظار همزمان")
                .replace("Non-removable", "غیر قابل جابجایی")
                .replace("Vibration", "ویبراتور")
                .replace("Downloadable polyphonic ", "پلی فونیک قابل دانلود")
                .replace("Polyphonic", "پلی فونیک")
                .replace("proprietary ringtones", "زنگ اختصاصی")
                .replace(" mm ", " میلی متر ")
                .replace("NULL", "")
                .replace("January", "ژانویه")
                .replace("February", "فوریه")
                .replace("March", "مارس")
                .replace("April", "آوریل")
                .replace("May", "مه")
                .replace("June", "ژوئن")
                .replace("July", "ژوئیه")
                .replace("August", "اوت")
                .replace("September", "سپتامبر")
                .replace("October", "اکتبر")
                .replace("November", "نوامبر")
                .replace("December", "دسامبر");

        // Column 9 holds the availability status. These replacements expect the English phrases to
        // match exactly, trailing spaces included.
        if (col == 9) {
            value = value.replace("Coming soon. Exp. release", "بزودی از تاریخ")
                    .replace("Coming soon", "بزودی")
                    .replace("Available. Released ", "موجود در بازار، از تاریخ ");
        }

        // Every "in" substring is replaced, not only the unit after the size.
        if (col == 10)
            value = value.replace("in", "اینچ");

        // Replaces each g, then keeps only the text before the first opening parenthesis. For
        // example, "150 g (5.29 oz)" becomes "150 گرم ".
        if (col == 11)
            value = value.replace("g", "گرم").split("\\(")[0];

        // Column 39 is the sensor list. Lowercase and capitalised accelerometer are listed
        // separately because replace is case sensitive.
        if (col == 39) {
            value = value.replace("Accelerometer", "شتاب سنج")
                    .replace("accelerometer", "شتاب سنج")
                    .replace("Fingerprint", "اسکنر اثر انگشت")
                    .replace("gyro", "ژیروسکوپ")
                    .replace("compass", "قطب نما")
                    .replace("proximity", "حسگر مجاورت")
                    .replace("barometer", "فشار سنج")
                    .replace("temperature", "دماسنج")
                    .replace("humidity", "رطوبت سنج")
                    .replace("gesture", "حرکت سنج")
                    .replace("heart rate", "سنجش ضربان قلب");
        }

        // Yes or No
        if (col == 46 || col == 47)
            value = value.replace("Yes", "بله")
                    .replace("No", "خیر")
                    .replace("with A-", "با اینترنت");

        // Columns 50 and 51 are the standby and talk times. "Up to 300 h" becomes "تا 300 ساعت",
        // and " h" needs its leading space so other h letters are left alone.
        if (col == 50 || col == 51)
            value = value.replace("Up to", "تا")
                    .replace(" h", " ساعت")
                    .replace("hours", "ساعت")
                    .replace(" min", " دقیقه");

        // Each "- " item starts on a new line, so dashed lists in the last two columns render one
        // entry per line.
        if (col == 52 || col == 53)
            value = value.replace("- ", "<br/>- ");

        return value;
    }

    /**
     * Called once from onCreate after phoneId1 and phoneId2 are set. Any failure while querying,
     * building or loading is logged and leads to onBackPressed.
     */
    private void loadComparison() {
        // Each call opens its own readable database, which the finally block closes.
        database = new DatabaseHelper(this).getReadableDatabase();
        Cursor cursor1 = null, cursor2 = null;

        try {
            // The id goes in as a bound argument rather than as part of the SQL text.
            cursor1 = database.rawQuery("SELECT * FROM `phones` WHERE `id` = ?", new String[]{phoneId1});
            // If an id has no row, the cursor has no current row, so the first getString in
            // buildComparisonHtml throws. The catch below then returns to ComparePhones.
            cursor1.moveToFirst();

            cursor2 = database.rawQuery("SELECT * FROM `phones` WHERE `id` = ?", new String[]{phoneId2});
            cursor2.moveToFirst();

            // Load the generated HTML string into the WebView
            WebView webView = (WebView) findViewById(R.id.webView);
            WebSettings settings = webView.getSettings();
            settings.setDefaultFontSize(12);
            settings.setDefaultTextEncodingName("utf-8");
            String htmlContent = buildComparisonHtml(cursor1, cursor2);

            webView.setVisibility(View.VISIBLE);
            // The asset base URL is what lets the relative phones/ and images/ paths and the font
            // URL load from the APK assets.
            webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "utf-8", null);
        } catch (Exception e) {
            // onBackPressed starts ComparePhones and finishes this activity, and the finally block
            // still closes both cursors and the database afterwards.
            Log.e("faaaaaail", e.toString());
            onBackPressed();
        } finally {
            // A cursor stays null when its query was never reached, hence the checks.
            if (cursor1 != null) cursor1.close();
            if (cursor2 != null) cursor2.close();
            database.close();
        }
    }

    /**
     * Returns to the selection screen by starting ComparePhones again, then finishes this activity
     * so it is not left on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ComparePhonesResult.this, ComparePhones.class);
        // is_back set to 1 tells the receiving screen that it is returning, and the rest of the
        // extras let it restore both categories, both phones and both ids.
        intent.putExtra("is_back", 1);
        intent.putExtra("phone_id_1", phoneId1);
        intent.putExtra("phone_id_2", phoneId2);
        intent.putExtra("selected_cat_1", selectedCat1);
        intent.putExtra("selected_cat_2", selectedCat2);
        intent.putExtra("selected_phone_1", selectedPhone1);
        intent.putExtra("selected_phone_2", selectedPhone2);
        startActivity(intent);
        finish();
    }

    /**
     * The fields must be read from the extras before loadComparison, which queries by phoneId1 and
     * phoneId2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_phone);

        Bundle extras = getIntent().getExtras();

        // Returning and forward navigation use different slide animations, picked from the is_back
        // extra.
        if (extras.getInt("is_back") == 1)
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
        else
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        phoneId1 = extras.getString("phone_id_1");
        phoneId2 = extras.getString("phone_id_2");
        selectedPhone1 = extras.getString("selected_phone_1");
        selectedPhone2 = extras.getString("selected_phone_2");
        selectedCat1 = extras.getString("selected_cat_1");
        selectedCat2 = extras.getString("selected_cat_2");

        // Set typefaces
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
        ((TextView) findViewById(R.id.toolbar_text)).setTypeface(typeface);

        ImageView back = (ImageView) findViewById(R.id.backButton);

        // The back button is found before the comparison loads but gets its listener only after
        // loadComparison returns.
        loadComparison();

        // The toolbar back image behaves the same as the hardware back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs on each start, so the screen view and both compare events are sent again whenever the
     * activity returns to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Each phone name goes out as a separate Compare event, with phone_name_1 and phone_name_2
        // as the last arguments.
        MyApplication.getInstance().sendScreenView("Phone Result Screen");
        MyApplication.getInstance().sendEvent("Compare", selectedPhone1, "phone_name_1");
        MyApplication.getInstance().sendEvent("Compare", selectedPhone2, "phone_name_2");
    }
}
