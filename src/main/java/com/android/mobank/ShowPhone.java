/*
 * Shows one phone's specifications and its user comments inside a WebView. onCreate reads the
 * phone id and title from the launching intent and calls loadPhone, which queries the local phones
 * table, turns the row into HTML with buildSpecsHtml and the ShowPhone.html asset template, and
 * loads that into the WebView with the asset folder as base URL. loadPhone then starts
 * LoadCommentsTask, which fetches comment JSON off the UI thread and pushes the rendered comment
 * HTML into the page through JavaScript calls. In the other direction, the page calls back into
 * the activity through the JsBridge object registered as app, which opens the comment, login,
 * rating and report screens.
 */
package com.android.mobank;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mobank.classes.DatabaseHelper;
import com.android.mobank.classes.MyApplication;
import com.android.mobank.classes.PostRequest;
import com.android.mobank.comments.CommentReportDialog;
import com.android.mobank.comments.RatingSubmitter;
import com.yektamaram.mobank.R;

import java.io.InputStream;

import org.json.JSONObject;

public class ShowPhone extends AppCompatActivity {

    /**
     * Set to the most recently created activity in onCreate and returned by getInstance; nothing
     * shown here clears it when the activity finishes.
     */
    static ShowPhone instance;

    String keyword, phoneId, phoneTitle;
    String categoryTitle, catId;
    SQLiteDatabase database;
    /**
     * Total of comments plus answers rendered by the latest showComments run; it is reset to zero
     * at the start of each run.
     */
    Integer commentCount = 0;
    /**
     * Replaced with a new PostRequest on every comments load in fetchComments.
     */
    private PostRequest fetcher;
    String tempText = null, tempUrl = null;
    InputStream assetStream = null;
    /**
     * Assigned in loadPhone before loadComments is started there; showComments drives this view,
     * so comments can only be shown once loadPhone has found it.
     */
    WebView webView;

    // Shared Preferences Helper Variable
    private SharedPreferences prefs;

    /**
     * Only finishes the activity, without calling the superclass; the toolbar back button and the
     * error path in loadPhone both end up here as well.
     */
    @Override
    public void onBackPressed() {

        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set Instance
        instance = this;

        // Get Screen Layout
        setContentView(R.layout.show_phone);

        // Initialize Shared Preferences
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get Extra Intent Data
        Bundle extras = getIntent().getExtras();

        // Get Slide Effect
        if(extras.getInt("is_back") == 1) {

            // An is_back of 1 selects the second pair of slide animations; any other value,
            // including a missing extra that getInt reads as 0, uses the first pair.
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
        }
        else  {

            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        // Extract Extra Data
        keyword = extras.getString("keyword");
        // The phone id is the database key in loadPhone, the phone_id parameter of the comment
        // request, and the value written into the page template's {phone_id} placeholder.
        phoneId = extras.getString("phone_id");
        phoneTitle = extras.getString("phone_title");
        catId = extras.getString("cat_id");
        categoryTitle = extras.getString("category_title");

        // Configure Header
        ((TextView) findViewById(R.id.toolbar_text)).setText(phoneTitle);
        ImageView backButton = (ImageView) findViewById(R.id.backButton);

        // Load Phone
        loadPhone();

        // Back Button Action
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                onBackPressed();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics
        MyApplication.getInstance().sendScreenView("Show Phone Screen");
        // Runs on every start, not only on creation, so returning to this screen from AddComment
        // or Login sends the screen view and the phone event again.
        MyApplication.getInstance().sendEvent("Show", phoneTitle, "phone_name");
    }


    // Build Specification List
    private String buildSpecsHtml(Cursor cursor) {

        // Specific Row Data
        String[] rowTips = {
                "id",
                "نام مدل",
                "category",
                "image",
                "باند شبکه 2G",
                "باند شبکه 3G",
                "باند شبکه 4G",
                "نوع سیم کارت",
                "تاریخ معرفی",
                "وضعیت",
                "ابعاد",
                "وزن",
                "نوع LCD",
                "اندازه صفحه",
                "مولتی تاچ",
                "قابلیت های صفحه",
                "نوع هشدار",
                "بلندگو",
                "جک هدفون",
                "کارت حافظه",
                "دفترچه تلفن",
                "ضبط تماس",
                "حافظه داخلی",
                "GPRS",
                "EDGE",
                "سرعت",
                "وایرلس",
                "بلوتوث",
                "NFC",
                "اینفرارد",
                "USB",
                "دوربین اصلی",
                "جزئیات دوربین",
                "ویدئو",
                "دوربین جلو",
                "سیستم عامل",
                "چیپ ست",
                "پردازنده",
                "گرافیک",
                "سنسورها",
                "نوع پیام ها",
                "مرورگر",
                "رادیو",
                "بازی ها",
                "ساعت",
                "آلارم",
                "GPS",
                "جاوا",
                "رنگ بندی",
                "باتری",
                "حالت انتظار",
                "حالت تماس",
                "مشخصات بدنه",
                "جزئیات دیگر"
        };

        // Define Variables
        String specs = "", imageUrl = "<img src='phones/", fullImageUrl = "", tempStr = "";

        // Check For Image Type
        if (cursor.getString(3).contains( "http://" )) {

            fullImageUrl = "<img src='" + cursor.getString(3) + "' alt='تصویر موجود نیست' />";
        }
        else {

            fullImageUrl = imageUrl + cursor.getString(3) + "' alt='تصویر موجود نیست' />";
        }

        // Create Specifications Table
        for(int i = 1; i <= 53; i++) {

            // rowTips is indexed by column number, so its 54 labels must stay in the table's
            // column order; the loop skips the labels marked category and image at columns 2 and
            // 3, and any null column adds neither a row nor the section header that column would
            // open.
            if(i != 2 && i != 3 && cursor.getString(i) != null) {

                // Add Title
                if(i == 1) {
                    // Each section header is emitted only when its opening column is non-null, so
                    // if column 10 is null the following rows join the previous section; a header
                    // is still written when the value later turns empty and no row follows it.
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>مشخصات اصلی</th></tr>";
                }
                if(i == 10) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>مشخصات بدنه</th></tr>";
                }
                if(i == 12) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>صفحه نمایش</th></tr>";
                }
                if(i == 16) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>صدا</th></tr>";
                }
                if(i == 19) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>حافظه</th></tr>";
                }
                if(i == 23) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>شبکه های ارتباطی</th></tr>";
                }
                if(i == 31) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>دوربین</th></tr>";
                }
                if(i == 35) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>سایر مشخصات</th></tr>";
                }
                if(i == 49) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>باتری</th></tr>";
                }
                if(i == 52) {
                    specs += "<tr class='colorful'><th colspan='2'><div class='red'></div><div class='yellow'></div><div class='green'></div><div class='aqua'></div><div class='blue'></div></th></tr>" +
                            "<tr class='normal'><th colspan='2'>دیگر مشخصات</th></tr>";
                }

                // Processing Data - To Unify Data
                tempStr = cursor.getString(i);
                // Only values exactly equal to Yes or No become check or cross images; compound
                // values such as Yes, with A-GPS fall through to the substring replacements
                // further down.
                if(tempStr.equals( "Yes" )) {
                    tempStr = "<img src='images/check.png' alt='' />";
                }
                else if(tempStr.equals( "No" )) {
                    tempStr = "<img src='images/uncheck.png' alt='' />";
                }

                // Processing Data - Translation
                tempStr = tempStr.replace( "Micro-SIM", "میکرو سیم" );
                tempStr = tempStr.replace( "Nano-SIM", "نانو سیم" );
                tempStr = tempStr.replace( "Dual SIM", "دو سیم کارت" );
                tempStr = tempStr.replace( "Mini-SIM", "مینی سیم" );
                tempStr = tempStr.replace( "Optional ", "اختیاری " );
                tempStr = tempStr.replace( "Triple SIM ", "سه سیم کارت" );
                tempStr = tempStr.replace( "dual call ", "دو تماس همزمان" );
                tempStr = tempStr.replace( "dual stand-by", "حالت انتظار همزمان" );
                tempStr = tempStr.replace( "triple stand-by", "حالت انتظار همزمان" );
                tempStr = tempStr.replace( "Non-removable", "غیر قابل جابجایی" );
                tempStr = tempStr.replace( "Vibration", "ویبراتور" );
                tempStr = tempStr.replace( "Downloadable polyphonic ", "پلی فونیک قابل دانلود" );
                tempStr = tempStr.replace( "Polyphonic", "پلی فونیک" );
                tempStr = tempStr.replace( "proprietary ringtones", "زنگ اختصاصی" );
                tempStr = tempStr.replace( " mm ", " میلی متر " );
                tempStr = tempStr.replace( "NULL", "" );
                tempStr = tempStr.replace( "January", "ژانویه" );
                tempStr = tempStr.replace( "February", "فوریه" );
                tempStr = tempStr.replace( "March", "مارس" );
                tempStr = tempStr.replace( "April", "آوریل" );
                tempStr = tempStr.replace( "May", "مه" );
                tempStr = tempStr.replace( "June", "ژوئن" );
                tempStr = tempStr.replace( "July", "ژوئیه" );
                tempStr = tempStr.replace( "August", "اوت" );
                tempStr = tempStr.replace( "September", "سپتامبر" );
                tempStr = tempStr.replace( "October", "اکتبر" );
                tempStr = tempStr.replace( "November", "نوامبر" );
                tempStr = tempStr.replace( "December", "دسامبر" );

                // Processing Data - Translation
                if(i == 9) {
                    // The full Coming soon. Exp. release phrase must be replaced before plain
                    // Coming soon; the other way round, the shorter match would rewrite the start
                    // of the phrase and the longer one would no longer match.
                    tempStr = tempStr.replace( "Coming soon. Exp. release", "بزودی از تاریخ" );
                    tempStr = tempStr.replace( "Coming soon", "بزودی" );
                    tempStr = tempStr.replace( "Available. Released ", "موجود در بازار، از تاریخ " );
                }
                if(i == 10) {

                    tempStr = tempStr.replace( "in", "اینچ" );
                }
                if(i == 11) {

                    tempStr = tempStr.replace( "g", "گرم" );
                    // Keeps only the text before the first opening parenthesis; for example 155 g
                    // (5.47 oz) has its unit translated and then loses the parenthesised part,
                    // leaving the number, the unit and a trailing space.
                    tempStr = tempStr.split( "\\(")[0];
                }
                if(i == 39) {
                    tempStr = tempStr.replace( "Accelerometer", "شتاب سنج" );
                    tempStr = tempStr.replace( "accelerometer", "شتاب سنج" );
                    tempStr = tempStr.replace( "Fingerprint", "اسکنر اثر انگشت" );
                    tempStr = tempStr.replace( "gyro", "ژیروسکوپ" );
                    tempStr = tempStr.replace( "compass", "قطب نما" );
                    tempStr = tempStr.replace( "proximity", "حسگر مجاورت" );
                    tempStr = tempStr.replace( "barometer", "فشار سنج" );
                    tempStr = tempStr.replace( "temperature", "دماسنج" );
                    tempStr = tempStr.replace( "humidity", "رطوبت سنج" );
                    tempStr = tempStr.replace( "gesture", "حرکت سنج" );
                    tempStr = tempStr.replace( "heart rate", "سنجش ضربان قلب" );
                }
                if(i == 46 || i == 47) {
                    // Substring replacements here handle compound values: in Yes, with A-GPS both
                    // Yes and with A- are replaced, leaving GPS after the translated words.
                    tempStr = tempStr.replace( "Yes", "بله" );
                    tempStr = tempStr.replace( "No", "خیر" );
                    tempStr = tempStr.replace( "with A-", "با اینترنت" );
                }
                if(i == 50 || i == 51) {
                    tempStr = tempStr.replace( "Up to", "تا" );
                    tempStr = tempStr.replace( " h", " ساعت" );
                    tempStr = tempStr.replace( "hours", "ساعت" );
                    tempStr = tempStr.replace( " min", " دقیقه" );
                }
                if(i == 52 || i == 53) {

                    // Puts a line break before every dash followed by a space, so dashed items in
                    // columns 52 and 53 render on separate lines.
                    tempStr = tempStr.replace( "- ", "<br/>- " );
                }

                // Direction Detection
                String direction = "";
                // The listed columns are forced left-to-right and left-aligned; every other column
                // gets no inline style.
                if( i == 1 || i == 4 || i == 5 || i == 6 || i == 10 || i == 12 || i == 13 || i == 15 || i == 25 || i == 31 || i == 32 || i == 33 || i == 34 || i == 35 || i == 36 || i == 37 || i == 38 || i == 40 || i == 41 || i == 48 || i == 49 || i == 52 || i == 53 ) {
                    direction = "style='direction: ltr; text-align: left;'";
                }

                // Add To Specs with Row Tips
                if(!tempStr.equals( "" )) {
                    // A value left empty by the replacements, such as one that held only NULL,
                    // adds no table row.
                    specs += "<tr>"
                            + "<td width='35%'>" + rowTips[i] + "</td>"
                            + "<td width='65%' " + direction + ">" + tempStr + "</td>"
                            + "</tr>";
                }
            }
        }

        // Get Page Template
        String pageTemplate = "";
        try {
            // The template is read whole into a buffer sized by available(), then its
            // {this_image}, {phone_id} and {table} placeholders are filled; any exception here is
            // swallowed and the method returns an empty string, which loadPhone still loads.
            InputStream is = getAssets().open( "templates/ShowPhone.html" );
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            pageTemplate = new String(buffer);

            // Set Content To Template
            pageTemplate = pageTemplate.replace( "{this_image}", fullImageUrl );
            pageTemplate = pageTemplate.replace( "{phone_id}", this.phoneId );
            pageTemplate = pageTemplate.replace( "{table}", specs );
        } catch (Exception ex ) {}

        // Return Specs Output
        return pageTemplate;
    }

    // Load Phone
    private void loadPhone() {

        // Connect to Database
        database = new DatabaseHelper(this).getReadableDatabase();

        // Get Phone From Table
        Cursor cursor = null;
        try
        {
            // The id is bound as a query argument. The result of moveToFirst is not checked, so
            // when no row matches, the column reads in buildSpecsHtml throw and the catch below
            // closes everything and leaves the screen.
            cursor = database.rawQuery("SELECT * FROM `phones` WHERE `id` = ?", new String[] {this.phoneId});
            cursor.moveToFirst();

            // Open Webview
            webView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultFontSize( 12 );
            webSettings.setDefaultTextEncodingName( "utf-8" );
            // JavaScript must be on for the page functions that showComments calls and for the app
            // bridge added below.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Build Specifications Table
            String specs = buildSpecsHtml( cursor );

            // Close Cursor
            cursor.close();

            // Prepare Web View
            webView.setVisibility( View.VISIBLE );
            // Returning true consumes every long press, so the WebView's own long-press handling
            // never runs.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    // Disable Long Press
                    return true;
                }
            });
            webView.setLongClickable( false );
            webView.setHapticFeedbackEnabled( false );
            // Exposes JsBridge to the page's scripts as the global object app; it is added before
            // loadDataWithBaseURL so that the scripts of this first load can already see it.
            webView.addJavascriptInterface( new JsBridge(this), "app" );
            // The asset base URL lets relative paths in the template and the table, such as
            // phones/ and images/check.png, load from the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", specs, "text/html", "utf-8", null );

            // Close Database
            database.close();

            // Load Comments
            loadComments();
        }
        catch (Exception ex)
        {
            // Any failure in the steps above, including a missing row, closes the cursor and the
            // database and then finishes the activity through onBackPressed.
            if (cursor != null) {
                cursor.close();
            }
            database.close();
            onBackPressed();
        }
    }

    /**
     * Each call starts a fresh LoadCommentsTask; showComments resets the comment count before
     * filling, so a repeat call does not add to the old total.
     */
    public void loadComments() {

        // Create New Instance
        new LoadCommentsTask().execute();
    }

    /**
     * Returns the activity created most recently, or null if no ShowPhone has been created yet.
     */
    public static ShowPhone getInstance() {

        return instance;
    }

    // Comment Load Task
    private class LoadCommentsTask extends AsyncTask<Integer, Integer, String> {

        /**
         * The values are not used.
         */
        protected String doInBackground(Integer... params) {

            // Fetch Data
            return fetchComments(params);
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread with the fetched text, which is needed because showComments calls
         * the WebView.
         */
        protected void onPostExecute(String result) {

            // Show Result
            showComments( result );
        }

        protected void onPreExecute() {

        }

        /**
         * Runs on the background thread; the phone id is appended as the phone_id query parameter,
         * and the response is read straight after execute() within this same call.
         */
        protected String fetchComments(Integer... data) {

            // Build Web Request
            fetcher = new PostRequest(getApplicationContext());
            fetcher.setUrl("https://www.phonereviews.example/mobankapi/review_list_new.php?sort=desc&phone_id=" + phoneId);
            fetcher.execute();

            // Return Response
            return fetcher.getResponse();
        }

        /**
         * Fills one comment template for either a top-level comment or an answer; if any required
         * JSON field is missing, the exception is caught and an empty string is returned, so that
         * entry renders nothing.
         */
        private String formatComment(String template, JSONObject answerObj, String type, String answers) {

            // Create Comment Output
            String output = "";
            try {

                // User text fields are HTML-encoded before insertion, {selfAnswers} is inserted as
                // is because it is already-built answer HTML, and {showPhone} adds a phone div
                // only for the top-level call, which passes the literal comment, while answers get
                // an empty string.
                Integer cmId = answerObj.getInt("comment_id");
                // rating_list holds comment ids wrapped in pipes, and matching on |id| avoids
                // partial hits: with |12|40| stored, id 4 searches for |4| and is not found, while
                // id 40 is found and gets the disabled class.
                String disabledClass = "";

                // Check If User Has Rated It Or Not
                if(prefs.getString("rating_list", "").contains("|" + cmId + "|")) {

                    disabledClass = " disabled";
                }

                // Parsing Comment
                output = template.replace("{name}", TextUtils.htmlEncode(answerObj.getString("name")))
                        .replace("{phone}", TextUtils.htmlEncode(answerObj.getString("phone")))
                        .replace("{gravatar}", TextUtils.htmlEncode(answerObj.getString("gravatar")))
                        .replace("{phoneId}", String.valueOf(answerObj.getInt("id")))
                        .replace("{message}", TextUtils.htmlEncode(answerObj.getString("message")))
                        .replace("{date}", TextUtils.htmlEncode(answerObj.getString("date")))
                        .replace("{plus}", TextUtils.htmlEncode(answerObj.getString("plus")))
                        .replace("{minus}", TextUtils.htmlEncode(answerObj.getString("minus")))
                        .replace("{commentId}", cmId.toString())
                        .replace("{type}", type)
                        .replace("{disabledClass}", disabledClass)
                        .replace("{selfAnswers}", answers)
                        .replace("{showPhone}", (type == "comment") ? "<div class='phone'>" + TextUtils.htmlEncode(answerObj.getString("phone")) + "</div>" : "");
            }
            catch (Exception e) { /* Ignore Error */ }

            // Return Comment
            return output;
        }

        /**
         * Clears the page's count and the field first, so a null response leaves zero shown and
         * nothing filled in.
         */
        protected void showComments(String jsonText) {

            // Reset Comments Num
            webView.loadUrl("javascript:setCommentNum( 0 )");
            commentCount = 0;

            // Show Comments
            if(jsonText != null) {

                try {

                    // Get Template
                    InputStream is = getAssets().open("templates/CommentBox.html");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    String commentTemplate = new String(buffer);

                    // Process Comments
                    JSONObject mainObj = new JSONObject(jsonText);
                    // The response is an object keyed "1" to "n", each value a JSON string holding
                    // one comment; the loop relies on these keys running consecutively from 1, and
                    // answers use the same scheme inside answers.
                    String allComments = "", comment = "", answers = "";
                    JSONObject tempObj = null, valueObj = null;

                    // Process Comments
                    for(int i = 1; i < mainObj.length()+1; i++) {

                        // Process Comment
                        valueObj = new JSONObject(mainObj.getString("" + i));

                        // Process Answers
                        answers = "";
                        // Answers are rendered first so their combined HTML can be placed in the
                        // parent's {selfAnswers}; commentCount counts answers and comments alike,
                        // so two comments where the first has three answers give 5.
                        if(valueObj.getString("has-answers").equals("true")) {

                            // Process All Answers
                            tempObj = valueObj.getJSONObject("answers");
                            for(int j = 1; j < tempObj.length()+1; j++) {

                                // Parse Answer
                                answers += formatComment( commentTemplate, new JSONObject(tempObj.getString("" + j)), "answer", "" );

                                // Add Comment Count
                                commentCount++;
                            }
                        }

                        // Parse Comment
                        comment = formatComment( commentTemplate, valueObj, "comment", answers );
                        // allComments is sent to the page only after the whole loop, so an
                        // exception on any entry means fillComments is never called and the page
                        // keeps the zero count set at the start.
                        allComments += comment;

                        // Add Comment Count
                        commentCount++;

                    }

                    // Show All Comments (quoted as a safe JavaScript string literal)
                    webView.loadUrl( "javascript:fillComments( " + JSONObject.quote(allComments) + " )" );

                    // Show Comments Number
                    webView.loadUrl( "javascript:setCommentNum( \"" + commentCount + "\" )" );

                }
                catch (Exception e) { /* Ignore Error */ }

            }

        }

    }

    public class JsBridge {

        private Context context;

        public JsBridge( Context context) {

            this.context = context;
        }

        /**
         * A user counts as logged in when userid in the default preferences is above 0; otherwise
         * the Login screen is opened with add_comment set and the same phone id.
         */
        @JavascriptInterface
        public void showCommentForm(String phoneId) {

            Intent intent;

            // Check For User Login
            if(prefs.getInt("userid", 0) > 0) {

                // Switch To Add Comment Activity
                intent = new Intent( getApplicationContext(), AddComment.class );
                intent.putExtra("phone_id", phoneId);
            }
            else {

                // Switch to Login Activity
                intent = new Intent( getApplicationContext(), Login.class );
                intent.putExtra("phone_id", phoneId);
                intent.putExtra("add_comment", true);
            }
            startActivity(intent);
        }

        /**
         * Uses the same login check as showCommentForm, and passes cm_id, the comment being
         * answered, to whichever screen is opened.
         */
        @JavascriptInterface
        public void answerReview(String phoneId, String commentId) {

            Intent intent;

            // Check For User Login
            if(prefs.getInt("userid", 0) > 0) {

                // Switch To Add Comment Activity
                intent = new Intent( getApplicationContext(), AddComment.class );
                intent.putExtra("phone_id", phoneId);
                intent.putExtra("cm_id", commentId);
            }
            else {

                // Switch to Login Activity
                intent = new Intent( getApplicationContext(), Login.class );
                intent.putExtra("phone_id", phoneId);
                intent.putExtra("cm_id", commentId);
                intent.putExtra("add_comment", true);
            }
            startActivity(intent);
        }

        /**
         * The RatingSubmitter is created and not kept here; the comment id and rate are passed on
         * exactly as the page sent them.
         */
        @JavascriptInterface
        public void setCommentRating(String commentId, String rate) {

            new RatingSubmitter( ShowPhone.this, commentId, rate );
        }

        /**
         * Creates a CommentReportDialog for the given comment id; the instance is not stored here.
         */
        @JavascriptInterface
        public void setCommentReporting(String commentId) {

            new CommentReportDialog( ShowPhone.this, commentId );
        }
    }

}
