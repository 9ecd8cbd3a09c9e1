package com.fenletia.ringtonemaker;

import android.support.v7.app.AppCompatActivity;

/**
 * Common parent of the app's AppCompat screens (MainActivity, RingtoneSettings).
 */
public class BaseActivity extends AppCompatActivity {
}
