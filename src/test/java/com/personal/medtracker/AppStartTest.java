/*
 * The start: launches the real MainActivity in Robolectric, taps through the four tabs as a user
 * would and saves a PNG of each screen under target/screens.
 */
package com.personal.medtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * NATIVE graphics mode makes draw produce real pixels, so the saved PNGs show the rendered
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStartTest {
    /**
     * The welcome screen is captured first, then dismissed with its continue button. Each tab is
     * then clicked and must show its title. After the loop, the last tab clicked, index 3, must be
     * the one the floating bar reports as selected.
     */
    @Test public void opensEachTab() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        String[] pages = {"schedule", "medications", "dashboard", "history"};
        int[] titles = {R.string.schedule_title, R.string.medications, R.string.dashboard, R.string.dose_history};
        save(root, "welcome");
        find(root, activity.getString(R.string.welcome_continue)).performClick();
        for (int tab = 0; tab < 4; tab++) {
            root.findViewWithTag("nav-tab-" + tab).performClick();
            ShadowLooper.idleMainLooper();
            assertNotNull(pages[tab], find(root, activity.getString(titles[tab])));
            save(root, pages[tab]);
        }
        assertEquals(3, ((FloatingNavBar) root.findViewWithTag("floating-navigation")).selectedTab());
    }

    /**
     * Returns the first TextView with the text that is not a direct child of FloatingNavBar, so a
     * tab label with the same words cannot pass a title check. It returns null when nothing
     * matches. The cast works because the list was created as an ArrayList.
     */
    static TextView find(View view, String text) {
        List<View> found = new ArrayList<>();
        view.findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View candidate : found) if (candidate instanceof TextView && !(candidate.getParent() instanceof FloatingNavBar)) return (TextView) candidate;
        return null;
    }

    /**
     * The bitmap takes the size of the decor view, which setup has already laid out. Each run
     * overwrites the PNG with the same name, and mkdirs is harmless when the folder exists.
     */
    private static void save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
