/*
 * Binds assessment entries to cards in a RecyclerView, each with title, question count, total time
 * and up to two actions. The context must be an AssessmentDetailActivity, because the constructor
 * casts it; "take test" hands the tapped entry to that activity's openAssessment, while "show
 * report" starts AssessmentAnalyticsActivity with the entry's id, title and type as extras. Before
 * opening a test, the click stores the entry's show-result flag and post-instruction text in
 * public static fields that persist for the process and are shared by every instance. Which
 * buttons appear depends on whether the entry was attempted and whether its type is "live".
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

public class AssessmentGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AssessmentEntity> mAssessmentList;
    private Context context;
    /**
     * Holds the post-instruction of the last test opened from any instance; empty until the first
     * take-test click.
     */
    public static String mOnSubmitMessage = "";
    /**
     * True until a take-test click copies the tapped entry's flag in.
     */
    public static boolean mIsShowResult = true;
    public static boolean mIsPostActive = false;
    private AssessmentDetailActivity mAssessmentDetailActivity;

    public AssessmentGridViewAdapter2(Context context, ArrayList<AssessmentEntity> org_assessment_list) {
        this.mAssessmentList = org_assessment_list;
        this.context = context;
        // Any other kind of context makes this cast throw a ClassCastException.
        mAssessmentDetailActivity = (AssessmentDetailActivity) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_gridview_collumn_item, parent, false);
        return new AssessmentHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderO, int position) {
        AssessmentHolder holder = (AssessmentHolder) holderO;
        holder.bind(mAssessmentList.get(position), position);
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero cards instead of failing.
        return (mAssessmentList != null) ? mAssessmentList.size() : 0;
    }

    public void updateEntries(ArrayList<AssessmentEntity> entries) {
        mAssessmentList = entries;
        notifyDataSetChanged();
    }

    private class AssessmentHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView totalTimeTextView;
        TextView questionCountTextView;
        TextView takeTestButton;
        TextView showReportButton;
        View seperator;


        public AssessmentHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.asmt_title);
            totalTimeTextView = (TextView) itemView.findViewById(R.id.asmt_total_time);
            questionCountTextView = (TextView) itemView.findViewById(R.id.asmt_question_count);
            takeTestButton = (TextView) itemView.findViewById(R.id.asmt_take_test_button);
            showReportButton = (TextView) itemView.findViewById(R.id.asmt_show_report_button);
            seperator = (View) itemView.findViewById(R.id.asmt_seperator);
        }

        public void bind(AssessmentEntity item, int position) {

            titleTextView.setText(item.getTitle());
            // The position goes into each button's tag, and the listeners look the entry up at
            // click time, so after updateEntries the tag indexes the new list.
            takeTestButton.setTag(position);
            showReportButton.setTag(position);
            // Reset on every bind because a recycled card may have hidden this button for a live
            // entry.
            takeTestButton.setVisibility(View.VISIBLE);

            // Exact string checks pick the layout: attempted and not "live" shows "Retake Test",
            // the report and the separator; attempted "live" shows only the report; not attempted
            // shows only "Take Test".
            if (item.getIsAttempted().equals("true")) {
                showReportButton.setVisibility(View.VISIBLE);
                if (!item.getType().equals("live")) {
                    takeTestButton.setText("Retake Test");
                    seperator.setVisibility(View.VISIBLE);
                } else {
                    takeTestButton.setVisibility(View.GONE);
                    seperator.setVisibility(View.GONE);
                }
            } else {
                takeTestButton.setText("Take Test");
                showReportButton.setVisibility(View.GONE);
                seperator.setVisibility(View.GONE);
            }

            // Plain string concatenation, e.g. a count of 20 and a time of 45 give "20 Questions"
            // and "45 Minutes".
            questionCountTextView.setText(item.getTotalQuestionCount() + " Questions");
            totalTimeTextView.setText(item.getTotalTime() + " Minutes");
            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    AssessmentEntity assessment = mAssessmentList.get(pos);
                    // the player reads these after the submit: whether this test's result may be
                    // shown, and the message to show while it may not
                    mIsShowResult = assessment.isShowResult();
                    // Both statics are written before openAssessment, so they are already set when
                    // the assessment screen opens.
                    mOnSubmitMessage = assessment.getPostInstruction();
                    mAssessmentDetailActivity.openAssessment(assessment,false,"");
                }
            });
            showReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    AssessmentEntity assessment = mAssessmentList.get(pos);
                    Intent i = new Intent(context, AssessmentAnalyticsActivity.class);
                    i.putExtra("ASSESSMENT_id", assessment.getAssessmentId());
                    // Title and type are trimmed before being passed as extras; the id is passed
                    // as it is.
                    i.putExtra("ASSESSMENT_TITLE", assessment.getTitle().trim());
                    i.putExtra("ASSESSMENT_TYPE", assessment.getType().trim());
                    context.startActivity(i);
                }
            });
        }
    }
}
