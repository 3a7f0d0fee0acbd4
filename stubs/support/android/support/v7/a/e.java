package android.support.v7.a;

import android.support.v7.app.AppCompatActivity;

/** Stand-in: the support library's AppCompatActivity under its obfuscated name. */
public class e extends AppCompatActivity {
}
