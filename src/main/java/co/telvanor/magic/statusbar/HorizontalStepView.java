/*
 * Shows a row of step titles under the circles of a HorizontalStepsViewIndicator, which it
 * inflates and registers itself with as draw listener. The indicator calls back after each size
 * change and at the start of each draw. The callback rebuilds one TextView per step, centred on
 * that step's circle and coloured by whether its index is at or before the current step copied
 * from the indicator in setSteps. Setters return this for chaining. Text settings apply on the
 * next callback, and icon and line settings go straight to the indicator.
 */
package co.telvanor.magic.statusbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.telvanor.R;

import java.util.List;

public class HorizontalStepView extends LinearLayout implements HorizontalStepsViewIndicator.OnDrawListener  {

    private HorizontalStepsViewIndicator stepsIndicator;
    private List<Step> steps;
    private RelativeLayout textContainer;
    /**
     * Field initialisers run after the LinearLayout constructor, so getContext() already returns
     * the context here.
     */
    private int uncompletedTextColor = ContextCompat.getColor(getContext(), R.color.uncompleted_text_color);
    private int completedTextColor = ContextCompat.getColor(getContext(), android.R.color.white);
    private int textSize = 12;
    private int currentStep;
    private TextView stepText;
    public HorizontalStepView(Context context) {
        this(context, null);
    }

    public HorizontalStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflating with this as root attaches the layout, so the returned view is this view and
        // the lookups below search its children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_horizontal_stepsview, this);
        stepsIndicator = (HorizontalStepsViewIndicator) view.findViewById(R.id.steps_indicator);
        stepsIndicator.setOnDrawListener(this);
        textContainer = (RelativeLayout) view.findViewById(R.id.rl_text_container);
    }

    public HorizontalStepView setUncompletedTextColor(int color) {
        uncompletedTextColor = color;
        return this;
    }

    public HorizontalStepView setDefaultIcon(Drawable defaultIcon) {
        stepsIndicator.setDefaultIcon(defaultIcon);
        return this;
    }

    /**
     * The indicator keeps the same list, and currentStep is copied only here, so a change to step
     * states needs another setSteps call before the title colours follow.
     */
    public HorizontalStepView setSteps(List<Step> steps) {
        this.steps = steps;
        stepsIndicator.setSteps(this.steps);
        currentStep = stepsIndicator.getCurrentStep();
        return this;
    }


    @Override
    public void onIndicatorDraw() {
        if (textContainer != null) {
            // Titles are rebuilt on every callback, so the container never holds stale or
            // duplicated titles.
            textContainer.removeAllViews();
            List<Float> centerXs = stepsIndicator.getCircleCenterPointPositionList();
            // Centres stay empty until the indicator's first onSizeChanged. Steps and centres are
            // indexed together because the indicator lays out one centre per step.
            if (steps != null && centerXs != null && centerXs.size() > 0)
            {
                for ( int i = 0; i < steps.size() ; i++)
                {
                    stepText = new TextView(getContext());
                    stepText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    stepText.setText(steps.get(i).getTitle());
                    // An UNSPECIFIED spec makes the title report its natural width, which centres
                    // it: a 60px-wide title under a centre at 150 gets x = 120.
                    int widthSpec = MeasureSpec.makeMeasureSpec(0,
                            MeasureSpec.UNSPECIFIED);
                    stepText.measure(widthSpec, widthSpec);
                    int stepTextWidth = stepText.getMeasuredWidth();
                    stepText.setX(centerXs.get(i) - (stepTextWidth/2));
                    stepText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Titles up to and including the current step get the completed colour; with
                    // currentStep 1, titles 0 and 1 are completed.
                    if ( i <= currentStep){
                        stepText.setTextColor(completedTextColor);
                    } else{
                        stepText.setTextColor(uncompletedTextColor);
                    }
                    textContainer.addView(stepText);
                }
            }



        }
    }

    public HorizontalStepView setCompletedTextColor(int color) {
        completedTextColor = color;
        return this;
    }

    public HorizontalStepView setCompleteIcon(Drawable completeIcon) {
        stepsIndicator.setCompleteIcon(completeIcon);
        return this;
    }

    public HorizontalStepView setUnCompletedLineColor(int uncompletedLineColor) {
        stepsIndicator.setUnCompletedLineColor(uncompletedLineColor);
        return this;
    }

    public HorizontalStepView setAttentionIcon(Drawable attentionIcon) {

        stepsIndicator.setAttentionIcon(attentionIcon);
        return this;
    }

    public HorizontalStepView setCompletedLineColor(int completedLineColor) {
        stepsIndicator.setCompletedLineColor(completedLineColor);
        return this;
    }

    public HorizontalStepView setTextSize(int textSize) {
        // Zero or negative sizes are ignored and the previous size, 12 sp by default, stays.
        if (textSize > 0)
            this.textSize = textSize;
        return this;
    }

}
