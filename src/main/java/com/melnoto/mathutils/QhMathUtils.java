package com.melnoto.mathutils;

import android.graphics.PointF;
import android.graphics.RectF;

public class QhMathUtils {
    /**
     * Rounds to 3 decimals, e.g. 1.23456 gives 1.235.
     */
    public static float ToFixed3(float value) {
        return Math.round(value * 1000d) / 1000f;
    }

    public static float ToFixed6(float value) {
        return (float) (Math.round(value * 1000000d) / 1000000d);
    }

    /**
     * Where the segment from inside (in the rect) to outside (out of it) crosses the rect's edge.
     * With inside also out of the rect, outside is clamped into the rect instead.
     */
    public static PointF getIntersectionOfLineAndRect(PointF inside, PointF outside, RectF rect) {
        if (!rect.contains(inside.x, inside.y)) {
            return new PointF(Math.min(Math.max(outside.x, rect.left), rect.right), Math.min(Math.max(outside.y, rect.top), rect.bottom));
        }
        float dx = outside.x - inside.x;
        float dy = outside.y - inside.y;
        // The smallest fraction of the segment that reaches one of the four edges.
        float t = 1f;
        if (dx > 0) {
            t = Math.min(t, (rect.right - inside.x) / dx);
        } else if (dx < 0) {
            t = Math.min(t, (rect.left - inside.x) / dx);
        }
        if (dy > 0) {
            t = Math.min(t, (rect.bottom - inside.y) / dy);
        } else if (dy < 0) {
            t = Math.min(t, (rect.top - inside.y) / dy);
        }
        return new PointF(inside.x + dx * t, inside.y + dy * t);
    }
}
