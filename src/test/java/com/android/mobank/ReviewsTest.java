/*
 * Checks review features end to end against the HTTPS server that BackendServer runs in its own
 * process. The server is started once and shared by every test, so users, reviews, votes and
 * reports added by one test stay for the next until it is stopped and started again. A phone
 * page's reviews are read by swapping in a WebViewClient that records every javascript: URL sent
 * to the page, then decoding the argument of the last fillComments call. Screens.signIn registers
 * a new user on the server and stores its userid and hash in the default preferences the app
 * reads, so each test that signs in uses its own email.
 */
package com.android.mobank;

import static com.android.mobank.Screens.bridge;
import static com.android.mobank.Screens.dialogMessage;
import static com.android.mobank.Screens.dialogTitle;
import static com.android.mobank.Screens.fill;
import static com.android.mobank.Screens.home;
import static com.android.mobank.Screens.next;
import static com.android.mobank.Screens.page;
import static com.android.mobank.Screens.signIn;
import static com.android.mobank.Screens.waitForDialog;
import static com.android.mobank.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.mobank.classes.PostRequest;
import com.yektamaram.mobank.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** A phone's reviews, writing and answering, the reviews page, rating and reporting. */
@RunWith(MobankTestRunner.class)
public class ReviewsTest {

    /**
     * start returns at once when the server process is already running.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    /**
     * Opens a phone through the home WebView's "app" JavaScript interface, then builds ShowPhone
     * from the started intent.
     */
    private static ShowPhone openPhone(String id, String title) {
        MainActivity home = home();
        ((MainActivity.JsBridge) bridge(home, R.id.webNewModels)).showPhone(id, title);
        return next(home, ShowPhone.class);
    }

    /** The scripts that the phone's page runs from now on. */
    private static List<String> scripts(ShowPhone phone) {
        List<String> scripts = new ArrayList<>();
        WebView webView = (WebView) phone.findViewById(R.id.webView);
        // The app's own client first gets the callbacks for the page already loaded, so whatever
        // it does on load runs before that client is replaced.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // From here on, each URL sent to the view reaches onPageStarted and is added in order. The
        // returned list keeps filling as the app runs more scripts.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                scripts.add(url);
            }
        });
        return scripts;
    }

    /** The reviews' HTML that the page was last given. */
    private static String filled(List<String> scripts) throws JSONException {
        // The last fillComments call wins; if there is none, the fallback "( \"\" )" yields the
        // empty string.
        String script = scripts.stream().filter(s -> s.startsWith("javascript:fillComments( ")).reduce((a, b) -> b).orElse("( \"\" )");
        // The text between "( " and the last " )" is a JSON string literal, and wrapping it as a
        // one-element array lets JSONArray unescape it. For example, fillComments( "a\"b" ) gives
        // a"b.
        return new JSONArray("[" + script.substring(script.indexOf("( ") + 2, script.lastIndexOf(" )")) + "]").getString(0);
    }

    private static void send(AddComment form, String text) throws InterruptedException {
        fill(form, R.id.textArea, text);
        form.findViewById(R.id.sendButton).performClick();
        // Returns only once the success dialog shows; dialogMessage reads the message view of the
        // latest dialog.
        waitUntil(() -> dialogMessage().equals("دیدگاه شما باموفقیت ثبت شد."));
    }

    @Test
    public void aPhonesPageShowsItsReviewsWithTheirAnswersAndCount() throws Exception {
        ShowPhone phone = openPhone("2", "Apple iPhone X");
        List<String> scripts = scripts(phone);
        // loadComments is called directly; the count script with "3" shows that phone 2's reviews
        // have arrived and been filled in.
        phone.loadComments();
        waitUntil(() -> scripts.contains("javascript:setCommentNum( \"3\" )"));
        String comments = filled(scripts);
        // Top-level reviews and answers use different box classes, so both kinds must be present.
        assertTrue(comments.contains("<div class='comment-box comment'>"));
        assertTrue(comments.contains("<div class='message'>صفحه نمایش فوق العاده ای دارد و ساخت آن بی نقص است.</div>"));
        assertTrue(comments.contains("<div class='comment-box answer'>"));
        assertTrue(comments.contains("موافقم، ولی قیمتش خیلی بالاست."));
        // newest first
        assertTrue(comments.indexOf("تشخیص چهره") < comments.indexOf("صفحه نمایش فوق العاده"));
    }

    @Test
    public void writingAReviewNeedsALoginAndATextThenThePageShowsIt() throws Exception {
        ShowPhone phone = openPhone("5", "Huawei P10");
        ShowPhone.JsBridge page = (ShowPhone.JsBridge) bridge(phone, R.id.webView);
        // When signed out, asking for the form starts Login with the add_comment flag instead of
        // opening the form.
        page.showCommentForm("5");
        Intent login = shadowOf(phone).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("add_comment", false));

        // signIn only writes to the server and the preferences, and the same bridge call now opens
        // AddComment.
        signIn("writer@example.com");
        page.showCommentForm("5");
        AddComment form = next(phone, AddComment.class);
        // Sending with empty text shows a dialog instead of posting. The dialog is dismissed so
        // the next wait only sees the later one.
        form.findViewById(R.id.sendButton).performClick();
        assertEquals("لطفا دیدگاه خود را وارد کنید", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Recording starts before sending, so the reload that follows the saved review is caught.
        List<String> scripts = scripts(phone);
        send(form, "باتری این گوشی عالی است.");
        waitUntil(() -> scripts.contains("javascript:setCommentNum( \"1\" )"));
        assertTrue(filled(scripts).contains("باتری این گوشی عالی است."));
    }

    @Test
    public void aReviewThatCanNotBeSentIsNotShownAsSaved() throws Exception {
        signIn("offline@example.com");
        ShowPhone phone = openPhone("1", "Apple iPhone 8");
        ((ShowPhone.JsBridge) bridge(phone, R.id.webView)).showCommentForm("1");
        AddComment form = next(phone, AddComment.class);
        // The server is stopped only after the form is open, so only the send finds no server. The
        // finally block starts it again, from its seed data, for later tests.
        BackendServer.stop();
        try {
            fill(form, R.id.textArea, "طراحی زیبایی دارد.");
            form.findViewById(R.id.sendButton).performClick();
            waitUntil(() -> "دستگاه شما به اینترنت متصل نیست !".equals(ShadowToast.getTextOfLatestToast()));
            // The latest dialog is no AlertDialog, so no success message was shown, and the form
            // stays open.
            assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            assertFalse(form.isFinishing());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void theReviewsPageShowsLatestMostLikedAndAuthorsAndReloadsAfterAnAnswer() throws Exception {
        signIn("answerer@example.com");
        MainActivity home = home();
        home.findViewById(R.id.textUserReviews).performClick();
        CommentsList reviews = next(home, CommentsList.class);
        // The reviews page arrives from the server in the background; waitUntil pumps the main
        // looper until some HTML has been loaded.
        waitUntil(() -> page(reviews, R.id.webView1) != null);
        String page = page(reviews, R.id.webView1);
        // The page has sections marked list1, list2 and list3 (latest, most liked, then authors);
        // each slice runs up to the next marker.
        String latest = page.substring(page.indexOf("id='list1'"), page.indexOf("id='list2'"));
        String liked = page.substring(page.indexOf("id='list2'"), page.indexOf("id='list3'"));
        assertTrue(latest.indexOf("دوربین آن در نور کم") < latest.indexOf("صفحه نمایش فوق العاده"));
        assertTrue(liked.indexOf("باتری آن یک روز کامل") < liked.indexOf("صفحه نمایش فوق العاده"));
        assertTrue(page.contains("<div class='phone'>Samsung Galaxy S8</div>"));
        // Authors carry medal images by rank, gold for the first.
        assertTrue(page.contains("<div class='comment-box authors'><img src='images/medal_gold.png' alt=''/><span>علی رضایی</span></div>"));
        assertTrue(page.contains("<img src='images/medal_bronze.png' alt=''/><span>رضا کریمی</span>"));

        CommentsList.JsBridge bridge = (CommentsList.JsBridge) bridge(reviews, R.id.webView1);
        bridge.showPhone("3", "Samsung Galaxy S8");
        next(reviews, ShowPhone.class);

        // Answering review 6 of phone 3 opens AddComment from the reviews page.
        bridge.answerReview("3", "6");
        AddComment form = next(reviews, AddComment.class);
        send(form, "کاملا موافقم.");
        // After the answer is saved, the same reviews activity reloads its page, which then
        // contains the answer.
        waitUntil(() -> page(reviews, R.id.webView1).contains("کاملا موافقم."));
    }

    @Test
    public void ratingAndReportingAReviewReachTheBackend() throws Exception {
        ShowPhone phone = openPhone("3", "Samsung Galaxy S8");
        ShowPhone.JsBridge page = (ShowPhone.JsBridge) bridge(phone, R.id.webView);
        page.setCommentRating("3", "plus");
        // The app records rated review ids in rating_list between pipes; the wait ends when "|3|"
        // appears.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(phone).getString("rating_list", "").contains("|3|"));
        List<String> scripts = scripts(phone);
        phone.loadComments();
        // Any count will do here, since only the rated review's markup is checked.
        waitUntil(() -> scripts.stream().anyMatch(script -> script.startsWith("javascript:setCommentNum( \"")));
        String comments = filled(scripts);
        String rated = comments.substring(comments.indexOf("باتری آن یک روز کامل"));
        // The rated review's action links are disabled and its plus count now reads 8.
        assertTrue(rated.startsWith("باتری آن یک روز کامل کار می کند.</div>\n\t<div class='actions disabled'>"));
        assertTrue(rated.contains("rate(this, '3', 'plus')\">+ <span>8</span>"));

        page.setCommentReporting("6");
        waitForDialog();
        assertEquals("گزارش تخلف", dialogTitle());
        // Reporting asks for confirmation first; button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(() -> "گزارش شما ثبت شد.".equals(ShadowToast.getTextOfLatestToast()));
        // The report count is read straight from the server. Key "1" is the first entry of phone
        // 3's newest-first list, expected to be review 6, with one report.
        PostRequest reviews = new PostRequest(RuntimeEnvironment.getApplication());
        reviews.setUrl("https://www.phonereviews.example/mobankapi/review_list_new.php?sort=desc&phone_id=3");
        reviews.execute();
        assertEquals(1, new JSONObject(reviews.getResponse()).getJSONObject("1").getInt("reports"));
    }
}
