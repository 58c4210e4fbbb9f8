/*
 * Holds one assessment's properties. Each field is set and read on its own through accessors that
 * neither validate nor touch other fields, so an unset field is null, or false for showResult.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable assessment record. assessmentId and title are public, because callers read them as
 * fields; their getters and setters use the same fields. Counts and times are kept as strings.
 */
public class AssessmentEntity implements Serializable {
    /**
     * Fixed at 1 so instances serialized into Intents or Bundles read back while the layout stays
     * compatible. Changing it breaks reading older serialized data.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Writing these two fields directly has the same effect as calling their setters, because the
     * setters add no logic.
     */
    public String assessmentId;
    public String title;
    /**
     * A string rather than a boolean, so whatever text the builder set is kept as is. The getter
     * is named getIsAttempted.
     */
    private String isAttempted;
    private String publisher;
    private String author;
    private String subject;
    private String thumbnailUrl;
    /**
     * The question count, total time and start time are unparsed strings. Callers converting them
     * handle null and whatever format was set.
     */
    private String totalQuestionCount;
    private String totalTime;
    private String startTime;
    private String type;
    private String status;
    private String preInstruction;
    private String postInstruction;
    /**
     * Price and discount are strings too, with no numeric check. Arithmetic on them needs parsing
     * by the caller.
     */
    private String mrp;
    private String discount;
    /**
     * Primitive, so it reads false until set. Its getter is isShowResult.
     */
    private boolean showResult;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIsAttempted() {
        return isAttempted;
    }

    public void setIsAttempted(String isAttempted) {
        this.isAttempted = isAttempted;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPreInstruction() {
        return preInstruction;
    }

    public void setPreInstruction(String preInstruction) {
        this.preInstruction = preInstruction;
    }

    public String getPostInstruction() {
        return postInstruction;
    }

    public void setPostInstruction(String postInstruction) {
        this.postInstruction = postInstruction;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }
}
