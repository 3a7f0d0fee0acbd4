/*
 * Runs account flows end to end against a local BackendServer started once for the class. It
 * covers a catalog update from the drawer, registration with its field checks and a duplicate
 * email, login with a wrong and a right password, and loading and saving the profile. Each test
 * drives the screens, clicks their buttons and waits for the background requests before reading
 * the dialogs, toasts, shared preferences and drawer entries they change.
 */
package com.android.mobank;

import static com.android.mobank.Screens.dialogMessage;
import static com.android.mobank.Screens.dialogTitle;
import static com.android.mobank.Screens.drawerClick;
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
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mobank.classes.Comment;
import com.yektamaram.mobank.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Update the catalog, register, log in and edit the profile, against the backend stand-in. */
@RunWith(MobankTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    /**
     * These are the default preferences the screens write to, so the stored userid and hash can be
     * read back here.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void updateAddsTheNewPhonesAndReplacesTheTopList() throws Exception {
        // Drawer entry 3 runs the update. The dialog must report 3 new models, and the new models
        // page must show the XS image and list iPhone X before Galaxy S8 in the top list.
        MainActivity home = home();
        drawerClick(home, 3);
        waitForDialog();
        assertEquals("بروزرسانی با موفقیت انجام شد و تعداد 3 مدل جدید اضافه گردید.", dialogMessage());
        String page = page(home, R.id.webNewModels);
        assertTrue(page.contains("<img src='http://www.catalog-service.example/phones/apple_iphone_xs.png' alt=''>Apple iPhone XS"));
        String top = page.substring(page.indexOf("id='top'"));
        assertTrue(top.indexOf("Apple iPhone X<") < top.indexOf("Samsung Galaxy S8<"));

        ShadowDialog.getLatestDialog().dismiss();
        // A second update right after the first finds nothing new, so its message starts
        // differently. This relies on the first update having stored the models.
        drawerClick(home, 3);
        waitForDialog();
        assertTrue(dialogMessage().startsWith("متاسفانه مدل جدیدی"));
    }

    @Test
    public void registrationChecksItsFieldsThenMakesTheAccount() throws Exception {
        MainActivity home = home();
        drawerClick(home, 1);
        Registration registration = next(home, Registration.class);
        // Each row holds an email, a password and the expected error, and breaks exactly one rule.
        // For example, "abc" with a valid email fails only on length.
        String[][] cases = {
            {"", "secret", "لطفا آدرس ایمیل خود را وارد کنید."},
            {"new@example.com", "", "لطفا رمز عبور خود را وارد کنید."},
            {"not-an-email", "secret", "آدرس ایمیل وارد شده نامعتبر است."},
            {"new@example.com", "abc", "طول رمز عبور باید حداقل ۴ حرف باشد."},
        };
        for (String[] c : cases) {
            fill(registration, R.id.emailInput, c[0]);
            fill(registration, R.id.passwordInput, c[1]);
            registration.findViewById(R.id.submitRegister).performClick();
            assertEquals("خطا", dialogTitle());
            assertEquals(c[2], dialogMessage());
            // The dialog is dismissed so that the next case's dialog is the latest one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Failed checks must leave the screen open.
        assertFalse(registration.isFinishing());

        fill(registration, R.id.fullNameInput, "مریم");
        fill(registration, R.id.emailInput, "maryam@example.com");
        fill(registration, R.id.passwordInput, "secret");
        registration.findViewById(R.id.femaleArea).performClick();
        registration.findViewById(R.id.submitRegister).performClick();
        // The request runs in the background, so the test waits for the screen to finish before
        // reading the stored account.
        waitUntil(registration::isFinishing);
        assertTrue(prefs().getInt("userid", 0) > 0);
        // The hash the backend returns is expected to be 32 characters long.
        assertEquals(32, prefs().getString("hash", "").length());
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        // Once signed in, drawer entry 1 must be the logout item.
        assertEquals("خروج از حساب کاربری", ((Comment) drawer.getAdapter().getItem(1)).getTitle());

        // A second registration with the same email must end on the duplicate-email message and
        // stay open.
        Registration again = Robolectric.buildActivity(Registration.class).setup().get();
        fill(again, R.id.emailInput, "maryam@example.com");
        fill(again, R.id.passwordInput, "other");
        again.findViewById(R.id.submitRegister).performClick();
        waitUntil(() -> dialogMessage().startsWith("ایمیل وارد شده تکراری"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginRefusesAWrongPasswordAndGoesOnToTheReviewForm() throws Exception {
        MainActivity home = home();
        // With add_comment set, Login goes on to AddComment after success and carries phone_id
        // along.
        Intent intent = new Intent().putExtra("phone_id", "3").putExtra("add_comment", true);
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        login.findViewById(R.id.submitLogin).performClick();
        // With empty fields, the email error shows at once and no request is made.
        assertEquals("لطفا آدرس ایمیل خود را وارد کنید.", dialogMessage());

        fill(login, R.id.emailInput, "sara@example.com");
        fill(login, R.id.passwordInput, "wrong");
        login.findViewById(R.id.submitLogin).performClick();
        waitUntil(() -> dialogMessage().equals("ایمیل یا رمز عبور اشتباه است."));
        // A refused login stores nothing, so userid keeps its default of 0.
        assertEquals(0, prefs().getInt("userid", 0));

        fill(login, R.id.passwordInput, "sara12345");
        login.findViewById(R.id.submitLogin).performClick();
        waitUntil(login::isFinishing);
        // The right password signs in the account whose userid the backend gives as 2, and drawer
        // entry 0 becomes the profile item.
        assertEquals(2, prefs().getInt("userid", 0));
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        assertEquals("پروفایل کاربری", ((Comment) drawer.getAdapter().getItem(0)).getTitle());
        // The started intent must target AddComment and hold phone_id "3", copied from Login's own
        // intent.
        Intent form = shadowOf(login).getNextStartedActivity();
        assertEquals(AddComment.class.getName(), form.getComponent().getClassName());
        assertEquals("3", form.getStringExtra("phone_id"));
    }

    @Test
    public void profileEditLoadsTheProfileAndSavesIt() throws Exception {
        signIn("profile@example.com");
        MainActivity home = home();
        drawerClick(home, 0);
        ProfileEdit edit = next(home, ProfileEdit.class);
        EditText name = (EditText) edit.findViewById(R.id.fullNameInput);
        // The profile loads in the background, so the test waits until the name field is filled.
        waitUntil(() -> name.getText().length() > 0);
        assertEquals("کاربر آزمایشی", name.getText().toString());
        assertEquals("profile@example.com", ((EditText) edit.findViewById(R.id.emailInput)).getText().toString());

        name.setText("نام تازه");
        edit.findViewById(R.id.femaleArea).performClick();
        edit.findViewById(R.id.submitEdit).performClick();
        waitUntil(edit::isFinishing);

        ProfileEdit reopened = Robolectric.buildActivity(ProfileEdit.class).setup().get();
        EditText newName = (EditText) reopened.findViewById(R.id.fullNameInput);
        waitUntil(() -> newName.getText().length() > 0);
        assertEquals("نام تازه", newName.getText().toString());
        // The female choice must survive the save, so the reopened screen shows the girl_active
        // icon.
        assertEquals(R.drawable.girl_active, shadowOf(((android.widget.ImageView) reopened.findViewById(R.id.girlIcon)).getDrawable()).getCreatedFromResId());

        // a save that gets no reply says so, though the load had one
        BackendServer.stop();
        try {
            reopened.findViewById(R.id.submitEdit).performClick();
            waitUntil(reopened::isFinishing);
            assertEquals("دستگاه شما به اینترنت متصل نیست !", ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is restarted in finally so later tests have a backend even when an
            // assertion fails.
            BackendServer.start();
        }
    }
}
