/*
 * Holds one learning resource's id, title, type, description, creator, preview url, body text,
 * resource url and thumbnail url, all strings stored and returned unchanged.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable learning resource; type is "Video" or "Link".
 */
public class ResourceEntity implements Serializable {
    /**
     * Java serialization compares this value with the stored one; changing it stops resources
     * serialized earlier from reading back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    /**
     * Any string is accepted, because the setter does not restrict it to the two values named
     * above, so a branch on type can meet other values or null.
     */
    private String type;
    private String description;
    private String createdBy;
    private String previewUrl;
    private String resourceText;
    /**
     * The url is kept as a plain string: nothing here checks that it is well formed, and it stays
     * null until set.
     */
    private String resourceUrl;
    private String thumbnailUrl;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getResourceText() {
        return resourceText;
    }

    public void setResourceText(String resourceText) {
        this.resourceText = resourceText;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
