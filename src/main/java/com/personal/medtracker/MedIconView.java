/*
 * Draws a medication icon as vector shapes, picked by a type key and tinted by a color key from
 * MedAppearance. setAppearance normalizes and stores both keys, updates the accessibility
 * description and asks for a redraw. onDraw derives lighter and darker shades from the tint and
 * paints one of six shapes. It draws through small helpers that share one Paint, each resetting
 * its shader, style and color first. Shapes drawn later cover earlier ones, so the order of calls
 * sets the layering.
 */
package com.personal.medtracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class MedIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * After setAppearance this is always one of MedAppearance.TYPES, so the switch in onDraw
     * matches by key, and unknown input ends up as the capsule.
     */
    private String type;
    private String color;

    public MedIconView(Context context, String selectedType, String selectedColor) {
        super(context);
        setAppearance(selectedType, selectedColor);
    }

    public void setAppearance(String selectedType, String selectedColor) {
        type = MedAppearance.type(selectedType);
        color = MedAppearance.color(selectedColor);
        // The labels come from the raw arguments, but typeLabel and colorLabel normalize them the
        // same way, so the description matches what is drawn.
        setContentDescription(AppLocale.text(getContext(), R.string.icon_description,
                MedAppearance.typeLabel(getContext(), selectedType),
                MedAppearance.colorLabel(getContext(), selectedColor)));
        invalidate();
    }

    /**
     * Moves each RGB channel linearly toward other by ratio and truncates the result; a red of 100
     * mixed with 255 at 0.5 gives 177.5, stored as 177. Alpha is dropped, so the result is always
     * opaque.
     */
    private int mix(int base, int other, float ratio) {
        return Color.rgb(
                (int) (Color.red(base) * (1f - ratio) + Color.red(other) * ratio),
                (int) (Color.green(base) * (1f - ratio) + Color.green(other) * ratio),
                (int) (Color.blue(base) * (1f - ratio) + Color.blue(other) * ratio));
    }

    private void fill(int fillColor) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
    }

    private void oval(
            Canvas canvas, float left, float top, float right, float bottom, int fillColor) {
        fill(fillColor);
        canvas.drawOval(left, top, right, bottom, paint);
    }

    private void round(Canvas canvas, float left, float top, float right, float bottom,
                       float radius, int fillColor) {
        fill(fillColor);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    /**
     * drawLine ignores the paint style, so only the stroke width and round cap set here matter.
     * They stay on the shared Paint, but the filled shapes do not use them.
     */
    private void line(Canvas canvas, float startX, float startY,
                      float endX, float endY, int strokeColor, float width) {
        fill(strokeColor);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * Takes x,y pairs, at least one pair and an even count; an odd count reads past the end of the
     * array.
     */
    private void poly(Canvas canvas, int fillColor, float... coordinates) {
        Path path = new Path();
        path.moveTo(coordinates[0], coordinates[1]);
        for (int i = 2; i < coordinates.length; i += 2) {
            path.lineTo(coordinates[i], coordinates[i + 1]);
        }
        path.close();
        fill(fillColor);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All shapes use a 100 by 100 grid. For a 200 by 120 view, size is 120, the grid shifts 40
        // right and scales by 1.2, giving a centred square.
        float size = Math.min(getWidth(), getHeight());
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 100f, size / 100f);

        int base = MedAppearance.tint(type, color);
        // Higher ratios move further toward white, so wash is paler than soft. shade moves
        // slightly toward the ink color and is used for the shadowed sides.
        int soft = mix(base, Color.WHITE, 0.71f);
        int wash = mix(base, Color.WHITE, 0.88f);
        int shade = mix(base, getContext().getColor(R.color.ink), 0.22f);
        int outerFill = mix(base, Color.WHITE, 0.91f);

        round(canvas, 1, 1, 99, 99, 25, outerFill);
        oval(canvas, 22, 73, 83, 86, mix(base, Color.WHITE, 0.79f));

        switch (type) {
            case "tablet":
                round(canvas, 20, 43, 80, 67, 12, base);
                oval(canvas, 20, 47, 80, 80, base);
                oval(canvas, 20, 32, 80, 66, soft);
                oval(canvas, 23, 32, 77, 61, wash);
                line(canvas, 36, 59, 63, 35, mix(base, Color.WHITE, 0.4f), 5f);
                line(canvas, 36, 56, 61, 34, mix(base, Color.WHITE, 0.8f), 2f);
                break;
            case "syrup":
                round(canvas, 30, 29, 71, 79, 10, shade);
                round(canvas, 31, 28, 68, 76, 9, base);
                round(canvas, 35, 35, 40, 65, 3, soft);
                round(canvas, 27, 19, 74, 34, 4, shade);
                round(canvas, 29, 18, 72, 30, 4, soft);
                // Draws five ticks on the cap, at x = 35, 42, 49, 56 and 63.
                for (int x = 35; x < 70; x += 7) {
                    line(canvas, x, 21, x, 27, mix(base, Color.WHITE, 0.3f), 2f);
                }
                round(canvas, 32, 47, 68, 65, 3, wash);
                line(canvas, 46, 56, 55, 56, base, 3f);
                line(canvas, 50.5f, 51.5f, 50.5f, 60.5f, base, 3f);
                break;
            case "package":
                poly(canvas, shade, 60, 32, 78, 25, 78, 73, 60, 84);
                poly(canvas, base, 23, 25, 60, 32, 60, 84, 23, 75);
                poly(canvas, soft, 23, 25, 42, 17, 78, 25, 60, 34);
                poly(canvas, wash, 25, 42, 58, 48, 58, 69, 25, 63);
                line(canvas, 35, 55, 48, 58, base, 4f);
                line(canvas, 42, 50, 42, 63, base, 4f);
                line(canvas, 29, 31, 53, 35, soft, 2f);
                break;
            case "blister":
                canvas.save();
                // Rotates about the grid centre; the matching restore undoes it before the outer
                // restore runs.
                canvas.rotate(-12, 50, 50);
                round(canvas, 24, 18, 77, 83, 7, shade);
                round(canvas, 21, 16, 74, 80, 7, soft);
                // Rows sit at y = 30, 48 and 66 and columns at x = 35 and 59, which gives six
                // pockets.
                for (int y = 30; y <= 66; y += 18) {
                    for (int x = 35; x <= 59; x += 24) {
                        oval(canvas, x - 8, y - 6, x + 8, y + 8, base);
                        oval(canvas, x - 8, y - 8, x + 8, y + 4, wash);
                        line(canvas, x - 3, y - 4, x + 3, y + 1,
                                mix(base, Color.WHITE, 0.4f), 2f);
                    }
                }
                canvas.restore();
                break;
            case "drops":
                round(canvas, 32, 39, 70, 80, 10, base);
                round(canvas, 33, 37, 67, 76, 9, soft);
                round(canvas, 35, 28, 66, 44, 4, shade);
                round(canvas, 41, 15, 60, 31, 8, base);
                round(canvas, 38, 43, 63, 66, 5, wash);
                Path drop = new Path();
                drop.moveTo(51, 47);
                drop.cubicTo(48, 52, 44, 55, 46, 59);
                drop.cubicTo(49, 65, 58, 60, 56, 56);
                drop.close();
                fill(base);
                canvas.drawPath(drop, paint);
                break;
            case "capsule":
            default:
                canvas.save();
                canvas.rotate(-38, 50, 50);
                round(canvas, 15, 36, 87, 69, 16, shade);
                round(canvas, 13, 31, 85, 64, 16, base);
                canvas.save();
                // The clip limits the wash copy of the body to x ≤ 49, which makes a two-tone
                // capsule. The restore drops the clip before the divider line is drawn on that
                // edge.
                canvas.clipRect(13, 28, 49, 66);
                round(canvas, 13, 31, 85, 64, 16, wash);
                canvas.restore();
                line(canvas, 49, 33, 49, 62, mix(base, Color.WHITE, 0.4f), 2f);
                line(canvas, 60, 37, 72, 37, soft, 3f);
                line(canvas, 24, 37, 35, 37, Color.WHITE, 3f);
                canvas.restore();
                break;
        }
        // Matches the save at the top, so the translate and scale do not carry over into later
        // drawing on this canvas.
        canvas.restore();
    }
}
