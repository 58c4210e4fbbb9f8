/*
 * Lists upcoming assessments. Each row shows a title, a subject, the total time and a button
 * labelled with the item's start-time text. Tapping a row hands the assessment to the listener
 * given at construction. Tapping the button starts a LoadAssessmentTask for that assessment using
 * the adapter's context. Rows are read from the current list reference, which updateEntries
 * replaces before a full redraw.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;

public class UpcomingAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must not be null, because getItemCount reads its size directly.
     */
    private ArrayList<AssessmentEntity> mAssessmentList;
    public interface OnItemClickListener {
        public void onItemClick(AssessmentEntity assessment);
    }
    private Context context;
    /**
     * Called with the bound assessment when a row is clicked; the button does not go through it.
     */
    private final OnItemClickListener mListener;

    public UpcomingAssessmentAdapter(Context context, ArrayList<AssessmentEntity> assessmentList, OnItemClickListener listener) {
        mAssessmentList = assessmentList;
        this.context = context;
        mListener = listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_assessment_list_item, parent, false);
        return new UpcomingAssessmentAdapter.SpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SpViewHolder spHolder = (SpViewHolder)holder;
        spHolder.bind(mAssessmentList.get(position), position, mListener);
    }

    @Override
    public int getItemCount() {
        return mAssessmentList.size();
    }

    public void updateEntries(ArrayList<AssessmentEntity> mUpcomingList){
        this.mAssessmentList = mUpcomingList;
        notifyDataSetChanged();
    }

    private class SpViewHolder extends RecyclerView.ViewHolder{

        TextView titleTextView, subTitleTextView, totalTimeTextView;
        Button takeTestButton;
        /**
         * Captured from the freshly inflated layout before any bind changes it, so bind can
         * restore it on recycled rows.
         */
        int defaultButtonGravity;

        public SpViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(io.smooch.ui.R.id.title);
            subTitleTextView = (TextView) itemView.findViewById(R.id.sub_title);
            totalTimeTextView = (TextView) itemView.findViewById(R.id.total_time);
            takeTestButton = (Button) itemView.findViewById(R.id.take_test_button);
            defaultButtonGravity = takeTestButton.getGravity();

        }

        public void bind(final AssessmentEntity item, final int position, final OnItemClickListener listener) {
            titleTextView.setText(item.getTitle());
            subTitleTextView.setText(item.getSubject());
            totalTimeTextView.setText(item.getTotalTime());
            // The button label comes from the start-time field, so the same button may show a time
            // or a "Take Test" prompt, depending on the entity.
            takeTestButton.setText(item.getStartTime());
            // The comparison ignores case, so "take test" also matches. The else branch resets the
            // gravity; without it, a recycled holder that last showed "Take Test" would keep the
            // end alignment.
            if(takeTestButton.getText().toString().equalsIgnoreCase("Take Test")) {
                takeTestButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                takeTestButton.setGravity(defaultButtonGravity);
            }
            // Both listeners are reattached on each bind so that they capture this item, not the
            // one the holder showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built from the assessment's title and id. A new task is made on each click
                    // because an AsyncTask instance can run only once.
                    LoadAssessmentTask mLoadAssessmentTask = new LoadAssessmentTask(context, item.getTitle(), item.getAssessmentId(), false, "");
                    // From Honeycomb on, plain execute runs tasks one at a time on a shared serial
                    // queue. The thread pool executor lets this load run alongside other tasks.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mLoadAssessmentTask.execute();
                    }
                }
            });
        }

    }
}
