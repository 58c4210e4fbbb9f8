/*
 * Holds one post's ids, html body, author name, creation date text and image url, plus the list of
 * its comment entities, each stored and returned unchanged through its accessor pair.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable discussion post. comments stays null for a post that came without comments, so
 * callers check it for null; the setter keeps the caller's list itself.
 */
public class DiscussionEntity implements Serializable {
    /**
     * Changing this value makes posts serialized under the old value fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String feedId;
    private String postHtml;
    private String ownerId;
    private String name;
    private String createdDate;
    private String profileImageUrl;
    /**
     * Serializing a post also serializes this list and every CommentsEntity in it; getComments
     * returns this same list, so adding to or removing from the returned list changes the post.
     */
    private ArrayList<CommentsEntity> comments;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getPostHtml() {
        return postHtml;
    }

    public void setPostHtml(String postHtml) {
        this.postHtml = postHtml;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * The date is kept as text, and nothing here parses it or checks its format.
     */
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CommentsEntity> comments) {
        this.comments = comments;
    }
}
