package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable store filter choice: its label, its item count (a string), the language key for
 * language filters, and whether it is checked.
 */
public class FiltersEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label;
    private String count;
    private String languageKey;
    private boolean checked;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Flips the checked state.
     */
    public void toggleChecked() {
        checked = !checked;
    }
}
