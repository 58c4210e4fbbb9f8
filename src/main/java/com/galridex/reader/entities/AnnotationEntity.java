package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable annotation (bookmark) record shown in the annotations list. It arrives ready made in
 * an Intent or Bundle list, so every field is a plain string set by whoever builds it.
 */
public class AnnotationEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String selectedText;
    private String createdDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
