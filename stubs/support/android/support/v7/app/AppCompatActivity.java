package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity: the base of the app's screens. The app
 * draws its own toolbar, so a plain Activity does all that its screens use.
 */
public class AppCompatActivity extends Activity {
}
