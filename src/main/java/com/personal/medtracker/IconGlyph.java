/*
 * Draws one glyph from a fixed set as single-colour strokes on a 24-unit grid scaled to the view's
 * size. The kind and colour are fixed at construction, and onDraw picks the shapes with a switch.
 * The view is hidden from accessibility, so the control around it must describe the action. ARROW
 * has no case of its own and is drawn by the default branch, a right-pointing arrow.
 */
package com.personal.medtracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class IconGlyph extends View {
    enum Kind { ADD, SETTINGS, EDIT, CHECK, SKIP, UNDO, CLOCK, CALENDAR, EXPORT, ARROW, CHART, ARCHIVE }
    private final Kind kind;
    /**
     * An ARGB colour with no setter, so a different colour needs a new view.
     */
    private final int color;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    IconGlyph(Context context, Kind kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, p);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        // Width and height are scaled separately, so a non-square view stretches the glyph. A 48px
        // view makes the 1.8 stroke 3.6px.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.8f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case ADD -> { line(canvas, 12, 5, 12, 19); line(canvas, 5, 12, 19, 12); }
            case SETTINGS -> {
                canvas.drawCircle(12, 12, 3.2f, p);
                // Eight spokes at 45° steps run from radius 7 to 10 and start on the ring drawn
                // after them.
                for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4;
                    line(canvas, 12 + (float)Math.cos(a) * 7f, 12 + (float)Math.sin(a) * 7f, 12 + (float)Math.cos(a) * 10f, 12 + (float)Math.sin(a) * 10f); }
                canvas.drawCircle(12, 12, 7, p);
            }
            // save/restore keeps the −42° rotation to the pencil body; the short line under it is
            // drawn unrotated.
            case EDIT -> { canvas.save(); canvas.rotate(-42, 12, 12); canvas.drawRoundRect(4, 9, 20, 15, 2, 2, p); line(canvas, 17, 9, 17, 15); canvas.restore(); line(canvas, 4, 20, 9, 19); }
            case CHECK -> { Path check = new Path(); check.moveTo(5, 12); check.lineTo(10, 17); check.lineTo(19, 7); canvas.drawPath(check, p); }
            case SKIP -> { line(canvas, 6, 6, 18, 18); line(canvas, 18, 6, 6, 18); }
            // The arc opens on the left, where the corner mark sits with its corner at (3, 10).
            case UNDO -> { canvas.drawArc(5, 5, 21, 21, -130, 260, false, p); Path arrow = new Path(); arrow.moveTo(3, 4); arrow.lineTo(3, 10); arrow.lineTo(9, 10); canvas.drawPath(arrow, p); }
            case CLOCK -> { canvas.drawCircle(12, 12, 9, p); line(canvas, 12, 7, 12, 12); line(canvas, 12, 12, 16, 14); }
            case CALENDAR -> { canvas.drawRoundRect(3, 5, 21, 21, 4, 4, p); line(canvas, 8, 3, 8, 7); line(canvas, 16, 3, 16, 7); line(canvas, 4, 10, 20, 10); }
            case EXPORT -> { canvas.drawRoundRect(4, 10, 20, 21, 3, 3, p); line(canvas, 12, 3, 12, 15); line(canvas, 8, 7, 12, 3); line(canvas, 16, 7, 12, 3); }
            case CHART -> { line(canvas, 5, 19, 5, 12); line(canvas, 12, 19, 12, 5); line(canvas, 19, 19, 19, 9); }
            case ARCHIVE -> { canvas.drawRoundRect(4, 8, 20, 21, 2, 2, p); canvas.drawRoundRect(3, 3, 21, 8, 2, 2, p); line(canvas, 9, 12, 15, 12); }
            // Reached by ARROW.
            default -> { line(canvas, 5, 12, 19, 12); line(canvas, 14, 7, 19, 12); line(canvas, 14, 17, 19, 12); }
        }
        canvas.restore();
    }
}
