/*
 * Draws progress from 0 to 100 as an arc that starts at twelve o'clock and runs clockwise over a
 * light grey ring, both 8 dp wide. Both setters clamp the progress to that range and cancel any
 * running animation; the animation's updates write the progress field and redraw.
 */
package com.jackandphantom.circularprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circular progress bar library, which no registry here serves: a grey ring with
 * the progress (0 to 100) drawn over it as an arc in the foreground colour. Only the members that
 * the app calls.
 */
public class CircleProgressbar extends View {

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private ValueAnimator animator;

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 8 * context.getResources().getDisplayMetrics().density;
        background.setStyle(Paint.Style.STROKE);
        background.setStrokeWidth(width);
        background.setColor(Color.LTGRAY);
        foreground.setStyle(Paint.Style.STROKE);
        foreground.setStrokeWidth(width);
        foreground.setStrokeCap(Paint.Cap.ROUND);
        foreground.setColor(Color.DKGRAY);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        if (animator != null) animator.cancel();
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Moves the progress from its current value to the given one over duration ms.
     */
    public void setProgressWithAnimation(float progress, int duration) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(this.progress, Math.max(0, Math.min(100, progress)));
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircleProgressbar.this.progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public int getForegroundProgressColor() {
        return foreground.getColor();
    }

    public void setForegroundProgressColor(int color) {
        foreground.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = foreground.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, background);
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, foreground);
    }
}
