/*
 * Supplies rows for a ListView of assessment chapters, each showing the chapter name, its goal
 * titles joined by commas and a 1-based row number. Recycled views keep their text views in a
 * ViewHolder stored as the view's tag, and updateEntries swaps in a new list and asks the list to
 * redraw.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class AssessmentChapterListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<AssessmentChaptersEntity> mAssessmentChaptersList;

    /**
     * Cached per inflated row so findViewById runs only once per view rather than on every bind.
     */
    static class ViewHolder {
        TextView chaptertitleTextview;
        TextView goalsTitleTextview;
        TextView chapterCountTextview;
    }

    public AssessmentChapterListAdapter(Context context, ArrayList<AssessmentChaptersEntity> assessmentChaptersList) {
        mInflater = LayoutInflater.from(context); // here mInflater is LayoutInflator
        this.context = context;
        this.mAssessmentChaptersList = assessmentChaptersList;
    }

    @Override
    public int getCount() {
        return mAssessmentChaptersList.size();
    }

    @Override
    public AssessmentChaptersEntity getItem(int position) {
        return mAssessmentChaptersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids follow position and change when the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.assessment_chapters_listview_item, null);
            holder.chaptertitleTextview = (TextView) convertView.findViewById(R.id.assessment_chapter_title);
            holder.goalsTitleTextview = (TextView) convertView.findViewById(R.id.assessment_goals_titles);
            holder.chapterCountTextview = (TextView) convertView.findViewById(R.id.chapter_count);
            convertView.setTag(holder);
        } else {
            // A recycled view already carries its holder from the branch above, so only the texts
            // are rebound.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.chaptertitleTextview.setText(mAssessmentChaptersList.get(position).getChapterName());
        ArrayList<AssessmentGoalsEntity> goals = mAssessmentChaptersList.get(position).getGoalList();
        // Joins titles with a trailing comma, e.g. goals "Sets" and "Logic" give "Sets,Logic,"
        // before trimming; a chapter with no goals leaves the empty string and skips the trim.
        String goalList = "";
        for (AssessmentGoalsEntity goal : goals) {
            goalList+=goal.getGoalTitle()+",";
        }
        // Drop the trailing comma
        if (goalList.length() > 0) {
            goalList = goalList.substring(0, goalList.length()-1);
        }
        holder.goalsTitleTextview.setText(goalList);

        // Shows the 1-based row number, so position 0 displays "1".
        holder.chapterCountTextview.setText(""+(position+1));
        return convertView;
    }

    public void updateEntries(ArrayList<AssessmentChaptersEntity> entries) {
        // Replaces the reference instead of copying entries, so later changes to the passed list
        // show up on the next redraw.
        mAssessmentChaptersList = entries;
        notifyDataSetChanged();
    }

}
