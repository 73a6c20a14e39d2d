/*
 * Draws a horizontal step progress bar: one icon per Step, chosen by its state, joined by
 * connectors that are solid in completedLineColor up to the current step and dashed in
 * uncompletedLineColor after it. setSteps stores the list, takes the last index in state 1 as the
 * current step and requests layout. onMeasure sizes the view from the step count, and
 * onSizeChanged derives the vertical centre and each circle's x centre. Both onSizeChanged and
 * onDraw notify the OnDrawListener, which reads the centre list to place titles. Colour and icon
 * setters only store values, which onDraw reads on the next draw.
 */
package co.telvanor.magic.statusbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.telvanor.R;

import java.util.ArrayList;
import java.util.List;

public class HorizontalStepsViewIndicator extends View {

    /**
     * 40dp in pixels; circle radius, line thickness and spacing are all derived from it.
     */
    private int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    private int stepCount = 0;
    private int measuredWidth;
    private float circleRadius, lineWidth, stepSpacing, centerY, lineBottom, lineTop;
    private Drawable completeIcon, defaultIcon, attentionIcon;
    private Paint linePaint, circlePaint;
    private List<Float> circleCenterPoints;
    private int completedLineColor = Color.WHITE;
    private int uncompletedLineColor = ContextCompat.getColor(getContext(), R.color.uncompleted_color);
    private Path linePath;
    private PathEffect dashEffect;
    private List<Step> steps;
    private OnDrawListener onDrawListener;
    private int currentStep;


    public HorizontalStepsViewIndicator(Context context) {
        this(context, null);
    }

    public HorizontalStepsViewIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalStepsViewIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        //Initailize objects
        steps = new ArrayList<>();
        linePath = new Path();
        dashEffect = new DashPathEffect(new float[] { 8, 8, 8, 8 }, 1);
        circleCenterPoints = new ArrayList<>();
        linePaint = new Paint();
        circlePaint = new Paint();
        //Set values for objects
        linePaint.setAntiAlias(true);
        linePaint.setColor(uncompletedLineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(completedLineColor);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeWidth(3);
        linePaint.setPathEffect(dashEffect);


        // At a density of 1 (iconSize 40px) these give a 2px line, an 11.2px radius and 68px
        // between neighbouring circles.
        lineWidth = 0.05f * iconSize;
        circleRadius = 0.28f * iconSize;
        stepSpacing = iconSize * 1.7f;
        completeIcon = ContextCompat.getDrawable(getContext(), R.drawable.complted);
        attentionIcon = ContextCompat.getDrawable(getContext(), R.drawable.attention);
        defaultIcon = ContextCompat.getDrawable(getContext(), R.drawable.default_icon);

    }

    /**
     * Returns the live list that onSizeChanged clears and refills, not a copy.
     */
    public List<Float> getCircleCenterPointPositionList() {
        return circleCenterPoints;
    }

    public int getCurrentStep() {
        return currentStep;
    }


    public float getCircleRadius() {
        return circleRadius;
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (onDrawListener != null)
            onDrawListener.onIndicatorDraw();

        // Paints are recoloured on every draw because a state-0 step turns circlePaint white
        // below, and because the colour setters do not touch the paints.
        linePaint.setColor(uncompletedLineColor);
        circlePaint.setColor(completedLineColor);

        // Segment i joins circles i and i+1, running between their edges; with fewer than two
        // steps no segment is drawn.
        for (int i = 0; i < circleCenterPoints.size() - 1; i++) {
            float preCenterX = circleCenterPoints.get(i);
            float afterCenterX = circleCenterPoints.get(i + 1);
            float startX = preCenterX + circleRadius;
            float stopX = afterCenterX - circleRadius;

            // Solid when the segment index is at or before currentStep and the first step is not
            // in state -1, so currentStep 1 makes segments 0 and 1 solid and the rest dashed. The
            // filled rectangle reaches 10px into both circles.
            if (i <= currentStep && steps.get(0).getState() != -1) {

                canvas.drawRect(startX - 10, lineTop, stopX + 10, lineBottom, circlePaint);
                canvas.drawRect(startX - 10, lineTop, stopX + 10, lineBottom, circlePaint);

            } else {
                linePath.reset();
                linePath.moveTo(startX, centerY);
                linePath.lineTo(stopX, centerY);
                canvas.drawPath(linePath, linePaint);
            }
        }

        // Each icon fills a square of side 2 × circleRadius around its centre. States -1, 0 and 1
        // pick the default, attention and complete icon, and any other state draws nothing.
        for (int i = 0; i < circleCenterPoints.size(); i++) {

            float currentCenterX = circleCenterPoints.get(i);
            Rect dst = new Rect((int) (currentCenterX - circleRadius), (int) (centerY - circleRadius), (int) (currentCenterX + circleRadius), (int) (centerY + circleRadius));
            Step step = steps.get(i);
            Drawable drawable = null;

            if (step.getState() == -1)
            {
                drawable = defaultIcon;
                drawable.setBounds(dst);
                drawable.draw(canvas);


            } else if (step.getState() == 0)
            {
                // A white disc with a radius 10% larger than the icon bounds is drawn behind the
                // attention icon.
                circlePaint.setColor(Color.WHITE);
                canvas.drawCircle(currentCenterX, centerY, circleRadius * 1.1f, circlePaint);


                Drawable borderDrawable =  attentionIcon;
                borderDrawable.setBounds(dst);
                borderDrawable.draw(canvas);


            } else if (step.getState() == 1)
            {
                drawable = completeIcon;
                drawable.setBounds(dst);
                drawable.draw(canvas);



            }
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = 2 * iconSize;
        // Only a bounded width spec updates measuredWidth, the width onSizeChanged centres the
        // circles in. An UNSPECIFIED pass keeps the previous value.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = iconSize;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                break;
            default:
                // Height is iconSize, capped by the parent's size unless the spec is UNSPECIFIED.
                measuredHeight = Math.min(measuredHeight, MeasureSpec.getSize(heightMeasureSpec));
                break;
        }
        // The reported width is the content width: with 3 steps at density 1, 3 × 22.4 + 2 × 68 =
        // 203.2, truncated to 203.
        setMeasuredDimension((int) (stepCount * circleRadius * 2 + (stepCount - 1) * stepSpacing), measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerY = 0.5f * getHeight();
        // Line top and bottom straddle the vertical centre by half the line thickness.
        lineTop = centerY - (lineWidth / 2f);
        lineBottom = centerY + (lineWidth / 2);

        circleCenterPoints.clear();
        for (int i = 0; i < stepCount; i++) {
            // space is the left margin that centres the row within measuredWidth: measuredWidth
            // 300 and content 203.2 give space 48.4 and centres 59.6, 150 and 240.4.
            float space = ((measuredWidth - stepCount * circleRadius * 2 - (stepCount - 1) * stepSpacing) / 2);
            circleCenterPoints.add(space + circleRadius + i * circleRadius * 2 + i * stepSpacing);
        }

        // Notifies the listener after the centres are refilled, so it reads the new positions
        // before the next draw.
        if (onDrawListener != null)
            onDrawListener.onIndicatorDraw();
    }

    public void setAttentionIcon(Drawable attentionIcon) {
        this.attentionIcon = attentionIcon;
    }

    public void setCompleteIcon(Drawable completeIcon) {
        this.completeIcon = completeIcon;
    }

    public void setCompletedLineColor(int completedLineColor) {
        this.completedLineColor = completedLineColor;
    }

    public void setDefaultIcon(Drawable defaultIcon) {
        this.defaultIcon = defaultIcon;
    }


    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
        // stepCount drives measuring and centre layout, but the centres themselves are rebuilt
        // only in onSizeChanged.
        this.stepCount = this.steps.size();

        if (this.steps != null && this.steps.size() > 0)
        {
            // The loop keeps the last index in state 1, so states [1, 1, 0, -1] give current step
            // 1. With no step in state 1 the previous currentStep, initially 0, remains.
            for ( int i = 0; i < stepCount ; i++)
            {
                if (this.steps.get(i).getState() == 1)
                {
                    currentStep = i;
                }
            }
        }

        // Triggers a new measure for the new step count.
        requestLayout();
    }


    public void setUnCompletedLineColor(int uncompletedLineColor) {
        this.uncompletedLineColor = uncompletedLineColor;
    }


    /**
     * Called from onSizeChanged and at the start of every onDraw.
     */
    public interface OnDrawListener {
        void onIndicatorDraw();
    }
}
