/*
 * Opens the news, daily price and technical review lists from their home tiles against a local
 * BackendServer. It checks each loaded page and toolbar title, and that back returns home. A last
 * test stops the server and expects the no-connection toast and a return to the home screen.
 */
package com.android.mobank;

import static com.android.mobank.Screens.home;
import static com.android.mobank.Screens.next;
import static com.android.mobank.Screens.page;
import static com.android.mobank.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.yektamaram.mobank.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** News, daily prices and technical reviews, each opened from its home tile. */
@RunWith(MobankTestRunner.class)
public class ListsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    /** Opens the screen from its tile and returns its page once loaded. */
    private static <T extends News> T open(int tile, Class<T> type) throws InterruptedException {
        // The home screen is built afresh for each list, since opening a tile finishes it.
        MainActivity home = home();
        home.findViewById(tile).performClick();
        assertTrue(home.isFinishing());
        T screen = next(home, type);
        // The list loads in the background, so the page is read only once the web view has
        // content.
        waitUntil(() -> page(screen, R.id.webView1) != null);
        return screen;
    }

    /**
     * Back from a list must finish it and start MainActivity with is_back set to 1, because the
     * home screen it came from has already closed.
     */
    private static void backGoesHome(News screen) {
        screen.findViewById(R.id.backButton).performClick();
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("is_back", 0));
    }

    @Test
    public void newsShowsTheLatestNewsFirst() throws Exception {
        News news = open(R.id.textDailyNews, News.class);
        String page = page(news, R.id.webView1);
        // The newer item must come first on the page.
        assertTrue(page.indexOf("آیفون XS به بازار آمد") < page.indexOf("عرضه گلکسی S9 در بازار"));
        backGoesHome(news);
    }

    @Test
    public void dailyPriceShowsThePricesOfTheCatalogPhones() throws Exception {
        DailyPrice prices = open(R.id.textDailyPrice, DailyPrice.class);
        // The subclass replaces the toolbar title set by News with its own string.
        assertEquals("قیمت روز", ((TextView) prices.findViewById(R.id.toolbar_text)).getText().toString());
        assertTrue(page(prices, R.id.webView1).contains("<tr><td>Apple iPhone X</td><td>4,890,000 تومان</td></tr>"));
        backGoesHome(prices);
    }

    @Test
    public void technicalReviewsShowsTheReviews() throws Exception {
        TechnicalReviews reviews = open(R.id.textTechnicalReviews, TechnicalReviews.class);
        assertEquals("بررسی تخصصی", ((TextView) reviews.findViewById(R.id.toolbar_text)).getText().toString());
        assertTrue(page(reviews, R.id.webView1).contains("<b>بررسی تخصصی گلکسی S8</b> <small>Samsung Galaxy S8</small>"));
        backGoesHome(reviews);
    }

    @Test
    public void withTheBackendDownAListSaysSoAndGoesHome() throws Exception {
        BackendServer.stop();
        try {
            MainActivity home = home();
            home.findViewById(R.id.textDailyPrice).performClick();
            DailyPrice prices = next(home, DailyPrice.class);
            // With no reply, the screen closes itself after the no-connection toast and starts the
            // home screen.
            waitUntil(prices::isFinishing);
            assertEquals("دستگاه شما به اینترنت متصل نیست !", ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), shadowOf(prices).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The server is restarted in finally so later tests find it running.
            BackendServer.start();
        }
    }
}
