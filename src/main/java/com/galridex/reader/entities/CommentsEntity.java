/*
 * Holds the identifiers, html body and author details of one comment as plain strings with no
 * validation, so each field is null until its setter runs and any value, empty or null, is stored
 * as given.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable comment on a discussion post. The time is kept as display text.
 */
public class CommentsEntity implements Serializable {
    /**
     * Java serialization compares this value with the one recorded in a stored stream, so changing
     * it makes instances written earlier fail to read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String commentId;
    private String commentHtml;
    private String name;
    private String profileUrl;
    private String time;
    private String userId;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentHtml() {
        return commentHtml;
    }

    public void setCommentHtml(String commentHtml) {
        this.commentHtml = commentHtml;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
