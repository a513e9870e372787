/*
 * Draws a looping spinner: five circles of shrinking radius near the top of the view, each rotated
 * about the view's centre by its own angle. onLayout builds the circle paths and a blue radial
 * gradient once. onDraw paints them, advances the angles with updateAngles and schedules the next
 * frame 5 ms later, so the animation runs as long as the view keeps drawing. Each circle speeds up
 * through its first 180 degrees and then slows, and the whole cycle restarts when the last circle
 * reaches 360.
 */
package com.sf.sdk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class LoadingView extends View {

    private Paint paint;
    private RadialGradient gradient;

    private final Path[] paths;

    private final int pathCount = 5;

    /**
     * Per-circle state in degrees and animation time: angles holds the current rotation,
     * baseAngles the angle where slowing began, phases the time spent speeding up and times the
     * time spent slowing.
     */
    private final double[] angles = new double[pathCount];
    private final double[] baseAngles = new double[pathCount];
    private final float[] phases = new float[pathCount];

    private final float[] times = new float[pathCount];

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.paths = new Path[this.pathCount];
        this.initPaint();
    }

    private void updateAngles() {
        for (int i = 0; i < this.angles.length; i++) {
            // Staggers the start: circle i moves only once circle i-1 has reached 12 - 2i degrees,
            // so circle 1 waits for 10 and circle 4 for 4.
            if (i != 0 && this.angles[i - 1] < 12 - (i << 1)) {
                continue;
            }
            if (this.angles[i] >= 360) {
                this.angles[i] = 360;
                //归0
                if (i == this.paths.length - 1) {
                    this.resetAngles();
                }
                continue;
            }

            if (this.angles[i] <= 180) {
                // Uniform acceleration from rest gives angle = 49 * phase squared; at phase 1.92
                // this is about 180.6, which switches the circle to the slowing branch.
                this.angles[i] = this.displacement(0, 98, this.phases[i]);
                this.phases[i] += 0.06F;
                if (this.angles[i] > 180) {
                    times[i] += 0.06F;
                    this.baseAngles[i] = this.angles[i];
                }
            } else {
                // Continues from the speed reached, 98 times the final phase, while decelerating
                // at 98, so the angle keeps growing until it is clamped at 360.
                this.angles[i] = this.baseAngles[i] + this.displacement(98 * this.phases[i], -98, this.times[i]);
                this.times[i] += 0.06F;
            }

        }
    }

    private void initPaint() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    private double displacement(double v, float a, float t) {
        return v * t + a * t * t / 2;
    }

    private void resetAngles() {
        for (int i = 0; i < this.angles.length; i++) {
            this.angles[i] = 0;
            this.phases[i] = 0;
            this.times[i] = 0;
            this.baseAngles[i] = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < this.paths.length; i++) {
            canvas.save();
            // The pivot uses half the width for both coordinates.
            canvas.rotate((float) this.angles[i], this.getWidth() >> 1, this.getWidth() >> 1);
            canvas.drawPath(this.paths[i], this.paint);
            canvas.restore();
        }
        this.updateAngles();
        this.postInvalidateDelayed(5);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This is the step between circle radii; for a width of 400 it is 10, giving radii 50, 40,
        // 30, 20 and 10 centred at (200, 50).
        int radius = ((this.getWidth() >> 3) / 5);
        if (this.gradient == null) {
            int[] colors = {Color.parseColor("#FF1781F8"), Color.parseColor("#FF3E93F3")};
            this.gradient = new RadialGradient(this.getWidth() >> 1, this.getWidth() >> 1,
                    this.getWidth() * 2F / 3, colors, null, Shader.TileMode.CLAMP);
            this.paint.setShader(this.gradient);
        }

        for (int i = 0; i < this.paths.length; i++) {
            // Paths are built only on the first layout, so later layouts keep the first sizes.
            if (this.paths[i] != null) {
                return;
            }
            this.paths[i] = new Path();
            this.paths[i].addCircle(this.getWidth() >> 1, this.getWidth() >> 3,
                    (this.getWidth() >> 3) - i * radius, Path.Direction.CW);
        }
    }
}
