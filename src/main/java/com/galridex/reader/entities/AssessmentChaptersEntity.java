package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable chapter of the assessments of one subject: the chapter name, the ids of the
 * assessments tagged with it and the goals collected from them. The setters keep the caller's lists
 * themselves, not copies, and both lists stay null until they are set.
 */
public class AssessmentChaptersEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String chapterName;
    private ArrayList<String> assessmentIdList;
    private ArrayList<AssessmentGoalsEntity> goalList;

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public ArrayList<String> getAssessmentIdList() {
        return assessmentIdList;
    }

    public void setAssessmentIdList(ArrayList<String> assessmentIdList) {
        this.assessmentIdList = assessmentIdList;
    }

    public ArrayList<AssessmentGoalsEntity> getGoalList() {
        return goalList;
    }

    public void setGoalList(ArrayList<AssessmentGoalsEntity> goalList) {
        this.goalList = goalList;
    }
}
