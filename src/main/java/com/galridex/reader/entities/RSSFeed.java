package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable RSS feed holder. Callers only declare it; it carries no data of its own.
 */
public class RSSFeed implements Serializable {
    private static final long serialVersionUID = 1L;
}
