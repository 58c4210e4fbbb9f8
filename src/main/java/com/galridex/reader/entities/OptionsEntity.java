package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable answer option of a question. content maps a language key to the option's html; the
 * setter keeps the caller's map itself. color holds a colour int.
 */
public class OptionsEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String optionId;
    private HashMap<String, String> content;
    private int color;

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public HashMap<String, String> getContent() {
        return content;
    }

    public void setContent(HashMap<String, String> content) {
        this.content = content;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
