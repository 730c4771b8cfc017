/*
 * Resolves the app's theme colors from resources once into final fields for drawing code to reuse.
 * A Palette keeps the values for the Context it was built with and must be rebuilt to pick up
 * changed resources.
 */
package com.personal.medtracker;

import android.content.Context;

final class Palette {
    final int background;
    final int ink;
    final int muted;
    final int accent;
    final int accentInk;
    final int pale;
    final int line;
    final int progressTrack;
    final int navSelection;
    final int navSurface;

    Palette(Context context) {
        background = context.getColor(R.color.background);
        ink = context.getColor(R.color.ink);
        muted = context.getColor(R.color.muted);
        accent = context.getColor(R.color.accent);
        accentInk = context.getColor(R.color.accent_ink);
        pale = context.getColor(R.color.pale);
        line = context.getColor(R.color.line);
        progressTrack = context.getColor(R.color.progress_track);
        navSelection = context.getColor(R.color.nav_selection);
        navSurface = context.getColor(R.color.nav_surface);
    }
}
