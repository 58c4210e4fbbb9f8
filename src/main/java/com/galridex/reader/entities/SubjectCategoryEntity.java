package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable subject tab of the library, with whether it is the selected one.
 */
public class SubjectCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
