/*
 * Fills a grid of assessment goals, each cell showing the goal title, a CircleProgressView ring
 * for its completion percentage and a colored remark. The percentage arrives as a string: exactly
 * "nan" marks an unattempted goal and gets a plain ring at 0% with the unattempted remark. Any
 * other value is parsed, rounded and placed in one of three bands, each using one color for bar,
 * unit and remark text and a matching rim color. Cells reuse views through a tagged ViewHolder,
 * and updateEntries swaps the list and redraws.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class AssessmentGoalsGridViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    ArrayList<AssessmentGoalsEntity> mGoalsList;
    /**
     * Packed int colors handed as they are to the ring and remark setters; each band pairs a bar
     * color with a rim color.
     */
    private final int mBarColorGreen = -16738680;
    private final int mBarColorRed = -369556;
    private final int mBarColorYello = -12427;
    private final int mRimColorGreen = -1434201911;
    private final int mRimColorRed = -1426089561;
    private final int mRimColorYello = -1426068842;
    /**
     * Used for both bar and rim in the unattempted case.
     */
    private final int mBarColorDefault = -2697514;
    /**
     * Holds one cell's ring and two text views so recycled cells skip the view lookups.
     */
    static class ViewHolder {
        CircleProgressView circularProgressBar;
        TextView goalsListTextView,commentTextView;
    }

    public AssessmentGoalsGridViewAdapter(Context context, ArrayList<AssessmentGoalsEntity> goalsList) {
        mInflater = LayoutInflater.from(context); // here mInflater is LayoutInflator
        this.mGoalsList = goalsList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mGoalsList.size();
    }

    @Override
    public AssessmentGoalsEntity getItem(int position) {
        return mGoalsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.goals_gridview_collumn_item, null);
            holder.circularProgressBar = (CircleProgressView) convertView.findViewById(R.id.circleView);
            holder.goalsListTextView = (TextView) convertView.findViewById(R.id.asmt_goals_textview);
            holder.commentTextView = (TextView) convertView.findViewById(R.id.asmt_remark_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            holder.goalsListTextView.setText(mGoalsList.get(position).getGoalTitle());

        // The match is exact and case sensitive; a string like "NaN" goes to the parse path, where
        // Math.round of NaN gives 0 and the cell lands in the lowest band.
        if(!mGoalsList.get(position).getCompletePercentage().equals("nan")){
            // Math.round rounds halves up, so "65.5" becomes 66 and lands in the top band, while
            // "34.4" becomes 34 and lands in the lowest.
            int completePercentage = (int) Math.round(Double.parseDouble(mGoalsList.get(position).getCompletePercentage()));
            holder.circularProgressBar.setMaxValue(100);
            // Clears any value a recycled cell still shows before the band sets the new one.
            holder.circularProgressBar.setValue(0);
            // Bands are 66 and above, 35 to 65, and below 35; for example 50 fails the first test
            // and passes the second, taking the yellow colors and the good-performance remark.
            if (completePercentage>=66) {
                holder.circularProgressBar.setBarColor(mBarColorGreen);
                holder.circularProgressBar.setRimColor(mRimColorGreen);
                holder.circularProgressBar.setUnitColor(mBarColorGreen);
                holder.circularProgressBar.setValueAnimated(completePercentage);
                holder.circularProgressBar.setText(completePercentage + "%");
                holder.circularProgressBar.setupPaints();
                holder.commentTextView.setTextColor(mBarColorGreen);
                holder.commentTextView.setText(context.getResources().getString(R.string.remark_outstanding));
            } else if (completePercentage>=35) {
                holder.circularProgressBar.setBarColor(mBarColorYello);
                holder.circularProgressBar.setRimColor(mRimColorYello);
                holder.circularProgressBar.setUnitColor(mBarColorYello);
                holder.circularProgressBar.setValueAnimated(completePercentage);
                holder.circularProgressBar.setText(completePercentage + "%");
                holder.circularProgressBar.setupPaints();
                holder.commentTextView.setTextColor(mBarColorYello);
                holder.commentTextView.setText(context.getResources().getString(R.string.remark_good_performance));
            } else {
                holder.circularProgressBar.setBarColor(mBarColorRed);
                holder.circularProgressBar.setRimColor(mRimColorRed);
                holder.circularProgressBar.setUnitColor(mBarColorRed);
                holder.circularProgressBar.setValueAnimated(completePercentage);
                holder.circularProgressBar.setText(completePercentage + "%");
                holder.circularProgressBar.setupPaints();
                holder.commentTextView.setTextColor(mBarColorRed);
                holder.commentTextView.setText(context.getResources().getString(R.string.remark_bad_performance));
            }
        }else{
            // This branch sets no unit color, calls no setupPaints and sets the value directly
            // instead of animating it; the remark takes the light_black resource color.
            holder.circularProgressBar.setMaxValue(100);
            holder.circularProgressBar.setBarColor(mBarColorDefault);
            holder.circularProgressBar.setRimColor(mBarColorDefault);
            holder.circularProgressBar.setText("0%");
            holder.circularProgressBar.setValue(0);
            holder.commentTextView.setText(context.getResources().getString(R.string.remark_un_attempted));
            holder.commentTextView.setTextColor(context.getResources().getColor(R.color.light_black));
        }
        return convertView;
    }

    public void updateEntries(ArrayList<AssessmentGoalsEntity> goalsList) {
        // Swaps the reference and redraws all cells; the passed list is not copied.
        mGoalsList = goalsList;
        notifyDataSetChanged();
    }
}
