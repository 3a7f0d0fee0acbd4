/*
 * Launches the app as Android would and prints its home screen. It starts the server, asks the
 * package manager for the launch intent of the app's own package, loads the named class as an
 * Activity and builds it through Robolectric with that intent. It then prints the toolbar text,
 * the six tile labels, the drawer titles and the two phone lists parsed from the home WebView's
 * HTML, and asserts nothing.
 */
package com.android.mobank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobank.classes.Comment;
import com.yektamaram.mobank.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Starts Mobank the way Android does, under Robolectric with the backend stand-in up: the
 * launcher activity that the manifest names, then prints what its home screen shows.
 */
@RunWith(MobankTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder out = new StringBuilder("\n" + launcher.getSimpleName() + ": " + ((TextView) home.findViewById(R.id.toolbar_text)).getText() + "\nTiles:");
        for (int id : new int[] {R.id.textSearchModel, R.id.textCategory, R.id.textDailyPrice, R.id.textDailyNews, R.id.textTechnicalReviews, R.id.textUserReviews}) {
            out.append("\n  ").append(((TextView) home.findViewById(id)).getText());
        }
        out.append("\nDrawer:");
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            out.append("\n  ").append(((Comment) drawer.getAdapter().getItem(i)).getTitle());
        }
        String page = shadowOf((WebView) home.findViewById(R.id.webNewModels)).getLastLoadDataWithBaseURL().data;
        // The HTML before "id='top'>" holds the latest phones and the rest holds the top ones.
        String[] lists = page.split("id='top'>");
        out.append("\nLatest phones:").append(phones(lists[0])).append("\nTop phones:").append(phones(lists[1]));
        System.out.println(out);
    }

    private static String phones(String html) {
        StringBuilder out = new StringBuilder();
        // Each match gives an image path and a name; <img src='phones/x.png' alt=''>Name</div>
        // prints as "Name  (phones/x.png)".
        Matcher matcher = Pattern.compile("<img src='([^']*)' alt=''>([^<]*)</div>").matcher(html);
        while (matcher.find()) {
            out.append("\n  ").append(matcher.group(2)).append("  (").append(matcher.group(1)).append(")");
        }
        return out.toString();
    }
}
