/*
 * Shows each recently taken assessment as a card with its title, a coloured score and percentage,
 * a report button and, for non-live assessments, a take-test button. The list in
 * recentAssessmentList is read by position both when binding and later inside the click listeners,
 * so updateEntries swaps it and redraws every card. Report clicks open AssessmentAnalyticsActivity
 * with the assessment's id, title and type. Take-test clicks go through openAssessment, which
 * starts a LoadAssessmentTask in the background.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AssessmentRecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<AssessmentRecentEntity> recentAssessmentList;
    /**
     * Holds only the most recently started load task; each openAssessment call replaces it.
     */
    private LoadAssessmentTask mLoadAssessmentTask;

    public AssessmentRecentAdapter(Context context, ArrayList<AssessmentRecentEntity> recentAssessmentList) {
        this.context = context;
        this.recentAssessmentList = recentAssessmentList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.assessment_recent_gridview_item, parent, false);
        return new RecentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecentViewHolder recentHolder = (RecentViewHolder) holder;
        // The cast always succeeds because onCreateViewHolder creates no other holder type.
        recentHolder.bind(recentAssessmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return recentAssessmentList.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an entry's id changes when entries are inserted or
        // removed before it.
        return (long) position;
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;
        TextView scoreTextView;
        TextView percentTextView;
        View separator;
        TextView takeTest;
        TextView showReport;

        public RecentViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.asmt_title);
            scoreTextView = (TextView) itemView.findViewById(R.id.asmt_score);
            percentTextView = (TextView) itemView.findViewById(R.id.asmt_percent);
            separator = itemView.findViewById(R.id.asmt_seperator);
            takeTest = (TextView) itemView.findViewById(R.id.asmt_take_test_button);
            showReport = (TextView) itemView.findViewById(R.id.asmt_show_report_button);
        }

        /**
         * The position passed in is stored as a tag on both buttons, so the listeners, which are
         * recreated on every bind, look up the entry currently at that row.
         */
        public void bind(final AssessmentRecentEntity item, final int position) {
            titleTextView.setText(item.getAssessmentTitle());
            String marksObtained = null;
            String percentage = null;
            double percent;
            String totalMarks;

            // Without a stored total, the maximum is taken as three marks per question; for
            // example 10 questions give a displayed total of 30. With a stored total, that value
            // is both the displayed maximum and the divisor for the percentage.
            if (item.getAssessmentTotalMarks() == null) {
                totalMarks = String.valueOf(item.getTotalQuestions() * 3);
                percent = (item.getMarksObtained() / (item.getTotalQuestions() * 3) * 100.0);
            } else {
                totalMarks = String.valueOf(item.getAssessmentTotalMarks());
                percent = (item.getMarksObtained() / item.getAssessmentTotalMarks() * 100.0);
            }

            // "#.00" always prints two decimals but no digit before the point when the integer
            // part is zero, so 75 becomes 75.00 and 0.5 becomes .50.
            DecimalFormat numberFormat = new DecimalFormat("#.00");

            // Below 60 percent both the marks and the percentage are wrapped in red font tags; 60
            // or more wraps both in green.
            if (percent < 60) {
                // red
                marksObtained = "<font color='#EB5054'>"
                        + numberFormat.format(item.getMarksObtained()) + "</font>";
                // A zero or negative percentage is written as a plain 0% instead of being
                // formatted, which for zero would give .00%.
                if (percent <= 0) {
                    percentage = "<font color='#EB5054'>0%</font>";
                } else {
                    percentage = "<font color='#EB5054'>" + numberFormat.format(percent)
                            + "%</font>";
                }

            } else {
                // green
                marksObtained = "<font color='#4CAF79'>" + numberFormat.format(item.getMarksObtained())
                        + "</font>";
                percentage = "<font color='#4CAF79'>" + numberFormat.format(percent) + "%</font>";
            }

            // Html.fromHtml turns the font tags built above into coloured spans; the total is
            // shown as built, without formatting.
            scoreTextView
                    .setText(Html.fromHtml("Your Score : " + marksObtained + "/"
                            + totalMarks));
            percentTextView.setText(Html.fromHtml("Percentage : " + percentage));

            // For live assessments only the report button stays visible; other types set the
            // take-test button and separator visible again, which matters because a recycled card
            // may have had them hidden.
            if (item.getAssessmentType().equalsIgnoreCase("live")) {
                separator.setVisibility(View.GONE);
                takeTest.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
                takeTest.setVisibility(View.VISIBLE);
            }

            // the click listeners read the item position from the view tag
            showReport.setTag(position);
            takeTest.setTag(position);

            showReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    // The title and type are trimmed before being passed; these three extra keys
                    // are what the analytics screen receives.
                    AssessmentRecentEntity assessment = recentAssessmentList.get(pos);
                    Intent i = new Intent(context, AssessmentAnalyticsActivity.class);
                    i.putExtra("ASSESSMENT_id", assessment.getAssessmentId());
                    i.putExtra("ASSESSMENT_TITLE", assessment.getAssessmentTitle().trim());
                    i.putExtra("ASSESSMENT_TYPE", assessment.getAssessmentType().trim());
                    context.startActivity(i);
                }
            });

            takeTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    // Retaking from this list opens the assessment outside solution mode, with an
                    // empty report key type.
                    openAssessment(recentAssessmentList.get(pos), false, "");
                }
            });
        }
    }

    /**
     * The new list is kept by reference and all cards are redrawn; listeners bound earlier read
     * the new list on their next click.
     */
    public void updateEntries(ArrayList<AssessmentRecentEntity> entries) {
        recentAssessmentList = entries;
        notifyDataSetChanged();
    }

    public void openAssessment(AssessmentRecentEntity assessment, boolean solutionMode, String keyTypeForReport) {
        mLoadAssessmentTask = new LoadAssessmentTask(context, assessment.assessmentTitle, assessment.assessmentId, solutionMode, keyTypeForReport);
        // From Honeycomb onward the task runs on the shared thread pool instead of the default
        // serial executor, so it is not queued behind other AsyncTasks; older versions use plain
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mLoadAssessmentTask.execute();
    }
}
