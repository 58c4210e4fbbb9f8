/*
 * Holds one subject's name and its counts, set and read back through plain accessors that do no
 * parsing, checks or conversion.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable summary of one assessment subject. Every count, and the completed percentage, is kept
 * as a string, ready to be shown as text.
 */
public class AssessmentCategoryEntity implements Serializable {
    /**
     * Fixed at 1 so serialized instances still read back while the field layout stays compatible.
     * Changing it makes older serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field stays null until its setter runs, and any string is accepted. Callers that need
     * numbers parse them and must handle null or non-numeric text.
     */
    private String subjectName;
    private String assessmentCount;
    private String chapterCount;
    private String completedCount;
    private String goalsCount;

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getAssessmentCount() {
        return assessmentCount;
    }

    public void setAssessmentCount(String assessmentCount) {
        this.assessmentCount = assessmentCount;
    }

    public String getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(String chapterCount) {
        this.chapterCount = chapterCount;
    }

    public String getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(String completedCount) {
        this.completedCount = completedCount;
    }

    public String getGoalsCount() {
        return goalsCount;
    }

    public void setGoalsCount(String goalsCount) {
        this.goalsCount = goalsCount;
    }
}
