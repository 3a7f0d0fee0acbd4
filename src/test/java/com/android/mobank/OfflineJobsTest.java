/*
 * Exercises the app's local screens under Robolectric. Each test builds MainActivity through
 * Screens.home and acts on it with clicks, drawer taps or calls on a page's JavaScript bridge. It
 * then uses Screens.next to check which activity was started and to build that activity from the
 * intent, so the test walks screen by screen. Assertions read what a screen shows: the HTML last
 * loaded into a WebView, list or grid adapters, spinner selections, toasts and whether an activity
 * is finishing. The state that tests change before building screens is the default
 * SharedPreferences (userid, hash) and the phones table of the app's SQLite database.
 */
package com.android.mobank;

import static com.android.mobank.Screens.bridge;
import static com.android.mobank.Screens.drawerClick;
import static com.android.mobank.Screens.home;
import static com.android.mobank.Screens.next;
import static com.android.mobank.Screens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.mobank.adapters.CategoryItem;
import com.android.mobank.classes.Category;
import com.android.mobank.classes.Comment;
import com.android.mobank.classes.DatabaseHelper;
import com.yektamaram.mobank.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no backend: home, search, brands, a phone's page, compare, log out, support, about. */
@RunWith(MobankTestRunner.class)
public class OfflineJobsTest {

    /** The titles of a list's items. */
    @SuppressWarnings("unchecked")
    private static <T> List<String> titles(Activity activity, int listId, Function<T, String> title) {
        // The cast to T is unchecked and erased, so a wrong T shows up as a ClassCastException
        // when title is applied, not on this line.
        List<String> titles = new ArrayList<>();
        Adapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(title.apply((T) adapter.getItem(i)));
        }
        return titles;
    }

    /**
     * Drawer items are Comment objects. Each call reads the adapter afresh, so a call after
     * refreshMenu or a logout sees the rebuilt menu.
     */
    private static List<String> drawerTitles(MainActivity home) {
        return titles(home, R.id.list_slidermenu, Comment::getTitle);
    }

    /** Gives a catalog phone another announcement date. */
    private static void setAnnounced(String id, String date) {
        // Tests call this before building any screen, so pages built afterwards read the changed
        // value.
        SQLiteDatabase database = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The values are bound, so a date such as "2017, May" needs no quoting; the id is matched
        // as given, e.g. "2".
        database.execSQL("UPDATE `phones` SET `announced` = ? WHERE `id` = ?", new Object[] {date, id});
        database.close();
    }

    /**
     * Result rows are CategoryItem objects; their titles come back in adapter order.
     */
    private static List<String> resultTitles(Result result) {
        return titles(result, R.id.listView, CategoryItem::getTitle);
    }

    @Test
    public void homeListsTheShippedPhonesAndItsDrawerFollowsTheUser() {
        MainActivity home = home();
        // This is the HTML last passed to loadDataWithBaseURL on the home WebView, or null if
        // nothing was loaded.
        String page = page(home, R.id.webNewModels);
        // Everything before the id='top' marker is the latest-phones list; the rest is the top
        // list checked on the next line.
        String latest = page.substring(0, page.indexOf("id='top'"));
        assertTrue(latest.indexOf("Huawei Mate 10 Pro") < latest.indexOf("Apple iPhone 8"));
        assertTrue(page.substring(page.indexOf("id='top'")).contains("<img src='phones/apple_iphone_x.png' alt=''>Apple iPhone X"));
        // With no userid stored, the drawer starts with its signed-out entries, and position 0
        // opens Login below.
        assertEquals("ورود", drawerTitles(home).get(0));
        assertEquals("عضویت", drawerTitles(home).get(1));

        // drawerClick also idles the main looper for 250 ms, past the drawer's 200 ms delay, so
        // the Login start is recorded before next checks it.
        drawerClick(home, 0);
        next(home, Login.class);

        // Only userid is stored, with no hash. refreshMenu rebuilds the drawer from it, giving the
        // signed-in entries and six items in all.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("userid", 7).apply();
        home.refreshMenu();
        assertEquals("پروفایل کاربری", drawerTitles(home).get(0));
        assertEquals("خروج از حساب کاربری", drawerTitles(home).get(1));
        assertEquals(6, drawerTitles(home).size());
    }

    @Test
    public void searchFindsPhonesByPartOfTheirNameAndAnEmptyNameGivesAToast() {
        MainActivity home = home();
        // Tapping the search tile starts Search and finishes home.
        home.findViewById(R.id.textSearchModel).performClick();
        assertTrue(home.isFinishing());
        Search search = next(home, Search.class);

        // With the input empty, the button only shows a toast and starts nothing.
        search.findViewById(R.id.search_button).performClick();
        assertEquals("لطفاً مدل گوشی را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.search_input)).setText("galaxy");
        search.findViewById(R.id.search_button).performClick();
        Result result = next(search, Result.class);
        // The titles are sorted because the order of matches is not checked, only that both phones
        // whose names contain "galaxy" are found.
        assertEquals(List.of("Samsung Galaxy Note8", "Samsung Galaxy S8"), resultTitles(result).stream().sorted().toList());

        ListView list = (ListView) result.findViewById(R.id.listView);
        // The S8's position is looked up, not assumed, and performItemClick is given a real row
        // view taken from the adapter.
        int s8 = resultTitles(result).indexOf("Samsung Galaxy S8");
        list.performItemClick(list.getAdapter().getView(s8, null, list), s8, s8);
        ShowPhone phone = next(result, ShowPhone.class);
        assertEquals("Samsung Galaxy S8", ((TextView) phone.findViewById(R.id.toolbar_text)).getText().toString());

        // Back from Result starts Search again with the keyword, which comes back upper-cased:
        // "galaxy" is shown as "GALAXY".
        result.onBackPressed();
        Search again = next(result, Search.class);
        assertEquals("GALAXY", ((EditText) again.findViewById(R.id.search_input)).getText().toString());
    }

    @Test
    public void searchWithNoMatchShowsNotFound() {
        // Result is built directly from an intent holding the keyword and is_back extras, without
        // passing through Search.
        Intent intent = new Intent().putExtra("keyword", "nokia").putExtra("is_back", 0);
        Result result = org.robolectric.Robolectric.buildActivity(Result.class, intent).setup().get();
        // A keyword that matches no catalog phone shows the not_found view and hides the list.
        assertEquals(View.VISIBLE, result.findViewById(R.id.not_found).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void aBrandOpensItsPhones() {
        MainActivity home = home();
        home.findViewById(R.id.textCategory).performClick();
        CategoryGrid grid = next(home, CategoryGrid.class);
        GridView gridView = (GridView) grid.findViewById(R.id.gridview);
        int samsung = -1;
        for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
            Category category = (Category) gridView.getAdapter().getItem(i);
            // Each brand must carry a nonzero image resource, with the brand's name as the failure
            // message; Samsung's position is kept for the click below.
            assertTrue(category.getName(), category.getImageResId() != 0);
            if (category.getName().equals("Samsung")) {
                samsung = i;
            }
        }
        assertEquals(3, gridView.getAdapter().getCount());
        // The grid's performItemClick is given a null view; only the position and id pick the
        // brand.
        gridView.performItemClick(null, samsung, samsung);
        Result result = next(grid, Result.class);
        // The toolbar shows the brand, and rows drop the brand prefix ("Galaxy S8", not "Samsung
        // Galaxy S8"). They are compared in listed order, unlike the sorted search results.
        assertEquals("Samsung", ((TextView) result.findViewById(R.id.toolbar_text)).getText().toString());
        assertEquals(List.of("Galaxy Note8", "Galaxy S8"), resultTitles(result));

        // Back from a brand's result leads to the brand grid, not to home.
        result.onBackPressed();
        next(result, CategoryGrid.class);
    }

    @Test
    public void aPhonesPageShowsItsSpecTableWithTheDisplayRules() {
        // Phone 2 is the one opened below as Apple iPhone X; its announced date is set to a known
        // value first.
        setAnnounced("2", "2017, May");
        MainActivity home = home();
        ((MainActivity.JsBridge) bridge(home, R.id.webNewModels)).showPhone("2", "Apple iPhone X");
        ShowPhone phone = next(home, ShowPhone.class);
        String page = page(phone, R.id.webView);
        assertTrue(page.contains("<img src='phones/apple_iphone_x.png'"));
        assertTrue(page.contains("<td width='35%'>نام مدل</td><td width='65%' style='direction: ltr; text-align: left;'>Apple iPhone X</td>"));
        assertTrue(page.contains("موجود در بازار، از تاریخ 2017, نوامبر"));
        // The announced date set above is shown with its month name localized, apart from the
        // release line checked just before.
        assertTrue(page.contains(">2017, مه</td>"));
        assertTrue(page.contains(">174 گرم </td>"));
        assertTrue(page.contains("(5.65 x 2.79 x 0.30 اینچ)"));
        assertTrue(page.contains("Face ID, شتاب سنج, ژیروسکوپ, حسگر مجاورت, قطب نما, فشار سنج"));
        // A yes/no feature is shown as a check image when present and an uncheck image when
        // absent, as the two rows here show.
        assertTrue(page.contains("<td width='35%'>NFC</td><td width='65%' ><img src='images/check.png' alt='' /></td>"));
        assertTrue(page.contains("<td width='35%'>جک هدفون</td><td width='65%' ><img src='images/uncheck.png' alt='' /></td>"));
        assertTrue(page.contains("بله, با اینترنتGPS, GLONASS"));
        assertTrue(page.contains("تا 21 ساعت (3G)"));
        // Multi-line values are split into "<br/>- " items.
        assertTrue(page.contains("<br/>- Front/back glass"));
        // the stand-by time is the text NULL: no row
        assertFalse(page.contains("حالت انتظار"));
        assertFalse(page.contains("{table}"));
    }

    @Test
    public void comparingTwoPhonesShowsBothAndBackRestoresTheChoices() {
        // Phone 5 (Huawei P10) and phone 3 (Samsung Galaxy S8) get different months, so the two
        // result columns can be told apart below.
        setAnnounced("5", "2017, June");
        setAnnounced("3", "2017, July");
        MainActivity home = home();
        // Drawer position 2 starts ComparePhones and finishes home.
        drawerClick(home, 2);
        assertTrue(home.isFinishing());
        ComparePhones compare = next(home, ComparePhones.class);
        Spinner category1 = (Spinner) compare.findViewById(R.id.category_1);
        Spinner phone1 = (Spinner) compare.findViewById(R.id.phone_1);
        // Before any choice, side 1 shows Apple and its first phone, and side 2 shows the Galaxy
        // S8.
        assertEquals("Apple", category1.getSelectedItem());
        assertEquals("Apple iPhone X", phone1.getSelectedItem());
        assertEquals("Samsung Galaxy S8", ((Spinner) compare.findViewById(R.id.phone_2)).getSelectedItem());

        category1.setSelection(1);
        // The spinner's selection callback runs from the main looper, so the looper is idled
        // before phone_1 is read. By then phone_1 holds the second brand's phones, the first of
        // which is Mate 10 Pro.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Huawei Mate 10 Pro", phone1.getSelectedItem());
        phone1.setSelection(1);
        compare.findViewById(R.id.search_button).performClick();
        ComparePhonesResult result = next(compare, ComparePhonesResult.class);
        String page = page(result, R.id.webView);
        assertTrue(page.contains("<img src='phones/huawei_p10.png'"));
        assertTrue(page.contains("<img src='phones/samsung_galaxy_s8.png'"));
        // The two model names share one row, side 1 first, each at half width.
        assertTrue(page.contains("<td width='50%' style='direction: ltr; text-align: left;'>Huawei P10</td><td width='50%' style='direction: ltr; text-align: left;'>Samsung Galaxy S8</td>"));
        // June for side 1 and July for side 2, as set at the start, each with its month name
        // localized.
        assertTrue(page.contains(">2017, ژوئن</td><td width='50%' >2017, ژوئیه</td>"));

        // Back from the result starts ComparePhones again with both sides' earlier choices,
        // including the brand changed to Huawei.
        result.onBackPressed();
        ComparePhones back = next(result, ComparePhones.class);
        assertEquals("Huawei", ((Spinner) back.findViewById(R.id.category_1)).getSelectedItem());
        assertEquals("Huawei P10", ((Spinner) back.findViewById(R.id.phone_1)).getSelectedItem());
        assertEquals("Samsung Galaxy S8", ((Spinner) back.findViewById(R.id.phone_2)).getSelectedItem());
    }

    @Test
    public void logoutForgetsTheUserAndRefreshesTheMenu() {
        // The preferences are written before home is built, so the drawer starts in its signed-in
        // form, where position 1 is the logout entry.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.edit().putInt("userid", 4).putString("hash", "abc").apply();
        MainActivity home = home();
        drawerClick(home, 1);
        Logout logout = next(home, Logout.class);
        // Logout finishes at once after removing both keys; the same home instance's drawer then
        // shows the signed-out entry first.
        assertTrue(logout.isFinishing());
        assertFalse(prefs.contains("userid"));
        assertFalse(prefs.contains("hash"));
        assertEquals("ورود", drawerTitles(home).get(0));
    }

    @Test
    public void supportAndAboutShowTheirTextAndGoBack() {
        MainActivity home = home();
        // Opening Support (position 4) finishes home.
        drawerClick(home, 4);
        assertTrue(home.isFinishing());
        Support support = next(home, Support.class);
        assertEquals(support.getString(R.string.support_text), ((TextView) support.findViewById(R.id.aboutText)).getText().toString());
        // Support's back button finishes it and starts MainActivity with is_back set to 1.
        support.findViewById(R.id.backButton).performClick();
        assertTrue(support.isFinishing());
        Intent back = shadowOf(support).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("is_back", 0));

        // A fresh home is built because the first one is finishing.
        home = home();
        drawerClick(home, 5);
        // Unlike Support, opening About (position 5) leaves home running, and About's back button
        // only finishes it.
        assertFalse(home.isFinishing());
        About about = next(home, About.class);
        assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
        about.findViewById(R.id.backButton).performClick();
        assertTrue(about.isFinishing());
    }
}
