package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable record of a recently taken assessment. assessmentId and assessmentTitle are public,
 * because callers read them as fields; their getters and setters use the same fields. Total marks
 * is an Integer that stays null until it is set, so callers can fall back to three marks a question.
 */
public class AssessmentRecentEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    public String assessmentId;
    public String assessmentTitle;
    private String assessmentType;
    private int totalQuestions;
    private Integer assessmentTotalMarks;
    private double marksObtained;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public Integer getAssessmentTotalMarks() {
        return assessmentTotalMarks;
    }

    public void setAssessmentTotalMarks(Integer assessmentTotalMarks) {
        this.assessmentTotalMarks = assessmentTotalMarks;
    }

    public double getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(double marksObtained) {
        this.marksObtained = marksObtained;
    }
}
