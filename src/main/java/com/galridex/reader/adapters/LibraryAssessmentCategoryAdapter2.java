/*
 * Shows assessment categories as two-sided cards in a RecyclerView. Binding fills the face with
 * the subject name and counts, tints both sides with a color picked by position, and resets the
 * card face-up. Tapping a card reports its entity to the listener. Either flip button runs a 500
 * ms FlipAnimation on the card root; the face-side button also sends an analytics event.
 * updateEntries swaps the whole list and redraws.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.flip3d.FlipAnimation;

import java.util.ArrayList;

public class LibraryAssessmentCategoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the list it is given, which updateEntries replaces.
     */
    private ArrayList<AssessmentCategoryEntity> orgAssessmentCategoryList;

    /**
     * The face-side flip button casts this to Activity to reach the application for analytics, so
     * an Activity must be passed.
     */
    private Context context;
    private final OnItemClickListener listener;

    public LibraryAssessmentCategoryAdapter2(Context context, ArrayList<AssessmentCategoryEntity> originalAssessmentCategoryList, OnItemClickListener responseEntityOnItemClickListener) {
        orgAssessmentCategoryList = originalAssessmentCategoryList;
        this.context = context;
        this.listener = responseEntityOnItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_assessment_category_gridview_item, parent, false);
        RecyclerView.ViewHolder vh = new SpViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SpViewHolder spHolder = (SpViewHolder) holder;
        spHolder.bind(orgAssessmentCategoryList.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return orgAssessmentCategoryList.size();
    }

    /**
     * The id is the position, so ids change whenever entries move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(AssessmentCategoryEntity assessmentCategory);
    }

    /**
     * Finds each view once per holder, and bind refills it for each new position.
     */
    private class SpViewHolder extends RecyclerView.ViewHolder {

        TextView subjectTitleTextView;
        ImageButton flipViewImageView, flipViewImageView2;
        TextView chapterCountTextView, assessmentCountTextView, completeCountTextView, goalsCountTextView;
        View cardFaceView, cardBackView;
        TextView asmtGoalsCompletedTextview, asmtTotalTimeTakenTextview, asmtAcuracyTextview, asmtTimePerQuestionTextview;

        public SpViewHolder(View itemView) {
            super(itemView);
            subjectTitleTextView = (TextView) itemView.findViewById(R.id.assessment_subject_title);
            flipViewImageView = (ImageButton) itemView.findViewById(R.id.assessment_flipview_icon);
            flipViewImageView2 = (ImageButton) itemView.findViewById(R.id.assessment_flip_imageview);
            chapterCountTextView = (TextView) itemView.findViewById(R.id.chapter_count);
            assessmentCountTextView = (TextView) itemView.findViewById(R.id.assessment_count);
            completeCountTextView = (TextView) itemView.findViewById(R.id.assessment_completed_count);
            goalsCountTextView = (TextView) itemView.findViewById(R.id.goals_count);
            cardFaceView = itemView.findViewById(R.id.assessment_gridview_card_face);
            cardBackView = itemView.findViewById(R.id.assessment_gridview_card_back);
            asmtGoalsCompletedTextview = (TextView) itemView.findViewById(R.id.asmt_goals_completed_textview);
            asmtTotalTimeTakenTextview = (TextView) itemView.findViewById(R.id.asmt_total_time_textview);
            asmtAcuracyTextview = (TextView) itemView.findViewById(R.id.asmt_accuracy_textview);
            asmtTimePerQuestionTextview = (TextView) itemView.findViewById(R.id.asmt_avg_time_per_question_textview);
        }

        public void bind(final AssessmentCategoryEntity item, final int position, final OnItemClickListener listener) {

            subjectTitleTextView.setText(item.getSubjectName());

            goalsCountTextView.setText(item.getGoalsCount() + " Goal(s)");
            chapterCountTextView.setText(item.getChapterCount() + " Chapter(s)");
            completeCountTextView.setText(item.getCompletedCount() + " %");
            assessmentCountTextView.setText(item.getAssessmentCount() + " Test(s)");

            // The color cycles through the eight entries: position 9 gives 9 % 8 = 1, the second
            // color. Both sides share it, so a flip keeps the tint.
            cardFaceView.setBackgroundColor(colors[position % colors.length]);
            cardBackView.setBackgroundColor(colors[position % colors.length]);
            // A recycled holder always starts face-up, whatever side it showed before.
            cardFaceView.setVisibility(View.VISIBLE);
            cardBackView.setVisibility(View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

            flipViewImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ApplicationLevel) ((Activity)context).getApplication()).sendAnalyticsEvent("LIBRARY", "LibraryTestSubjectReportClicked ", "LibraryTestSubjectReportClicked ", 1);
                    flipCard(itemView);
                }
            });

            flipViewImageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flipCard(itemView);
                }
            });
        }
    }

    /**
     * Looks the sides up inside the given item view. When the face is already GONE, the animation
     * is reversed, so the same call flips in either direction.
     */
    private void flipCard(View convertView) {
        View cardRootView = convertView.findViewById(R.id.assessment_gridview_card_root);
        View cardFaceView = convertView.findViewById(R.id.assessment_gridview_card_face);
        View cardBackView = convertView.findViewById(R.id.assessment_gridview_card_back);

        FlipAnimation flipAnimation = new FlipAnimation(cardFaceView, cardBackView);

        if (cardFaceView.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        flipAnimation.setDuration(500);
        cardRootView.startAnimation(flipAnimation);
    }

    // sample colors
    int colors[] = {
            Color.parseColor("#547980"),
            Color.parseColor("#45ADA8"),
            Color.parseColor("#9DE0AD"),
            Color.parseColor("#DA825F"),
            Color.parseColor("#A8AB7B"),
            Color.parseColor("#8CBF99"),
            Color.parseColor("#2F7D82"),
            Color.parseColor("#45822F")
    };

    /**
     * Replaces the list reference and rebinds every item.
     */
    public void updateEntries(ArrayList<AssessmentCategoryEntity> entries) {
        this.orgAssessmentCategoryList = entries;
        notifyDataSetChanged();
    }
}
