/*
 * Holds one contents entry's identity, post and activity references, video state and progress
 * flags. Every setter stores its argument unchanged, and the class relies on Java's field
 * defaults, so a fresh instance has null strings, zero numbers and false flags until set.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable entry of a course's table of contents. An entry with no report keeps the defaults:
 * not completed, not enabled, seek position 0 and null report strings.
 */
public class CourseTocEntity implements Serializable {
    /**
     * Fixed version number checked by Java serialization; changing it stops entries serialized
     * under the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String type;
    private String postInstruction;
    private String postId;
    private String commentId;
    /**
     * Kept as raw text and never parsed here, so malformed JSON is stored as given and fails only
     * where a caller parses it.
     */
    private String activityDataJson;
    private String videoType;
    private long videoSeekPosition;
    /**
     * An int whose setter does no range check: adding 1 to 2,147,483,647 in int arithmetic gives
     * -2,147,483,648, and that value is stored as given.
     */
    private int totalTimeSpent;
    private boolean completed;
    private boolean enabled;
    /**
     * Only a flag; the entity holds no reference to a parent entry or to child entries.
     */
    private boolean subItem;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getPostInstruction() {
        return postInstruction;
    }

    public void setPostInstruction(String postInstruction) {
        this.postInstruction = postInstruction;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getActivityDataJson() {
        return activityDataJson;
    }

    public void setActivityDataJson(String activityDataJson) {
        this.activityDataJson = activityDataJson;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public long getVideoSeekPosition() {
        return videoSeekPosition;
    }

    public void setVideoSeekPosition(long videoSeekPosition) {
        this.videoSeekPosition = videoSeekPosition;
    }

    public int getTotalTimeSpent() {
        return totalTimeSpent;
    }

    public void setTotalTimeSpent(int totalTimeSpent) {
        this.totalTimeSpent = totalTimeSpent;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public void setSubItem(boolean subItem) {
        this.subItem = subItem;
    }
}
