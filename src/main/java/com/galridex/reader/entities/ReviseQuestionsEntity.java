/*
 * Holds one question's id, number, per-language text and encoding maps, status, colour and
 * multilingual flag. Only questionStatus has an initial value, so the other fields stay null, 0 or
 * false until set.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable row of the revise list of an assessment. questionNo is 1-based. questionStatus starts
 * as "unAttempted" and moves to "skipped" or "answered"; backgroundColor holds a colour int. The
 * setters keep the caller's maps themselves.
 */
public class ReviseQuestionsEntity implements Serializable {
    /**
     * Changing this value makes rows serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String questionId;
    /**
     * Stays 0 until set, which lies outside the 1-based numbering, so a row whose number was never
     * set reports 0.
     */
    private int questionNo;
    private HashMap<String, String> questionText;
    private HashMap<String, String> encoding;
    /**
     * The setter takes any string or null without a check, so a misspelt status such as "Answered"
     * is stored as given and does not equal "answered".
     */
    private String questionStatus = "unAttempted";
    private int backgroundColor;
    private boolean multilingual;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public int getQuestionNo() {
        return questionNo;
    }

    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }

    public HashMap<String, String> getQuestionText() {
        return questionText;
    }

    public void setQuestionText(HashMap<String, String> questionText) {
        this.questionText = questionText;
    }

    public HashMap<String, String> getEncoding() {
        return encoding;
    }

    public void setEncoding(HashMap<String, String> encoding) {
        this.encoding = encoding;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isMultilingual() {
        return multilingual;
    }

    public void setMultilingual(boolean multilingual) {
        this.multilingual = multilingual;
    }
}
