/*
 * Binds assessment goals to cells of a RecyclerView, where a GoalsHolder created per cell shows
 * the goal title, a CircleProgressView ring for the completion percentage and a colored remark.
 * The percentage comes in as a string; exactly "nan" yields a neutral ring at 0% with the
 * unattempted remark, and other values are parsed, rounded and sorted into three bands that each
 * use one color for bar, unit and remark with a paired rim color. updateEntries replaces the list
 * and redraws every cell.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class AssessmentGoalsGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<AssessmentGoalsEntity> mGoalsList;
    /**
     * Packed int colors given as they are to the ring and text setters.
     */
    private final int mBarColorGreen = -16738680;
    private final int mBarColorRed = -369556;
    private final int mBarColorYello = -12427;
    private final int mRimColorGreen = -1434201911;
    private final int mRimColorRed = -1426089561;
    private final int mRimColorYello = -1426068842;
    /**
     * Serves as both bar and rim color for an unattempted goal.
     */
    private final int mBarColorDefault = -2697514;
    private Context context;

    public AssessmentGoalsGridViewAdapter2(Context context, ArrayList<AssessmentGoalsEntity> goalsList) {
        this.mGoalsList = goalsList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.goals_gridview_collumn_item, parent, false);
        return new GoalsHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderO, int position) {
        GoalsHolder holder = (GoalsHolder) holderO;
        // All per-cell drawing happens in the holder's bind, which reads the adapter's color
        // fields and context.
        holder.bind(mGoalsList.get(position), position);
    }


    @Override
    public int getItemCount() {
        return mGoalsList.size();
    }


    public void updateEntries(ArrayList<AssessmentGoalsEntity> goalsList) {
        // The list is replaced by reference, and every cell is rebound by the full data-set
        // change.
        mGoalsList = goalsList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the ring and two text views once when the cell is created, so bind only sets
     * values.
     */
    private class GoalsHolder extends RecyclerView.ViewHolder {
        CircleProgressView circularProgressBar;
        TextView goalsListTextView, commentTextView;

        public GoalsHolder(View itemView) {
            super(itemView);
            circularProgressBar = (CircleProgressView) itemView.findViewById(R.id.circleView);
            goalsListTextView = (TextView) itemView.findViewById(R.id.asmt_goals_textview);
            commentTextView = (TextView) itemView.findViewById(R.id.asmt_remark_textview);
        }

        public void bind(AssessmentGoalsEntity item, int position) {
            goalsListTextView.setText(item.getGoalTitle());

            // Exact, case-sensitive match; "NaN" instead parses to NaN, which Math.round turns
            // into 0 and so the lowest band.
            if (!item.getCompletePercentage().equals("nan")) {
                // Rounding goes half up: "65.5" gives 66 for the top band, "34.49" gives 34 for
                // the lowest.
                int completePercentage = (int) Math.round(Double.parseDouble(item.getCompletePercentage()));
                circularProgressBar.setMaxValue(100);
                // Resets whatever value the recycled cell last held before the band applies the
                // new one.
                circularProgressBar.setValue(0);
                // Bands are 66 and above, 35 to 65, and below 35; a value of 35 exactly takes the
                // yellow colors and the good-performance remark.
                if (completePercentage >= 66) {
                    circularProgressBar.setBarColor(mBarColorGreen);
                    circularProgressBar.setRimColor(mRimColorGreen);
                    circularProgressBar.setUnitColor(mBarColorGreen);
                    circularProgressBar.setValueAnimated(completePercentage);
                    circularProgressBar.setText(completePercentage + "%");
                    circularProgressBar.setupPaints();
                    commentTextView.setTextColor(mBarColorGreen);
                    commentTextView.setText(context.getResources().getString(R.string.remark_outstanding));
                } else if (completePercentage >= 35) {
                    circularProgressBar.setBarColor(mBarColorYello);
                    circularProgressBar.setRimColor(mRimColorYello);
                    circularProgressBar.setUnitColor(mBarColorYello);
                    circularProgressBar.setValueAnimated(completePercentage);
                    circularProgressBar.setText(completePercentage + "%");
                    circularProgressBar.setupPaints();
                    commentTextView.setTextColor(mBarColorYello);
                    commentTextView.setText(context.getResources().getString(R.string.remark_good_performance));
                } else {
                    circularProgressBar.setBarColor(mBarColorRed);
                    circularProgressBar.setRimColor(mRimColorRed);
                    circularProgressBar.setUnitColor(mBarColorRed);
                    circularProgressBar.setValueAnimated(completePercentage);
                    circularProgressBar.setText(completePercentage + "%");
                    circularProgressBar.setupPaints();
                    commentTextView.setTextColor(mBarColorRed);
                    commentTextView.setText(context.getResources().getString(R.string.remark_bad_performance));
                }
            } else {
                // Unlike the banded paths this sets no unit color, skips setupPaints and sets the
                // value without animation.
                circularProgressBar.setMaxValue(100);
                circularProgressBar.setBarColor(mBarColorDefault);
                circularProgressBar.setRimColor(mBarColorDefault);
                circularProgressBar.setText("0%");
                circularProgressBar.setValue(0);
                commentTextView.setText(context.getResources().getString(R.string.remark_un_attempted));
                // The unattempted remark uses the text_color_normal resource color rather than a
                // band color.
                commentTextView.setTextColor(context.getResources().getColor(R.color.text_color_normal));
            }
        }
    }
}
