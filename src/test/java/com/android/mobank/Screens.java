package com.android.mobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobank.classes.PostRequest;
import com.yektamaram.mobank.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Moves through the app as a user does, from screen to screen. */
final class Screens {

    private Screens() {
    }

    static MainActivity home() {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The activity that from started last, checked to be of that type, and brought up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // This takes the intent off the started list, so a second call needs a second start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new screen is a fresh instance built from the recorded intent, so only what the
        // intent carries reaches it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks a drawer item, and lets its 200 ms delay pass. */
    static void drawerClick(MainActivity home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(null, position, position);
        // 250 ms covers the drawer's 200 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms give about ten seconds, plus the idle time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until an alert dialog of the app shows. */
    static void waitForDialog() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types the text into a field, which then has the focus. */
    static void fill(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
        // The focus is set by hand, since setText does not move it.
        shadowOf(activity).setCurrentFocus(field);
    }

    static String page(Activity activity, int webViewId) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    static Object bridge(Activity activity, int webViewId) {
        // "app" is the name under which the screens register their JavaScript interface.
        return shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("app");
    }

    static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    static String dialogMessage() {
        // This throws a NullPointerException when no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Registers a new user with the backend and stores its userid and hash, as Registration does. */
    static int signIn(String email) throws Exception {
        PostRequest request = new PostRequest(RuntimeEnvironment.getApplication());
        request.setUrl("https://www.api-server.example/mobankapi/user.php");
        request.addParam("action", "register");
        request.addParam("fullname", "کاربر آزمایشی");
        request.addParam("email", email);
        // The password goes as an MD5 digest, as Registration sends it.
        request.addParam("password", Registration.md5("secret"));
        request.addParam("gender", "0");
        request.execute();
        JSONObject answer = new JSONObject(request.getResponse());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("userid", answer.getInt("userid")).putString("hash", answer.getString("hash")).apply();
        return answer.getInt("userid");
    }
}
