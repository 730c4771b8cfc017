/*
 * Fills its bounds with a pale base, then layers three radial glows that fade from a translucent
 * color at the center to transparent. Centers and radii are fractions of the bounds, so the
 * pattern scales with any view size.
 */
package com.personal.medtracker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Three large soft light fields drawn in code, with no image files. */
final class AmbientBackground extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override public void draw(Canvas canvas) {
        float width = getBounds().width(), height = getBounds().height();
        // Clears the shader left by the last glow so the base fill uses the plain color.
        paint.setShader(null); paint.setColor(0xFFF6F4FC); canvas.drawRect(getBounds(), paint);
        glow(canvas, width * .12f, height * .52f, width * .8f, 0x66BDAAFF);
        glow(canvas, width * .94f, height * .45f, width * .85f, 0x66FFD2BB);
        glow(canvas, width * .62f, height * .94f, width * .94f, 0x889BD5FF);
    }

    private void glow(Canvas canvas, float x, float y, float radius, int color) {
        // RadialGradient rejects a radius of zero or less, which zero-width bounds would otherwise
        // produce.
        paint.setShader(new RadialGradient(x, y, Math.max(1, radius), color, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, radius, paint);
    }
    /**
     * Alpha and color filters are ignored; the colors are fixed.
     */
    @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
