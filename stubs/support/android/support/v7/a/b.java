package android.support.v7.a;

import android.support.v7.app.AppCompatActivity;

/** Stand-in: the obfuscated support-library activity that MainActivity extends. */
public class b extends AppCompatActivity {
}
