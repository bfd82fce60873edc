/*
 * Draws a filled, closed polygon through the points added in order, behind the layout's children,
 * because a view group's own onDraw runs before its children are drawn. Points build up in the
 * points list through addPoint. setFillColor and setLineSize change the single shared paint. None
 * of these three calls requests a redraw, so their effect shows only when the view next draws.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PlotLayout extends LinearLayout {
    private static final String logTag = "PlotLayout";
    private final Paint paint;
    private final ArrayList<float[]> points;

    public PlotLayout(Context context) {
        super(context);
        points = new ArrayList<>();
        paint = new Paint();
        resetState();
    }

    public PlotLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        points = new ArrayList<>();
        paint = new Paint();
        resetState();
    }

    public PlotLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        points = new ArrayList<>();
        paint = new Paint();
        resetState();
    }

    /**
     * Shared by every constructor. The defaults are a white fill, stroke width 2 and corners
     * rounded with radius 25. A layout skips onDraw unless told otherwise, and the polygon is
     * drawn there.
     */
    private void resetState() {
        setWillNotDraw(false);
        points.clear();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(new CornerPathEffect(25));
    }

    public void addPoint(float x, float y) {
        points.add(new float[]{x, y});
    }

    public void setFillColor(int fillColor) {
        paint.setColor(fillColor);
    }

    public void setLineSize(float lineSize) {
        paint.setStrokeWidth(lineSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no points, only the base layout is drawn.
        if (points.size() > 0) {
            Path path = new Path();
            path.reset();
            path.computeBounds(new RectF(), true);
            for (float[] p : points) {
                // The first point starts the path and each later point adds a straight edge; for
                // example (0,0), (10,0), (10,10) give two edges.
                if (path.isEmpty()) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            // Closing adds the edge from the last point back to the first, so the three points
            // above fill a triangle whose corners the path effect rounds.
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
