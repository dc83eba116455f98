/*
 * Draws a small outline icon chosen by name onto a custom View, using only Canvas strokes with no
 * image resources. The constructor fixes the glyph name and tint. Each onDraw call maps a 24-unit
 * design grid onto the view and configures the shared Paint. It then runs one switch branch of
 * lines, rounded rectangles, arcs and paths in grid coordinates. The helpers line and rect draw
 * with that shared Paint, so they rely on onDraw having set its colour and stroke first.
 */
package ir.valleto.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Purely decorative: the constructor hides it from accessibility services, so any label must come
 * from a surrounding view.
 */
public final class AppIcon extends View {
    /**
     * Selects the switch branch in onDraw and must not be null, because switching on a null String
     * throws NullPointerException.
     */
    final String glyph;
    final int tint;
    /**
     * Reused for every shape; onDraw sets its colour and stroke each time, so line and rect are
     * only meant to be called from inside onDraw.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AppIcon(Context context, String glyph, int tint) { super(context); this.glyph = glyph; this.tint = tint; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }

    void line(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    /**
     * The corner radius of 2 is in grid units, so it grows with the view along with the strokes.
     */
    void rect(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.drawRoundRect(left, top, right, bottom, 2, 2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving here and restoring at the end keeps the translate, scale and per-glyph rotations
        // from affecting anything drawn on this canvas afterwards.
        canvas.save();
        // Glyphs are drawn on a 24-unit grid, centred and scaled to fit the view
        float scale = Math.min(getWidth(), getHeight()) / 28f;
        canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
        // The 1.65 stroke width is applied after scaling, so lines thicken with the view; round
        // caps and joins soften the ends of single-segment strokes.
        canvas.scale(scale, scale); paint.setColor(tint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        switch (glyph) {
            case "home": line(canvas, 3, 11, 12, 3); line(canvas, 12, 3, 21, 11); line(canvas, 5, 10, 5, 21); line(canvas, 5, 21, 19, 21); line(canvas, 19, 21, 19, 10); rect(canvas, 10, 15, 14, 21); break;
            case "back": line(canvas, 9, 5, 16, 12); line(canvas, 16, 12, 9, 19); break;
            case "search": canvas.drawCircle(10, 10, 6, paint); line(canvas, 15, 15, 21, 21); break;
            case "screen": rect(canvas, 2, 3, 22, 17); line(canvas, 12, 17, 12, 21); line(canvas, 7, 22, 17, 22); break;
            case "phone": rect(canvas, 6, 1, 18, 23); line(canvas, 10, 4, 14, 4); canvas.drawCircle(12, 20, .6f, paint); break;
            // Three passes rotated by 0, 60 and 120 degrees around the centre each draw a full
            // vertical bar with a chevron at both ends, giving six arms. The inner save and
            // restore stop the rotations from adding up.
            case "snow": for (int i = 0; i < 3; i++) { canvas.save(); canvas.rotate(i * 60, 12, 12); line(canvas, 12, 2, 12, 22); line(canvas, 12, 5, 9, 3); line(canvas, 12, 5, 15, 3); line(canvas, 12, 19, 9, 21); line(canvas, 12, 19, 15, 21); canvas.restore(); } break;
            // The arc starts at 35 degrees and sweeps 290 clockwise, leaving a 70-degree gap on
            // the right; the two lines form the arrowhead at the top right.
            case "refresh": canvas.drawArc(4, 4, 20, 20, 35, 290, false, paint); line(canvas, 20, 4, 20, 10); line(canvas, 20, 10, 14, 10); break;
            case "wallet": rect(canvas, 3, 5, 21, 21); rect(canvas, 14, 10, 23, 16); line(canvas, 4, 5, 18, 2); canvas.drawCircle(18, 13, .7f, paint); break;
            case "save": { Path path = new Path(); path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(18, 22); path.lineTo(12, 17); path.lineTo(6, 22); path.close(); canvas.drawPath(path, paint); } break;
            // The closing arc sweeps clockwise from 0 to 180 degrees through the bottom, so it
            // draws the lower half of its box below the bell as the clapper.
            case "bell": { Path path = new Path(); path.moveTo(4, 18); path.lineTo(6, 15); path.lineTo(6, 9); path.cubicTo(6, 1, 18, 1, 18, 9); path.lineTo(18, 15); path.lineTo(20, 18); path.close(); canvas.drawPath(path, paint); canvas.drawArc(9, 18, 15, 24, 0, 180, false, paint); } break;
            case "bolt": { Path path = new Path(); path.moveTo(13, 2); path.lineTo(5, 13); path.lineTo(11, 13); path.lineTo(10, 22); path.lineTo(20, 10); path.lineTo(13, 10); path.close(); canvas.drawPath(path, paint); } break;
            case "plus": line(canvas, 12, 5, 12, 19); line(canvas, 5, 12, 19, 12); break;
            case "paint": rect(canvas, 2, 2, 17, 9); line(canvas, 17, 5, 21, 5); line(canvas, 21, 5, 21, 12); line(canvas, 21, 12, 12, 12); line(canvas, 12, 12, 12, 16); rect(canvas, 10, 16, 14, 23); break;
            case "arrow": line(canvas, 15, 6, 9, 12); line(canvas, 9, 12, 15, 18); break;
            // Sweeping from 180 through 270 degrees draws only the upper half of the oval. The box
            // runs below the 24-unit grid, so only the shoulders show.
            case "user": canvas.drawCircle(12, 7, 4, paint); canvas.drawArc(4, 13, 20, 27, 180, 180, false, paint); break;
            case "chat": rect(canvas, 3, 3, 21, 18); line(canvas, 7, 18, 7, 22); line(canvas, 7, 22, 12, 18); line(canvas, 7, 8, 17, 8); line(canvas, 7, 12, 14, 12); break;
            case "learn": { Path path = new Path(); path.moveTo(12, 6); path.quadTo(6, 2, 2, 5); path.lineTo(2, 20); path.quadTo(8, 17, 12, 21); path.quadTo(17, 17, 22, 20); path.lineTo(22, 5); path.quadTo(17, 2, 12, 6); path.lineTo(12, 21); canvas.drawPath(path, paint); } break;
            case "health": rect(canvas, 3, 5, 21, 22); rect(canvas, 8, 2, 16, 5); line(canvas, 12, 10, 12, 17); line(canvas, 8.5f, 13.5f, 15.5f, 13.5f); break;
            case "clean": line(canvas, 16, 3, 8, 15); { Path path = new Path(); path.moveTo(5, 12); path.lineTo(14, 18); path.lineTo(10, 22); path.lineTo(2, 17); path.close(); canvas.drawPath(path, paint); } line(canvas, 16, 13, 20, 13); line(canvas, 18, 11, 18, 15); break;
            case "water": { Path path = new Path(); path.moveTo(12, 2); path.cubicTo(3, 11, 2, 15, 6, 20); path.cubicTo(10, 24, 20, 22, 20, 15); path.cubicTo(20, 11, 15, 5, 12, 2); path.close(); canvas.drawPath(path, paint); canvas.drawArc(7, 12, 15, 20, 75, 95, false, paint); } break;
            case "shield": { Path path = new Path(); path.moveTo(12, 2); path.lineTo(21, 6); path.lineTo(19, 16); path.quadTo(17, 21, 12, 23); path.quadTo(7, 21, 5, 16); path.lineTo(3, 6); path.close(); canvas.drawPath(path, paint); line(canvas, 8, 12, 11, 15); line(canvas, 11, 15, 16, 9); } break;
            case "support": canvas.drawArc(3, 3, 21, 22, 180, 180, false, paint); rect(canvas, 2, 11, 6, 18); rect(canvas, 18, 11, 22, 18); line(canvas, 20, 18, 17, 22); line(canvas, 17, 22, 12, 22); break;
            case "car": rect(canvas, 3, 9, 21, 19); line(canvas, 5, 9, 7, 4); line(canvas, 7, 4, 17, 4); line(canvas, 17, 4, 19, 9); line(canvas, 6, 19, 6, 22); line(canvas, 18, 19, 18, 22); line(canvas, 6, 14, 8, 14); line(canvas, 16, 14, 18, 14); break;
            case "appliance": rect(canvas, 4, 2, 20, 22); line(canvas, 4, 7, 20, 7); canvas.drawCircle(12, 14.5f, 5, paint); line(canvas, 7, 4.5f, 8, 4.5f); line(canvas, 10, 4.5f, 11, 4.5f); break;
            case "clock": canvas.drawCircle(12, 12, 9, paint); line(canvas, 12, 6, 12, 12); line(canvas, 12, 12, 17, 15); break;
            case "grid": rect(canvas, 3, 3, 10, 10); rect(canvas, 14, 3, 21, 10); rect(canvas, 3, 14, 10, 21); rect(canvas, 14, 14, 21, 21); break;
            // Ten points alternate between radius 10 and 4.5, spaced 36 degrees apart, starting
            // straight up at -90 degrees; the first point is therefore (12, 2), the top tip.
            case "star": { Path path = new Path(); for (int i = 0; i < 10; i++) { double angle = -Math.PI / 2 + i * Math.PI / 5; float radius = i % 2 == 0 ? 10 : 4.5f; float x = (float) Math.cos(angle) * radius + 12; float y = (float) Math.sin(angle) * radius + 12; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); canvas.drawPath(path, paint); } break;
            case "city": canvas.drawCircle(12, 9, 3, paint); { Path path = new Path(); path.moveTo(12, 22); path.cubicTo(1, 12, 3, 2, 12, 2); path.cubicTo(21, 2, 23, 12, 12, 22); canvas.drawPath(path, paint); } break;
            case "work": rect(canvas, 3, 7, 21, 21); rect(canvas, 8, 3, 16, 7); line(canvas, 3, 12, 21, 12); line(canvas, 10, 12, 10, 15); line(canvas, 14, 12, 14, 15); break;
            // The loop runs for y = 7 and y = 12 only, drawing two rows of paired window strokes
            // above the door.
            case "build": rect(canvas, 5, 3, 19, 22); for (int y = 7; y < 17; y += 5) { line(canvas, 8, y, 10, y); line(canvas, 14, y, 16, y); } rect(canvas, 10, 18, 14, 22); break;
            // Any unrecognised name falls back to a square with a tick mark instead of leaving the
            // view blank.
            default: rect(canvas, 3, 3, 21, 21); line(canvas, 8, 12, 11, 15); line(canvas, 11, 15, 17, 8); break;
        }
        canvas.restore();
    }
}
