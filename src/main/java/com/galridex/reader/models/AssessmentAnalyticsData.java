/*
 * Serializable holder for one assessment's result summary: id, title, rank, question counts, time
 * taken and marks, all as strings, plus a list of goal entries. Each getter returns its field
 * exactly as set, and every field stays null until its setter is called.
 */
package com.galridex.reader.models;

import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class AssessmentAnalyticsData implements Serializable{
    /**
     * Fixed version for Java serialization. Changing it makes streams written with the old value
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Fields are package-private, so classes in this package can read or write them without the
     * accessors.
     */
    String assessmentId;
    String assessmentTitle;
    String rank;
    /**
     * Counts and time are kept as strings, so callers parse them themselves. Nothing here checks
     * that they are numeric or that correct, incorrect and skipped add up to the total.
     */
    String totalQuestionsCount;
    String skippedQuestionsCount;
    String correctQuestionsCount;
    String inCorrectQuestionsCount;
    String totalTimeTakenInMinutes;
    String marksObtained;

    /**
     * Every element must be serializable for the whole object to serialize, because ArrayList
     * writes each element.
     */
    ArrayList<AssessmentGoalsEntity> assessmentGoalList;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    /**
     * Returns the same list instance that was set, so changes made through it show in this object.
     */
    public ArrayList<AssessmentGoalsEntity> getAssessmentGoalList() {
        return assessmentGoalList;
    }

    public void setAssessmentGoalList(ArrayList<AssessmentGoalsEntity> assessmentGoalList) {
        this.assessmentGoalList = assessmentGoalList;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getTotalQuestionsCount() {
        return totalQuestionsCount;
    }

    public void setTotalQuestionsCount(String totalQuestionsCount) {
        this.totalQuestionsCount = totalQuestionsCount;
    }

    public String getSkippedQuestionsCount() {
        return skippedQuestionsCount;
    }

    public void setSkippedQuestionsCount(String skippedQuestionsCount) {
        this.skippedQuestionsCount = skippedQuestionsCount;
    }

    public String getCorrectQuestionsCount() {
        return correctQuestionsCount;
    }

    public void setCorrectQuestionsCount(String correctQuestionsCount) {
        this.correctQuestionsCount = correctQuestionsCount;
    }

    public String getInCorrectQuestionsCount() {
        return inCorrectQuestionsCount;
    }

    public void setInCorrectQuestionsCount(String inCorrectQuestionsCount) {
        this.inCorrectQuestionsCount = inCorrectQuestionsCount;
    }

    public String getTotalTimeTakenInMinutes() {
        return totalTimeTakenInMinutes;
    }

    public void setTotalTimeTakenInMinutes(String totalTimeTakenInMinutes) {
        this.totalTimeTakenInMinutes = totalTimeTakenInMinutes;
    }

    public String getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(String marksObtained) {
        this.marksObtained = marksObtained;
    }

}
