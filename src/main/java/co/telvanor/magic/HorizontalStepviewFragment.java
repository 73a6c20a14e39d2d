/*
 * Shows a four-step progress bar (Request, Analyzing, In process, Done) whose steps are all
 * derived from one task state number. onCreateView reads TASK_STATE from the arguments, inflates
 * the layout and draws the steps. updateTaskState redraws them later with a new state, and does
 * nothing if called before the view exists.
 */
package co.telvanor.magic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.telvanor.R;
import co.telvanor.magic.statusbar.HorizontalStepView;
import co.telvanor.magic.statusbar.Step;

import java.util.ArrayList;
import java.util.List;

public class HorizontalStepviewFragment extends Fragment {

    View rootView;

     private void updateSteps (int taskState){

         if (rootView!=null) {

             HorizontalStepView stepView = (HorizontalStepView) rootView
                     .findViewById(R.id.step_view0);
             if (stepView == null) return;
             List<Step> stepList = new ArrayList<>();
             // Step n gets 0 when taskState equals n, 1 when taskState is greater and -1
             // otherwise. For taskState 3 that gives Request 1, Analyzing 1, In process 0, Done
             // -1. A state of 0 makes all four -1, and 5 makes all four 1.
             Step step1 = new Step("Request", taskState ==1?0:(taskState>1?1:-1));
             Step step2 = new Step("Analyzing", taskState ==2?0:(taskState > 2? 1 : -1));
             Step step3 = new Step("In process", taskState ==3?0:(taskState > 3? 1 : -1) );
             Step step4 = new Step("Done", taskState ==4?0:(taskState > 4?1:-1));

             stepList.add(step1);
             stepList.add(step2);
             stepList.add(step3);
             stepList.add(step4);
             stepView.setSteps(stepList)
                     .setTextSize(14)
                     .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))
                     .setUnCompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))
                     .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))
                     .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))
                     .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.drawable.complted))
                     .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.drawable.default_icon))
                     .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.drawable.completed_icon));
         }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing TASK_STATE key reads as 0, which draws every step with -1.
        int taskState = getArguments().getInt("TASK_STATE");
        // Inflated without a parent; the container is used only for its context.
        rootView = View.inflate(container.getContext(), R.layout.fragment_horizontal_stepview, null);
        updateSteps(taskState);




        return rootView;
    }

    public void updateTaskState(int task_state) {
        updateSteps(task_state);
    }
}
