/*
 * Holds one course item's metadata as a serializable bean: id, title, type, subject, video
 * duration, question count, lock flag and thumbnail address. Every field is public and also has a
 * getter and setter over the same storage, so either path reads and writes the same value, and
 * nothing is validated.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

public class CourseItemEntity implements Serializable {
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String subject;
	public String courseItemId;
	public String title;
	public String type;
	/**
	 * Stored as a plain int; no unit or conversion is applied in this class.
	 */
	public int videoDuration;
	public int questionsCount;
	public boolean isLocked;
	public String thumbnailUrl;

	public String getCourseItemId() {
		return courseItemId;
	}
	public void setCourseItemId(String courseItemId) {
		this.courseItemId = courseItemId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getVideoDuration() {
		return videoDuration;
	}
	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}
	public int getQuestionsCount() {
		return questionsCount;
	}
	public void setQuestionsCount(int questionsCount) {
		this.questionsCount = questionsCount;
	}
	public boolean isLocked() {
		return isLocked;
	}
	/**
	 * Writes the same public field that isLocked() reads.
	 */
	public void setIsLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}


    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

}
