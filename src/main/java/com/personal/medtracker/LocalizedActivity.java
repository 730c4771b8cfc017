/*
 * Stores the language tag when the base context is attached and compares it on every onResume, so
 * a language changed elsewhere recreates the activity and re-wraps its context.
 */
package com.personal.medtracker;

import android.app.Activity;
import android.content.Context;

/** Base activity that attaches the app language and recreates itself when that language changes. */
public abstract class LocalizedActivity extends Activity {
    private String attachedLanguage;

    @Override protected void attachBaseContext(Context base) {
        // Read from the unwrapped base, before wrapping.
        attachedLanguage = AppLocale.tag(base);
        super.attachBaseContext(AppLocale.wrap(base));
    }

    @Override protected void onResume() {
        super.onResume();
        if (!attachedLanguage.equals(AppLocale.tag(this))) recreate();
    }
}
