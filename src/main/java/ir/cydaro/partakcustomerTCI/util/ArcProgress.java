/*
 * Each setter stores its value and calls invalidate, so the ring is redrawn on the next frame.
 * onDraw works everything else out from the view's current size. It paints a grey track, then the
 * success-coloured fill from the same start angle, then three centred text lines.
 */
package ir.cydaro.partakcustomerTCI.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ir.cydaro.partakcustomerTCI.R;

/**
 * The dashboard's credit ring: an arc of arcAngle degrees, filled for progress percent of it, with
 * the percent, the remaining volume (hajm) and the remaining days (rooz) written inside.
 */
public class ArcProgress extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int successColor;
    private String hajm = "";
    private String rooz = "";
    private float arcAngle = 360;
    private float strokeWidth = 10;
    private int progress;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "BYekan.ttf"));
        successColor = getResources().getColor(R.color.d_success);
    }

    public void setHajm(String hajm) {
        this.hajm = hajm;
        invalidate();
    }

    public void setRooz(String rooz) {
        this.rooz = rooz;
        invalidate();
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the oval by half the stroke so the line stays inside the view; stroke 10 on a 200
        // by 200 view gives an oval from 5 to 195.
        float half = strokeWidth / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        // Canvas angles run clockwise from 3 o'clock, so 270 is the top and the arc is centred
        // there; arcAngle 240 starts at 150 and ends at 30 degrees, which leaves the gap at the
        // bottom.
        float start = 270 - arcAngle / 2;
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, start, arcAngle, false, arcPaint);
        arcPaint.setColor(successColor);
        // Progress 37 on a 360-degree track sweeps 360 * 37 / 100 = 133.2 degrees.
        canvas.drawArc(oval, start, arcAngle * progress / 100, false, arcPaint);

        float x = getWidth() / 2f;
        // One line is an eighth of the height; the percent sits half a line above the middle, and
        // the other two texts sit one and two and a half lines below it.
        float line = getHeight() / 8f;
        textPaint.setTextSize(line);
        canvas.drawText(progress + "%", x, getHeight() / 2f - line / 2, textPaint);
        canvas.drawText(hajm, x, getHeight() / 2f + line, textPaint);
        canvas.drawText(rooz, x, getHeight() / 2f + line * 5 / 2, textPaint);
    }
}
