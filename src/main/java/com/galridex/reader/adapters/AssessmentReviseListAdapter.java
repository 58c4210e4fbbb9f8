/*
 * Lists assessment questions for revision, each row showing the question number on a coloured
 * indicator beside its rendered question text. Text and encoding come from per-language maps on
 * each entity, keyed by the language chosen in AssessmentPlayerFragment for multilingual
 * questions, or by def otherwise. That static language key is read only at construction and in
 * updateEntries, so a language switch appears after the next update. In solution mode the
 * indicator colour also selects a right or wrong icon.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.fragments.AssessmentPlayerFragment;
import com.galridex.reader.utility.FontsUtil;

import java.util.ArrayList;

public class AssessmentReviseListAdapter extends BaseAdapter {

    private ArrayList<ReviseQuestionsEntity> reviseQuestionList = null;
    private LayoutInflater mInflater;
    private FontsUtil mFontsUtil;
    private Context mContext;
    private String mLangKey;
    private boolean mSolutionMode;

    public AssessmentReviseListAdapter(Context context, ArrayList<ReviseQuestionsEntity> questionsList, boolean solutionMode) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        reviseQuestionList = questionsList;
        mSolutionMode = solutionMode;
        mFontsUtil = new FontsUtil(context);
        mLangKey = AssessmentPlayerFragment.mLanguageKey;

    }

    @Override
    public int getCount() {
        return reviseQuestionList.size();
    }

    @Override
    public ReviseQuestionsEntity getItem(int position) {
        return reviseQuestionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        String langKey;

        // Single-language questions use the def entries of their text and encoding maps whatever
        // language is selected.
        if (reviseQuestionList.get(position).isMultilingual()) {
            langKey = mLangKey;
        } else {
            langKey = "def";
        }

        // Rows are recycled: a new row is inflated only when no old one is offered, and its views
        // are cached in a ViewHolder stored as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.assessment_revise_list_row_view, null);
            holder.questionTypeIndicator = (TextView) convertView.findViewById(R.id.question_indicator);
            holder.questionText = (TextView) convertView.findViewById(R.id.question_summary);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any encoding other than unicode names a custom font that FontsUtil loads; unicode text
        // gets the default typeface, which has to be set again because a recycled row may still
        // carry a custom one.
        if (!reviseQuestionList.get(position).getEncoding().get(langKey).equals("unicode")) {
            Typeface typeface = mFontsUtil.get(mContext, reviseQuestionList.get(position).getEncoding().get(langKey));
            holder.questionText.setTypeface(typeface);
        } else {
            holder.questionText.setTypeface(Typeface.DEFAULT);
        }

        holder.questionText.setText(Html.fromHtml(reviseQuestionList.get(position).getQuestionText().get(langKey)));
        // Appending an empty string turns the number into text, so setText is not given an int,
        // which it would treat as a resource id.
        holder.questionTypeIndicator.setText(reviseQuestionList.get(position).getQuestionNo() + "");
        holder.questionTypeIndicator.setBackgroundColor(reviseQuestionList.get(position).getBackgroundColor());

        // The indicator colour also carries the answer status: green adds the right icon, red the
        // wrong icon and blue clears the icon. Outside solution mode, or for any other colour, the
        // drawable is left as it is.
        if (mSolutionMode && reviseQuestionList.get(position).getBackgroundColor() == mContext.getResources().getColor(R.color.galridex_green)) {
            holder.questionTypeIndicator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_right);
        } else if (mSolutionMode && reviseQuestionList.get(position).getBackgroundColor() == mContext.getResources().getColor(R.color.red)) {
            holder.questionTypeIndicator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_wrong);
        } else if (mSolutionMode && reviseQuestionList.get(position).getBackgroundColor() == mContext.getResources().getColor(R.color.galridex_blue)) {
            holder.questionTypeIndicator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView questionTypeIndicator;
        TextView questionText;
    }

    /**
     * The language key is read again before the list is swapped, so the redrawn rows use the
     * language selected now.
     */
    public void updateEntries(ArrayList<ReviseQuestionsEntity> questionsList) {
        mLangKey = AssessmentPlayerFragment.mLanguageKey;
        reviseQuestionList = questionsList;
        notifyDataSetChanged();
    }
}
