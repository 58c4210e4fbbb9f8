/*
 * Models one assessment question as a serializable bean: its text, options, answer key, solution
 * and display state. The string maps are keyed by a string such as "def", and
 * AssessmentLeftFragment reads the "def" entry of questionText, using groupInstruction instead
 * when that entry is empty. The group fields mark questions that share a common instruction and
 * text, and isFirstQuestionOfGroup flags the question that leads its group.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestionEntity implements Serializable{
	/**
	 * Kept fixed, so serialized copies stay readable as long as the fields keep compatible types.
	 */
	private static final long serialVersionUID = 1L;
	public boolean isGroupQuestion=false;
	public boolean isFirstQuestionOfGroup=false;
	public boolean isMultiLangual = false;
	/**
	 * The group maps and groupId start empty rather than null, so a question outside any group
	 * still returns non-null values from their getters.
	 */
	public HashMap<String, String> groupInstruction = new HashMap<String, String>();
	public HashMap<String, String> groupText = new HashMap<String, String>();
	public String groupId = "";
	public String questionId;
	

	/**
	 * Null until setQuestionText is called; callers that read its "def" entry need it set first.
	 */
	public HashMap<String, String> questionText;
	public ArrayList<OptionsEntity> options;
	public ArrayList<String> matchOptions;
	/**
	 * Stored as a string; how it is compared with the options is not decided in this class.
	 */
	public String correctOption;
	public HashMap<String,String> solutionText;
	public String solutionRemark = "";
	/**
	 * Holds a color int; in solution mode AssessmentLeftFragment copies it as the revise-list row
	 * background, and the spinner filters rows by it.
	 */
	public int reviseListColor;
	public HashMap<String, String> encoding;
	public String questionType;


	/**
	 * The accessors use the bean names multiLangual, groupQuestion and firstQuestionOfGroup, while
	 * the public fields keep the is prefix; both reach the same storage.
	 */
	public boolean isMultiLangual() {
		return isMultiLangual;
	}

	public void setMultiLangual(boolean multiLangual) {
		isMultiLangual = multiLangual;
	}

	public String getQuestionType() {
		return questionType;
	}

	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}

	public HashMap<String, String> getEncoding() {
		return encoding;
	}

	public void setEncoding(HashMap<String, String> encoding) {
		this.encoding = encoding;
	}

	public int getReviseListColor() {
		return reviseListColor;
	}

	public void setReviseListColor(int reviseListColor) {
		this.reviseListColor = reviseListColor;
	}

	public String getSolutionRemark() {
		return solutionRemark;
	}

	public void setSolutionRemark(String solutionRemark) {
		this.solutionRemark = solutionRemark;
	}

	public String getCorrectOption() {
		return correctOption;
	}

	public void setCorrectOption(String correctOption) {
		this.correctOption = correctOption;
	}

	public HashMap<String, String> getSolutionText() {
		return solutionText;
	}

	public void setSolutionText(HashMap<String, String> solutionText) {
		this.solutionText = solutionText;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean isGroupQuestion() {
		return isGroupQuestion;
	}

	public void setGroupQuestion(boolean isGroupQuestion) {
		this.isGroupQuestion = isGroupQuestion;
	}

	public boolean isFirstQuestionOfGroup() {
		return isFirstQuestionOfGroup;
	}

	public void setFirstQuestionOfGroup(boolean isFirstQuestionOfGroup) {
		this.isFirstQuestionOfGroup = isFirstQuestionOfGroup;
	}
	
	public HashMap<String, String> getGroupInstruction() {
		return groupInstruction;
	}

	public void setGroupInstruction(HashMap<String, String> groupInstruction) {
		this.groupInstruction = groupInstruction;
	}
	
	public HashMap<String, String> getGroupText() {
		return groupText;
	}

	public void setGroupText(HashMap<String, String> groupText) {
		this.groupText = groupText;
	}

	public HashMap<String, String> getQuestionText() {
		return questionText;
	}

	public void setQuestionText(HashMap<String, String> questionText) {
		this.questionText = questionText;
	}

	public ArrayList<OptionsEntity> getOptions() {
		return options;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getOptions.
	 */
	public void setOptions(ArrayList<OptionsEntity> options) {
		this.options = options;
	}

	public ArrayList<String> getMatchOptions() {
		return matchOptions;
	}

	public void setMatchOptions(ArrayList<String> matchOptions) {
		this.matchOptions = matchOptions;
	}
	
}
