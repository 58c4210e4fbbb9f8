/*
 * Holds one assessment goal's title and completion percentage as plain strings in a serializable
 * bean, which lets it be passed through a Bundle or Intent extra; the percentage is never parsed
 * here.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

public class AssessmentGoalsEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String getGoalTitle() {
		return GoalTitle;
	}
	public void setGoalTitle(String goalTitle) {
		GoalTitle = goalTitle;
	}
	public String getCompletePercentage() {
		return completePercentage;
	}
	public void setCompletePercentage(String completePercentage) {
		this.completePercentage = completePercentage;
	}

	public String GoalTitle;
	public String completePercentage;

	
}
