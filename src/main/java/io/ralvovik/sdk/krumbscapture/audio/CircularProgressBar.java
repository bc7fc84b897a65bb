/*
 * Draws a progress ring: a faint full circle with a red arc over it that starts at the top and
 * grows clockwise. setProgressWithAnimation moves the shown value to a new one over one second,
 * with each frame updating progress and redrawing. onDraw turns progress into the arc's sweep.
 */
package io.ralvovik.sdk.krumbscapture.audio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top as the recording time advances.
 */
public class CircularProgressBar extends View {

    /**
     * A full ring: AudioController advances 4 per second over the 30 s recording.
     */
    private static final float MAX_PROGRESS = 120f;
    /**
     * Each change of progress is spread over one second.
     */
    private static final long ANIMATION_DURATION = 1000L;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    /**
     * The value shown now, in units of MAX_PROGRESS. Only the animator changes it.
     */
    private float progress = 0f;
    private ValueAnimator animator = null;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp converted to pixels, so the ring has the same thickness on any screen density.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(Color.argb(64, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.RED);
    }

    /**
     * Animates from the value shown now to the given one, replacing any running animation.
     */
    public void setProgressWithAnimation(float progress) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the value on screen, so a call that cancels a running animation continues
        // from where it stopped instead of jumping.
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularProgressBar.this.progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the ring's outer edge inside the view.
        float inset = backgroundPaint.getStrokeWidth() / 2;
        ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ringBounds, backgroundPaint);
        // The arc starts at -90 degrees, the top, and sweeps clockwise. Progress 60 gives 360 * 60
        // / 120 = 180 degrees, half the ring.
        canvas.drawArc(ringBounds, -90f, 360f * progress / MAX_PROGRESS, false, progressPaint);
    }
}
